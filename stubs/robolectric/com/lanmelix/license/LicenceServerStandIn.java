package com.lanmelix.license;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the vendor's licence server (what FingerprintLicenseAPI's client talks to): on
 * 127.0.0.1, it accepts each connection, answers one refusal line, {"code":1,"message":"refused"},
 * and closes. It never licenses. Point the client at it with the system properties
 * license.server.host / license.server.port.
 */
public class LicenceServerStandIn implements AutoCloseable {

    private final ServerSocket server;

    public LicenceServerStandIn() throws IOException {
        server = new ServerSocket(0, 10, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(this::serve, "licence-server-stand-in");
        thread.setDaemon(true);
        thread.start();
    }

    public int port() {
        return server.getLocalPort();
    }

    private void serve() {
        while (!server.isClosed()) {
            try (Socket socket = server.accept()) {
                socket.setSoTimeout(5000);
                OutputStream out = socket.getOutputStream();
                out.write("{\"code\":1,\"message\":\"refused\"}\n".getBytes(StandardCharsets.UTF_8));
                out.flush();
                socket.shutdownOutput();
                // read what the client sent until it closes, so closing here does not reset it
                InputStream in = socket.getInputStream();
                while (in.read(new byte[1024]) >= 0) { }
            } catch (IOException e) {
                // closed, or the client went away
            }
        }
    }

    @Override
    public void close() throws IOException {
        server.close();
    }
}
