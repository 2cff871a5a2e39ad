/*
 * Android Service that uploads a learning record over HTTP each time it is started. onStartCommand
 * passes every non-null Intent to pushLearnRecord, which does the network work on a new thread so
 * the main thread is not blocked. That thread reads an app id and a serialised
 * KnowledgeLearnRecord from the Intent extras, posts the record as JSON with metadata fields, logs
 * the response and then stops the service for that start id.
 */
package com.valdelio.ebooksystem_politics.logic.knowledge;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.valdelio.ebooksystem_politics.data.WebData;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class KnowledgeLearnRecordService extends Service {
    public static final String TAG = "KnowledgeLearnRecordService";

    /**
     * A null intent is ignored; the return value comes from the base Service.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            pushLearnRecord(intent, startId);
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Binding is not supported; the service is used only by starting it.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Returns true as soon as the thread is started; whether the upload succeeded shows only in
     * the log.
     */
    private boolean pushLearnRecord(Intent intent, int startId) {
        if (intent == null) {
            return false;
        }

        // start to push learnrecord to server
        new Thread(new Runnable() {
            @Override
            public void run() {
                String url = "http://www.learnrecords.example/index.php?c=learnorderctrl&m=insert_data";
                Map<String, String> headers = new HashMap<String, String>();
                String userAgent = "com.valdelio.ebooksystem.app";
                headers.put("User-Agent", userAgent);
                Bundle bundle = intent.getExtras();
                String appId = bundle.getString("app_id");
                // The learn_record extra must hold a Serializable KnowledgeLearnRecord; without it
                // nothing is posted, but the service is still stopped.
                KnowledgeLearnRecord learnRecord = (KnowledgeLearnRecord) bundle.getSerializable("learn_record");
                if (learnRecord != null) {
                    // Form fields sent are the update time as text, the fixed user agent, user
                    // type 0, the app id as user name, an empty session id and the full record as
                    // JSON.
                    String updateTimeStr = "" + learnRecord.getUpdateTime();
                    Gson gson = new Gson();
                    String jsonOfLearnRecord = gson.toJson(learnRecord, KnowledgeLearnRecord.class);
                    List<NameValuePair> data = new LinkedList<NameValuePair>();
                    data.add(new BasicNameValuePair("uptime", updateTimeStr));
                    data.add(new BasicNameValuePair("user_agent", userAgent));
                    data.add(new BasicNameValuePair("user_type", "0"));
                    data.add(new BasicNameValuePair("user_name", appId));
                    data.add(new BasicNameValuePair("session_id", ""));
                    data.add(new BasicNameValuePair("data", jsonOfLearnRecord));

                    String response = WebData.httpPost(url, headers, data);
                    Log.d(TAG, "[pushLearnRecord()] response: " + response);
                }
                // stopSelf(startId) stops the service only when startId is the latest start
                // request, so an older upload finishing does not end the run of a newer one.
                stopSelf(startId);
            }
        }).start();

        return true;
    }

}
