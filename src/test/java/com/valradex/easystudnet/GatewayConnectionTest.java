/*
 * Drives the app's connect flow end to end under Robolectric against a real SSH server started
 * from Gateway. Before each test the server gets a one-account file (tenant 10234, password
 * "secret", 42.5 GB used), Wi-Fi is reported as the active network and the tenant number is saved.
 * After each test the server is stopped. connect() saves the password, launches MainActivity,
 * clicks the button and then builds StayConnected from the intent it sent, because Robolectric
 * only records that intent. The results come from other threads, so tests poll them with await().
 */
package com.valradex.easystudnet;

import static com.valradex.easystudnet.MainActivityTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import org.apache.sshd.server.SshServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import gateway.Gateway;

// connecting, a failed login and disconnecting, against the gateway's stand-in on 127.0.0.1:22, where surefire points StayConnected
@RunWith(RobolectricTestRunner.class)
public class GatewayConnectionTest {
    SshServer gateway;
    MainActivity activity;

    @Before
    public void startGateway() throws Exception {
        // One account line is tenant, password and GB used, split on whitespace by
        // Gateway.account; 42.5 is the figure the usage assertions below expect.
        Path accounts = Files.createTempFile("accounts", ".txt");
        Files.write(accounts, Collections.singletonList("10234 secret 42.5"));
        gateway = Gateway.start(22, accounts);
        // Wi-Fi, so the click is not refused the way it is over mobile data.
        activeNetwork(ConnectivityManager.TYPE_WIFI);
        save("userPref", "10234");
    }

    @After
    public void stopGateway() throws Exception {
        gateway.stop(true);
    }

    // clicks CONNECT and does the host's part: starts StayConnected from the intent that MainActivity sent
    ServiceController<StayConnected> connect(String password) throws Exception {
        save("passPref", password);
        activity = launch();
        activity.findViewById(R.id.connect).performClick();
        Intent intent = shadowOf(activity).getNextStartedService();
        // Flags 0 and start id 1 stand for a first, ordinary start.
        return Robolectric.buildService(StayConnected.class, intent).create().startCommand(0, 1);
    }

    /**
     * Polls up to 200 times, 50 ms apart, so about 10 s, and drains the main looper each round so
     * work posted there runs. If the condition is still false after that, the final assertTrue
     * fails the test.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void connectLogsInShowsUsageAndStaysConnected() throws Exception {
        ServiceController<StayConnected> service = connect("secret");

        await(() -> text(activity, R.id.connect).equals("DISCONNECT"));
        assertConnected(activity, true);
        String usage = text(activity, R.id.usageInfo);
        // 42.5 is the tenant's figure from the accounts file, then the time it was calculated.
        assertTrue(usage, usage.matches("42\\.5 GB / 300GB\nCalculated at: \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        assertEquals(usage, activity.getSharedPreferences("usageInfoPref", Context.MODE_PRIVATE).getString("EnterKeyHere", null));
        // The whole-number preference keeps 42 of 42.5.
        assertEquals(42, activity.getSharedPreferences("usageGBPref", Context.MODE_PRIVATE).getInt("EnterKeyHere", 0));
        assertEquals(R.drawable.notifi, shadowOf(service.get()).getLastForegroundNotification().getSmallIcon().getResId());
        // After a second the session is still open: exactly one, not reconnecting.
        Thread.sleep(1000);
        assertEquals(1, gateway.getActiveSessions().size());

        activity.printProgress("Welcome 10234, your usage is not calculated yet."); // no figure: the saved one stays
        assertEquals(usage, text(activity, R.id.usageInfo));
    }

    @Test
    public void failedLoginShowsTheErrorAndNotConnected() throws Exception {
        connect("wrong");
        await(() -> "Authentication Error".equals(dialogTitle()));
        assertConnected(activity, false);

        // With the server down the same flow fails at connecting rather than at login, and that
        // shows a different dialog title.
        gateway.stop(true);
        connect("secret");
        await(() -> "Connection Error".equals(dialogTitle()));
        assertConnected(activity, false);
    }

    @Test
    public void disconnectStopsTheServiceAndEndsTheSession() throws Exception {
        ServiceController<StayConnected> service = connect("secret");
        await(() -> gateway.getActiveSessions().size() == 1 && text(activity, R.id.connect).equals("DISCONNECT"));
        // Without this the second click would not be seen as a disconnect, since a launch decides
        // connected from the running-services list.
        reportRunning();

        activity.findViewById(R.id.connect).performClick();

        assertEquals(StayConnected.class.getName(), shadowOf(activity).getNextStoppedService().getComponent().getClassName());
        // The stop is only recorded; destroying the service by hand is what ends the SSH session.
        service.destroy();
        await(() -> gateway.getActiveSessions().isEmpty());
        assertConnected(activity, false);
    }
}
