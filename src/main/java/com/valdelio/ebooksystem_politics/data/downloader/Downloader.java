/*
 * Runs one download task on its own thread, resuming from the byte count stored on the task and
 * persisting progress through BeanHelper. A caller assigns a task with assignTask and then starts
 * the thread; run holds the object's monitor and loops, each pass downloading, saving progress on
 * pause or kill, or deleting on cancel, and then waiting. The public pause, recovery, cancel and
 * kill methods change the shared state field from other threads, and recovery and kill interrupt
 * that wait to start the next pass. Progress reaches the UI as Handler messages and lifecycle
 * events go to MyDownloadListener.
 */
package com.valdelio.ebooksystem_politics.data.downloader;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.Date;

/**
 * Downloader thread has a loop, checking whether it is valid to run.
 * It is valid when the this downloader has been assigned a task(bean)
 * and the task is just ready to go.
 * When downloading has been finished, either a success or failure with all the retries exhausted,
 * the downloader will release itself after notifying the listeners.
 *
 */
public class Downloader extends Thread {
	/**
	 * Keeps the run loop going; set true when run starts and false only by kill.
	 */
	private boolean isAlive = false;
	/**
	 * Whole-number percentage, 0 to 100, derived from completedSize over fileSize.
	 */
	private int beanPercent;
	/**
	 * Bytes already written to the file; it also becomes the start offset in the Range request.
	 */
	private long completedSize;
	private Bean bean = null;
	/** Call handler to send message to refresh UI in the main-thread */
	private Handler handler = null;
	/**
	 * Receives lifecycle events; it must be set through assignTask before any of pause, recovery,
	 * cancel or run is called, since they call it without a null check.
	 */
	private MyDownloadListener listener = null;

	/**
	 * False from assignTask until the task finishes, fails or is cancelled, so a caller can tell
	 * whether this downloader is free for a new task.
	 */
	private boolean isIdle = true;
	private Context context = null;

	/**
	 * One of the Conf.State_ values; the run loop and the read loop in doDownload poll it to
	 * decide what to do next.
	 */
	private int state;

	public Downloader(Context pContext) {
		context = pContext;
		state = Conf.State_WAITTASK;
	}

	public boolean isPause(){
		return state == Conf.State_PAUSE;
	}

	public boolean isRun(){
		return state == Conf.State_DOWNLOAD;
	}

	public boolean isActive(){
		return isAlive;
	}

	public int getstate(){
		return state;
	}

	/**
	 * Must come before start(), because run reads bean and the download steps use listener and
	 * handler.
	 */
	public void assignTask(Bean task, MyDownloadListener pListener, Handler pHandler) {
		bean = task;
		listener = pListener;
		handler = pHandler;
		isIdle = false;
	}

	public Bean getBean() {
		return bean;
	}
	
