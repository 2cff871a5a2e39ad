/*
 * Manages a fixed set of maxThread downloader slots over two queues shared with the caller:
 * waitArray holds beans not yet assigned, and workArray holds beans bound to a slot.
 * initDownloaders and refreshDownloaderArray poll waiting beans, drop finished ones, move each one
 * into workArray and bind it to a slot; refreshDownloaderArray also starts or recovers the slots.
 * Downloader callbacks arrive through downloadListener and the internal handler, which forward
 * Conf codes to the caller's Handler. A finished download triggers another refresh so the freed
 * slot takes the next bean. directDownload is a separate static path that copies a URL straight
 * into a file.
 */
package com.valdelio.ebooksystem_politics.data.downloader;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.valdelio.ebooksystem_politics.utils.RunTimeUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;

public class DownloadHelper {
	/**
	 * One slot per allowed concurrent download; a slot stays null until a downloader is created
	 * for it.
	 */
	private Downloader[] downloaderArray;
	private Context mContext;
	private int maxThread;
	private DynamicArray<Bean> waitArray, workArray;
	private Handler mHandler;

	public DownloadHelper(Context context, int maxThread, DynamicArray<Bean> waitArray,
			DynamicArray<Bean> workArray, Handler mHandler) {
		this.maxThread = maxThread;
		mContext = context;
		this.waitArray = waitArray;
		this.workArray = workArray;
		this.mHandler = mHandler;
		downloaderArray = new Downloader[maxThread];
		for (int i = 0; i < downloaderArray.length; i++) {
			this.downloaderArray[i] = null;
		}
	}

	/**
	 * The refresh right after queuing lets an idle slot pick up the new bean straight away.
	 */
	public void insert(Bean bean) {
		Log.d("jess", "waitArray insert");
		this.waitArray.insert(bean);
		refreshDownloaderArray();
	}

	/*
	 * config recovery the download tasks
	 */
	public void initDownloaders() {
		// i advances only after a slot is settled. A finished or null bean leads to continue, so
		// the same slot tries the next bean. For example, with waitArray [finished A, B] and slot
		// 0 empty, A is dropped and B lands in slot 0.
		int i = 0;
		while (i < maxThread && !waitArray.isEmpty()) {
			Log.d("jess", "initDownloaders i=:" + i
					+ "downladerArray[i] is null:" + (downloaderArray[i] == null));
			if (downloaderArray[i] == null) {
				Bean bean = waitArray.poll();
				if (bean == null) {
					continue;
				}
				if (bean.getState() != Conf.State_FINISH) {
					if (!workArray.contains(bean)) {
						workArray.insert(bean);
						downloaderArray[i] = new Downloader(mContext);
						downloaderArray[i].assignTask(bean, downloadListener,
								handler);
						Log.d("jess",
								"initDownloaders created a downloader for the unfinished bean: "
										+ bean.getTitle() + ", "
										+ bean.getGuid());
					}
				} else {
					System.out.println(RunTimeUtil.getRunTimeInfo()
							+ " ignored finished bean: " + bean.getTitle()
							+ ", " + bean.getGuid());
					continue; // 已完成的不占下载线程
				}

			}
			Log.d("jess", "initDownloaders i=:" + i + "workArray size="
					+ workArray.size());
			i++;
		}
	}

	/*
	 * assign bean to the idle downloader
	 */
	public void refreshDownloaderArray() {
		// Each call handles every slot once. A missing downloader is created; an idle one polls
		// one waiting bean, binds it, and recovers it if active or starts it if not running. A
		// busy slot that the user has not paused is recovered or started again. A finished bean
		// polled here is dropped, and its slot stays idle until the next call.
		for (int i = 0; i < maxThread; i++) {
			if (downloaderArray[i] == null) {
				downloaderArray[i] = new Downloader(mContext);
			}
			if (downloaderArray[i].isIdle()) {
				if (!waitArray.isEmpty()) {
					Bean bean = waitArray.poll();
					if (bean == null) {
						// Unlike initDownloaders, continue here moves on to the next slot rather
						// than retrying the same one.
						continue;
					}
					if (bean.getState() != Conf.State_FINISH) {
						Log.d("jess", "workArray insert " + bean.getTitle());
						if (!workArray.contains(bean)) {
							workArray.insert(bean);
							downloaderArray[i].assignTask(bean,
									downloadListener, handler);
							/*
							 * resume the unfinished task
							 */
							if (downloaderArray[i].isActive()) {
								downloaderArray[i].recovery();
							} else if (!downloaderArray[i].isRun()) {
								downloaderArray[i].start();
							}
							Log.d("jess",
									"refreshDownloaderArray assigned a downloader: "
											+ downloaderArray[i].getName()
											+ " for the unfinished bean: "
											+ bean.getTitle() + ", "
											+ bean.getGuid());
						}
					}
				}
			} else if (!downloaderArray[i].isPaused()) {// 判断线程是否在运行（用户暂停的任务不动）
				if (downloaderArray[i] != null && downloaderArray[i].isActive()) {
					downloaderArray[i].recovery();
				} else if (downloaderArray[i] != null
						&& !downloaderArray[i].isRun()) {
					downloaderArray[i].start();// 用于恢复时下载
				}

			}
			Log.d("jess", "refreshDownloaderArray i=:" + i
					+ "workArray size=" + workArray.size());
		}
	}

