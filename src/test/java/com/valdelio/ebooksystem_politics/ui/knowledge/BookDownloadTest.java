/*
 * Tests book downloads through the book-list bridge and the download list screen against the
 * StubServer that AppRunner.server() starts. Book tests call getRemoteData, take the service
 * intent Robolectric recorded, run KnowledgeDownloadService by hand, and then poll getBookStatus,
 * comparing its code before "##". StubServer.packs is changed in some tests (a broken MD5, a newer
 * version) and set back in finally blocks, so later tests see the default packs. The download-list
 * tests drive Bean rows in DownloadActivity, wait on background threads by polling, and check
 * progress bars, pause and resume, removal of failed rows, and file contents on disk.
 */
package com.valdelio.ebooksystem_politics.ui.knowledge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.valdelio.ebooksystem_politics.ui.knowledge.KnowledgeWebPageActivityTest.bridge;
import static com.valdelio.ebooksystem_politics.ui.knowledge.KnowledgeWebPageActivityTest.openBookList;
import static com.valdelio.ebooksystem_politics.ui.knowledge.KnowledgeWebPageActivityTest.url;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valdelio.ebooksystem_politics.AppRunner;
import com.valdelio.ebooksystem_politics.R;
import com.valdelio.ebooksystem_politics.data.downloader.Bean;
import com.valdelio.ebooksystem_politics.data.downloader.Conf;
import com.valdelio.ebooksystem_politics.data.downloader.DownloadActivity;
import com.valdelio.ebooksystem_politics.data.downloader.DownloadHelper;
import com.valdelio.ebooksystem_politics.data.downloader.Downloader;
import com.valdelio.ebooksystem_politics.data.knowledge.KnowledgeDataUpdateReceiver;
import com.valdelio.ebooksystem_politics.data.knowledge.KnowledgeDownloadService;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import net.tsz.afinal.FinalDb;

import stubserver.StubServer;

/**
 * 书的下载（书目页的 getRemoteData → 下载服务 → 解包登记 → BOOK_OK）、数据版本检查、下载列表
 */
@RunWith(RobolectricTestRunner.class)
public class BookDownloadTest {

	// 书目数据节点里的书：史纲下载成功；毛中特只在 md5 不符时下载（别的测试要它保持未下载）；思修服务端没有
	static final String SHIGANG = "6b684f101d4877d8e6eca92263f3082e";
	/**
	 * The _PAGE ids are passed to openKnowledgePage and getPagePathById: a path exists once the
	 * book is unpacked and is null when it is not.
	 */
	static final String SHIGANG_PAGE = "e4122a2b65cf9ba2cb4b048cdb061164";
	static final String MAOGAI = "4c5925afd8dc27b6ec5fc8ec0084fc92";
	static final String MAOGAI_PAGE = "8a8ad6dbe3bc1f6589eb630860902270";
	static final String SIXIU = "18fafc2b90bd0f2f3ad119da0347965d";

	/**
	 * Keeps only the code before "##". For example "4##<version note>" gives "4", and a status
	 * without "##" comes back whole.
	 */
	static String status(KnowledgeWebPageActivity bridge, String bookId) {
		return bridge.getBookStatus(bookId).split("##")[0];
	}

	/**
	 * 书目页点未下载的书：getRemoteData。DataDownloadAsyncTask 用 startService 启动下载服务，
	 * Robolectric 只记下这个 Intent 而不运行服务，这里取出它并按 Android 的方式 create + onStartCommand
	 */
	static void download(KnowledgeWebPageActivity bridge, String bookId) {
		bridge.getRemoteData(bookId);
		Application app = RuntimeEnvironment.getApplication();
		// A one-element array lets the polling lambda store the intent it found.
		Intent[] started = new Intent[1];
		assertTrue(AppRunner.waitFor(() -> (started[0] = shadowOf(app).getNextStartedService()) != null, 10000));
		assertEquals("start_download", started[0].getStringExtra("command"));
		// Flags 0 and start id 1 are passed to startCommand, which runs after create, the way
		// Android calls them.
		Robolectric.buildService(KnowledgeDownloadService.class, started[0]).create().startCommand(0, 1);
	}

