/*
 * A service that takes download commands as intents and forwards them to a
 * KnowledgeDownloadManager it fetches once and keeps. Each intent carries a "command" extra plus
 * the extras that command needs; binding is not supported.
 */
package com.valdelio.ebooksystem_politics.data.knowledge;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public class KnowledgeUpdataService extends Service {

    public final static String TAG = "KnowledgeUpdataService";

    private KnowledgeDownloadManager downloadManager = null;


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // return of process() is ignored in onStartCommand() so the service
            // will
            // not be existing even if it failed to process the intent
            process(intent);
        }

        super.onStartCommand(intent, flags, startId);

        // START_REDELIVER_INTENT has Android restart the service and deliver the last intent again
        // if the process dies before stopSelf, so a command can run more than once.
        return Service.START_REDELIVER_INTENT;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private boolean process(Intent intent) {
        boolean result = false;

        if (intent == null) {
            return result;
        }

        KnowledgeDownloadManager theKnowledgeDownloadManager = getDownloadManager(this);
        if (theKnowledgeDownloadManager == null) {
            return result;
        }

        String command = intent
                .getStringExtra("command");
        // A missing or empty command forwards nothing and returns false.
        if (command == null || command.equals("")) {
            return result;
        }


        // start_download reads "title" and "download_url"; pause, resume and cancel read only
        // "guid". Any other command is ignored yet still yields true.
        if (command.equals("start_download")) {
            Log.d("jess", "UpdateService startDownload");
            String dispName = intent.getStringExtra("title");
            String url = intent.getStringExtra("download_url");
            theKnowledgeDownloadManager.startDownload(this, dispName, url);
        } else if (command.equals("pause_download")) {
            String guid = intent.getStringExtra("guid");
            theKnowledgeDownloadManager.pauseDownload(this, guid);
        } else if (command.equals("resume_download")) {
            String guid = intent.getStringExtra("guid");
            theKnowledgeDownloadManager.resumeDownload(this, guid);
        } else if (command.equals("cancel_download")) {
            String guid = intent.getStringExtra("guid");
            theKnowledgeDownloadManager.cancelDownload(this, guid);
        }

        result = true;

        return result;
    }

    /**
     * Fetches the manager with this service as context on first use and caches it in
     * downloadManager for later intents.
     */
    private KnowledgeDownloadManager getDownloadManager(Context context) {
        if (downloadManager == null) {
            downloadManager = KnowledgeDownloadManager.getInstance(context);
        }

        return downloadManager;
    }
}