	public void kill() {
		for (Downloader d : downloaderArray) {
			if (d != null && d.getBean() != null) { // 没分到任务的下载器没有启动过
				d.kill();
			}
		}
	}

	/**
	 * Returns the first slot whose bean has this guid, or null when no slot holds it.
	 */
	public Downloader getDownloaderByGuid(String guid) {
		for (Downloader d : downloaderArray) {
			if (d != null) {
				if (d.getBean().getGuid().equals(guid)) {
					return d;
				}
			}
		}
		return null;
	}

	/**
	 * Receives the downloaders' messages. A file error is only logged; any other message becomes a
	 * single State_DOWNLOAD message to the caller, limited to one per refresh_time milliseconds.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == Conf.State_FILEERROR) {
				System.out.println("--文件异常，发送重置对应下载任务界面显示信息!!!--");
			} else {
				// 控制UI更新频率，调用父类Handler
				if (System.currentTimeMillis() - lastRefreshTime > refresh_time) {
					mHandler.sendEmptyMessage(Conf.State_DOWNLOAD);
					lastRefreshTime = System.currentTimeMillis();
				}
			}
		}
	};
	/**
	 * Starts at 0, so the first progress message is always forwarded.
	 */
	private long lastRefreshTime = 0;
	/**
	 * With 0, a message is forwarded whenever at least 1 ms has passed since the last forward.
	 */
	private int refresh_time = 0;

	private Downloader.MyDownloadListener downloadListener = new Downloader.MyDownloadListener() {

		// Slots are refreshed before the UI is told, so the next waiting bean is already bound
		// when the list redraws.
		public void finished(Bean bean) {
			refreshDownloaderArray();
			Message msg = new Message();
			msg.what = Conf.State_FINISH;
			mHandler.sendMessage(msg);
			System.out.println("--finished");
		}

		public void started() {
			Message msg = new Message();
			msg.what = Conf.MSG_STATECHANGED;
			mHandler.sendMessage(msg);
		}

		public void paused() {
			Message msg = new Message();
			msg.what = Conf.MSG_STATECHANGED;
			mHandler.sendMessage(msg);
		}

		public void resumed() {
			Message msg = new Message();
			msg.what = Conf.MSG_STATECHANGED;
			mHandler.sendMessage(msg);
		}

		// The guid travels in msg.obj so the activity can find and remove the matching bean from
		// workArray.
		public void canceled(String guid) {
			Message msg = new Message();
			msg.what = Conf.State_CANCEL;
			msg.obj = guid;
			mHandler.sendMessage(msg);
		}

		public void ready(String guid) {
			System.out.println("--准备就绪，可以开始下载了--");
		}
	};

	// 静态方法直接下载，不需要参数Bean，即不需要数据库参与
	public static String directDownload(Context context, String urlStr,
			String name) {
		// Downloads without Bean, downloader or database. It returns the saved path, or null when
		// any exception is caught.
		InputStream inputStream = null;
		OutputStream os = null;
		String filePath = null;
		try {
			String dirName = Conf.getSaveDir(context);
			File f = new File(dirName);
			if (!f.exists()) {
				f.mkdirs();
			}
			filePath = dirName + File.separator + name;
			File file = new File(filePath);
			// Any earlier file with the same name is deleted, so each call writes the download
			// from scratch.
			if (file.exists()) {
				file.delete();
			}
			byte[] byteArray = new byte[1024];
			int size = -1;
			URL url = new URL(urlStr);
			inputStream = url.openStream();
			os = new FileOutputStream(file);
			// Copies in 1024-byte chunks until read returns -1 at the end of the stream.
			while ((size = inputStream.read(byteArray)) != -1) {
				os.write(byteArray, 0, size);
			}
		} catch (MalformedURLException e) {
			System.out.println("创建URL对象失败");
			e.printStackTrace();
			filePath = null;
		} catch (FileNotFoundException e) {
			System.out.println("无法加载文件");
			e.printStackTrace();
			filePath = null;
		} catch (IOException e) {
			System.out.println("获取连接失败");
			e.printStackTrace();
			filePath = null;
		} catch (Exception e) {
			e.printStackTrace();
			filePath = null;
		} finally {
			try {
				if (os != null) {
					os.close();
				}
				if (inputStream != null) {
					inputStream.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return filePath;
	}

}
