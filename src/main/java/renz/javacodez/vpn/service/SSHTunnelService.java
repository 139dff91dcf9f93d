/*
 * Runs an SSH-based VPN: it connects to an SSH server, opens a local SOCKS forwarder on port 1080,
 * then builds a VPN interface whose packets a TunnelThread relays through that forwarder, with an
 * optional DnsForwarder. onStart dispatches start, stop and reconnect actions; the start path runs
 * on a ConnectTask thread, and reconnect loops over startTunnel until the tunnel is up or the
 * service is stopped. Worker threads never touch the UI: log and showStatus post messages to a
 * Handler built in onCreate, and handleMessage updates the log view, the foreground notification
 * and the StatusListener. The volatile flags stopped, retrying, reconnecting and tunnelUp are
 * shared across these threads and decide whether a lost connection is retried.
 */
package renz.javacodez.vpn.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.VpnService;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.trilead.ssh2.Connection;
import com.trilead.ssh2.ConnectionMonitor;
import com.trilead.ssh2.DynamicPortForwarder;
import com.trilead.ssh2.HTTPProxyData;
import com.trilead.ssh2.InteractiveCallback;
import com.trilead.ssh2.KnownHosts;
import com.trilead.ssh2.ServerHostKeyVerifier;

import denjienel.renz.ovpn.R;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;

import renz.javacodez.vpn.activities.WebSurfHubMain;

import unnamed.CidrAddress;
import unnamed.ConfigFlags;
import unnamed.ConnectTask;
import unnamed.DnsForwarder;
import unnamed.DnsServerListener;
import unnamed.EncodedStrings;
import unnamed.LocalProxyThread;
import unnamed.LogEntry;
import unnamed.NetworkSpace;
import unnamed.ServiceBridge;
import unnamed.TunnelConfig;
import unnamed.TunnelListener;
import unnamed.TunnelProxyData;
import unnamed.TunnelThread;
import unnamed.Utils;
import unnamed.VirtualAddress;

/**
 * Serves as the SSH library's host key verifier, keyboard-interactive responder and connection
 * monitor, and as the Handler callback for its own log and status messages.
 */
