/*
 * Robolectric tests of the main screen wired to a real service instance: the preferences it
 * writes, the stop path through the service and back, and the consent branch of Connect. launch
 * registers the service's binder for bindService. It then idles the main looper so
 * onServiceConnected runs and the screen becomes the status listener. Finally it clears started
 * services, so each test sees only the intents its own clicks start.
 */
package renz.javacodez.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.widget.TextView;

import denjienel.renz.ovpn.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVpnService;

import renz.javacodez.vpn.activities.WebSurfHubMain;
import renz.javacodez.vpn.service.SSHTunnelService;
import unnamed.EncodedStrings;
import unnamed.TunnelConfig;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    SSHTunnelService service = Robolectric.buildService(SSHTunnelService.class).create().get();

    /** Launches the screen with the service registered for binding, as the host would. */
    WebSurfHubMain launch() {
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), SSHTunnelService.class), service.onBind(null));
        WebSurfHubMain screen = Robolectric.buildActivity(WebSurfHubMain.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(screen).clearStartedServices();
        return screen;
    }

    @Test
    public void settingsAreWrittenWhereTunnelConfigReadsThem() {
        WebSurfHubMain screen = launch();
        ((EditTextPreference) screen.findPreference("server_host")).setText("ssh.example");
        ((EditTextPreference) screen.findPreference("proxy_port")).setText("3128");
        ((CheckBoxPreference) screen.findPreference("dns_enabled")).setChecked(false);
        // The preference widgets save into the same default preferences TunnelConfig reads, so a
        // fresh instance sees the edits; proxy_port stays text.
        TunnelConfig config = new TunnelConfig(screen);
        assertEquals("ssh.example", config.getServerHost());
        assertEquals("3128", config.getProxyPort());
        assertFalse(config.isDnsEnabled());
    }

    @Test
    public void disconnectReachesTheServiceAndItsStatusAndLogComeBack() {
        WebSurfHubMain screen = launch();
        screen.findViewById(R.id.disconnect).performClick();
        // Robolectric records startService without delivering it, so the test hands the recorded
        // intent to onStartCommand itself.
        service.onStartCommand(shadowOf(screen).getNextStartedService(), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        // Idling lets the status callback reach the views; the status text and a logged line show
        // that the service's report came back through the listener.
        assertEquals("mz", ((TextView) screen.findViewById(R.id.status)).getText().toString());
        assertTrue(((TextView) screen.findViewById(R.id.log)).getText().toString()
                .contains(EncodedStrings.decode(-103871354534024L)));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void connectAsksForConsentWhenPrepareGivesAnIntent() {
        Intent consent = new Intent("consent");
        // With a consent intent from prepare, the click must start that activity for result and
        // start no service before consent arrives.
        ShadowVpnService.setPrepareResult(consent);
        WebSurfHubMain screen = launch();
        screen.findViewById(R.id.connect).performClick();
        assertSame(consent, shadowOf(screen).getNextStartedActivityForResult().intent);
        assertNull(shadowOf(screen).getNextStartedService());
    }
}
