/*
 * Tests DistributePortSocket's version check against a listener on port 4502 that reads one
 * request and writes scripted replies, each written as "action payload". check() completes a
 * future with whatever the ConnectCallback receives: the Server for a room, or the error code,
 * message, url and game type. Every result is awaited for at most 10 seconds.
 */
package client_main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import client.Server;

import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/** DistributePortSocket's handling of the version check's replies and errors. */
class DistributePortSocketTest {

    /** What the callback was told: the error code and its message, url and game, or the room. */
    private static CompletableFuture<Object[]> check(String... replies) throws Exception {
        // With no replies nothing listens on 4502, which is how the connection error is produced.
        if (replies.length > 0) {
            ServerSocket listener = new ServerSocket(4502, 1, InetAddress.getByName("127.0.0.1"));
            new Thread(() -> {
                try (Socket s = listener.accept()) {
                    // The listener is closed right after accepting, so the next check() in the
                    // same test can bind 4502 again.
                    listener.close();
                    DataInputStream in = new DataInputStream(s.getInputStream());
                    int length = Integer.reverseBytes(in.readInt());
                    // The length covers the action and the payload, so reading that many bytes
                    // skips the whole request.
                    in.readFully(new byte[length]);
                    for (String reply : replies) {
                        // Only the first space splits a reply: "7 1" gives action 7 and payload
                        // "1", and the rest may contain commas.
                        String[] f = reply.split(" ", 2);
                        byte[] payload = f[1].getBytes(StandardCharsets.UTF_16LE);
                        s.getOutputStream().write(ByteBuffer.allocate(6 + payload.length).order(ByteOrder.LITTLE_ENDIAN)
                                .putInt(payload.length + 2).putShort(Short.parseShort(f[0])).put(payload).array());
                    }
                    // The pause keeps the socket open while the client reads the replies.
                    Thread.sleep(500);
                } catch (Exception ignored) {
                }
            }).start();
        }
        CompletableFuture<Object[]> told = new CompletableFuture<>();
        new DistributePortSocket("1.0.0", "Nim", "1.0.0", "127.0.0.1", new ConnectCallback() {
            public void startGame(Server server) {
                told.complete(new Object[] {server});
            }

            public void connectError(ERROR_CODE code, String message, String url, String gameType) {
                told.complete(new Object[] {code, message, url, gameType});
            }
        }).start();
        return told;
    }

    @Test
    void currentVersionsGetARoomConnection() throws Exception {
        try (ServerSocket room = new ServerSocket(0)) {
            // The room reply is "host,port,0" and points at a local ServerSocket, so the returned
            // Server can actually connect.
            Object[] told = check("7 1", "1 127.0.0.1," + room.getLocalPort() + ",0").get(10, TimeUnit.SECONDS);
            assertTrue(((Server) told[0]).isConnected());
            assertEquals(room.getLocalPort(), ((Server) told[0]).getConnectPort());
        }
    }

    @Test
    void eachFailureIsReportedWithItsCode() throws Exception {
        // A reply starting with 0 carries the game, the required version and the download, which
        // come back in the message, the url and the game type.
        Object[] version = check("7 0,Nim,1.0.1,http://127.0.0.1/Nim.zip").get(10, TimeUnit.SECONDS);
        assertEquals(ConnectCallback.ERROR_CODE.VERSION_ERROR, version[0]);
        assertTrue(((String) version[1]).contains("Required Verion: 1.0.1"));
        assertEquals("http://127.0.0.1/Nim.zip", version[2]);
        assertEquals("Nim", version[3]);

        assertEquals(ConnectCallback.ERROR_CODE.ACTION_ERROR, check("3 1").get(10, TimeUnit.SECONDS)[0]);
        // A room reply without a port must give the port format error.
        assertEquals(ConnectCallback.ERROR_CODE.DISTRIBUTED_PORT_FORMAT_ERROR, check("7 1", "1 127.0.0.1").get(10, TimeUnit.SECONDS)[0]);
        assertEquals(ConnectCallback.ERROR_CODE.CONNECT_ERROR, check().get(10, TimeUnit.SECONDS)[0]);
    }
}