public class SSHTunnelService extends VpnService implements ServerHostKeyVerifier, InteractiveCallback, ConnectionMonitor,
        Handler.Callback {

    static {
        EncodedStrings.decode(-104738937927816L);
        EncodedStrings.decode(-104781887600776L);
        EncodedStrings.decode(-104824837273736L);
        EncodedStrings.decode(-104863491979400L);
        EncodedStrings.decode(-104940801390728L);
        EncodedStrings.decode(-104979456096392L);
        EncodedStrings.decode(-105026700736648L);
        EncodedStrings.decode(-105065355442312L);
        EncodedStrings.decode(-105104010147976L);
    }

    /**
     * Loaded in onCreate; holds the pinned host keys that verifyServerHostKey checks.
     */
    public SharedPreferences prefs = null;
    public DynamicPortForwarder portForwarder = null;
    public Connection connection;
    public boolean connected = false;
    /**
     * Filled only on the handler thread by handleMessage, and cleared when the retry status is
     * shown.
     */
    public ArrayDeque<LogEntry> logQueue = new ArrayDeque<>();
    /**
     * The last status shown; R.string.mz is the status that removes the foreground notification.
     */
    public int statusTextRes = R.string.mz;
    public volatile boolean retrying = false;
    public volatile boolean stopped = false;
    public PowerManager.WakeLock wakeLock;
    public TunnelConfig config;
    public LocalProxyThread helperThread;
    /**
     * Port of the local helper proxy used when the tunnel type is 5; onStart replaces the default
     * 2222 with Utils.pickPort before startTunnel uses it.
     */
    public int sshPort = 2222;
    public Thread thread;
    public ParcelFileDescriptor tunnelFd;
    public TunnelThread tunnelThread;
    public DnsForwarder dnsServer;
    /**
     * Counted down by stopTunnel to release whatever thread waits on it.
     */
    public CountDownLatch latch;
    public volatile boolean tunnelUp = false;
    public StatusListener statusListener;
    public Handler handler;
    public Notification.Builder notificationBuilder;
    public NotificationManager notificationManager;
    /**
     * Keeps only the first error recorded: connectionLost sets it only while it is still null.
     */
    public String lastError = null;
    public volatile boolean reconnecting = false;

    /**
     * Answers keyboard-interactive prompts: each prompt whose lowercased text contains the decoded
     * marker gets the configured password and every other entry stays null. With zero prompts an
     * empty array is returned.
     */
    @Override  public String[] replyToChallenge(String name, String instruction, int numPrompts, String[] prompt, boolean[] echo) {
        String[] responses = new String[numPrompts];
        for (int i = 0; i < numPrompts; i++) {
            if (prompt[i].toLowerCase().contains(EncodedStrings.decode(-104309441198216L)))
                responses[i] = config.getPassword();
        }
        return responses;
    }
    @Override  public boolean verifyServerHostKey(String hostname, int port, String serverHostKeyAlgorithm, byte[] serverHostKey) {
        try {
            String fingerprint = KnownHosts.createHexFingerprint(serverHostKeyAlgorithm, serverHostKey);
            log(EncodedStrings.decode(-104425405315208L) + fingerprint);
            // the first key that a host shows is kept, and a later one must be the same
            String entry = "hostkey " + hostname + ":" + port;
            String key = serverHostKeyAlgorithm + " " + Base64.encodeToString(serverHostKey, Base64.NO_WRAP);
            // getString falls back to the offered key, so the first visit to a host always matches
            // and is then stored; later a different algorithm or key for the same host:port throws
            // and ends in the catch below.
            if (!prefs.getString(entry, key).equals(key))
                throw new IOException("the host key of " + hostname + " has changed");
            // commit writes synchronously, so the pinned key is on disk before the handshake goes
            // on.
            prefs.edit().putString(entry, key).commit();
            return true;
        } catch (Exception e) {
            log(EncodedStrings.decode(-104519894595720L) + e.getMessage());
            // Returning false makes the SSH library reject the server, so any failure here,
            // including a changed key, aborts the connection.
            return false;
        }
    }

    /**
     * Tries public key authentication first, then password, using the same password as key
     * passphrase and login password. It returns nothing and swallows every exception; startTunnel
     * learns the outcome only from connection.isAuthenticationComplete().
     */
    public final void authenticate() {
        try {
            final String username = config.getUsername();
            final String password = config.getPassword();

            if (connection.isAuthMethodAvailable(username, EncodedStrings.decode(-100839107623048L))) {
                log(EncodedStrings.decode(-100882057296008L));
                showStatus(R.string.mv);
                // The key is rewritten on every attempt, so the file always holds the bundled key.
                File file = new File(getFilesDir(), EncodedStrings.decode(-100985136511112L));
                // The bundled private key is written to app storage before public key authentication
                Utils.writeFile(file, "YOUR_OPENSSH_PRIVATE_KEY");
                if (connection.authenticateWithPublicKey(username, file, password)) {
                    log(EncodedStrings.decode(-101019496249480L));
                    return;
                }
            }
            if (connection.isAuthMethodAvailable(username, EncodedStrings.decode(-101135460366472L))) {
                log(EncodedStrings.decode(-101174115072136L));
                showStatus(R.string.mv);
                if (connection.authenticateWithPassword(username, password)) {
                    log(EncodedStrings.decode(-101277194287240L));
                    return;
                }
                // Shown only after the password method is offered and refused; handleMessage
                // treats this status like mz and drops the foreground notification.
                showStatus(R.string.mw);
                log(EncodedStrings.decode(-101393158404232L));
            }
        } catch (Exception e) {
            log(EncodedStrings.decode(-101487647684744L) + e.getMessage());
        }
    }

    /**
     * Called by the SSH library when the connection drops. With no active network the service
     * shuts itself down for good; with a network it starts reconnect unless the reason contains
     * the decoded marker.
     */
    @Override  public void connectionLost(Throwable reason) {
        log(EncodedStrings.decode(-101848424937608L) + reason.getMessage());
        tunnelUp = false;
        boolean networkAvailable;
        if (((ConnectivityManager) getSystemService(EncodedStrings.decode(-103729620613256L))).getActiveNetworkInfo() == null) {
            if (lastError == null)
                lastError = getString(R.string.nt);
            networkAvailable = false;
        }
        else {
            networkAvailable = true;
        }

        if (!networkAvailable) {
            log(EncodedStrings.decode(-104348095903880L));
            // The teardown mirrors stopTunnel but runs inline, releasing the wake lock and
            // removing the foreground notification before stopSelf.
            stopWorkers();
            if (connection != null)
                connection.close();
            try {
                if (portForwarder != null)
                    portForwarder.close();
            } catch (Exception e) {
            }
            if (wakeLock != null && wakeLock.isHeld())
                wakeLock.release();
            stopForeground(true);
            stopSelf();
            // Setting stopped keeps any running reconnect loop from trying again.
            stopped = true;
            retrying = false;
            connected = false;
        }
        else {
            // String.valueOf turns a null message into the text "null", so a reason without a
            // message still gets here without failing.
            if (!String.valueOf(reason.getMessage()).contains(EncodedStrings.decode(-101874194741384L)))
                reconnect();
        }
    }

    /**
     * Retries startTunnel until it succeeds or the service is stopped. The synchronized check lets
     * only one caller in, whether it came from connectionLost or the reconnect action; a second
     * call returns at once while reconnecting is true.
     */
    public void reconnect() {
        synchronized (this) {
            if (stopped || retrying || reconnecting)
                return;
            reconnecting = true;
        }
        // Old workers, connection and forwarder are torn down first so the new attempt can bind
        // port 1080 and build a fresh interface.
        stopWorkers();
        if (connection != null)
            connection.close();
        try {
            if (portForwarder != null)
                portForwarder.close();
        } catch (Exception e) {
        }
        showStatus(R.string.mz);
        // Each failed attempt waits 100 ms; an interrupt during that wait ends the loop, which is
        // how stopTunnel's thread.interrupt can break it.
        while (!stopped && !tunnelUp) {
            retrying = true;
            log(EncodedStrings.decode(-101990158858376L));
            showStatus(R.string.n0);
            try {
                startTunnel();
                retrying = false;
                reconnecting = false;
                return;
            } catch (Exception e) {
                tunnelUp = false;
                log(EncodedStrings.decode(-102054583367816L));
                retrying = false;
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e2) {
                    reconnecting = false;
                    return;
                }
            }
        }
        reconnecting = false;
    }

    /**
     * Connects and authenticates the SSH session, starts the SOCKS forwarder, then builds the VPN
     * interface and starts the DNS and tunnel threads. Any failure before the forwarder is up
     * closes the connection and throws a bare Exception, which reconnect catches to retry.
     */
    public final void startTunnel() throws Exception {
        showStatus(R.string.my);
        stopped = false;
        boolean connectedSuccessfullyToSshServer = false;
        try {
            log(EncodedStrings.decode(-100581409585288L));
            int proxyType = config.getConnectionMode();
            String proxyHost = config.getServerHost();
            int proxyPort = config.getServerPort();
            // Modes 3, 4 and 5 dial the secondary port instead of the server port; for example
            // mode 4 with server port 443 and secondary port 8080 uses 8080.
            if (proxyType == 3 || proxyType == 4 || proxyType == 5)
                proxyPort = config.getSecondaryPort();
            // Mode 5, or mode 2 with a remote proxy, goes to the proxy host on port 80 and
            // overrides the port chosen above.
            if ((config.useRemoteProxy() && proxyType == 2) || proxyType == 5) {
                proxyHost = config.getProxyHost();
                proxyPort = 80;
            }
            // Three routes to the server: type 1 in mode 2 tunnels through the configured proxy;
            // type 5 goes to the server's port 22 through the local helper on sshPort; every other
            // case uses an HTTP proxy on TunnelConfig.httpProxyPort.
            if (config.getTunnelType() == 1 && config.getConnectionMode() == 2) {
                connection = new Connection(proxyHost, proxyPort);
                connection.setProxyData(new TunnelProxyData(this,
                        config.getProxyHost(),
                        Integer.parseInt(config.getProxyPort()),
                        false
                ));
                connection.setCompression(true);
            } else if (config.getTunnelType() == 5) {
                connection = new Connection(config.getServerHost(),
                        22
                );
                connection.setProxyData(new TunnelProxyData(this, EncodedStrings.decode(-100727438473352L), sshPort, true));
                connection.setCompression(true);
            } else {
                connection = new Connection(proxyHost, proxyPort);
                connection.setProxyData(new HTTPProxyData(EncodedStrings.decode(-100770388146312L), TunnelConfig.httpProxyPort));
                connection.setCompression(true);
            }
            connection.addConnectionMonitor(this);
            // This service verifies host keys; both the connect timeout and the key exchange
            // timeout are 30 seconds.
            connection.connect(this, 30000, 30000);
            connected = true;
            int attempts = 0;
            boolean authInterrupted = false;
            try {
                // attempts++ < 1 holds only for the first pass (0 < 1), so authenticate runs at
                // most once, followed by a 1-second pause.
                while (connected && !connection.isAuthenticationComplete() && attempts++ < 1) {
                    authenticate();
                    Thread.sleep(1000);
                }
            } catch (Exception e) {
                authInterrupted = true;
            }
            if (!authInterrupted && connection.isAuthenticationComplete()) {
                try {
                    // Port 1080 must match the SOCKS address passed to the TunnelThread below.
                    portForwarder = connection.createDynamicPortForwarder(1080);
                    log(EncodedStrings.decode(-103424677935240L));
                    connectedSuccessfullyToSshServer = true;
                } catch (Exception e) {
                    log(EncodedStrings.decode(-103506282313864L) + e.getMessage());
                    Log.e(EncodedStrings.decode(-103532052117640L), EncodedStrings.decode(-103575001790600L), e);
                }
            }
        } catch (Exception e) {
            log(EncodedStrings.decode(-100813337819272L) + e.getMessage());
        }
        if (!connectedSuccessfullyToSshServer) {
            if (connection != null)
                connection.close();
            throw new Exception();
        }
        log(EncodedStrings.decode(-102303691470984L));
        showStatus(R.string.mx);
        tunnelUp = true;
        // The configuration is reloaded from storage once the SSH session is up, and later reads
        // use the fresh copy.
        config = TunnelConfig.load(this);
        String primaryDns = EncodedStrings.decode(-102346641143944L);
        String secondaryDns = EncodedStrings.decode(-102381000882312L);
        // The DNS forwarder port is picked starting at 8091; the same value is handed to
        // DnsForwarder and to the tunnel thread's DNS address.
        int FORWARDER_DNS_SERVER_PORT = Utils.pickPort(8091, 10);
        VirtualAddress virtualAddress = new VirtualAddress(5);
        String vpnAddress = virtualAddress.address;
        int vpnAddressMask = virtualAddress.getPrefixLength();
        String routerAddress = virtualAddress.getRouterAddress();
        Locale.setDefault(new Locale(EncodedStrings.decode(-102415360620680L)));
        Builder builder = new Builder();
        builder.setSession(getString(R.string.app));
        builder.addAddress(vpnAddress, vpnAddressMask);
        // This MTU has to agree with the 1500 given to TunnelThread.
        builder.setMtu(1500);
        builder.setConfigureIntent(buildConfigIntent());
        NetworkSpace networkSpace = new NetworkSpace();
        CidrAddress excludedAddress = null;
        // A prefix length of 0 includes every address, so all traffic enters the VPN unless a
        // later entry excludes it.
        networkSpace.entries.add(new NetworkSpace.Entry(new CidrAddress<>(EncodedStrings.decode(-102428245522568L), 0), true));
        try {
            // The SSH server's own /32 is excluded so the tunnel's outer connection does not loop
            // back into the VPN. If the name does not resolve, the exception is ignored and no
            // exclusion is added.
            String resolvedIpOfSshServer = InetAddress.getByName(config.getServerHost()).getHostAddress();
            if (resolvedIpOfSshServer != null) {
                excludedAddress = new CidrAddress<>(resolvedIpOfSshServer, 32);
                networkSpace.entries.add(new NetworkSpace.Entry(excludedAddress, false));
            }
        } catch (Exception e) {
        }
        // Type 5 also excludes the remote host, and for one specific remote host it excludes both
        // DNS servers and applies a ConfigFlags setting.
        if (config.getTunnelType() == 5) {
            CidrAddress remoteHostAddress = new CidrAddress<>(config.getRemoteHost(), 32);
            networkSpace.entries.add(new NetworkSpace.Entry(remoteHostAddress, false));
            if (config.getRemoteHost().equals(EncodedStrings.decode(-102462605260936L))) {
                excludedAddress = new CidrAddress<>(primaryDns, 32);
                networkSpace.entries.add(new NetworkSpace.Entry(excludedAddress, false));
                CidrAddress secondaryDnsAddress = new CidrAddress<>(secondaryDns, 32);
                networkSpace.entries.add(new NetworkSpace.Entry(secondaryDnsAddress, false));
                ConfigFlags.apply(-111185683839112L, config.context, false);
            }
        }
        // DNS servers are set on the interface and routed through the VPN only when DNS is enabled
        // and the remote host is not the special one excluded above.
        if (!config.isDnsEnabled() || config.getRemoteHost().equals(EncodedStrings.decode(-102496964999304L))) {
            log(EncodedStrings.decode(-102617224083592L));
        } else {
            log(EncodedStrings.decode(-102531324737672L));
            builder.addDnsServer(primaryDns);
            builder.addDnsServer(secondaryDns);
            CidrAddress primaryDnsAddress = new CidrAddress<>(primaryDns, 32);
            networkSpace.entries.add(new NetworkSpace.Entry(primaryDnsAddress, true));
            CidrAddress secondaryDnsAddress = new CidrAddress<>(secondaryDns, 32);
            networkSpace.entries.add(new NetworkSpace.Entry(secondaryDnsAddress, true));
        }
        try {
            // Routes that fall inside this prefix-3 entry are left off the interface; the loop's
            // try catches errors from route arithmetic or addRoute and logs them.
            NetworkSpace.Entry link_local = new NetworkSpace.Entry(new CidrAddress(EncodedStrings.decode(-102707418396808L), 3), true);
            for (NetworkSpace.Entry route : networkSpace.getRoutes()) {
                if (!link_local.contains(route)) {
                    builder.addRoute(route.getAddress(), route.prefixLength);
                }
            }
        } catch (Exception e) {
            log(EncodedStrings.decode(-102750368069768L) + e.getMessage());
        }

        // Creates the VPN interface; the returned descriptor is what TunnelThread reads packets
        // from and what stopWorkers later closes.
        tunnelFd = builder.establish();
        // The DnsForwarder is built on every start, but it only runs when DNS is enabled, matching
        // forwarderDnsServer being null otherwise.
        dnsServer = new DnsForwarder(this, new String[]{primaryDns, secondaryDns}, 53, vpnAddress, FORWARDER_DNS_SERVER_PORT);
        dnsServer.listener = new DnsServerListener(this);
        if (config.isDnsEnabled())
            dnsServer.start();
        String socksServer = EncodedStrings.decode(-103261469177992L) + Integer.toString(1080);
        // 7300 is the UDP gateway port handed to the tunnel thread together with the SOCKS
        // address.
        String udpgwServer = EncodedStrings.decode(-103308713818248L) + Integer.toString(7300);
        String forwarderDnsServer = config.isDnsEnabled() ? new StringBuilder(vpnAddress).append(EncodedStrings.decode(-103416088000648L)).append(FORWARDER_DNS_SERVER_PORT).toString() : null;
        tunnelThread = new TunnelThread(this,
                tunnelFd,
                1500,
                routerAddress,
                EncodedStrings.decode(-103355958458504L),
                socksServer,
                udpgwServer,
                forwarderDnsServer,
                true
        );
        tunnelThread.listener = new TunnelListener(this);
        tunnelThread.start();
        ArrayList<String> allowedIPsStrings = new ArrayList<>();
        ArrayList<String> excludedIPsStrings = new ArrayList<>();
        // getEntries(false) and getEntries(true) split the network space into the two groups; only
        // the second list is logged.
        for (NetworkSpace.Entry route : networkSpace.getEntries(false))
            allowedIPsStrings.add(String.format(EncodedStrings.decode(-102844857350280L), route.getAddress(), String.valueOf(route.prefixLength)));
        for (NetworkSpace.Entry route : networkSpace.getEntries(true))
            excludedIPsStrings.add(String.format(EncodedStrings.decode(-102870627154056L), route.getAddress(), String.valueOf(route.prefixLength)));
        log(String.format(EncodedStrings.decode(-102896396957832L), TextUtils.join(EncodedStrings.decode(-102978001336456L), excludedIPsStrings.toArray(new String[excludedIPsStrings.size()]))));
        log(EncodedStrings.decode(-102990886238344L));
    }

    /**
     * Runs on the looper that created the handler in onCreate. What 0 appends a log line and what
     * 1 applies a status. The editor is committed without edits.
     */
    @Override  public boolean handleMessage(Message msg) {
        SharedPreferences.Editor editor = prefs.edit();
        switch (msg.what) {
            case 0:
                LogEntry logEntry = (LogEntry) msg.obj;
                // A StatusListener must be attached through the binder before the first log
                // arrives, or this throws.
                Objects.requireNonNull(statusListener);
                logQueue.addLast(logEntry);
                ServiceBridge.logView.addLog(logEntry.message);
                break;
            case 1:
                StatusMessage statusMessage = (StatusMessage) msg.obj;
                // The idle (mz) and authentication-refused (mw) statuses drop the foreground
                // notification; every other status reposts notification 1 and keeps the service in
                // the foreground.
                if (statusMessage.textRes == R.string.mz || statusMessage.textRes == R.string.mw)
                    stopForeground(true);
                else {
                    notificationManager = (NotificationManager) getSystemService(EncodedStrings.decode(-104545664399496L));
                    notificationBuilder = null;
                    // From Android O a notification needs a channel, so the channel is created
                    // before the builder is given its id.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        NotificationChannel channel = new NotificationChannel(EncodedStrings.decode(-104618678843528L), EncodedStrings.decode(-104635858712712L), NotificationManager.IMPORTANCE_LOW);
                        channel.setShowBadge(true);
                        notificationManager.createNotificationChannel(channel);
                        notificationBuilder = new Notification.Builder(this, EncodedStrings.decode(-104601498974344L));
                    } else {
                        notificationBuilder = new Notification.Builder(this);
                    }
                    notificationBuilder.setContentTitle(getString(R.string.app));
                    notificationBuilder.setContentText(getString(statusMessage.textRes));
                    notificationBuilder.setSmallIcon(R.drawable.ic_app_icon);
                    notificationBuilder.setOnlyAlertOnce(true);
                    notificationBuilder.setOngoing(true);
                    notificationBuilder.setWhen(new Date().getTime());
                    notificationBuilder.setContentIntent(buildConfigIntent());
                    Notification notification = notificationBuilder.getNotification();
                    notificationManager.notify(1, notification);
                    startForeground(1, notification);
                }
                statusTextRes = statusMessage.textRes;
                // Entering the retry status (n0) clears both the queue and the visible log, so
                // each attempt starts with an empty log.
                if (statusTextRes == R.string.n0) {
                    logQueue.clear();
                    ServiceBridge.logView.lines.clear();
                }
                this.statusListener.onStatusChanged(statusMessage.textRes);
                break;
        }
        editor.commit();
        return true;
    }

    /**
     * Takes one of three actions from the intent: start the tunnel, stop it, or reconnect on a new
     * thread. A null intent, as after a system restart, is ignored.
     */
    @Override  public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        if (intent == null)
            return;
        String action = intent.getAction();
        if (action.equals(EncodedStrings.decode(-103922894141576L))) {
            config = new TunnelConfig(this);
            // The socket protector lets tunnel code exclude its own sockets from the VPN through
            // VpnService.protect, so they do not route back into the tunnel.
            ServiceBridge.socketProtector = new ServiceBridge.SocketProtector() {
                @Override public boolean protectSocket(Socket s) {
                    return SSHTunnelService.this.protect(s);
                }
            };
            // The partial wake lock keeps the CPU running while the tunnel is active; stopTunnel
            // and the no-network path in connectionLost release it.
            wakeLock = ((PowerManager) getSystemService(EncodedStrings.decode(-104081807931528L))).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, EncodedStrings.decode(-104107577735304L));
            log(EncodedStrings.decode(-104163412310152L));
            wakeLock.acquire();
            log(EncodedStrings.decode(-104236426754184L));
            // For type 5 the helper proxy must be listening before ConnectTask starts, because
            // startTunnel dials it on sshPort.
            if (config.getTunnelType() == 5) {
                sshPort = Utils.pickPort(2222, 9);
                helperThread = new LocalProxyThread(this);
                helperThread.start();
            }
            thread = new Thread(new ConnectTask(this));
            thread.start();
        } else if (action.equals(EncodedStrings.decode(-104000203552904L)))
            stopTunnel();
        else if (action.equals(EncodedStrings.decode(-104038858258568L))) {
            // reconnect blocks in its retry loop, so it runs on its own thread instead of the
            // caller's.
            new Thread(new Runnable() {
                @Override  public void run() {
                    reconnect();
                }
            }).start();
        }
    }

    public final PendingIntent buildConfigIntent() {
        Intent intent = new Intent(this, WebSurfHubMain.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        // From Android S a PendingIntent must state whether it is mutable, so FLAG_MUTABLE is
        // passed there and no flag is passed earlier.
        return PendingIntent.getActivity(this, 0, intent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
    }

    /**
     * Safe to call from any thread because it only posts to the handler. Unlike log, it expects
     * the handler to exist already.
     */
    public final void showStatus(int statusTextResource) {
        StatusMessage statusMessage = new StatusMessage();
        statusMessage.textRes = statusTextResource;
        handler.sendMessage(handler.obtainMessage(1, statusMessage));
    }

    /**
     * Lines logged before onCreate has built the handler are dropped.
     */
    public void log(String message) {
        if (handler == null)
            return;
        LogEntry logEntry = new LogEntry();
        logEntry.message = message;
        handler.sendMessage(handler.obtainMessage(0, logEntry));
    }

    /**
     * The flags are set first so that any reconnect loop and connectionLost stop retrying. Closing
     * the connection and interrupting the threads happens on a separate thread so that a slow
     * close does not block the caller.
     */
    public void stopTunnel() {
        tunnelUp = false;
        reconnecting = false;
        retrying = false;
        connected = false;
        stopped = true;
        stopWorkers();
        new Thread(new Runnable() {
            @Override  public void run() {
                stopped = true;
                if (connection != null)
                    connection.close();
                try {
                    if (portForwarder != null)
                        portForwarder.close();
                } catch (Exception e) {
                }
                showStatus(R.string.mz);
                if (dnsServer != null)
                    dnsServer.interrupt();
                if (helperThread != null)
                    helperThread.interrupt();
                // Releases any thread waiting on the latch so it can see that the service has
                // stopped.
                if (latch != null)
                    latch.countDown();
                if (thread != null)
                    thread.interrupt();
            }
        }).start();
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
            log(EncodedStrings.decode(-103798340089992L));
        }
        log(EncodedStrings.decode(-103871354534024L));
        showStatus(R.string.mz);
        stopSelf();
    }

    /**
     * Interrupts the tunnel thread, closes the VPN descriptor and interrupts the DNS forwarder on
     * a background thread and returns at once. The fields are not cleared, so the next startTunnel
     * overwrites them.
     */
    public final void stopWorkers() {
        new Thread(new Runnable() {
            @Override  public void run() {
                if (tunnelThread != null)
                    tunnelThread.interrupt();
                if (tunnelFd != null) {
                    try {
                        tunnelFd.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (dnsServer != null)
                    dnsServer.interrupt();
            }
        }).start();
    }

    /**
     * Every bind gets a LocalBinder, through which a client reaches this instance and sets
     * statusListener.
     */
    @Override  public IBinder onBind(Intent intent) {
        return new LocalBinder();
    }

    @Override  public void onCreate() {
        super.onCreate();
        Locale.setDefault(new Locale(EncodedStrings.decode(-103785455188104L)));
        // The handler attaches to this thread's looper, which is where handleMessage runs for
        // messages from every worker.
        handler = new Handler(this);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
    }

    /**
     * Payload for handler message 1, carrying the string resource of the status to show.
     */
    public class StatusMessage {
        public int textRes;
    }

    public class LocalBinder extends Binder {
        public SSHTunnelService getService() {
            return SSHTunnelService.this;
        }
    }

    /**
     * Receives each status resource after handleMessage has updated the notification.
     */
    public interface StatusListener {
        public void onStatusChanged(int statusResource);
    }
}
