/*
 * Keeps a single download queue of Bean records that are stored with FinalDb and run by a
 * DownloadHelper limited to two downloaders. The first getInstance call runs init once: it purges
 * old finished records, builds the Handler that receives progress and cancel messages, then loads
 * unfinished records into the wait array. startDownload saves a record keyed by its URL, requeues
 * every unfinished record and has the helper refresh, while pause, resume and cancel act on the
 * helper's downloader for a guid. The Handler saves progress and passes finished beans to
 * KnowledgeManager.
 */
package com.valdelio.ebooksystem_politics.data.knowledge;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.valdelio.ebooksystem_politics.data.downloader.Bean;
import com.valdelio.ebooksystem_politics.data.downloader.BeanHelper;
import com.valdelio.ebooksystem_politics.data.downloader.Conf;
import com.valdelio.ebooksystem_politics.data.downloader.DownloadHelper;
import com.valdelio.ebooksystem_politics.data.downloader.Downloader;
import com.valdelio.ebooksystem_politics.data.downloader.DynamicArray;
import com.valdelio.ebooksystem_politics.utils.DateUtil;

import java.util.Date;
import java.util.List;

import net.tsz.afinal.FinalDb;

public class KnowledgeDownloadManager {
	
	private static final String TAG = "KnowledgeDownloadManager";
	
	private static class SingletonHolder {
		private static final KnowledgeDownloadManager INSTANCE = new KnowledgeDownloadManager();
	}
	
	private KnowledgeDownloadManager() {
	}
	
	/**
	 * The holder class creates the instance on first use, and init runs only while inited is
	 * false, so only the first caller's context sets up the database purge and the downloaders.
	 */
	public static final KnowledgeDownloadManager getInstance(Context context) {		
		if (!SingletonHolder.INSTANCE.inited) {
			SingletonHolder.INSTANCE.init(context);
		}
		return SingletonHolder.INSTANCE;
	}
	
	/**
	 * Returns true without releasing anything, so the singleton, its queues and its downloaders
	 * stay in place.
	 */
	public boolean releaseInstance(Context context) {
		return true;
	}
	
	private boolean inited = false;
	private Context context = null;
	
	/**
	 * The refresh handler must exist before initDownloader, because the DownloadHelper is built
	 * with refreshHandler and would receive null otherwise.
	 */
	private boolean init(Context context) {
		if (!inited) {
			// step-1: initDB, delete completed download records
			// created before the expiry date
			initDB(context);
					
			// step-2: initDownloadHandler
			initRefreshHandler();
			
			// step-3: initDownloader, queue unfinished downloads
			initDownloader(context);
			this.context = context;
			inited = true;
		}
		
		return true;
	}
	
	/**
	 * Deletes every record whose isFinished flag is 1 and whose createTime is earlier than the
	 * date DateUtil returns for a three-day offset from now. The where clause reads, for example,
	 * "createTime < <millis> and isFinished=1".
	 */
	private boolean initDB(Context context) {
		int offsetDay = 3;
		Date dt = DateUtil.getDateWithOffsetDay(new Date(), offsetDay);
		StringBuilder where = new StringBuilder();
		where.append("createTime < ").append(dt.getTime()).append(" and isFinished=1");
		List<Bean> beans = FinalDb.create(context).findAllByWhere(Bean.class, where.toString());
		
		if (beans!=null && beans.size()>0){
			for (Bean bean : beans) {
				if (bean!=null) {
					BeanHelper.delete(context, bean);
				}
			}
		}
		
		return true;
	}
	
	private Handler refreshHandler = null;
	
