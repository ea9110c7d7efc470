package com.valradex.easystudnet;

import android.os.AsyncTask;
import android.util.Log;

import com.jcraft.jsch.ChannelShell;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.TimeUnit;

class SSHConnection extends AsyncTask{

    private Session session;        // The session will hold the immortal method to check status of session connection
    private ChannelShell shellChannel; // The channel of the shell
    private static final String DEBUG = "SSHConnection";
    private boolean shellChannelIsConnected; // this help to know when to disconnect the session

    private MainActivity main = new MainActivity();
    private Object[] values; // an array of objects which will hold the progress variables to be sent to MainActivity

    @Override
    protected Object doInBackground(Object[] param) {
        JSch jsch = new JSch();
        String user = (String) param[0];
        String host = (String) param[1];
        String pass = (String) param[2];

        try {
            session = jsch.getSession(user, host, 22);
            session.setPassword(pass);
            session.setConfig("StrictHostKeyChecking", "no");
            Log.i(DEBUG, "Host: " + session.getHost());

            try {
                session.connect(5000);
            } catch (JSchException jse) {
                String errorMsg = jse.getMessage();

                if (errorMsg.equals("Auth fail")) {
                    printProgress("E#Authentication Error: Wrong Username or Password.");
                }
                else  if (errorMsg.toLowerCase().contains("failed to connect")) {
                    printProgress("E#Connection Error: Please make sure that you are connected to your router and your router settings are set properly.");
                }
                else if (errorMsg.contains("timeout")) {
                    printProgress("E#Connection Error: Please make sure that you are in the Wohnheim network.");
                }
                else {
                    printProgress("E#Connection Error: Not able to establish connection.");
                    jse.printStackTrace();
                }
                return null;
            }
            Log.i(DEBUG, "Connection established.");

            shellChannel = (ChannelShell) session.openChannel("shell");
            ByteArrayOutputStream baos =new ByteArrayOutputStream();
            shellChannel.setOutputStream(baos);
            shellChannel.connect();
            Log.i(DEBUG, "Shell Channel created and connected.");

            sleep(400); // wait till data sent from server
            printProgress(baos.toString());
            shellChannelIsConnected = shellChannel.isConnected(); // get the initial value of ChannelShell_isConnected

           if (shellChannelIsConnected && session.isConnected()) printStatus(true);

            while(shellChannelIsConnected && session.isConnected()) {
                try {
                    TimeUnit.MILLISECONDS.sleep(5000); // sleep till interrupted by cancel(true) of the asyncTask
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    return null;
                }
                shellChannelIsConnected = shellChannel.isConnected(); // the server may close the shell alone
            }
            session.disconnect(); // the shell is closed: end the session too

        } catch (JSchException e) {
            e.printStackTrace();
            session.disconnect(); // the shell could not be opened: end the session
        }
        return null;
    }



    //publish the progress to the MainActivity with false signal which indicate that the object is of type String not boolean
    private void printProgress(String out) {
        values = new Object[2];
        values[0] = out;
        values[1] = false;
        publishProgress(values);
    }


    //publish the progress to the MainActivity with true signal which indicate that the object is of type boolean not string
    private void printStatus(boolean status) {
        values = new Object[2];
        values[0] = status;
        values[1] = true;
        publishProgress(values);

    }


    @Override
    protected void onProgressUpdate(Object[] values) {
        boolean status = (boolean)values[1];

        if (main != null){
            if (!status) {
                main.printProgress(values[0].toString());
            }
            else {
                MainActivity.setConnectionStatus((boolean)values[0]);
            }
        }
    }


    @Override
    protected void onCancelled() {
        if (shellChannelIsConnected) {
            shellChannel.disconnect();
            session.disconnect();
        }
        super.onCancelled();
    }


    private void sleep(int millis) {
        try {
            TimeUnit.MILLISECONDS.sleep(millis);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

}
