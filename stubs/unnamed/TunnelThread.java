/*
 * STAND-IN for the tun2socks engine, native code that no registry serves. It forwards no packets:
 * it holds the VPN interface until interrupted, then tells its listener.
 */
package unnamed;

import android.os.ParcelFileDescriptor;

import renz.javacodez.vpn.service.SSHTunnelService;

public class TunnelThread extends Thread {
    public TunnelListener listener;

    public TunnelThread(SSHTunnelService service, ParcelFileDescriptor tunnel, int mtu, String router, String netmask,
                        String socksServer, String udpgwServer, String dnsServer, boolean transparentDns) {
    }

    @Override
    public void run() {
        try {
            synchronized (this) {
                while (true)
                    wait();
            }
        } catch (InterruptedException stopped) {
        }
        if (listener != null)
            listener.onStopped(null);
    }
}
