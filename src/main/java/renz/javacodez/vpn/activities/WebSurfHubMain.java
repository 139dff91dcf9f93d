/*
 * Shows the settings screen with Connect and Disconnect buttons, and drives SSHTunnelService only
 * through intents and a binding. onCreate binds the service so that onServiceConnected can
 * register this activity as the service's status listener. The service then calls onStatusChanged,
 * which repaints the status and the whole shared log. Connect first asks VpnService.prepare for
 * consent and, once consent exists, sends the start action; Disconnect sends the stop action
 * directly. onDestroy unbinds, so the binding lasts as long as the screen does.
 */
package renz.javacodez.vpn.activities;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.VpnService;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceActivity;
import android.text.TextUtils;
import android.widget.TextView;

import denjienel.renz.ovpn.R;

import renz.javacodez.vpn.service.SSHTunnelService;

import unnamed.EncodedStrings;
import unnamed.ServiceBridge;

/** The main screen: the tunnel settings, Connect and Disconnect, and the service's status and log. */
public class WebSurfHubMain extends PreferenceActivity implements SSHTunnelService.StatusListener {
    private final ServiceConnection connection = new ServiceConnection() {
        @Override public void onServiceConnected(ComponentName name, IBinder binder) {
            ((SSHTunnelService.LocalBinder) binder).getService().statusListener = WebSurfHubMain.this;
        }

        @Override public void onServiceDisconnected(ComponentName name) {
        }
    };

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        addPreferencesFromResource(R.xml.settings);
        findViewById(R.id.connect).setOnClickListener(v -> {
            // prepare returns null when the app already holds VPN consent; otherwise its intent
            // opens the system dialog, and the answer returns through onActivityResult.
            Intent consent = VpnService.prepare(this);
            if (consent != null)
                startActivityForResult(consent, 0);
            else
                onActivityResult(0, RESULT_OK, null);
        });
        findViewById(R.id.disconnect).setOnClickListener(v -> sendAction(EncodedStrings.decode(-104000203552904L)));
        bindService(new Intent(this, SSHTunnelService.class), connection, BIND_AUTO_CREATE);
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK)
            sendAction(EncodedStrings.decode(-103922894141576L));
    }

    private void sendAction(String action) {
        startService(new Intent(this, SSHTunnelService.class).setAction(action));
    }

    @Override public void onStatusChanged(int statusResource) {
        ((TextView) findViewById(R.id.status)).setText(statusResource);
        ((TextView) findViewById(R.id.log)).setText(TextUtils.join("\n", ServiceBridge.logView.lines));
    }

    @Override protected void onDestroy() {
        unbindService(connection);
        super.onDestroy();
    }
}
