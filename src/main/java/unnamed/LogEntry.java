/*
 * Holds one log message as a mutable public string field.
 */
package unnamed;

public class LogEntry {
    public String message;
}