	/**
	 * The task is paused first, so no data is written while the confirmation dialog is open. Needs
	 * a Context that can show a dialog.
	 */
	public void cancel() {
		if (!isPause()) {
			pause();
		}
		new AlertDialog.Builder(context)
				.setTitle("提示")
				.setMessage("确定要取消当前选中的任务吗?")
				.setPositiveButton("是的",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								// A paused or idle task is deleted at once. Otherwise only
								// CANCELING is set, and the run loop calls cancelDownload on its
								// next pass.
								if (state == Conf.State_WAITTASK || state == Conf.State_PAUSE) {
									isIdle = true;
									BeanHelper.delete(context, bean);
									listener.canceled(bean.getGuid());
									bean.setPercent(0);
									state = Conf.State_WAITTASK;

								} else {
									state = Conf.State_CANCELING;
								}
							}
						})
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Declining resumes the download, even if the task was already paused
						// before cancel was called.
						recovery();
					}
				}).show();	
	}

	public void pause(){
		state = Conf.State_PAUSE;
		listener.paused();
	}

	/**
	 * The interrupt wakes run from wait(), and the next loop pass sees State_DOWNLOAD and opens a
	 * new ranged connection.
	 */
	public void recovery(){
		state = Conf.State_DOWNLOAD;
		listener.resumed();
		interrupt();
	}

	public boolean isPaused() {
		return state == Conf.State_PAUSE;
	}

	/**
	 * Reads bean for the log line, so it expects a task to have been assigned.
	 */
	public void kill() {
		System.out.println("Killing the downloader with guid: " + bean.getGuid());

		isAlive = false;
		state = Conf.State_WAITTASK;
		interrupt(); // 唤醒暂停或下完后在 wait() 中等待的线程，让它退出
	}
	
	public boolean isIdle() {
		return isIdle;
	}


	@Override
	public void run() {
		// The monitor is held for the whole run so that wait() can be called; the thread releases
		// it only while waiting.
		synchronized (this) {
			fileSize = 0;
			randomAccessFile = null;
			completedSize = 0;

			isAlive = true;
			isIdle = false;
			state = Conf.State_DOWNLOAD;

			is = null;
			bean.setIsEnabled(Conf.TRUE);

			Log.d("jess", "run");
			// Each pass handles at most one download attempt, then waits until recovery or kill
			// interrupts it; a caught interrupt just starts the next pass.
			while (isAlive) {

				if(state == Conf.State_DOWNLOAD){
					Log.d("jess", "run->tryDownload");
					tryDownload();
				}

				// Also taken after a kill, so progress made so far is saved before the loop ends.
				if (state == Conf.State_PAUSE || !isAlive) { // 暂停或界面关闭时被 kill
					pauseDownload();
				}
				
				if (state == Conf.State_CANCELING) {
					cancelDownload();
				}

				try {
					wait();
				} catch (InterruptedException e) {
				}
			}
			System.out.println("Downloader " + this.getName() + " for bean: " + bean.getTitle() + ", " + bean.getGuid()+ " has been killed!!!");
		}
	}

	private HttpURLConnection conn = null;
	private long fileSize = 0;
	private RandomAccessFile randomAccessFile = null;
	private InputStream is = null;
	private File downloadFile = null;

	/**
	 * Chains the three steps and stops at the first one that returns false.
	 */
	private boolean tryDownload(){
		boolean ret = prepareDownloadFile();
		if(ret){
			ret = prepareConnection();
			if(ret) {
				ret = doDownload();
			}
		}
		return ret;

	}

	/**
	 * The target file is the save directory plus title and creation time. A missing file is either
	 * created for a fresh task or, if the task says bytes were already saved, the task is reset to
	 * zero and FILEERROR goes to the handler while ret stays true, so the download restarts from
	 * the beginning.
	 */
	private boolean prepareDownloadFile() {
		boolean ret = true;
		beanPercent = bean.getPercent();
		completedSize = bean.getCompleteSize();

		File pathFile = new File(Conf.getSaveDir(context));
		if (!pathFile.exists()) {
			pathFile.mkdirs();
		}
		downloadFile = new File(Conf.getSaveDir(context) + File.separator
				+ bean.getTitle() + "-" + bean.getCreateTimeStr());

		bean.setSavePath(downloadFile.getPath());
		System.out
				.println("--新下载任务--, Downloader: " + this.getName() + " for bean: " +  bean.getTitle() +", " +bean.getGuid());
		if (!downloadFile.exists()) {
			if (bean.getCompleteSize() == 0) { /* 起点：从头开始下载，创建新文件 */
				try {
					downloadFile.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
					ret = false;
				}
			} else {
				// the partially downloaded file is gone, restart the task from scratch
				bean = new Bean(bean.getGuid(), bean.getUrl(), bean.getTitle(), Conf.State_WAITTASK, 0);
				BeanHelper.update(context, bean);

				beanPercent = bean.getPercent();
				completedSize = bean.getCompleteSize();

				Message msg = new Message();
				msg.what = Conf.State_FILEERROR;
				handler.sendMessage(msg);

			}
		}
		return ret;
	}

	private boolean prepareConnection() {
		boolean ret = true;
		try {
			URL url = new URL(bean.getUrl());
			conn = (HttpURLConnection) url.openConnection();
			conn.setDoInput(true);
			conn.setDoOutput(false);
			conn.setConnectTimeout(Conf.NET_TIMEOUT_CONNECT);
			conn.setReadTimeout(Conf.NET_TIMEOUT_READ);
			conn.setRequestMethod("GET");
			conn.setUseCaches(false);
			conn.setRequestProperty(
					"User-agent",
					"Mozilla/4.0 (compatible; MSIE 8.0; Windows NT 6.1)");
			conn.setRequestProperty("Accept-Language", "zh-CN");
			conn.setRequestProperty("Referer", url.toString());
			conn.setRequestProperty("Charset", "UTF-8");
			// For example, with 5000 bytes saved the header is bytes=5000-.
			conn.setRequestProperty("Range", "bytes=" + completedSize + "-"); // 断点续传：从已下载处接着下载

			// get response http code ,judge download successfully.
			int resCode = conn.getResponseCode();
			// Only 200 (the whole file) and 206 (partial content) count as success; any other code
			// marks the task as failed through prepareForNextDownload.
			if (resCode != 200 && resCode != 206) {
				String resMessage = conn.getResponseMessage();
				System.err
						.println("--下载失败--, response code: " + resCode + ", response message: " + resMessage +  ", Downloader: " + this.getName() + " for bean: " + bean.getTitle() +", " +bean.getGuid());
				conn.disconnect();
				conn = null;
				prepareForNextDownload(0); // 按下载失败处理：通知界面，下载器空闲
				return false;
			}

			if (resCode == 200) {
				completedSize = 0; // 服务端没有按 Range 续传，返回的是整个文件：从头写起
			}
			// Content length covers only the remaining bytes, so the total adds the offset. For
			// example, 5000 saved plus 15000 sent gives 20000, which is 25 percent.
			fileSize = completedSize + conn.getContentLength();
			try {
				randomAccessFile = new RandomAccessFile(downloadFile, "rwd");
				// Truncates anything past the offset, so on a 200 response the file is cut to zero
				// length before writing.
				randomAccessFile.setLength(completedSize);

				beanPercent = (int) ((double) completedSize / (double) fileSize * 100);
				// 从文件的第N个字节数开始写起。
				randomAccessFile.seek(completedSize);

			} catch (FileNotFoundException e) {
				e.printStackTrace();
				ret = false;
			} catch (IOException e) {
				e.printStackTrace();
				ret = false;
			}

			listener.started();

			bean.setIsEnabled(Conf.TRUE);
			listener.ready(bean.getGuid());

		} catch (MalformedURLException e1) {
			e1.printStackTrace();
			ret = false;

		} catch (ProtocolException e) {
			e.printStackTrace();
			ret = false;
		} catch (IOException e) {
			e.printStackTrace();
			ret = false;
		}
		return ret;
	}

	/**
	 * Reads until end of stream, 100 percent, a state change or too many read errors. A pause or
	 * kill returns false without touching the task record, which leaves saving to pauseDownload.
	 */
	private boolean doDownload(){
		boolean ret = true;
		if (null != bean) {
			//record the starting time-stamp
			bean.setStartTime(new Date().getTime());
		}
		// download file
		try {
			int curRetryTimes = 0;
			int maxRetryTimes = 20;

			is = conn.getInputStream();

			final int INISIZE = 2048;
			byte[] buffer = new byte[INISIZE];
			int length;
			while (state == Conf.State_DOWNLOAD) {
				try {
					// A successful read sets the retry count back to zero, so the limit of 20
					// applies to consecutive failures, with up to about two seconds of sleeping in
					// total.
					if ((length = is.read(buffer)) != -1) {
						curRetryTimes = 0;
						// random access the target file to be downloaded,return
						// the data from the file.
						randomAccessFile.write(buffer, 0, length);
						completedSize += length;
						// percent calculated by the size of file has been
						// downloaded successfully.
						beanPercent = (int) ((double) completedSize / (double) fileSize * 100);

						bean.setPercent(beanPercent);
						Message msg = new Message();
						// The empty message only tells the handler to refresh; the new percent is
						// already stored on the bean.
						handler.sendMessage(msg);
						if(beanPercent >= 100) {
							if(null != bean){
								//record the ending time-stamp
								bean.setEndTime(new Date().getTime());
							}
							ret = true;
							break; // out of while
						}

						// With 2048-byte reads, the same multiple of ten can be reached by several
						// reads, so it may be logged more than once.
						if (beanPercent % 10 == 0) {
							Log.d("jess", "下载进度：" + beanPercent + "， for bean: " + bean.getTitle());
						}

					} else {
						break;
					}
				} catch (IOException ex) {
					// 记录重试次数
					if(++curRetryTimes <= maxRetryTimes) {
						System.out.println("--读取网络数据失败--, 100ms后开始第"+curRetryTimes+"次尝试. error: "+ ex.getMessage() + ". Downloader: " + this.getName() + " for bean: " + bean.getTitle() +", " +bean.getGuid());
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						continue;
					}else{
						System.out.println("--读取网络数据失败--, 已进行"+ maxRetryTimes +"次尝试, 不再重试. error: "+ ex.getMessage() + " Downloader: " + this.getName() + " for bean: " + bean.getTitle() +", " +bean.getGuid());
						ret = false;
						break;
					}
				}
			} // while
		} catch (IOException e1) {
			e1.printStackTrace();
			ret = false;
		}
		if (state == Conf.State_PAUSE || !isAlive) { // 暂停或被 kill：已下载的部分留着，由 pauseDownload 断开连接、记下进度
			return false;
		}
		if(ret){
			prepareForNextDownload(1);
		}else{
			prepareForNextDownload(0);
		}
		return ret;
	}

	/**
	 * Flag 1 stores the task as finished with its final size. Any other value resets it to zero,
	 * calls cancelDownload, which deletes it and notifies canceled, and then finished is still
	 * sent. Either way the downloader becomes idle and the stream, file and connection are closed.
	 */
	private boolean prepareForNextDownload(int succ_flag){
		boolean ret = true;
		if(succ_flag == 1){
			bean.setIsFinished(Conf.TRUE);
			bean.setIsEnabled(Conf.FALSE);
			bean.setPercent(beanPercent);
			bean.setCompleteSize(completedSize);
			bean.setState(Conf.State_FINISH);
			BeanHelper.update(context, bean);


			Log.d("jess", "title-id: " + bean.getTitle());
			Log.d("jess", "bean percent: " + beanPercent + ", state: "+bean.getState());
			Log.d("jess", "---下载成功， 更新状态完毕---");
		}else{
			bean.setIsFinished(Conf.FALSE);
			bean.setIsEnabled(Conf.TRUE);
			bean.setPercent(0);
			bean.setCompleteSize(0);
			bean.setState(Conf.State_WAITTASK);
			BeanHelper.update(context, bean);

			cancelDownload();

			Log.d("jess", "title-id: " + bean.getTitle());
			Log.d("jess", "bean percent: " + bean.getPercent() + ", state: "+bean.getState());
			Log.d("jess", "---下载失败，更新状态完毕---");
			ret = false;

		}
		isIdle = true;
		state = Conf.State_WAITTASK;
		listener.finished(bean);

		beanPercent = 0;
		completedSize = 0;
		//disconnect from the net
		if (conn != null) {
			try {
				is.close();
				randomAccessFile.close();
				conn.disconnect();

				conn= null;
			} catch (IOException e) {
				e.printStackTrace();
				ret = false;
			}
		}
		return ret;
	}

	/**
	 * Closes the stream, file and connection, and saves percent and byte count so a later run
	 * resumes at that offset. Nothing happens if no connection is open.
	 */
	private HttpURLConnection pauseDownload(){
		if (conn != null) {
			try {
				is.close();
				randomAccessFile.close();

				conn.disconnect();
				conn= null;
			} catch (IOException e) {
				e.printStackTrace();
			}
			System.out.println("---断开连接----");
			bean.setIsEnabled(Conf.TRUE);
			bean.setPercent(beanPercent);
			bean.setCompleteSize(completedSize);
			BeanHelper.update(context, bean);
			System.out.println("---更新状态---");
		}
		return conn;
	}
	
	/**
	 * Removes the task record and notifies the listener; it does not remove the partly written
	 * file.
	 */
	private void cancelDownload() {
		BeanHelper.delete(context, bean);
		isIdle = true;
		listener.canceled(bean.getGuid());
		state = Conf.State_WAITTASK;
	}
	
	/**
	 * Returns the part after the last slash, so a/b/c.pdf gives c.pdf.
	 */
	public String getFileNameFromPath(String filePath) {
		String[] ss = filePath.split("/");
		return ss[ss.length - 1];
	}

	/**
	 * Implemented by the caller; the downloader thread calls all of these except paused and
	 * resumed, which run on whichever thread calls pause or recovery.
	 */
	public interface MyDownloadListener {
		void started();

		void finished(Bean doneBean);

		void paused();
		
		void canceled(String guid);

		void resumed();

		void ready(String guid);
	}
}
