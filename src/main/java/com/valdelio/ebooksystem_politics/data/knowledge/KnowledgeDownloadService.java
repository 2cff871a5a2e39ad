/*
 * Started service that turns intents into download commands for the KnowledgeDownloadManager
 * singleton. It reads the "command" extra and passes start_download with title and download_url,
 * or pause_download, resume_download and cancel_download with guid. It returns START_STICKY and
 * does not allow binding.
 */
package com.valdelio.ebooksystem_politics.data.knowledge;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public class KnowledgeDownloadService extends Service {
	public static final String TAG = "KnowledgeDownloadService";
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			process(intent);
		}
		super.onStartCommand(intent, flags, startId);

		// After the process is killed, START_STICKY has the system restart the service with a null
		// intent, which the null check above skips.
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	private boolean process(Intent intent) {
		boolean ret = false;
		if (intent != null) {
			KnowledgeDownloadManager theKnowledgeDownloadManager = getDownloadManager(this);
				if (null != theKnowledgeDownloadManager) {
					String cmd = intent.getStringExtra("command");
					if (cmd != null && !cmd.equals("")) {
						if (cmd.equals("start_download")) {
							Log.d("jess", " start_download in DownloadService ");
							String title = intent.getStringExtra("title");
							String url = intent.getStringExtra("download_url");
							theKnowledgeDownloadManager.startDownload(KnowledgeDownloadService.this, title, url);
						} else if (cmd.equals("pause_download")) {
							String guid = intent.getStringExtra("guid");
							theKnowledgeDownloadManager.pauseDownload(KnowledgeDownloadService.this, guid);
						} else if (cmd.equals("resume_download")) {
							String guid = intent.getStringExtra("guid");
							theKnowledgeDownloadManager.resumeDownload(KnowledgeDownloadService.this, guid);
						} else if (cmd.equals("cancel_download")) {
							String guid = intent.getStringExtra("guid");
							theKnowledgeDownloadManager.cancelDownload(KnowledgeDownloadService.this, guid);
						}

						// Any non-empty command sets ret to true, including unrecognized ones, and
						// onStartCommand ignores the result.
						ret = true;
					}
				}
			
		}

		return ret;
	}
	
	private KnowledgeDownloadManager downloadManager = null;

	/**
	 * Caches the singleton. The first call passes this service as the context that initializes the
	 * manager.
	 */
	private KnowledgeDownloadManager getDownloadManager(Context context) {
		if (downloadManager == null) {
			downloadManager = KnowledgeDownloadManager.getInstance(context);
		}

		return downloadManager;
	}
}
