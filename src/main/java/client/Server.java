/*
 * Keeps one TCP or TLS connection to a game server and frames messages on it as a 4-byte
 * little-endian length, a 2-byte little-endian action, then the data as UTF-16LE text. The length
 * counts the action plus the data bytes. The constructor connects at once, and reconnect reopens
 * the connection from the stored ip, port and transport. Sends from different threads are
 * serialized by one lock, while receives take no lock. Each I/O failure is logged and rethrown as
 * a Warning of a matching type.
 */
package client;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.apache.commons.lang3.exception.ExceptionUtils;

public class Server {
    private Socket socket;
    private DataOutputStream out;
    private DataInputStream in;
    /**
     * Chosen in the constructor and read by every connect, so a reconnect uses the same transport.
     */
    private boolean useSsl;
    private String connect_ip;
    private int connect_port;
    private final int CONNECT_TIMEOUT = 3500; // connect timeout. Unit: millisecond

    /**
     * Held for the whole write of a frame so two threads cannot interleave the length, action and
     * data bytes of different packets; the recv methods do not take it.
     */
    private Lock send_lock = new ReentrantLock();

    /** SSL socket factory (initialized once, reused for all connections) */
    private static SSLSocketFactory sslFactory;

    static {
        // Builds the shared TLS factory once per class load. A truststore found on the classpath
        // becomes the trust source of a TLS 1.2 context. If the resource is absent or loading
        // fails, the JVM default factory is used, so sslFactory is never left null.
        try {
            KeyStore trustStore = KeyStore.getInstance("JKS");
            InputStream ts = Server.class.getResourceAsStream("/cgserver-truststore.jks");
            if (ts != null) {
                trustStore.load(ts, "cgserver_ssl".toCharArray());
                ts.close();
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(
                    TrustManagerFactory.getDefaultAlgorithm());
                tmf.init(trustStore);
                SSLContext ctx = SSLContext.getInstance("TLSv1.2");
                ctx.init(null, tmf.getTrustManagers(), null);
                sslFactory = ctx.getSocketFactory();
                Message.printInfo("SSL truststore loaded");
            } else {
                Message.printInfo("SSL truststore not found, SSL connections will use default trust");
                sslFactory = (SSLSocketFactory) SSLSocketFactory.getDefault();
            }
        } catch (Exception e) {
            Message.printError("Failed to load SSL truststore: %s", e.getMessage());
            sslFactory = (SSLSocketFactory) SSLSocketFactory.getDefault();
        }
    }

    /**
     * Non-SSL constructor.
     * @param ip connect ip
     * @param port connect port
     * @throws Warning
     */
    public Server(String ip, int port) throws Warning {
        this(ip, port, false);
    }

    /**
     * SSL-aware constructor.
     * @param ip connect ip
     * @param port connect port
     * @param useSsl whether to use SSL/TLS
     */
    public Server(String ip, int port, boolean useSsl) throws Warning {
        this.connect_ip = ip;
        this.connect_port = port;
        this.useSsl = useSsl;
        connect(ip, port);
    }

    /**
     * Connect function
     * @param ip
     * @param port
     */
    private void connect(String ip, int port) throws Warning {
        // The host name is resolved here, so each reconnect resolves it again; an unresolvable
        // name fails inside the following connect and becomes a Warning.
        connect(new InetSocketAddress(ip, port));
    }

    /**
     * Connect function
     * @param addr
     */
    private void connect(InetSocketAddress addr) throws Warning {
        try {
            if (useSsl) {
                // The socket is created unconnected so the connect timeout applies. The handshake
                // is started explicitly so certificate or host-name failures throw here rather
                // than on the first send or receive.
                SSLSocket sslSocket = (SSLSocket) sslFactory.createSocket();
                sslSocket.setKeepAlive(true);
                sslSocket.setTcpNoDelay(true);
                // The certificate must also name the host connected to, as HTTPS checks it.
                SSLParameters sslParams = sslSocket.getSSLParameters();
                sslParams.setEndpointIdentificationAlgorithm("HTTPS");
                sslSocket.setSSLParameters(sslParams);
                sslSocket.connect(addr, CONNECT_TIMEOUT);
                sslSocket.startHandshake();
                this.socket = sslSocket;
                Message.printInfo("SSL connected to %s:%d", addr.getAddress().toString(), addr.getPort());
            } else {
                this.socket = new Socket();
                this.socket.setKeepAlive(true); // keep connect
                this.socket.setTcpNoDelay(true); // close nagle algorithm
                this.socket.connect(addr, CONNECT_TIMEOUT);
            }
            // DataOutputStream adds no buffering, so each write in send goes straight to the
            // socket.
            this.out = new DataOutputStream(this.socket.getOutputStream());
            this.in = new DataInputStream(this.socket.getInputStream());
        } catch (Exception e) {
            Message.printError("#ERROR: CONNECT TO SERVER");
            Message.printError("#ADDRESS: %s:%d", addr.getHostString(), addr.getPort());
            Message.printError(ExceptionUtils.getStackTrace(e));
            throw new Warning(Warning.Type.SERVER_CONNECT_ERROR, "CONNECT TO SERVER ERROR");
        }
    }

