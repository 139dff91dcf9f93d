/*
 * Static state shared between the service and the screen: the append-only log list that
 * WebSurfHubMain joins into its log view, and a socket protector slot.
 */
package unnamed;

import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

public class ServiceBridge {
    public static LogView logView = new LogView();
    public static SocketProtector socketProtector;

    public static class LogView {
        public List<String> lines = new ArrayList<>();

        public void addLog(String line) {
            lines.add(line);
        }
    }

    public interface SocketProtector {
        boolean protectSocket(Socket socket);
    }
}
