/*
 * STAND-IN for the app's hidden string table, which is not restored. Each id gives a distinct token,
 * its own digits, so that two calls with one id agree (as the service's actions need). Nothing is decoded.
 */
package unnamed;

public class EncodedStrings {
    public static String decode(long id) {
        return Long.toString(id);
    }
}
