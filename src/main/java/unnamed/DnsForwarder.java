/*
 * Relays DNS between UDP clients and a TCP server, one query at a time. run binds a UDP socket on
 * address:port and passes each datagram to ask, which opens a fresh protected TCP connection to
 * the first server and returns its framed reply. Answers go back to the sender's socket address. A
 * failed query is only logged. A failure of the UDP socket itself, including the close done by
 * interrupt, ends the loop and reaches listener.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import renz.javacodez.vpn.service.SSHTunnelService;

/** Takes DNS queries over UDP on address:port and answers each with the first server's reply, asked over TCP. */
public class DnsForwarder extends Thread {
    public DnsServerListener listener;
    private final SSHTunnelService service;
    private final String[] servers;
    private final int serverPort;
    private final String address;
    private final int port;
    private DatagramSocket socket;

    public DnsForwarder(SSHTunnelService service, String[] servers, int serverPort, String address, int port) {
        this.service = service;
        this.servers = servers;
        this.serverPort = serverPort;
        this.address = address;
        this.port = port;
    }

    @Override
    public void run() {
        try (DatagramSocket udp = new DatagramSocket(new InetSocketAddress(InetAddress.getByName(address), port))) {
            socket = udp;
            // The 65535-byte buffer fits any UDP payload and is reused, which works because each
            // query is answered before the next receive.
            byte[] buffer = new byte[65535];
            while (!isInterrupted()) {
                DatagramPacket query = new DatagramPacket(buffer, buffer.length);
                udp.receive(query);
                try {
                    byte[] answer = ask(query.getData(), query.getLength());
                    udp.send(new DatagramPacket(answer, answer.length, query.getSocketAddress()));
                } catch (IOException e) {
                    service.log("DNS query failed: " + e.getMessage());
                }
            }
        } catch (IOException e) {
            if (listener != null)
                listener.onStopped(e);
        }
    }

    private byte[] ask(byte[] query, int length) throws IOException {
        try (Socket tcp = new Socket()) {
            // The socket is protected before it connects, so it is set up through the service
            // before any traffic flows.
            service.protect(tcp);
            tcp.connect(new InetSocketAddress(servers[0], serverPort), 10000);
            tcp.setSoTimeout(10000);
            DataOutputStream out = new DataOutputStream(tcp.getOutputStream());
            // DNS over TCP frames each message with a two-byte big-endian length;
            // readUnsignedShort reads the reply's length, so an answer of up to 65535 bytes comes
            // back whole.
            out.writeShort(length);
            out.write(query, 0, length);
            DataInputStream in = new DataInputStream(tcp.getInputStream());
            byte[] answer = new byte[in.readUnsignedShort()];
            in.readFully(answer);
            return answer;
        }
    }

    @Override
    public void interrupt() {
        super.interrupt();
        // Closing the socket makes the blocked receive throw, which is what actually stops run;
        // the interrupt flag alone is only checked between queries.
        if (socket != null)
            socket.close();
    }
}
