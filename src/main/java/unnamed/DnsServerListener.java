/*
 * Called by DnsForwarder when its UDP socket fails or is closed, and records the exception's
 * message in the service's log.
 */
package unnamed;

import renz.javacodez.vpn.service.SSHTunnelService;

/** Writes to the service's log when the DNS forwarder stops or fails. */
public class DnsServerListener {
    private final SSHTunnelService service;

    public DnsServerListener(SSHTunnelService service) {
        this.service = service;
    }

    public void onStopped(Exception error) {
        service.log("DNS forwarder stopped: " + error.getMessage());
    }
}