	@Test
	public void downloadedBookOpensFromBookListAndReadsItsContent() throws Exception {
		AppRunner.server();
		Activity list = openBookList();
		KnowledgeWebPageActivity bridge = bridge(list);
		// The status is "0" before download and must reach "3" once download and unpacking finish,
		// with analyze progress at "100".
		assertEquals("0", status(bridge, SHIGANG));

		download(bridge, SHIGANG);
		assertTrue(AppRunner.waitFor(() -> status(bridge, SHIGANG).equals("3"), 20000));
		assertEquals("100", bridge.getAnalyzeProgress(SHIGANG));

		// 书目页：书页已在本地（getPagePathById 有值），打开它
		bridge.openKnowledgePage(SHIGANG_PAGE, "&data_id=" + SHIGANG + "&query_id=top_page&", "{}");
		Activity page = AppRunner.startNext(list);
		// The page URL is the local page path plus /index.html? followed by the query string
		// passed to openKnowledgePage unchanged.
		assertEquals(bridge.getPagePathById(SHIGANG_PAGE) + "/index.html?&data_id=" + SHIGANG + "&query_id=top_page&", url(page));
		assertTrue(url(page).startsWith("file://" + page.getFilesDir() + "/knowledge_data/kaoyan^shigang_book_page^politics-htmlcssjs/"));
		KnowledgeWebPageActivity pageBridge = bridge(page);
		JSONObject top = new JSONObject(pageBridge.getDataByIdAndQueryId(SHIGANG, "top_page"));
		assertEquals("中国近现代史纲要", top.getString("title"));
		// Chapter index 1 is used: its query_id fetches that chapter's data through the new page's
		// bridge.
		String chapter = top.getJSONArray("chapters").getJSONObject(1).getString("query_id");
		assertTrue(pageBridge.getDataByIdAndQueryId(SHIGANG, chapter).contains("太平天国农民战争"));
	}

	@Test
	public void packWithWrongMd5EndsNotDownloaded() {
		AppRunner.server();
		KnowledgeWebPageActivity bridge = bridge(openBookList());
		// With the pack's MD5 broken, the download must end back at "0" with no page path
		// registered.
		StubServer.packs.breakMd5(MAOGAI, true);
		try {
			download(bridge, MAOGAI);
			assertTrue(AppRunner.waitFor(() -> status(bridge, MAOGAI).equals("0"), 20000));
			assertNull(bridge.getPagePathById(MAOGAI_PAGE));
		} finally {
			StubServer.packs.breakMd5(MAOGAI, false);
		}
	}

	@Test
	public void unknownBookIsNotDownloaded() {
		AppRunner.server();
		KnowledgeWebPageActivity bridge = bridge(openBookList());
		// An unknown book turns to "1" at once, before its background task learns the server has
		// no such book.
		bridge.getRemoteData(SIXIU);
		assertEquals("1", status(bridge, SIXIU));
		// 等 DataDownloadAsyncTask 做完：串行执行器上排在它后面的任务运行时，它已结束
		boolean[] after = {false};
		// SERIAL_EXECUTOR runs tasks one at a time in order, so this flag is set only after every
		// task queued before it has finished.
		AsyncTask.SERIAL_EXECUTOR.execute(() -> after[0] = true);
		assertTrue(AppRunner.waitFor(() -> after[0], 10000));
		AppRunner.settle();
		// No service intent was recorded and the status is back to "0", so clicking again starts a
		// new attempt.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
		assertEquals("0", status(bridge, SIXIU)); // 没有开始下载：回到“未下载”，再点还会去下载
	}

