package com.valradex.easystudnet;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.Log;

import java.util.concurrent.TimeUnit;

public class StayConnected extends Service {
    private static final String DEBUG = "easyStudNet";
    private static final String DEBUG_HOST_ADDRESS_LAPTOP = "172.24.58.210";
    private static final String DEBUG_HOST_ADDRESS_POOL = "pool-host.example";
    private static final String HOST_ADDRESS = System.getProperty("studnet.host", "203.0.113.10"); // the gateway; -Dstudnet.host sets another


    SSHConnection sshConnection;
    final int notificationID = 1;
    Notification foregroundNotification;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        sshConnection = new SSHConnection();

        // load username and password from SharedPreferences
        SharedPreferences userPref = getSharedPreferences("userPref", Context.MODE_PRIVATE);
        SharedPreferences passPref = getSharedPreferences("passPref", Context.MODE_PRIVATE);

        sshConnection.execute(userPref.getString("EnterKeyHere", ""), HOST_ADDRESS, passPref.getString("EnterKeyHere", ""));

        /* The following thread will check the status of the AsyncTask sshConnection every 1 second, and when finishes the thread will sleep for
        additional safe 5 seconds and finally kill itself by stopSelf() method */
        Thread waitingThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (sshConnection.getStatus() != AsyncTask.Status.FINISHED) {
                        TimeUnit.SECONDS.sleep(1);
                    }
                    Log.i(DEBUG, "AsyncTask status: " + sshConnection.getStatus());
                    TimeUnit.SECONDS.sleep(5);
                    if (sshConnection.getStatus() == AsyncTask.Status.FINISHED) StayConnected.this.stopSelf();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        });
        waitingThread.start();

        startInForeground(); // start the service class in the foreground

        return START_STICKY; // START_STICKY is used for services that are explicitly started and stopped as needed
    }





    // show a notification on the status bar while the service is running in the foreground
    public void startInForeground() {

        int icon = R.drawable.notifi;
        CharSequence ticker = "CONNECTED";
        long when = System.currentTimeMillis();

        // execute if application is running on api 16 (JellyBean 4.1) or higher
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            Notification.Builder builder = new Notification.Builder(getApplicationContext());
            builder.setContentText(ticker);
            builder.setSmallIcon(icon);
            builder.setWhen(when);
            foregroundNotification = builder.build();
        } else {

            /* deprecated constructor for systems below api 16 */
            foregroundNotification = new Notification(icon, ticker, when);
        }

        // Start the Service in the foreground and add a notification icon to the status bar
        startForeground(notificationID, foregroundNotification);
    }


    @Override
    public void onDestroy() {
        System.out.println("service stopped");
        sshConnection.cancel(true);
        MainActivity.setConnectionStatus(false);
        super.onDestroy();
    }

}
