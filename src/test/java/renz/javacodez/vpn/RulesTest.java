/*
 * Unit tests for route splitting, the CONNECT handshake, the local relay, the DNS forwarder and
 * port picking, each run against a small server the test itself starts on the loopback address.
 * serve accepts one connection on a free port and runs a handler on it in its own thread. The
 * tests close the returned server socket with try-with-resources. The Robolectric-built service
 * supplies protect, log, config and sshPort to the classes under test.
 */
package renz.javacodez.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import renz.javacodez.vpn.service.SSHTunnelService;
import unnamed.CidrAddress;
import unnamed.DnsForwarder;
import unnamed.LocalProxyThread;
import unnamed.NetworkSpace;
import unnamed.TunnelConfig;
import unnamed.TunnelProxyData;
import unnamed.Utils;

/** The rules that the start rests on, against servers of the test's own on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    final SSHTunnelService service = Robolectric.buildService(SSHTunnelService.class).create().get();

    interface Handler {
        void handle(DataInputStream in, DataOutputStream out) throws IOException;
    }

    /** A server on 127.0.0.1 that answers one connection. */
    static ServerSocket serve(Handler handler) throws IOException {
        // Port 0 lets the system choose a free port, and a backlog of 1 is enough because each
        // server answers a single client.
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            try (Socket client = server.accept()) {
                handler.handle(new DataInputStream(client.getInputStream()), new DataOutputStream(client.getOutputStream()));
            } catch (IOException ignored) {
            }
        }).start();
        return server;
    }

    static String read(DataInputStream in, int count) throws IOException {
        byte[] bytes = new byte[count];
        in.readFully(bytes);
        // Uses the platform's default charset; the tests send only ASCII.
        return new String(bytes);
    }

    @Test
    public void routesCoverIncludedRangesLessExcludedOnes() {
        NetworkSpace space = new NetworkSpace();
        space.entries.add(new NetworkSpace.Entry(new CidrAddress<>("0.0.0.0", 0), true));
        space.entries.add(new NetworkSpace.Entry(new CidrAddress<>("203.0.113.7", 32), false));
        space.entries.add(new NetworkSpace.Entry(new CidrAddress<>("198.51.100.0", 24), false));
        long covered = 0;
        for (NetworkSpace.Entry route : space.getRoutes()) {
            covered += 1L << (32 - route.prefixLength);
            for (NetworkSpace.Entry excluded : space.getEntries(true))
                assertFalse(route.getAddress(), route.contains(excluded) || excluded.contains(route));
        }
        // Every address but 1 + 256 must be covered, and the inner check shows that no route
        // touches an excluded range in either direction.
        assertEquals((1L << 32) - 1 - 256, covered);
        assertEquals("0.0.0.0", space.getRoutes().get(0).getAddress());
    }

    @Test
    public void proxyDataFailsOnARefusal() throws IOException {
        try (ServerSocket proxy = serve((in, out) -> out.writeBytes("HTTP/1.0 403 Forbidden\r\n\r\n"))) {
            TunnelProxyData refused = new TunnelProxyData(service, "127.0.0.1", proxy.getLocalPort(), false);
            // The 403 status fails the 200 pattern, so openConnection throws; the target name is
            // only text in the request and is never resolved.
            assertThrows(IOException.class, () -> refused.openConnection("ssh.example", 22, 5000));
        }
    }

    @Test
    public void localHelperRelaysBothWaysToTheRemoteHost() throws Exception {
        try (ServerSocket remote = serve((in, out) -> out.writeBytes(read(in, 4).toUpperCase()))) {
            PreferenceManager.getDefaultSharedPreferences(service).edit().putString("remote_host", "127.0.0.1")
                    .putString("secondary_port", "" + remote.getLocalPort()).commit();
            service.config = new TunnelConfig(service);
            service.sshPort = Utils.pickPort(20222, 50);
            LocalProxyThread helper = new LocalProxyThread(service);
            helper.start();
            // Gives the helper thread time to bind its port before the client connects.
            Thread.sleep(1000);
            try (Socket client = new Socket("127.0.0.1", service.sshPort)) {
                client.getOutputStream().write("ping".getBytes());
                // "ping" reaches the remote through the helper and comes back uppercased, which
                // shows both relay directions work.
                assertEquals("PING", read(new DataInputStream(client.getInputStream()), 4));
            }
            helper.interrupt();
        }
    }

    @Test
    public void dnsForwarderAnswersUdpQueriesWithTheServersTcpReply() throws Exception {
        try (ServerSocket dns = serve((in, out) -> {
            // The fake server answers with a length one greater and the query plus "!", so getting
            // "query!" shows the forwarder relays the server's own length and not the query's.
            out.writeShort(in.readUnsignedShort() + 1);
            out.writeBytes(read(in, 5) + "!");
        }); DatagramSocket client = new DatagramSocket()) {
            int port = Utils.pickPort(28091, 50);
            DnsForwarder forwarder = new DnsForwarder(service, new String[]{"127.0.0.1"}, dns.getLocalPort(), "127.0.0.1", port);
            forwarder.start();
            Thread.sleep(1000);
            client.setSoTimeout(5000);
            client.send(new DatagramPacket("query".getBytes(), 5, InetAddress.getLoopbackAddress(), port));
            DatagramPacket answer = new DatagramPacket(new byte[512], 512);
            client.receive(answer);
            forwarder.interrupt();
            assertEquals("query!", new String(answer.getData(), 0, answer.getLength()));
        }
    }

    @Test
    public void pickPortPassesABusyPort() throws IOException {
        try (ServerSocket busy = new ServerSocket(0)) {
            int port = Utils.pickPort(busy.getLocalPort(), 10);
            assertTrue(port > busy.getLocalPort());
            // Binding the returned port again shows it was really free.
            new ServerSocket(port).close();
        }
    }
}