	/**
	 * 应用在 Wi-Fi 下启动时首屏安排一次数据版本检查，它把有新版的书标为可更新；连不上服务端时点它仍是可更新，
	 * 连得上时下载新版，完成后为已下载，更新前打开过的章节显示新版的内容，再检查也不再有更新
	 */
	@Test
	public void updatableBookIsMarkedAndDownloadsItsNewVersion() throws Exception {
		AppRunner.server();
		Activity list = openBookList();
		KnowledgeWebPageActivity bridge = bridge(list);
		download(bridge, SHIGANG);
		assertTrue(AppRunner.waitFor(() -> status(bridge, SHIGANG).equals("3"), 20000));
		assertTrue(bridge.getDataByIdAndQueryId(SHIGANG, "ch01").contains("半封建社会，中国人民"));

		// Publishing version "2" gives the server a newer pack than the downloaded one.
		StubServer.packs.publish(SHIGANG, "2");
		try {
			Application app = RuntimeEnvironment.getApplication();
			AppRunner.network(true);
			AppRunner.start(list.getIntent()); // 再次启动应用的首屏
			// Launching the first screen with network on schedules an alarm. Sending its
			// PendingIntent runs the version check now, which must turn the status to "4" with the
			// version note.
			shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm().operation.send();
			assertTrue(AppRunner.waitFor(() -> status(bridge, SHIGANG).equals("4"), 10000));
			String updatable = "4##第1版：反对外国侵略的斗争、对国家出路的早期探索";
			assertEquals(updatable, bridge.getBookStatus(SHIGANG));

			// With the server stopped, the download attempt fails. After the serial-executor flag
			// is set, the status must still be the full updatable string, not reset to "0".
			AppRunner.stopServer();
			bridge.getRemoteData(SHIGANG);
			boolean[] failed = {false};
			AsyncTask.SERIAL_EXECUTOR.execute(() -> failed[0] = true);
			assertTrue(AppRunner.waitFor(() -> failed[0] && bridge.getBookStatus(SHIGANG).equals(updatable), 10000));

			AppRunner.server();
			StubServer.packs.publish(SHIGANG, "2");
			// After this download the same ch01 query returns the new version's text.
			download(bridge, SHIGANG);
			assertTrue(AppRunner.waitFor(() -> status(bridge, SHIGANG).equals("3"), 20000));
			JSONObject chapter = new JSONObject(bridge.getDataByIdAndQueryId(SHIGANG, "ch01"));
			assertTrue(chapter.getJSONArray("points").getJSONObject(1).getString("content").startsWith("帝国主义和中华民族的矛盾"));
			// The update receiver starts another version check. Once it has run, the status stays
			// "3", so nothing is marked updatable again.
			app.sendBroadcast(new Intent(app, KnowledgeDataUpdateReceiver.class));
			boolean[] after = {false};
			AsyncTask.SERIAL_EXECUTOR.execute(() -> after[0] = true); // 排在版本检查之后
			assertTrue(AppRunner.waitFor(() -> after[0], 10000));
			AppRunner.settle();
			assertEquals("3", status(bridge, SHIGANG));
		} finally {
			// Version "1" is published again even on failure, so other tests download the default
			// pack.
			StubServer.packs.publish(SHIGANG, "1");
		}
	}

	/**
	 * getChildAt counts visible children, which match adapter positions only while the list is not
	 * scrolled.
	 */
	static View row(ListView list, int position) {
		return list.getChildAt(position);
	}

	static int progress(ListView list, int position) {
		return ((ProgressBar) row(list, position).findViewById(R.id.download_progress)).getProgress();
	}

