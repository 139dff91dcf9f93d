/*
 * Runs the whole app once in Robolectric with settings from a properties file and prints the
 * screen after each step. Settings come from the file named by the "settings" system property, or
 * stubs/app.properties, and are all stored as strings. The service is registered for binding
 * before the screen is built. The steps are launch, Disconnect, Connect with consent granted, and
 * a reconnect action sent straight to the service.
 */
package renz.javacodez.vpn;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import denjienel.renz.ovpn.R;

import java.io.FileReader;
import java.util.Properties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import renz.javacodez.vpn.activities.WebSurfHubMain;
import renz.javacodez.vpn.service.SSHTunnelService;
import unnamed.EncodedStrings;

/** Starts the app in its host, Robolectric, as README says. */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    Application app = RuntimeEnvironment.getApplication();
    SSHTunnelService service = Robolectric.buildService(SSHTunnelService.class).create().get();
    WebSurfHubMain screen;
    int startId;

    @Test
    public void start() throws Exception {
        Properties settings = new Properties();
        try (FileReader in = new FileReader(System.getProperty("settings", "stubs/app.properties"))) {
            settings.load(in);
        }
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(app).edit();
        settings.forEach((key, value) -> editor.putString((String) key, (String) value));
        editor.commit();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SSHTunnelService.class), service.onBind(null));
        screen = Robolectric.buildActivity(WebSurfHubMain.class).setup().get();
        step("launched", null);
        step("Disconnect", () -> screen.findViewById(R.id.disconnect).performClick());
        step("Connect, consent given", () -> {
            screen.findViewById(R.id.connect).performClick();
            ShadowActivity.IntentForResult consent = shadowOf(screen).getNextStartedActivityForResult();
            // When prepare needs consent, delivering RESULT_OK runs onActivityResult, which sends
            // the start action that step then picks up.
            if (consent != null)
                shadowOf(screen).receiveResult(consent.intent, Activity.RESULT_OK, null);
        });
        step("reconnect action", () -> screen.startService(new Intent(screen, SSHTunnelService.class)
                .setAction(EncodedStrings.decode(-104038858258568L))));
    }

    /** Does one step, delivers the intents that it starts, and prints the screen. */
    void step(String name, Runnable action) throws InterruptedException {
        System.out.println("== " + name);
        try {
            if (action != null)
                action.run();
            // Robolectric only records started services, so step drains them and hands each one
            // that has an action to onStartCommand with a rising start id; intents without an
            // action are skipped.
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
                if (intent.getAction() != null)
                    service.onStartCommand(intent, 0, ++startId);
            }
        } catch (RuntimeException e) {
            e.printStackTrace(System.out);
        }
        // The pause gives background threads time to act before the looper is idled to deliver
        // posted status updates.
        Thread.sleep(1000);
        try {
            shadowOf(Looper.getMainLooper()).idle();
        } catch (RuntimeException e) {
            e.printStackTrace(System.out);
        }
        System.out.println("status: " + ((TextView) screen.findViewById(R.id.status)).getText());
        System.out.println("log:\n" + ((TextView) screen.findViewById(R.id.log)).getText());
    }
}
