/*
 * Reads each setting afresh from the default shared preferences on every getter call, so a new
 * value shows up without reloading. Numbers are stored as strings, as the preference text fields
 * keep them. number parses them and falls back when the text is blank. proxy_port is returned as
 * the raw string.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/** The tunnel settings, read from the app's default preferences (the keys of res/xml/settings.xml). */
public class TunnelConfig {
    public static int httpProxyPort = 8989;

    public Context context;
    private final SharedPreferences prefs;

    public TunnelConfig(Context context) {
        this.context = context;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static TunnelConfig load(Context context) {
        return new TunnelConfig(context);
    }

    private String text(String key) {
        return prefs.getString(key, "");
    }

    private int number(String key, int fallback) {
        String value = text(key).trim();
        // Blank or whitespace-only text gives the fallback, so "" for server_port gives 22;
        // non-numeric text makes parseInt throw NumberFormatException.
        return value.isEmpty() ? fallback : Integer.parseInt(value);
    }

    public String getUsername() { return text("username"); }
    public String getPassword() { return text("password"); }
    public int getConnectionMode() { return number("connection_mode", 0); }
    public String getServerHost() { return text("server_host"); }
    public int getServerPort() { return number("server_port", 22); }
    public int getSecondaryPort() { return number("secondary_port", 443); }
    public boolean useRemoteProxy() { return prefs.getBoolean("use_remote_proxy", false); }
    public String getProxyHost() { return text("proxy_host"); }
    public String getProxyPort() { return prefs.getString("proxy_port", "8080"); }
    public int getTunnelType() { return number("tunnel_type", 0); }
    public String getRemoteHost() { return text("remote_host"); }
    public boolean isDnsEnabled() { return prefs.getBoolean("dns_enabled", true); }
}
