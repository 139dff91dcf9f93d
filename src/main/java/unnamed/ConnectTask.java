/*
 * Runs SSHTunnelService.startTunnel on its thread and, if that throws any exception, calls
 * stopTunnel so a failed start ends in the stopped path.
 */
package unnamed;

import renz.javacodez.vpn.service.SSHTunnelService;

/** The connect thread: brings the tunnel up, or stops it when that fails. */
public class ConnectTask implements Runnable {
    private final SSHTunnelService service;

    public ConnectTask(SSHTunnelService service) {
        this.service = service;
    }

    @Override
    public void run() {
        try {
            service.startTunnel();
        } catch (Exception e) {
            service.stopTunnel();
        }
    }
}