	/** 下载列表：取消等待的三行；两行同时下载，第一行下载中暂停、继续；两行都下到头，各自的文件是服务端那么长 */
	@Test
	public void downloadListDownloadsTwoRowsAtOncePausesAndResumes() throws Exception {
		AppRunner.server();
		Activity activity = AppRunner.start(new Intent(RuntimeEnvironment.getApplication(), DownloadActivity.class));
		ListView list = (ListView) activity.findViewById(R.id.listView1);
		assertEquals(5, list.getAdapter().getCount());
		assertTrue(AppRunner.texts(activity).contains("QQ_V3.1.1_0.dmg"));
		// Rows are cancelled from the last to the third, so removing one never shifts the
		// positions still to be clicked. Five rows become two.
		for (int i = 4; i >= 2; i--) {
			row(list, i).findViewById(R.id.wait_btn_cancel).performClick();
		}
		assertEquals(2, list.getAdapter().getCount());

		Bean first = (Bean) list.getAdapter().getItem(0), second = (Bean) list.getAdapter().getItem(1);
		row(list, 0).findViewById(R.id.download_btn_resume).performClick(); // 开始
		row(list, 1).findViewById(R.id.download_btn_resume).performClick();
		// 下载时进度消息接连不断，主线程要到下载完才空闲：这里不等界面，看任务的进度一动就暂停
		for (long end = System.currentTimeMillis() + 10000; first.getPercent() == 0 && System.currentTimeMillis() < end;) {
			Thread.sleep(5);
		}
		// The pause comes as soon as the first row's percent moves above 0. The progress must then
		// sit strictly between 0 and 100 and stay the same after another settle, which shows the
		// transfer stopped.
		row(list, 0).findViewById(R.id.download_btn_pause).performClick();
		AppRunner.settle();
		int paused = progress(list, 0);
		assertTrue(String.valueOf(paused), paused > 0 && paused < 100);
		assertEquals("继续", ((TextView) row(list, 0).findViewById(R.id.download_btn_resume)).getText().toString());
		AppRunner.settle();
		assertEquals(paused, progress(list, 0));

		row(list, 0).findViewById(R.id.download_btn_resume).performClick(); // 继续
		// Both rows download at once, and both must be finished within 30 seconds after the
		// resume.
		assertTrue(AppRunner.waitFor(() -> first.getIsFinished() == 1 && second.getIsFinished() == 1, 30000));
		AppRunner.settle();
		assertEquals(100, progress(list, 0));
		assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.finish_level).getVisibility());
		byte[] file = Files.readAllBytes(Paths.get(first.getSavePath()));
		// 1536 * 1024 is 1,572,864 bytes. (byte) n wraps every 256, so byte 300 must be 44. Any
		// data dropped or written twice at the pause point would break this pattern.
		assertEquals(1536 * 1024, file.length); // 替身服务的文件长度，第 n 个字节是 (byte) n
		for (int n = 0; n < file.length; n++) {
			assertEquals((byte) n, file[n]);
		}
		// Each file is saved in Conf.getSaveDir under its title followed by "-".
		assertTrue(first.getSavePath().startsWith(Conf.getSaveDir(activity) + "/QQ_V3.1.1_0.dmg-"));
		assertTrue(second.getSavePath().startsWith(Conf.getSaveDir(activity) + "/QQ_V3.1.1_1.dmg-"));
		assertEquals(1536 * 1024, new File(second.getSavePath()).length());
	}

	/** 下载列表：服务端没有这一行的文件(404)，按下载失败处理：这一行从列表里去掉，不停在下载中；离开列表没有异常 */
	@Test
	public void downloadListRowWhoseFileIsMissingFails() {
		AppRunner.server();
		Application app = RuntimeEnvironment.getApplication();
		// The row is saved to the FinalDb database before the activity is built, so the list shows
		// it as its only row.
		FinalDb.create(app).save(new Bean("AA_0", "http://dldir1.qq.com/qqfile/QQforMac/missing.dmg", "missing.dmg", 5, 0));
		ActivityController<DownloadActivity> controller = Robolectric.buildActivity(DownloadActivity.class, new Intent(app, DownloadActivity.class)).setup();
		ListView list = (ListView) controller.get().findViewById(R.id.listView1);
		assertEquals(1, list.getAdapter().getCount());
		row(list, 0).findViewById(R.id.download_btn_resume).performClick();
		// The 404 must remove the row. destroy() afterwards must not throw.
		assertTrue(AppRunner.waitFor(() -> list.getAdapter().getCount() == 0, 10000));
		controller.pause().stop().destroy();
	}

	/** 下载列表：一行下到 5% 左右按返回键离开，这一行没有下完、各线程没有异常、下载线程退出；再打开列表，这一行还在，继续下到头；接着下的两行也是这样 */
	@Test
	public void downloadListLeftMidDownloadKeepsTheRowUnfinished() throws Exception {
		AppRunner.server();
		Throwable[] thrown = new Throwable[1]; // 任一线程里没接住的异常（真机上它让应用退出）
		Thread.UncaughtExceptionHandler old = Thread.getDefaultUncaughtExceptionHandler();
		// A default handler records exceptions from any thread, so failures on download threads
		// show up here. The old handler is restored in finally.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> thrown[0] = e);
		try {
			Intent intent = new Intent(RuntimeEnvironment.getApplication(), DownloadActivity.class);
			ActivityController<DownloadActivity> controller = Robolectric.buildActivity(DownloadActivity.class, intent).setup();
			ListView list = (ListView) controller.get().findViewById(R.id.listView1);
			Bean first = (Bean) list.getAdapter().getItem(0);
			row(list, 0).findViewById(R.id.download_btn_resume).performClick(); // 开始
			for (long end = System.currentTimeMillis() + 10000; first.getPercent() < 5 && System.currentTimeMillis() < end;) {
				Thread.sleep(5);
			}
			// The row's Downloader thread is read through the private downHelper field before
			// leaving, so the test can check afterwards that it exits.
			Downloader downloader = ((DownloadHelper) ReflectionHelpers.getField(controller.get(), "downHelper")).getDownloaderByGuid(first.getGuid());
			controller.get().onBackPressed(); // 返回键：界面结束，onDestroy 里 kill 下载线程
			controller.pause().stop().destroy();
			AppRunner.settle();
			assertNull(thrown[0]);
			// The thread gets up to 5 seconds to end after destroy, and the row must still be
			// unfinished and under 100 percent.
			downloader.join(5000);
			assertFalse(downloader.isAlive());
			assertEquals(0, first.getIsFinished());
			assertTrue(String.valueOf(first.getPercent()), first.getPercent() < 100); // 离开时还在下载中

			// 再打开：这一行还在、没下完，点它下到头
			ActivityController<DownloadActivity> again = Robolectric.buildActivity(DownloadActivity.class, intent).setup();
			ListView list2 = (ListView) again.get().findViewById(R.id.listView1);
			// Reopening lists all five rows again, with the first still unfinished.
			assertEquals(5, list2.getAdapter().getCount());
			Bean bean = (Bean) list2.getAdapter().getItem(0);
			assertEquals("QQ_V3.1.1_0.dmg", bean.getTitle());
			assertEquals(0, bean.getIsFinished());
			row(list2, 0).findViewById(R.id.download_btn_resume).performClick(); // 继续
			assertTrue(AppRunner.waitFor(() -> bean.getIsFinished() == 1, 30000));
			assertEquals(1536 * 1024, new File(bean.getSavePath()).length());

			// 下完后列表自己接着下后两行：都下了一点时离开；再打开(下完的那行不再列出)，两行停在各自的进度显示继续，点继续各自下到头
			Bean[] next = {(Bean) list2.getAdapter().getItem(1), (Bean) list2.getAdapter().getItem(2)};
			// Once the first row finishes, the list starts the next two by itself. Both must move
			// above 0 before the test leaves.
			assertTrue(AppRunner.waitFor(() -> next[0].getPercent() > 0 && next[1].getPercent() > 0, 10000));
			again.get().onBackPressed();
			again.pause().stop().destroy();
			AppRunner.settle();
			// The finished row is no longer listed, so positions 0 and 1 are the two left
			// mid-download.
			ListView list3 = (ListView) AppRunner.start(intent).findViewById(R.id.listView1);
			for (int i = 0; i < 2; i++) {
				Bean row = (Bean) list3.getAdapter().getItem(i);
				assertEquals(next[i].getTitle(), row.getTitle());
				assertEquals(0, row.getIsFinished());
				assertTrue(String.valueOf(row.getPercent()), row.getPercent() > 0 && row.getPercent() < 100);
				assertEquals("继续", ((TextView) row(list3, i).findViewById(R.id.download_btn_resume)).getText().toString());
				// The progress bar must show the percent stored for the row.
				assertEquals(row.getPercent(), progress(list3, i));
				// The new Bean replaces the old one, so the wait below polls the objects this
				// list's downloads update.
				next[i] = row;
				row(list3, i).findViewById(R.id.download_btn_resume).performClick();
			}
			assertTrue(AppRunner.waitFor(() -> next[0].getIsFinished() == 1 && next[1].getIsFinished() == 1, 30000));
			assertEquals(1536 * 1024, new File(next[0].getSavePath()).length());
			assertEquals(1536 * 1024, new File(next[1].getSavePath()).length());
			assertNull(thrown[0]);
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(old);
		}
	}
}
