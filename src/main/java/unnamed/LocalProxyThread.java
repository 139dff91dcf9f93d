package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

import renz.javacodez.vpn.service.SSHTunnelService;

/** The local helper: relays each connection to 127.0.0.1:sshPort both ways to the remote host at the secondary port. */
public class LocalProxyThread extends Thread {
    private final SSHTunnelService service;
    private ServerSocket server;

    public LocalProxyThread(SSHTunnelService service) {
        this.service = service;
    }

    @Override
    public void run() {
        try (ServerSocket listening = new ServerSocket(service.sshPort, 50, InetAddress.getByName("127.0.0.1"))) {
            server = listening;
            while (!isInterrupted()) {
                Socket client = listening.accept();
                Socket remote = new Socket();
                service.protect(remote);
                try {
                    remote.connect(new InetSocketAddress(service.config.getRemoteHost(), service.config.getSecondaryPort()));
                } catch (IOException e) {
                    service.log("local helper can't reach the remote host: " + e.getMessage());
                    // When the remote can't be reached, the client is dropped and the loop goes on
                    // to the next accept.
                    client.close();
                    continue;
                }
                relay(client, remote);
                relay(remote, client);
            }
        } catch (IOException e) {
            service.log("local helper stopped: " + e.getMessage());
        }
    }

    private static void relay(Socket from, Socket to) {
        new Thread(() -> {
            try (InputStream in = from.getInputStream(); OutputStream out = to.getOutputStream()) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; )
                    out.write(buffer, 0, n);
            } catch (IOException ignored) {
            } finally {
                // Either direction ending closes both sockets, which makes the other thread's
                // blocked read fail and end too, so a pair never stays half open.
                try {
                    from.close();
                    to.close();
                } catch (IOException ignored) {
                }
            }
        }).start();
    }

    @Override
    public void interrupt() {
        super.interrupt();
        try {
            if (server != null)
                server.close();
        } catch (IOException ignored) {
        }
    }
}
