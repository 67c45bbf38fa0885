/*
 * Fetches the mailbox from the configured website when the screen is created and turns each
 * returned entry into a tappable row. onCreate makes one Volley queue for the activity and calls
 * requestMailbox, which posts a form request. Volley hands the answer or the failure back on the
 * main thread, where the loading bar is hidden and then either rows are appended to the mailbox
 * container or a toast is shown. Each row holds its own Intent with the entry's five fields,
 * started on tap, and onDestroy stops the queue.
 */
package com.example.blackmushroom;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The mailbox screen that SplashActivity opens. Lists the website's mailbox; tapping an entry
 * opens MessageReadActivity with that entry's serial, date, client, email and message.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Taken once, when the activity instance is constructed, so every request this instance sends
     * carries the same value.
     */
    final Long date = System.currentTimeMillis();
    /**
     * Becomes the name of an empty query parameter: the current milliseconds followed by -404.
     */
    final String query = date.toString()+"-404";
    String URL_MAILBOX = System.getProperty("blackmushroom.server", "https://service.example")+"/app/servers/mailbox-engine.php?"+query+"=";

    private ProgressBar loading;
    /**
     * Created in onCreate and stopped in onDestroy; every request of this screen goes through it.
     */
    private RequestQueue requestQueue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        loading = findViewById(R.id.loading);
        requestQueue = Volley.newRequestQueue(this);
        // Called only here, so reloading the list takes a new activity instance.
        requestMailbox();
    }

    private void requestMailbox(){

        // A POST whose form body comes from getParams below.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, URL_MAILBOX,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Hidden first, so the bar goes away whatever the body holds, even when
                        // parsing then fails.
                        loading.setVisibility(View.GONE);
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            // getString and getJSONArray throw when a key is absent, so success,
                            // results and mailbox must all be present even when success is "0";
                            // otherwise the catch below toasts instead.
                            String success = jsonObject.getString("success");
                            String results = jsonObject.getString("results");
                            JSONArray jsonArray = jsonObject.getJSONArray("mailbox");
                            // Only "1" builds rows and only "0" toasts results; any other value
                            // leaves the list unchanged.
                            if (success.equals("1")) {
                                LinearLayout container = findViewById(R.id.mailbox_construct);
                                // Rows are appended after whatever the container already holds;
                                // nothing clears it first.
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject object = jsonArray.getJSONObject(i);
                                    final Intent intent = new Intent(MainActivity.this, MessageReadActivity.class);
                                    // A missing key throws and ends the loop, leaving rows already
                                    // added in place.
                                    for (String key : new String[]{"serial", "date", "client", "email", "message"}) {
                                        intent.putExtra(key, object.getString(key));
                                    }
                                    // Row texts are read back from the intent, so a row shows
                                    // exactly what the reader receives.
                                    View construct = getLayoutInflater().inflate(
                                            R.layout.construct_message_view, null);
                                    ((TextView) construct.findViewById(R.id.read_date)).setText(intent.getStringExtra("date"));
                                    ((TextView) construct.findViewById(R.id.read_client)).setText(intent.getStringExtra("client"));
                                    ((TextView) construct.findViewById(R.id.read_email)).setText(intent.getStringExtra("email"));
                                    ((TextView) construct.findViewById(R.id.read_message)).setText(intent.getStringExtra("message"));
                                    // Captures this entry's own final intent, so each row opens
                                    // its own message.
                                    construct.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            startActivity(intent);
                                        }
                                    });
                                    container.addView(construct);
                                }
                            }
                            if (success.equals("0")) {
                                Toast.makeText(MainActivity.this, results, Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // The exception text follows the fixed prefix in the toast.
                            Toast.makeText(MainActivity.this, "Unable to load results!" + e.toString(), Toast.LENGTH_SHORT).show();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        loading.setVisibility(View.GONE);
                        // Network failures and HTTP error statuses both end here with the fixed
                        // text "error".
                        Toast.makeText(MainActivity.this, "error", Toast.LENGTH_SHORT).show();
                    }
                }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // Sends getMailbox empty and getPaginate set to 0 as form fields.
                Map<String, String> params = new HashMap<String, String>();
                params.put("getMailbox", "");
                params.put("getPaginate", "0");
                return params;
            }
        };
        // Runs on Volley's network threads; the listeners above run later on the main thread.
        requestQueue.add(stringRequest);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Ends the dispatcher threads that newRequestQueue started for this screen.
        requestQueue.stop();
    }
}
