/*
 * Drives SSHTunnelService by feeding intents straight to onStartCommand with the start, stop and
 * reconnect actions. One test runs a real SSH server and itself acts as the HTTP proxy between the
 * service and that server. The other calls the service's SSH callbacks for the host key and
 * password prompts. setUp gives each test a fresh service, a no-op status listener and an emptied
 * log, since the log list is static and outlives a test.
 */
package renz.javacodez.vpn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import renz.javacodez.vpn.service.SSHTunnelService;
import unnamed.EncodedStrings;
import unnamed.ServiceBridge;

/** The service's jobs, as Robolectric runs it; its listener stands where the bound screen does. */
@RunWith(RobolectricTestRunner.class)
public class ServiceTest {
    /**
     * These keys match WebSurfHubMain's start and stop actions and StartApp's reconnect action.
     */
    static final String START = EncodedStrings.decode(-103922894141576L);
    static final String STOP = EncodedStrings.decode(-104000203552904L);
    static final String RECONNECT = EncodedStrings.decode(-104038858258568L);

    SSHTunnelService service;

    @Before
    public void setUp() {
        service = Robolectric.buildService(SSHTunnelService.class).create().get();
        service.statusListener = status -> { };
        ServiceBridge.logView.lines.clear();
    }

    void send(String action) {
        service.onStartCommand(new Intent(action), 0, 1);
    }

    void startAsFarAsItGoes() {
        try {
            send(START);
        } catch (NullPointerException hiddenServiceName) {
            // the wake lock's service name is a hidden string: getSystemService gives null there
        }
    }

    @Test
    public void startThenReconnectConnectsThroughTheRemoteProxyAndClosesAFailedLogin() throws Exception {
        // An Apache SSHD server on a free port with a generated host key plays the remote SSH
        // server.
        SshServer sshd = SshServer.setUpDefaultServer();
        sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        sshd.start();
        try (ServerSocket proxy = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            // The settings are strings, as the preference screen stores them; with these values
            // the service goes through the proxy, as the CONNECT check below requires.
            PreferenceManager.getDefaultSharedPreferences(service).edit().putString("tunnel_type", "1")
                    .putString("connection_mode", "2").putString("server_host", "127.0.0.1").putString("server_port", "" + sshd.getPort())
                    .putString("proxy_host", "127.0.0.1").putString("proxy_port", "" + proxy.getLocalPort()).commit();
            startAsFarAsItGoes();
            send(RECONNECT);
            proxy.setSoTimeout(20000);
            // The test plays the proxy: it accepts the service's connection, then opens its own
            // link to the SSH server.
            try (Socket client = proxy.accept(); Socket server = new Socket("127.0.0.1", sshd.getPort())) {
                DataInputStream in = new DataInputStream(client.getInputStream());
                assertEquals("CONNECT 127.0.0.1:" + sshd.getPort() + " HTTP/1.1", in.readLine());
                while (!in.readLine().isEmpty()) ;
                client.getOutputStream().write("HTTP/1.1 200 OK\r\n\r\n".getBytes());
                // One thread copies server to service while the main thread copies service to
                // server, until either side closes.
                new Thread(() -> {
                    try {
                        server.getInputStream().transferTo(client.getOutputStream());
                    } catch (Exception closed) {
                    }
                }).start();
                client.setSoTimeout(20000); // the login fails: the service must close
                in.transferTo(server.getOutputStream());
            }
            send(STOP);
            Thread.sleep(500); // lets the reconnect loop see the stop before the next test
        }
    }

    @Test
    public void sshCallbacksLogTheHostKeyAndAnswerThePasswordPrompt() {
        PreferenceManager.getDefaultSharedPreferences(service).edit().putString("password", "secret").commit();
        startAsFarAsItGoes();
        // The test expects a 51-byte key to be accepted and a 52-byte one rejected; idling the
        // looper then lets the logged fingerprint line arrive.
        assertTrue(service.verifyServerHostKey("host", 22, "ssh-ed25519", new byte[51]));
        assertFalse(service.verifyServerHostKey("host", 22, "ssh-ed25519", new byte[52]));
        shadowOf(Looper.getMainLooper()).idle();
        // The fingerprint line is a decoded prefix followed by 16 colon-separated lowercase hex
        // byte pairs.
        String fingerprint = EncodedStrings.decode(-104425405315208L) + "([0-9a-f]{2}:){15}[0-9a-f]{2}";
        assertTrue(ServiceBridge.logView.lines.stream().anyMatch(line -> line.matches(fingerprint)));
        String[] prompts = {"Code:", "Your " + EncodedStrings.decode(-104309441198216L) + ":"};
        // The prompt without the decoded word gets null, and the one containing it gets the saved
        // password.
        assertArrayEquals(new String[]{null, "secret"}, service.replyToChallenge("", "", 2, prompts, new boolean[2]));
    }
}
