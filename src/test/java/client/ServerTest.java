/*
 * Tests Server's framed protocol against local ServerSocket peers: plain TCP, reconnection, and
 * TLS with a certificate made when the class starts. A frame is a little-endian int length, which
 * counts the 2-byte action plus the UTF-16LE payload, then the short action, then the payload;
 * frame() builds one by hand to compare with or to feed in. A background accept thread queues each
 * accepted socket, so a test takes the peer side after constructing Server, whose constructor
 * connects.
 */
package client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import support.StandIns;

/** Job 15: the framed connection, plain and TLS, and its framing, timeout and reconnect rules. */
class ServerTest {
    private static Path keyStore;

    /** A key pair for a TLS peer, and the truststore that Server loads from the classpath. */
    @BeforeAll
    static void certificates() throws Exception {
        Path dir = Files.createTempDirectory("tls");
        keyStore = dir.resolve("server.p12");
        String keytool = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString();
        run(keytool, "-genkeypair", "-keystore", keyStore.toString(), "-storepass", "secret", "-alias", "server",
                "-keyalg", "RSA", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-validity", "2");
        run(keytool, "-exportcert", "-keystore", keyStore.toString(), "-storepass", "secret", "-alias", "server",
                "-file", dir.resolve("server.cer").toString());
        // The truststore goes into target/test-classes under the name and password that Server
        // loads from the classpath; an old copy is deleted first, because importing an alias that
        // already exists would fail.
        Path trustStore = Paths.get("target/test-classes/cgserver-truststore.jks");
        Files.deleteIfExists(trustStore);
        run(keytool, "-importcert", "-noprompt", "-keystore", trustStore.toString(), "-storetype", "JKS",
                "-storepass", "cgserver_ssl", "-alias", "server", "-file", dir.resolve("server.cer").toString());
    }

    private static void run(String... command) throws Exception {
        // Fails the test if the command exits with anything but 0.
        assertEquals(0, new ProcessBuilder(command).redirectErrorStream(true).start().waitFor());
    }

    /** Accepts connections and hands each accepted socket to the test. */
    private static BlockingQueue<Socket> accept(ServerSocket listener) {
        BlockingQueue<Socket> sockets = new LinkedBlockingQueue<>();
        new Thread(() -> {
            try {
                while (true) {
                    Socket socket = listener.accept();
                    // Drives the TLS handshake on the accept thread, so the peer side answers the
                    // handshake before any test code touches the socket.
                    if (socket instanceof SSLSocket ssl) ssl.startHandshake();
                    sockets.add(socket);
                }
            } catch (Exception ignored) {
            }
        }).start();
        return sockets;
    }

    /**
     * The length is passed separately so a test can send a wrong one; e.g. frame(6, 5, "ab" in
     * UTF-16LE) gives 06 00 00 00, 05 00, 61 00 62 00, which is 10 bytes.
     */
    private static byte[] frame(int length, int action, byte[] payload) {
        return ByteBuffer.allocate(6 + payload.length).order(ByteOrder.LITTLE_ENDIAN).putInt(length)
                .putShort((short) action).put(payload).array();
    }

    @Test
    void framesGoBothWaysInPiecesAndTheTimeoutIsPerCall() throws Throwable {
        ServerSocket listener = new ServerSocket(0);
        BlockingQueue<Socket> peers = accept(listener);
        Server server = new Server("127.0.0.1", listener.getLocalPort());
        Socket peer = peers.poll(5, TimeUnit.SECONDS);

        // The length 6 counts the 2-byte action and the 4 payload bytes.
        server.send(new Packet((short) 5, "ab"));
        byte[] sent = new byte[10];
        new DataInputStream(peer.getInputStream()).readFully(sent);
        assertArrayEquals(frame(6, 5, "ab".getBytes(StandardCharsets.UTF_16LE)), sent);

        Packet p = new Packet();
        // Nothing has been sent yet, so a 200 ms recv times out with SERVER_RECV_TIMEOUT.
        Warning timeout = assertThrows(Warning.class, () -> server.recv(p, 200));
        assertEquals(Warning.Type.SERVER_RECV_TIMEOUT, timeout.getType());

        // "15,1" is 4 chars, or 8 bytes, so the length is 2 + 8 and the frame is 14 bytes.
        byte[] reply = frame(2 + 8, 21, "15,1".getBytes(StandardCharsets.UTF_16LE));
        OutputStream out = peer.getOutputStream();
        // Sending one byte every 20 ms forces recv to build the frame from many partial reads.
        new Thread(() -> {
            try {
                for (byte b : reply) {
                    out.write(b);
                    out.flush();
                    Thread.sleep(20);
                }
            } catch (Exception ignored) {
            }
        }).start();
        // Called without a timeout: the earlier 200 ms must not carry over, as the 14 bytes take
        // about 280 ms to arrive.
        server.recv(p);
        assertEquals(21, p.getAction());
        assertEquals("15,1", p.getData());

        // A length of 0 can't even hold the action, so recv reports SERVER_RECV_ERROR.
        out.write(frame(0, 1, new byte[0]));
        Warning bad = assertThrows(Warning.class, () -> server.recv(p));
        assertEquals(Warning.Type.SERVER_RECV_ERROR, bad.getType());
    }

    @Test
    void reconnectOpensANewConnectionToTheSameAddress() throws Throwable {
        ServerSocket listener = new ServerSocket(0);
        BlockingQueue<Socket> peers = accept(listener);
        Server server = new Server("127.0.0.1", listener.getLocalPort());
        // Closing the first peer drops the connection from the far side.
        peers.poll(5, TimeUnit.SECONDS).close();

        // With 3 attempts the reconnect reaches the listener, which is still open and queues a
        // second peer.
        assertTrue(server.reconnectWithBackoff(3));
        Socket second = peers.poll(5, TimeUnit.SECONDS);
        server.send(new Packet((short) 2, "a,b"));
        // readInt is big-endian, so reverseBytes recovers the little-endian length: 2 for the
        // action plus 6 for "a,b" as three UTF-16LE chars.
        assertEquals(2 + 6, Integer.reverseBytes(new DataInputStream(second.getInputStream()).readInt()));
        // With zero attempts it returns false.
        assertFalse(server.reconnectWithBackoff(0));

        listener.close();
        // a close while another thread waits in accept() may take effect a little later
        StandIns.waitFor(() -> {
            // A fresh connection being refused shows that the listener is gone.
            try (Socket probe = new Socket("127.0.0.1", listener.getLocalPort())) {
                return false;
            } catch (IOException e) {
                return true;
            }
        }, 5000);
        server.close();
        assertFalse(server.isConnected());
        // With nothing listening, reconnect throws SERVER_CONNECT_ERROR; an unresolvable .invalid
        // host fails the same way in the constructor.
        Warning refused = assertThrows(Warning.class, server::reconnect);
        assertEquals(Warning.Type.SERVER_CONNECT_ERROR, refused.getType());
        Warning unknown = assertThrows(Warning.class, () -> new Server("no-such-host.invalid", 4500));
        assertEquals(Warning.Type.SERVER_CONNECT_ERROR, unknown.getType());
    }

    @Test
    void tlsConnectionTrustsTheBundledCertificateForItsHostOnly() throws Throwable {
        // The peer presents the key pair made in certificates(), loaded from its PKCS12 store.
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keyStore.toFile())) {
            keys.load(in, "secret".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "secret".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        ServerSocket listener = context.getServerSocketFactory().createServerSocket(0);
        BlockingQueue<Socket> peers = accept(listener);

        // true turns on TLS; the handshake relies on the truststore written in certificates().
        Server server = new Server("127.0.0.1", listener.getLocalPort(), true);
        Socket peer = peers.poll(5, TimeUnit.SECONDS);
        peer.getOutputStream().write(frame(2 + 2, 7, "1".getBytes(StandardCharsets.UTF_16LE)));
        Packet p = new Packet();
        server.recv(p, 5000);
        assertEquals("1", p.getData());

        // a trusted certificate that names another host is refused
        Warning otherHost = assertThrows(Warning.class, () -> new Server("localhost", listener.getLocalPort(), true));
        assertEquals(Warning.Type.SERVER_CONNECT_ERROR, otherHost.getType());
    }
}
