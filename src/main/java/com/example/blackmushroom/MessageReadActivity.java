/*
 * Shows one message whose fields arrive as Intent extras, then asks a server for the entry with
 * the same serial and replaces the shown text with the server's copy. The response handler checks
 * every returned entry; when none matches, it posts a retry through the main-looper handler, so
 * polling repeats until a match arrives or the screen is destroyed. The serial in inquiry, the
 * request queue, the handler and the loading view are shared by onCreate, requestMessage and
 * onDestroy. onDestroy drops pending retries and stops the queue.
 */
package com.example.blackmushroom;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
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
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageReadActivity extends AppCompatActivity {

    TextView readDate, readClient, readEmail, readMessage;
    /**
     * Captured once when the activity object is built, so every request from this instance,
     * retries included, uses the same URL.
     */
    final Long date = System.currentTimeMillis();
    final String query = date.toString()+"-404";
    /**
     * The base comes from the system property "blackmushroom.server" when set, else the default;
     * with a timestamp of 5 the URL would end in "message-engine.php?5-404=".
     */
    String URL_MESSAGE = System.getProperty("blackmushroom.server", "https://service.example")+"/app/servers/message-engine.php?"+query+"=";
    /**
     * Set from the "serial" extra in onCreate and read both by getParams and by the response
     * matching; it stays null when that extra is absent, and then no request is ever made.
     */
    String inquiry;

    private ProgressBar loading;
    private RequestQueue requestQueue;
    /**
     * Holds the delayed retry callbacks so that onDestroy can remove them all at once.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_read);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        LinearLayout container = findViewById(R.id.message_construct);
        loading = findViewById(R.id.loading);
        Intent i = getIntent();
        // Nothing is shown or requested unless the "serial" extra exists.
        if (i.hasExtra("serial")){
            // Once serial is present, date, client, email and message must be present too:
            // getStringExtra returns null for a missing extra, and trim would then throw.
            String serial = i.getStringExtra("serial").trim();

            getSupportActionBar().setTitle(serial);

            // Inflated without a parent and attached at the addView below; the response handler
            // later finds read_message through the activity's own view tree, which works only
            // after that attach.
            View construct = getLayoutInflater().inflate(
                    R.layout.construct_message_view,null);

            String date = i.getStringExtra("date").trim();
            readDate = construct.findViewById(R.id.read_date);
            readDate.setText(date);

            String client = i.getStringExtra("client").trim();
            readClient = construct.findViewById(R.id.read_client);
            readClient.setText(client);

            String email = i.getStringExtra("email").trim();
            readEmail = construct.findViewById(R.id.read_email);
            readEmail.setText(email);

            String message = i.getStringExtra("message").trim();
            readMessage = construct.findViewById(R.id.read_message);
            readMessage.setText(message);

            container.addView(construct);


            // Assigned before the request is scheduled, because getParams and the matching both
            // read it.
            inquiry = serial;
            // The queue must exist before requestMessage runs, since requestMessage adds to it
            // unconditionally.
            requestQueue = Volley.newRequestQueue(this);
            ExecutorService executor = Executors.newSingleThreadExecutor();

            // The task only enqueues a request, and Volley delivers its callbacks on the main
            // thread, so the view updates in the listeners run there.
            executor.execute(new Runnable() {
                @Override
                public void run() {

                    requestMessage();
                }
            });
            // Shutdown still lets the already submitted task run, then lets the thread end.
            executor.shutdown();
        }
    }

    /**
     * Posts getMessage=inquiry with an empty getPaginate and handles the JSON answer; each call
     * adds exactly one request, and the retry path calls it again.
     */
    private void requestMessage(){

        StringRequest stringRequest = new StringRequest(Request.Method.POST, URL_MESSAGE,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Hidden on every answer; the retry branch shows it again while polling
                        // continues.
                        loading.setVisibility(View.GONE);
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            // getString and getJSONArray throw when a key is missing, so success,
                            // results and message must all be present even when success is "0";
                            // otherwise the catch block shows the error toast.
                            String success = jsonObject.getString("success");
                            String results = jsonObject.getString("results");
                            JSONArray jsonArray = jsonObject.getJSONArray("message");
                            if (success.equals("1")) {
                                boolean matched = false;
                                // Example with three entries: if entry 0 matches, matched stays
                                // true and entry 2 schedules nothing; if none match, entry 2
                                // schedules one retry. An empty array runs no iteration, so the
                                // text is kept and no retry is posted.
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject object = jsonArray.getJSONObject(i);
                                    // Every entry must carry serial, message and status, or the
                                    // whole answer falls into the catch block.
                                    String serial = object.getString("serial").trim();
                                    String message = object.getString("message").trim();
                                    String status = object.getString("status").trim();
                                    if (inquiry.equals(serial)) {
                                            readMessage = findViewById(R.id.read_message);
                                            readMessage.setText(message);
                                            matched = true;
                                    }else if (!matched && i == jsonArray.length() - 1) {
                                        // Not the requested message yet: retry after a short delay
                                        loading.setVisibility(View.VISIBLE);
                                        // Runs on the main looper so the retried request starts
                                        // from the UI thread. The delay is 1000 * 3 = 3000 ms.
                                        // Only the last entry posts it, and only when none matched,
                                        // so one answer queues at most one request.
                                        final long period = 1000 * 3;
                                        handler.postDelayed(
                                                new Runnable() {
                                                    public void run() {
                                                        requestMessage();
                                                    }
                                                }, period);
                                    }
                                }
                            }
                            // Any value other than "1" or "0" changes nothing on screen.
                            if (success.equals("0")) {
                                Toast.makeText(MessageReadActivity.this, results, Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            loading.setVisibility(View.GONE);
                            Toast.makeText(MessageReadActivity.this, "Unable to load results!" + e.toString(), Toast.LENGTH_SHORT).show();
                        }

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A network or HTTP failure ends polling, because no retry is posted from
                        // here.
                        loading.setVisibility(View.GONE);
                        Toast.makeText(MessageReadActivity.this, "error", Toast.LENGTH_SHORT).show();
                    }
                }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                // Read when Volley builds the request body, so the current inquiry is sent.
                params.put("getMessage", inquiry);
                params.put("getPaginate", "");
                return params;
            }
        };
        requestQueue.add(stringRequest);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The Up button is routed through the same path as the Back key; super is still called and
        // its result is returned.
        if (id == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A null token removes every pending callback, so no retry fires after the screen is gone.
        handler.removeCallbacksAndMessages(null);
        // The queue is created only when the "serial" extra was present, hence the null check.
        if (requestQueue != null)
            requestQueue.stop();
    }
}