    /**
     * Send Packet to server
     * @param packet Packet class object
     */
    public void send(Packet packet) throws Warning {
        Message.printInfo("<< %s", packet.toString());
        this.send_lock.lock();
        try {
            // Example: action 5 with data "ab" gives data bytes 61 00 62 00. The length field is 4
            // + 2 = 6, sent as 06 00 00 00, followed by 05 00 and the four data bytes.
            byte[] byteAction = ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).putShort(packet.getAction()).array();
            byte[] byteData = packet.getData().getBytes(StandardCharsets.UTF_16LE);
            byte[] byteLength = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(byteData.length + 2).array();
            this.out.write(byteLength);
            this.out.write(byteAction);
            this.out.write(byteData);
            this.out.flush();
        } catch (IOException e) {
            Message.printError("#ERROR: SEND DATA");
            Message.printError("#%s", packet.toString());
            Message.printError(ExceptionUtils.getStackTrace(e));
            throw new Warning(Warning.Type.SERVER_SEND_ERROR, "SEND TO SERVER ERROR");
        } finally {
            this.send_lock.unlock();
        }
    }

    /**
     * Send raw data to server
     * @param data
     */
    public void send(String data) throws Warning {
        Message.printInfo("<< %s", data);
        this.send_lock.lock();
        try {
            // Raw sends always carry CheckVersion.
            byte[] byteAction = ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).putShort(Action.CheckVersion).array();
            // Framing otherwise matches send(Packet); an empty string yields a length field of 2
            // and no data bytes.
            byte[] byteData = data.getBytes(StandardCharsets.UTF_16LE);
            byte[] byteLength = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(byteData.length + 2).array();
            this.out.write(byteLength);
            this.out.write(byteAction);
            this.out.write(byteData);
            this.out.flush();
        } catch (IOException e) {
            Message.printError("#ERROR: SEND DATA");
            Message.printError("#%s", data);
            Message.printError(ExceptionUtils.getStackTrace(e));
            throw new Warning(Warning.Type.SERVER_SEND_ERROR, "SEND TO SERVER ERROR");
        } finally {
            this.send_lock.unlock();
        }
    }

    /**
     * Receive packet from server into the given packet
     * @param packet packet to fill with action and data
     */
    public void recv(Packet packet) throws Warning {
        try {
            short action;
            // readInt reads big-endian, so reverseBytes restores the little-endian wire value:
            // bytes 06 00 00 00 read as 0x06000000 and reverse to 6.
            int length = Integer.reverseBytes(this.in.readInt());
            action = Short.reverseBytes(this.in.readShort());
            // Subtracting the action bytes leaves the data length; a declared length below 2 makes
            // it negative, and readPayload rejects it.
            length -= 2;
            byte[] byte_array = readPayload(length);
            String data = new String(byte_array, StandardCharsets.UTF_16LE);
            // The caller's packet is changed only after the whole payload has arrived, so after a
            // failed read it still holds its earlier contents, which the error log prints.
            packet.setAction(action);
            packet.setData(data);
            Message.printInfo(">> %s", packet.toString());
        } catch (IOException e) {
            Message.printError("#ERROR: GAME RECV DATA");
            Message.printError("#%s", packet.toString());
            Message.printError(ExceptionUtils.getStackTrace(e));
            throw new Warning(Warning.Type.SERVER_RECV_ERROR, "RECV FROM SERVER ERROR");
        }
    }

    /**
     * Receive data from server
     * @return action and data
     */
    public Packet recv() throws Warning {
        // data is assigned only after every read has succeeded, so the error log shows null for a
        // failed read.
        String data = null;
        try {
            short action;
            int length = Integer.reverseBytes(this.in.readInt());
            action = Short.reverseBytes(this.in.readShort());
            length -= 2;
            byte[] byte_array = readPayload(length);
            data = new String(byte_array, StandardCharsets.UTF_16LE);
            Message.printInfo(">> %s", data);

            return new Packet(action, data);
        } catch (IOException e) {
            Message.printError("#ERROR: GAME RECV DATA");
            Message.printError("#%s", data);
            Message.printError(ExceptionUtils.getStackTrace(e));
            throw new Warning(Warning.Type.SERVER_RECV_ERROR, "RECV FROM SERVER ERROR");
        }
    }

    /**
     * Receive data from server with timeout
     * @param packet
     * @param timeout
     */
    public void recv(Packet packet, int timeout) throws Warning {
        // Starts at 0 so that if reading the current timeout fails, the finally restores 0, which
        // Socket treats as no timeout.
        int ori_timeout = 0;
        try {
            ori_timeout = this.socket.getSoTimeout();
            // The timeout covers each blocking read separately, not the whole frame, so a frame
            // arriving in pieces with shorter gaps can take longer in total.
            this.socket.setSoTimeout(timeout);

            short action;
            int length = Integer.reverseBytes(this.in.readInt()); // transform LITTLE_ENDIAN to BIG_ENDIAN
            action = Short.reverseBytes(this.in.readShort());
            length -= 2;
            byte[] byte_array = readPayload(length);
            String data = new String(byte_array, StandardCharsets.UTF_16LE);
            packet.setAction(action);
            packet.setData(data);
            Message.printInfo(">> %s", packet.toString());
        } catch (SocketTimeoutException e) {
            Message.printError("#ERROR: RECV TIMEOUT");
            throw new Warning(Warning.Type.SERVER_RECV_TIMEOUT, "RECV FROM SERVER TIMEOUT");
        } catch (IOException e) {
            Message.printError("#ERROR: RECV DATA");
            Message.printError("#%s", packet.toString());
            Message.printError(ExceptionUtils.getStackTrace(e));
            throw new Warning(Warning.Type.SERVER_RECV_ERROR, "RECV FROM SERVER ERROR");
        } finally {
            try {
                // Restores the previous timeout on every path so later recv calls without a
                // timeout keep their old blocking behaviour; a failure here is only logged.
                this.socket.setSoTimeout(ori_timeout);
            } catch (SocketException socketException) {
                Message.printError(ExceptionUtils.getStackTrace(socketException));
            }
        }
    }

    /**
     * Read packet payload of the given length, growing the buffer as data arrives
     * @param length payload length in bytes
     * @return payload bytes
     */
    private byte[] readPayload(int length) throws IOException {
        // A negative value comes from a declared length under 2. Zero skips the loop and returns
        // an empty array, which decodes to an empty string.
        if (length < 0) {
            throw new IOException("Invalid packet length: " + length);
        }
        // The initial capacity is capped at 8192 so a large declared length reserves no memory
        // before bytes arrive; the buffer grows as chunks are written.
        ByteArrayOutputStream buffer = new ByteArrayOutputStream(Math.min(length, 8192));
        byte[] chunk = new byte[8192];
        int remaining = length;
        while (remaining > 0) {
            // read may return fewer bytes than asked, so the loop continues until remaining
            // reaches 0. Example: length 20000 reads at most 8192, 8192, then 3616.
            int read_num = this.in.read(chunk, 0, Math.min(chunk.length, remaining));
            if (read_num < 0) {
                throw new EOFException();
            }
            buffer.write(chunk, 0, read_num);
            remaining -= read_num;
        }
        return buffer.toByteArray();
    }

    /**
     * Close connect
     */
    public void close() {
        try {
            Message.printInfo("SOCKET (%s) CLOSE", this.socket.getRemoteSocketAddress());
            this.socket.close();
        } catch (IOException e) {
            Message.printError(ExceptionUtils.getStackTrace(e));
        }
    }

    /**
     * Reconnect to server
     */
    public boolean reconnect() throws Warning {
        // Reuses the stored ip and port and resolves them again. Returns true or throws, never
        // false. The old socket is closed first.
        close();
        connect(this.connect_ip, this.connect_port);
        return true;
    }

    /**
     * Reconnect with exponential backoff
     * @param maxRetries maximum number of retry attempts
     * @return true if reconnection succeeded
     */
    public boolean reconnectWithBackoff(int maxRetries) {
        // The delay doubles from 1000 ms with each failed attempt and stops at 30000 ms: 1000,
        // 2000, 4000, 8000, 16000, then 30000 for every later attempt.
        int baseDelay = 1000;
        int maxDelay = 30000;

        // A maxRetries of 0 or less makes no attempt and returns false. A sleep also follows the
        // last failed attempt before false is returned.
        for (int attempt = 0; attempt < maxRetries; attempt++) {
            try {
                Message.printInfo("#Reconnect attempt %d/%d", attempt + 1, maxRetries);
                // close old socket if possible
                try { socket.close(); } catch (Exception ignored) { }
                reconnect();
                return true;
            } catch (Warning w) {
                Message.printError("#Reconnect attempt %d failed", attempt + 1);
                // The shift is done in long with its count capped at 30, so the product cannot
                // overflow before it is compared with maxDelay.
                int delay = (int) Math.min(baseDelay * (1L << Math.min(attempt, 30)), maxDelay);
                try {
                    Thread.sleep(delay);
                } catch (InterruptedException ie) {
                    // Restores the interrupt flag and stops retrying, so the caller can still see
                    // the interruption.
                    Thread.currentThread().interrupt();
                    return false;
                }
            }
        }
        return false;
    }

    public boolean isConnected() {
        // Reflects local state only: a connection dropped by the peer still reads as connected
        // until close is called.
        return socket != null && !socket.isClosed() && socket.isConnected();
    }

    public String getConnectIp() { return connect_ip; }
    public int getConnectPort() { return connect_port; }
}
