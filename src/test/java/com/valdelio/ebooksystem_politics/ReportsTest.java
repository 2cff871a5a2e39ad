/*
 * Checks three uploads against StubServer: the learn record sent by a service when the app exits,
 * a channel ping from the splash screen sent at most once a day, and app log rows uploaded over
 * Wi-Fi. Each test starts the shared server first, then waits up to 20 s, pumping the main looper,
 * for the server to record the request. The server's lists are kept across tests in the JVM, so
 * the ping test counts relative to the size it finds at the start.
 */
package com.valdelio.ebooksystem_politics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.valdelio.ebooksystem_politics.app.App;
import com.valdelio.ebooksystem_politics.logic.EBookSystemLogic;
import com.valdelio.ebooksystem_politics.logic.knowledge.KnowledgeLearnRecordService;
import com.valdelio.ebooksystem_politics.ui.splash.SplashActivity;
import com.valdelio.ebooksystem_politics.utils.DateUtil;
import com.valdelio.ebooksystem_politics.utils.DeviceUtil;
import com.valdelio.ebooksystem_politics.utils.StatUtil;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import stubserver.StubServer;

/**
 * 上报：退出时上传学习记录、每天一次的渠道统计、应用日志上传
 */
@RunWith(RobolectricTestRunner.class)
public class ReportsTest {

	@Before
	public void startServer() {
		// Starts the server on first use; later calls reuse it.
		AppRunner.server();
	}

	@Test
	public void exitingTheAppPostsTheLearnRecord() {
		App app = (App) RuntimeEnvironment.getApplication();
		EBookSystemLogic.getInstance(app).setCurLearnKnowledgeSubjectIdById(app, "politics");
		// exit only asks for the record service to start; Robolectric records the request, and the
		// test builds and runs the service itself.
		app.exit();

		Intent intent = shadowOf(app).getNextStartedService();
		assertEquals(KnowledgeLearnRecordService.class.getName(), intent.getComponent().getClassName());
		// startCommand with flags 0 and start id 1 runs the service's onStartCommand.
		Robolectric.buildService(KnowledgeLearnRecordService.class, intent).create().startCommand(0, 1);
		String appId = app.getAppId();
		// Records are keyed by app id; the stored JSON body must carry the current subject.
		assertTrue(AppRunner.waitFor(() -> StubServer.learnRecords().containsKey(appId), 20000));
		assertTrue(StubServer.learnRecords().get(appId).contains("\"cur_knowledge_subject_id\":\"politics\""));
	}

	@Test
	public void theChannelPingIsSentOnceADay() {
		App app = (App) RuntimeEnvironment.getApplication();
		int before = StubServer.channelPings().size();
		Intent splash = new Intent(app, SplashActivity.class);
		AppRunner.start(splash);
		// Waits until the device marks the channel as logged, then expects exactly one new ping
		// with channel "official", the package name and today's date.
		assertTrue(AppRunner.waitFor(() -> DeviceUtil.hasChannelLoged(app), 20000));
		assertEquals(before + 1, StubServer.channelPings().size());
		Map<String, String> ping = StubServer.channelPings().get(before);
		assertEquals("official", ping.get("qd"));
		assertEquals(app.getPackageName(), ping.get("app"));
		assertEquals(DateUtil.getYearMonthDay(), ping.get("t"));

		AppRunner.start(splash); // 同一天再次启动
		// settle gives a possible second ping time to arrive before the count is checked.
		AppRunner.settle();
		assertEquals(before + 1, StubServer.channelPings().size());
	}

	@Test
	public void appLogRowsAreUploadedOnceMoreThanThreeAreCached() {
		// 接入Wi-Fi（Robolectric默认的网络没有类型名）
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
				NetworkInfo.State.CONNECTED);
		ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
		Activity activity = Robolectric.setupActivity(Activity.class);
		shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(wifi);
		// Four events push the cache past three rows, which should send all four.
		for (int i = 0; i < 4; i++) {
			StatUtil.statistic(activity, "page=" + i);
		}
		assertTrue(AppRunner.waitFor(() -> StubServer.appLogRows().size() == 4, 20000));
		// Row 3 comes from the page=3 event and is followed by the device id field.
		assertTrue(StubServer.appLogRows().get(3).contains(";page=3;IMEI="));
	}
}
