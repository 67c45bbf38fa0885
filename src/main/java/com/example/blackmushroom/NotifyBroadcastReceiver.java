/*
 * Polls a mailbox endpoint on each broadcast, counts serials not yet recorded, records them and,
 * if any were new, posts a notification two seconds later with that count. Seen serials are kept
 * as a JSON array string under "executed" in the "notifications" preferences, the same key
 * SplashActivity seeds. The count lives in nonExisting, written by the response handler and read
 * later by deployNotification. Requests go through one static Volley queue.
 */
package com.example.blackmushroom;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotifyBroadcastReceiver extends BroadcastReceiver
{

    /**
     * Must equal the channel id SplashActivity creates, because notifications on O and later are
     * posted to it.
     */
    public static final String CHANNEL_ID = "channel1";
    /**
     * Rebuilt with a fresh timestamp in requestData before each use.
     */
    String URL_MAILBOX = "https://service.example/app/servers/mailbox-engine.php";
    /**
     * Reset on each successful answer and read about 2000 ms later by deployNotification, so the
     * text reports the count as it stands when the notification is built.
     */
    int nonExisting = 0;
    /** One queue for every poll, made on the first one. */
    static RequestQueue requestQueue;

    @Override
    public void onReceive(final Context context, final Intent intent)
    {
        // Each broadcast asks with an empty getMailbox and getPaginate "0".
        requestData("", "0", context, intent);
    }

    private void requestData(final String chat, final String page, final Context context, final Intent intent){
        final Long date = System.currentTimeMillis();
        final String query = date.toString()+"-404";
        // With a timestamp of 5 the URL would end in "mailbox-engine.php?5-404=", so each poll
        // uses a different query key.
        URL_MAILBOX = System.getProperty("blackmushroom.server", "https://service.example")+"/app/servers/mailbox-engine.php?"+query+"=";
        StringRequest stringRequest = new StringRequest(Request.Method.POST, URL_MAILBOX,
                new com.android.volley.Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            String success = jsonObject.getString("success");
                            String results = jsonObject.getString("results");
                            // All three keys must be present, or the JSONException is printed and
                            // the answer is dropped without notice.
                            JSONArray jsonArray = jsonObject.getJSONArray("mailbox");
                            if (success.equals("1")) {
                                /* Start Non-Existing */
                                nonExisting = 0;
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject object = jsonArray.getJSONObject(i);
                                    String serial = object.getString("serial").trim();

                                        // Each check rereads the preferences and insertExecuted
                                        // commits right away, so a serial repeated within one
                                        // answer counts once: for ["a","b","a"] with "a" already
                                        // stored, only "b" is added and the count is 1.
                                        if (checkExecuted(serial, context).equals("false")) {
                                            insertExecuted(serial, context);
                                            nonExisting++;
                                        }
                                    }
                                    // Only a success answer with at least one unseen serial leads
                                    // to a notification.
                                    if (nonExisting > 0){
                                        alertUser(context, intent);
                                    }
                                }

                                /* End non-Existing */
                            if (success.equals("0")) {
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                },
                new com.android.volley.Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("getMailbox", chat);
                params.put("getPaginate", page);
                return params;
            }
        };
        if (requestQueue == null)
            requestQueue = Volley.newRequestQueue(context.getApplicationContext());
        requestQueue.add(stringRequest);

    }

    public void alertUser(final Context context, Intent intent){
        // Posts after 2000 ms on the main looper, without holding the Volley callback's thread.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            public void run() {
                deployNotification(context);
            }
        }, 2000);
    }

    /**
     * Returns the strings "true" or "false"; a stored value that does not parse as a JSON array is
     * treated as no match.
     */
    public String checkExecuted(String attribute, Context context){
        String response = "false";
        SharedPreferences preferences = context.getSharedPreferences("notifications",Context.MODE_PRIVATE);
        String jsonOld = preferences.getString("executed","");
        try {
            JSONArray jsonArray = new JSONArray(jsonOld);
            // The loop continues after a hit, so the result is "true" if any element is equal.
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

    /**
     * If the stored value does not parse, the key is overwritten with an array of attribute alone.
     * Always returns null.
     */
    public Boolean insertExecuted(String attribute, Context context){
        SharedPreferences preferences = context.getSharedPreferences("notifications",Context.MODE_PRIVATE);
        String jsonOld = preferences.getString("executed","");
        ArrayList<String> alerts = new ArrayList<>();
        try {
            JSONArray jsonArray = new JSONArray(jsonOld);
            for(int i = 0; i<jsonArray.length();i++){
                alerts.add(jsonArray.getString(i));
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        // Appended without a duplicate check; the caller checks with checkExecuted first.
        alerts.add(attribute);
        SharedPreferences.Editor editor = preferences.edit();
        JSONArray jsonArray = new JSONArray(alerts);
        String newJson = jsonArray.toString();
        editor.putString("executed",newJson);
        // commit writes synchronously, which lets the next checkExecuted in the same loop already
        // see this serial.
        editor.commit();


        return null;

    }

    public void deployNotification(Context context){
        // A count of 1 uses the singular wording and anything above 1 the plural, so 3 gives "3
        // new messages".
        String contentMessage = "You haven "+nonExisting+" new message on the website.";
        if (nonExisting > 1)
            contentMessage = "You haven "+nonExisting+" new messages on the website.";

        // Below Android O no notification is posted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(context);
            Notification notification = new NotificationCompat.Builder(context, CHANNEL_ID)
                    .setSmallIcon(R.drawable.ic_logo)
                    .setContentTitle("New Message")
                    .setContentText(contentMessage)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .build();
            // The fixed id 1 makes each new notification replace the previous one.
            notificationManagerCompat.notify(1, notification);
        }
    }
}
