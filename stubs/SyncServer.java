/*
 * Stand-in for the sync server, which is not available here. It is not the real server: for each
 * connection it reads one request frame and writes one response frame, echoing version, command and
 * rid. A request with a body gets error code 0 and its own body (count and payload, JSON or gzip, as
 * it came) back; a request with no body gets error 500 and the reason "empty message".
 *
 * Run: java stubs/SyncServer.java <port>
 */
package stubs;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class SyncServer implements Runnable, Closeable {

    private final ServerSocket serverSocket;

    /** Listens on loopback; port 0 takes a free one. */
    public SyncServer(int port) throws IOException {
        serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    @Override
    public void run() {
        while (!serverSocket.isClosed()) {
            try {
                Socket socket = serverSocket.accept();
                Thread answer = new Thread(() -> answer(socket));
                answer.setDaemon(true);
                answer.start();
            } catch (IOException e) {
                if (!serverSocket.isClosed()) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void answer(Socket socket) {
        try (Socket s = socket) {
            s.setSoTimeout(20000);
            DataInputStream in = new DataInputStream(s.getInputStream());
            int total = in.readInt();
            int version = in.readUnsignedByte();
            int command = in.readUnsignedShort();
            int rid = in.readInt();
            byte[] body = new byte[total - 11];
            in.readFully(body);

            int errorCode = 0;
            if (body.length == 0) {
                errorCode = 500;
                byte[] reason = "empty message".getBytes(StandardCharsets.UTF_8);
                body = new byte[2 + reason.length];
                body[0] = (byte) (reason.length >> 8);
                body[1] = (byte) reason.length;
                System.arraycopy(reason, 0, body, 2, reason.length);
            }
            DataOutputStream out = new DataOutputStream(s.getOutputStream());
            out.writeInt(13 + body.length);
            out.writeByte(version);
            out.writeShort(command);
            out.writeInt(rid);
            out.writeShort(errorCode);
            out.write(body);
            out.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void close() throws IOException {
        serverSocket.close();
    }

    public static void main(String[] args) throws IOException {
        SyncServer server = new SyncServer(Integer.parseInt(args[0]));
        System.out.println("stand-in sync server listening on " + server.serverSocket.getLocalSocketAddress());
        server.run();
    }
}
