package com.valradex.easystudnet;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.github.lzyzsd.circleprogress.ArcProgress;

public class MainActivity extends AppCompatActivity {
    private static final String DEBUG = "debugStudnet";
    private static final String passwordPrefPass = "EnterKeyHere";
    private static final String usernamePrefPass = "EnterKeyHere";

    private static final String USAGE_INFO_PREF_PASS = "EnterKeyHere";
    private static final String USAGE_GB_PREF_PASS = "EnterKeyHere";

    private static final int GREEN = 0xff2e7d32;
    private static final int RED = 0xffc62828;


    private Intent intent; // The intent which will start the StayConnected service
    static Context context;

    static EditText user, pass;
    static SharedPreferences usageGBPref = null, usageInfoPref = null;
    SharedPreferences userPref = null, passPref = null;
    static ImageView logoStatus;
    static ArcProgress usage;
    static TextView progressTextView, usageInfo;
    static Button connectionButton;
    static AlertDialog.Builder builder;



    @Override
    protected void onCreate(Bundle savedInstanceState) {

        context = getBaseContext();
        builder = new AlertDialog.Builder(this);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        progressTextView = findViewById(R.id.progress_TextView);
        logoStatus = findViewById(R.id.logo_status);
        connectionButton = findViewById(R.id.connect);
        usage = findViewById(R.id.arc_progress);
        usageInfo = findViewById(R.id.usageInfo);
        user = findViewById(R.id.mieter_nummer);
        pass = findViewById(R.id.mieter_passwort);

        saveLoginInfo();

         /* load usage info from SharedPreference */
        usageGBPref = getSharedPreferences("usageGBPref", Context.MODE_PRIVATE);
        usageInfoPref = getSharedPreferences("usageInfoPref", Context.MODE_PRIVATE);

        // load current usage info and set it to the arc progress bar
        usage.setProgress(usageGBPref.getInt(USAGE_GB_PREF_PASS, 0));
        usageInfo.setText(usageInfoPref.getString(USAGE_INFO_PREF_PASS, "0 GB / 300 GB\nCalculated at 0000:00:00 00:00:00"));

        /* Check if service is running and set the initial status */
        if (isRunning()) setConnectionStatus(true);
        else setConnectionStatus(false);

        // make the minimum width of the arc equal to its height, once it is laid out
        usage.post(new Runnable() {
            @Override
            public void run() {
                usage.setMinimumWidth(usage.getHeight());
            }
        });

        // define the service intent
        intent = new Intent(getBaseContext(), StayConnected.class);
    }


    /* load the saved username and password and keep them saved in SharedPreferences on every change */
    private void saveLoginInfo() {
        userPref = getSharedPreferences("userPref", Context.MODE_PRIVATE);
        passPref = getSharedPreferences("passPref", Context.MODE_PRIVATE);

        user.setText(userPref.getString(usernamePrefPass, ""));
        addTextListener(user, userPref, usernamePrefPass);

        pass.setText(passPref.getString(passwordPrefPass, ""));
        addTextListener(pass, passPref, passwordPrefPass);
    }


    private void addTextListener(EditText myEditText, final SharedPreferences mySharedPreferences, final String prefPass) {
        myEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s) {
                mySharedPreferences.edit().putString(prefPass, s.toString()).apply();
            }
        });
    }

    /* starts and stops the connection service class */
    public void startConnection(View view) {
        if (!isRunning()){

            if (!Connectivity.isConnectedMobile(getApplicationContext())) {
                // starts the given intent, which should also start the StayConnected service
                startService(intent);

                //handle button color and text
                connectionButton.setEnabled(false);
                connectionButton.setBackgroundColor(0xff757575);
                connectionButton.setText("connecting...");
            }
            else {
                printProgress("E#Mobile data is switched on!: Please switch off your mobile data connection and try again.\n");
            }

        } else {
            // stop the service code here
            stopService(intent);

            // handle UI
            setConnectionStatus(false);
        }
    }


    // check if StayConnected service is running or not
    private boolean isRunning(){
        ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (StayConnected.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }


    // called by the SSHConnection AsyncTask to publish the progress in the UI
    void printProgress(String prog) {
        if(prog.contains("E#")) {
            System.out.println("Error");
            String [] message = prog.split(":");

            try {
                builder.setTitle(message[0].substring(2)).setMessage(message[1].substring(1)).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();
                setConnectionStatus(false);
            }
            catch (NullPointerException ex) {
                ex.printStackTrace();
            }
        }
        else if (prog.contains("Welcome")){
            try {
                int indexUsed = prog.indexOf("used");
                float usageGB = Float.parseFloat(prog.substring(indexUsed + 5, prog.indexOf("GB", indexUsed))); // the current used usage in GB
                usageGBPref.edit().putInt(USAGE_GB_PREF_PASS, (int)usageGB).apply(); // save the usageGB on the sharedPref
                usage.setProgress((int)usageGB);
                String maxGB = "300";   // get the default value of maximum usage

                String timestamp = prog.substring(prog.indexOf("calculated at") + 14, prog.indexOf(")."));
                String info = usageGB + " GB / " + maxGB + "GB\nCalculated at: " + timestamp;
                usageInfoPref.edit().putString(USAGE_INFO_PREF_PASS, info).apply(); // save info on shared pref
                usageInfo.setText(info); // set the text on the widget
            } catch (NullPointerException | NumberFormatException | IndexOutOfBoundsException ex) { // also a welcome line without the usage or time
                ex.printStackTrace();
            }
        }
    }


    // updates the UI according to the connection status
    static void setConnectionStatus(boolean isConnected) {
        try {
            if (isConnected) { // if connected
                logoStatus.setImageResource(R.drawable.my_logo);
                connectionButton.setBackgroundColor(RED);
                connectionButton.setEnabled(true);
                connectionButton.setText("DISCONNECT");
                user.setEnabled(false);
                pass.setEnabled(false);

            }
            else { // if not connected
                logoStatus.setImageResource(R.drawable.my_logo_red);
                connectionButton.setBackgroundColor(GREEN);
                connectionButton.setEnabled(true);
                connectionButton.setText("CONNECT");
                user.setEnabled(true);
                 pass.setEnabled(true);
            }
        }
        catch (NullPointerException ex) {
            ex.printStackTrace();
        }

    }

}
