/*
 * A null error logs a plain stop message; any other error logs the error's message as a failure.
 */
package unnamed;

import renz.javacodez.vpn.service.SSHTunnelService;

/** Writes to the service's log when the tunnel thread stops or fails. */
public class TunnelListener {
    private final SSHTunnelService service;

    public TunnelListener(SSHTunnelService service) {
        this.service = service;
    }

    public void onStopped(Exception error) {
        service.log(error == null ? "tunnel stopped" : "tunnel failed: " + error.getMessage());
    }
}