	private boolean initRefreshHandler() {
		// A Handler made with no Looper argument binds to the Looper of the creating thread, so
		// getInstance must first be called on a thread that has one.
		refreshHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				// Each State_DOWNLOAD message writes every active bean's progress to the database
				// and takes out finished beans.
				case Conf.State_DOWNLOAD:
					for (int i=0; i>=0 && i<workArray.size(); i++) {
						Bean bean = workArray.getObjectAt(i);
						if (bean!=null) {
							Log.d(TAG, "Bean [" + bean.getTitle() + ", " 
									+ bean.getGuid() + "] has been downloaded "
									+ bean.getPercent());
							BeanHelper.saveOrUpdate(context, bean);
						}
						if (bean.getState()==Conf.State_FINISH) {	// download successfully
							workArray.delete(i);
							// Stepping i back after the delete makes the loop look at index i
							// again instead of moving past it.
							--i;
							// The bean is saved first, so KnowledgeManager receives a record whose
							// finished state is already in the database.
							KnowledgeManager.getInstance(context).onDownloadComplete(context, bean);
						}
					}
					break;
				
				// msg.obj is compared with each bean's guid, so the sender must pass the guid
				// string. Every match leaves the work array before the helper refreshes its
				// downloaders.
				case Conf.State_CANCEL:
					for (int i=0; i>=0 && i<workArray.size(); i++) {
						Bean bean = workArray.getObjectAt(i);
						if (bean.getGuid().equals(msg.obj)) {
							workArray.delete(i);
							--i;							
						}
					}
					downHelper.refreshDownloaderArray();
					break;

				default:
					break;
				}
			}
		};
		return true;
	}
	
	List<Bean> list;
	private DynamicArray<Bean> workArray;								//下载中的动态数组
    private DynamicArray<Bean> waitArray;								//等待数组
    DownloadHelper downHelper = null;
    /**
     * Passed to DownloadHelper as the number of downloaders it manages.
     */
    int maxThread = 2;
    int taskSize = 5;
	/**
	 * The work array starts empty and the wait array holds every stored record that is not in
	 * State_FINISH, so downloads interrupted earlier are queued again on startup.
	 */
	private boolean initDownloader(Context context) {
		this.context = context;
        workArray = new DynamicArray<Bean>();
        waitArray = new DynamicArray<Bean>();
        
        List<Bean> beans = FinalDb.create(context).findAll(Bean.class);
        if(beans.size() > 0) {
        	Log.d("jess", "====来自数据库的下载记录:");
        	for (Bean bean : beans) {
      	    	Log.d("jess", "Bean, id:"+bean.getId()+",title:"+bean.getTitle()+",url:"+bean.getUrl()
      	    			+",isEnabled:"+bean.getIsEnabled()+",state:"+bean.getState()
      	    			+",cZise:"+bean.getCompleteSize()+",percent:"+bean.getPercent());
      	    }
            for (Bean pbean : beans){
            	if (pbean!=null) {
            		if (pbean.getState()!=Conf.State_FINISH) {	// only add not completed
            			waitArray.insert(pbean);
            		}
            	}
            }
        }
		
        downHelper = new DownloadHelper(context, maxThread, waitArray, workArray, refreshHandler);
        downHelper.initDownloaders();
        return true;
	}
	
	public boolean startDownload(Context context, String title, String url) {
		this.context = context;
		// the download url doubles as the guid
		String guid = url;
		Bean newBean = new Bean(guid, url, title, Conf.State_WAITTASK, 0);
		
		boolean canAdd = false;
		List<Bean> beans = FinalDb.create(context).findAll(Bean.class);
		if (beans!=null) {
			canAdd = true;
			for (Bean bean : beans) {
				if (bean==null) {
					continue;
				}
				Log.d("jess", "guid-1: "+bean.getGuid());
				Log.d("jess", "guid-2: "+newBean.getGuid());
				// Bean.equals decides whether the record already exists. If it does, nothing new
				// is saved, but the existing records are still requeued below.
				if (bean.equals(newBean)) {					
					canAdd = false;
					break;
				}
			}
			if (canAdd) {
				FinalDb.create(context).save(newBean);
					// Reloads the records so the requeue loop below also sees the newly saved
					// bean.
					beans = FinalDb.create(context).findAll(Bean.class);
			}			
			Log.d("jess", "====当前下载记录:"+String.valueOf(canAdd));
            for (Bean bean : beans) {
				Log.d("jess", "Bean, id:"+bean.getId()+",title:"+bean.getTitle()+",url:"+bean.getUrl()
						+",isEnabled:"+bean.getIsEnabled()+",state:"+bean.getState()
						+",cZise:"+bean.getCompleteSize()+",percent:"+bean.getPercent());
			}
		} else {
			FinalDb.create(context).save(newBean);
			beans = FinalDb.create(context).findAll(Bean.class);
		}		
		
		Log.d("jess", "before insert waitArray size:"+waitArray.size());
		Log.d("jess", "before insert workArray size:"+workArray.size());
		for (Bean bean : beans) {
			if (bean!=null) {
				// The contains check keeps a bean from entering the wait array twice when
				// startDownload is called again.
				if (bean.getState()!=Conf.State_FINISH && !waitArray.contains(bean)) {
					waitArray.insert(bean);
				}
			}
		}

		Log.d("jess", "beans size: " + beans.size());
		Log.d("jess", "after insert waitArray size:"+waitArray.size());
		Log.d("jess", "after insert workArray size:"+workArray.size());
		
		// Lets the helper pick up whatever was just added to the wait array.
		downHelper.refreshDownloaderArray();
		return true;
	}
	
	public boolean pauseDownload(Context context, String guid) {
		
		// An unknown guid leaves everything unchanged, and the method still returns true.
		Downloader downloader = downHelper.getDownloaderByGuid(guid);
		if (downloader!=null) {
			downloader.pause();
		}
		return true;
	}
	
	public boolean resumeDownload(Context context, String guid) {
		
		Downloader downloader = downHelper.getDownloaderByGuid(guid);
		// An active downloader is resumed with recovery, and an inactive one is started again.
		if (downloader!=null && downloader.isActive()) {
			downloader.recovery();
		} else if (downloader!=null) {
			downloader.start();
		}
		return true;
	}
	
	public boolean cancelDownload(Context context, String guid) {
		// A Bean holding only the guid serves as the key for removing the entry from the wait
		// array and the database.
		Bean newBean = new Bean(guid, "", "", Conf.State_WAITTASK, 0);
		
		Downloader downloader = downHelper.getDownloaderByGuid(guid);
		if (downloader!=null) {
			downloader.cancel();
		}
		waitArray.delete(newBean);
		BeanHelper.delete(context, newBean);
		return true;
	}
	
	/**
	 * Returns the percent of the newest record whose title equals dataId, ordered by createTime
	 * descending, or -1 if none matches. Because of string concatenation, a null dataId becomes
	 * the clause title='null'. A dataId of a'b becomes title='a''b'.
	 */
	public int getDownloadProgress(Context context, String dataId) {
		int percent = -1;
		
		 // escape single quotes so the id stays a literal inside the where clause
		 String safeId = dataId == null ? null : dataId.replace("'", "''");
		 String where = "title='"+safeId+"'";
		 List<Bean> beans = FinalDb.create(context).findAllByWhere(
				 Bean.class, 
				 where, 
				 "createTime desc");
		 
		 if (beans!=null && beans.size()>0) {
			for (Bean bean : beans) {
				if (bean!=null) {
					percent = bean.getPercent();
					break;
				}
			}
		 }
		
		return percent;
	}
}
