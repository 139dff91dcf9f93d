/*
 * Small file and port helpers: writeFile replaces a file's contents with UTF-8 text, and pickPort
 * probes for a free TCP port by binding a server socket and closing it at once.
 */
package unnamed;

import java.io.FileOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

public class Utils {
    public static void writeFile(File file, String text) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The first port from first on, within count, that can be bound here; first when none can. */
    public static int pickPort(int first, int count) {
        // pickPort(20222, 50) tries 20222 to 20271; the probe socket is closed before returning,
        // so the port can be taken again before the caller binds it.
        for (int port = first; port < first + count; port++) {
            try (ServerSocket socket = new ServerSocket(port)) {
                return port;
            } catch (IOException busy) {
            }
        }
        return first;
    }
}
