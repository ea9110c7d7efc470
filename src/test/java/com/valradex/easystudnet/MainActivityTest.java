/*
 * Robolectric tests of MainActivity on its own, plus helpers that GatewayConnectionTest imports
 * statically. The helpers write the app's preferences, each file holding its value under the key
 * "EnterKeyHere". They launch the activity through the package's launch intent, fake the active
 * network and the running-services list, and read back the button, the fields, the logo and the
 * latest dialog. The tests check what a launch shows from saved preferences, that typed login data
 * is kept, that mobile data blocks connecting with a dialog, and that Wi-Fi starts StayConnected.
 */
package com.valradex.easystudnet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    static void save(String prefs, String value) {
        // commit() writes synchronously, so the value is there before the next launch reads it.
        app().getSharedPreferences(prefs, Context.MODE_PRIVATE).edit().putString("EnterKeyHere", value).commit();
    }

    // launches the activity as Android does: from the manifest's launcher entry
    static MainActivity launch() throws Exception {
        Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        // Resolves the activity class named in the manifest's launcher entry; the cast below fails
        // if that is not MainActivity.
        Class<? extends Activity> activity = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() takes the activity through create, start and resume, so its views hold the saved
        // values.
        return (MainActivity) Robolectric.buildActivity(activity, intent).setup().get();
    }

    static void activeNetwork(int type) {
        ConnectivityManager manager = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Marks the network as connected and available. Connectivity.isConnectedMobile is true for
        // this only when type is TYPE_MOBILE.
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    // Android reports StayConnected as running
    static void reportRunning() {
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app(), StayConnected.class);
        // Replaces the reported list with StayConnected alone.
        shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
    }

    static String text(Activity activity, int id) {
        // Works for any TextView subclass, including the Button and the EditText fields.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void assertConnected(Activity activity, boolean connected) {
        // All four signs must agree. Connected means DISCONNECT, both login fields disabled and
        // my_logo; otherwise CONNECT, the fields enabled and my_logo_red.
        assertEquals(connected ? "DISCONNECT" : "CONNECT", text(activity, R.id.connect));
        assertEquals(!connected, activity.findViewById(R.id.mieter_nummer).isEnabled());
        assertEquals(!connected, activity.findViewById(R.id.mieter_passwort).isEnabled());
        assertEquals(connected ? R.drawable.my_logo : R.drawable.my_logo_red,
                shadowOf(((ImageView) activity.findViewById(R.id.logo_status)).getDrawable()).getCreatedFromResId());
    }

    static String dialogTitle() {
        // Null when no dialog has been shown during this test.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? null : shadowOf(dialog).getTitle().toString();
    }

    @Test
    public void openShowsSavedLoginUsageAndStatus() throws Exception {
        save("userPref", "10234");
        save("passPref", "secret");
        save("usageInfoPref", "42.5 GB / 300GB\nCalculated at: 2026-12-01 10:00:00");

        MainActivity activity = launch();

        assertEquals("10234", text(activity, R.id.mieter_nummer));
        assertEquals("secret", text(activity, R.id.mieter_passwort));
        assertEquals("42.5 GB / 300GB\nCalculated at: 2026-12-01 10:00:00", text(activity, R.id.usageInfo));
        assertConnected(activity, false);

        // A second launch then shows connected, with nothing else changed but the running-services
        // list.
        reportRunning();
        assertConnected(launch(), true);
    }

    @Test
    public void loginIsSavedOnEveryChangeAndShownAtNextLaunch() throws Exception {
        MainActivity activity = launch();
        ((EditText) activity.findViewById(R.id.mieter_nummer)).setText("10234");
        ((EditText) activity.findViewById(R.id.mieter_passwort)).setText("secret");

        // No button or closing step happens between typing and relaunching, so the values must be
        // saved as they change.
        MainActivity next = launch();

        assertEquals("10234", text(next, R.id.mieter_nummer));
        assertEquals("secret", text(next, R.id.mieter_passwort));
    }

    @Test
    public void connectOverMobileDataStartsNothing() throws Exception {
        activeNetwork(ConnectivityManager.TYPE_MOBILE);
        MainActivity activity = launch();

        activity.findViewById(R.id.connect).performClick();

        // Nothing starts, and a dialog explains why.
        assertNull(shadowOf(activity).getNextStartedService());
        assertEquals("Mobile data is switched on!", dialogTitle());
        assertConnected(activity, false);
    }

    @Test
    public void connectOverWifiStartsStayConnected() throws Exception {
        activeNetwork(ConnectivityManager.TYPE_WIFI);
        MainActivity activity = launch();

        activity.findViewById(R.id.connect).performClick();

        Intent started = shadowOf(activity).getNextStartedService();
        assertEquals(StayConnected.class.getName(), started.getComponent().getClassName());
        Button button = activity.findViewById(R.id.connect);
        // The button stays disabled while connecting, so it can't be clicked again.
        assertEquals("connecting...", button.getText().toString());
        assertFalse(button.isEnabled());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
