/*
 * Supplies the trilead SSH client with its socket. It connects a protected socket to host:port
 * and, when direct, hands it over at once. Otherwise it sends an HTTP CONNECT to that proxy for
 * the SSH target and hands over the socket only after a 200 reply.
 */
package unnamed;

import com.trilead.ssh2.ProxyData;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import renz.javacodez.vpn.service.SSHTunnelService;

/** Opens the SSH connection's socket, protected from the VPN, through an HTTP proxy (CONNECT) or, direct, to a local helper. */
public class TunnelProxyData implements ProxyData {
    private final SSHTunnelService service;
    private final String host;
    private final int port;
    private final boolean direct;

    public TunnelProxyData(SSHTunnelService service, String host, int port, boolean direct) {
        this.service = service;
        this.host = host;
        this.port = port;
        this.direct = direct;
    }

    @Override
    public Socket openConnection(String hostname, int sshPort, int connectTimeout) throws IOException {
        Socket socket = new Socket();
        service.protect(socket);
        socket.connect(new InetSocketAddress(host, port), connectTimeout);
        if (direct)
            return socket;
        String target = hostname + ":" + sshPort;
        // ISO-8859-1 sends each character as one byte, the form HTTP header text takes.
        socket.getOutputStream().write(("CONNECT " + target + " HTTP/1.1\r\nHost: " + target + "\r\n\r\n")
                .getBytes(StandardCharsets.ISO_8859_1));
        DataInputStream in = new DataInputStream(socket.getInputStream());
        String status = String.valueOf(in.readLine());
        // Reading headers up to the blank line leaves the stream at the first SSH byte; a null
        // status from a closed stream becomes "null" and fails the check below.
        for (String line = status; line != null && !line.isEmpty(); )
            line = in.readLine();
        // "HTTP/1.1 200 Connection established" passes; "HTTP/1.0 403 Forbidden" fails, so the
        // socket is closed and the SSH client gets an IOException.
        if (!status.matches("HTTP/\\d\\.\\d 200.*")) {
            socket.close();
            throw new IOException("proxy refused CONNECT " + target + ": " + status);
        }
        return socket;
    }
}
