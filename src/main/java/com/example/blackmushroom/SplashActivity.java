/*
 * Runs at launch: it requests permissions, creates the notification channel on Android O and
 * later, and then picks between two paths. On a first run it seeds an empty "executed" list and
 * waits for the button; otherwise it schedules the repeating broadcast to NotifyBroadcastReceiver
 * and moves to MainActivity. The "executed" JSON array in the "notifications" preferences is
 * shared with that receiver.
 */
package com.example.blackmushroom;

import android.Manifest;
import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class SplashActivity extends AppCompatActivity {


    /**
     * Must equal the receiver's CHANNEL_ID, or its notifications would target a channel that was
     * never created.
     */
    public static final String CHANNEL_ID = "channel1";
    public SharedPreferences preferences;
    /**
     * Scratch list that createExecuted and insertExecuted rebuild before writing it back as JSON.
     */
    ArrayList<String> alerts = new ArrayList<>();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        // Dexter's check is asynchronous, so onCreate carries on without waiting for the user's
        // answer.
        runtimePermission();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, "My Notification", NotificationManager.IMPORTANCE_DEFAULT);
            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(notificationChannel);
        }


        // On a first run nothing else starts the services, so this button is the way to start them
        // then.
        Button button = findViewById(R.id.initiate_services);
        button.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                startBackgroundProcess();
            }
        });

        preferences = getSharedPreferences("notifications", Context.MODE_PRIVATE);
        // The first run only writes "[]" and stays on this screen; every later launch schedules
        // the alarm and leaves at once.
        if(!preferences.contains("executed")) {
            createExecuted();
        } else{
            startBackgroundProcess();
        }
    }



    public void startBackgroundProcess(){
        Intent alarm = new Intent(this, NotifyBroadcastReceiver.class);
        alarm.setAction("BackgroundProcess");
        // Same target, action and request code 0 each time, so repeated calls yield a matching
        // PendingIntent and the alarm set with it replaces the earlier one.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this,0, alarm,0);
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        // Start time 0 is already past, so the first broadcast is due at once; from API 19
        // repeating alarms are inexact and the system chooses the actual delivery times.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP,0,10,pendingIntent);
        // No duplicate check is made, so each call appends another "12345".
        insertExecuted("12345");

        // Finishing first keeps the splash screen out of the back stack behind MainActivity.
        finish();
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
    }

    /**
     * Overwrites "executed" with an empty JSON array whatever it held before; always returns null.
     */
    private Boolean createExecuted(){
        alerts = new ArrayList<>();
        preferences = getSharedPreferences("notifications",Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        JSONArray jsonArray = new JSONArray(alerts);
        String newJson = jsonArray.toString();
        editor.putString("executed",newJson);
        editor.commit();
        return null;
    }


    public String checkExecuted(String attribute){
        String response = "false";
        // Same matching as the receiver's checkExecuted: an unparseable value gives "false", and
        // any equal element gives "true".
        preferences = this.getApplicationContext().getSharedPreferences("notifications",Context.MODE_PRIVATE);
        String jsonOld = preferences.getString("executed","");
        try {
            JSONArray jsonArray = new JSONArray(jsonOld);
            for(int i = 0; i<jsonArray.length();i++){
               if(attribute.equals(jsonArray.getString(i)))
                   response = "true";
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }

        return response;
    }

    private Boolean insertExecuted(String attribute){
        preferences = getSharedPreferences("notifications",Context.MODE_PRIVATE);
        String jsonOld = preferences.getString("executed","");
        // If the stored value does not parse, attribute is not appended and whatever alerts held
        // before is written back as the new array.
        try {
            JSONArray jsonArray = new JSONArray(jsonOld);
            alerts = new ArrayList<>();
            for(int i = 0; i<jsonArray.length();i++){
                alerts.add(jsonArray.getString(i));
            }
            alerts.add(attribute);
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        SharedPreferences.Editor editor = preferences.edit();
        JSONArray jsonArray = new JSONArray(alerts);
        String newJson = jsonArray.toString();
        editor.putString("executed",newJson);
        editor.commit();
        return null;
    }

    public void runtimePermission ()
    {
        // The report is ignored, so the rest of the app runs whether or not the permissions are
        // granted; on a rationale the request simply continues.
        Dexter.withActivity(this).withPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.INTERNET, Manifest.permission.BIND_NOTIFICATION_LISTENER_SERVICE).withListener(new MultiplePermissionsListener() {
            @Override
            public void onPermissionsChecked(MultiplePermissionsReport multiplePermissionsReport) {

            }

            @Override
            public void onPermissionRationaleShouldBeShown(List<PermissionRequest> list, PermissionToken permissionToken) {
                permissionToken.continuePermissionRequest();
            }
        }).check();
    }
}
