/*
 * Holds shared downloader settings: 1/0 flags for true and false, read and connect timeouts in
 * milliseconds, a retry count, and task state codes that the handlers also use as message codes.
 * It also chooses the directory where downloaded files are written.
 */
package com.valdelio.ebooksystem_politics.data.downloader;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class Conf {
    public static final int TRUE                                = 1;
    public static final int FALSE                               = 0;
    public static final int NET_TIMEOUT_READ                    = 10000;
    public static final int NET_TIMEOUT_CONNECT                 = 20000;
    public static final int RETRY_TIMES                         = 3;
   
    public static final int State_DOWNLOAD = 1;
    public static final int State_PAUSE = 2;
    public static final int State_FINISH = 3;
    public static final int State_CANCEL = 4;
    public static final int State_WAITTASK = 5;
    public static final int State_FILEERROR = 6;
    public static final int State_CANCELING = 7;
    
    /**
     * The value 9 lies outside the state codes 1 to 7, so a handler switching on msg.what can tell
     * a general state change apart from a specific state.
     */
    public static final int MSG_STATECHANGED = 9;
    
    /**
     * If external storage is mounted, this uses the app's external cache dir, or builds <external
     * storage>/<package name>/cache when that dir is null. Otherwise it uses the internal cache
     * dir. The built path is not created here; directDownload creates it before writing.
     */
    public static String getSaveDir(Context context){
    	String saveDir;
    	if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			File cacheDir = context.getExternalCacheDir();
			if(cacheDir==null){
				saveDir = Environment.getExternalStorageDirectory().getPath() + File.separator + context.getPackageName()+ File.separator + "cache";
			}else {
				saveDir = cacheDir.getPath();
			}
		} else {
			File cacheDir = context.getCacheDir();
			saveDir = cacheDir.getPath();
		}
    	return saveDir;
    }
}
