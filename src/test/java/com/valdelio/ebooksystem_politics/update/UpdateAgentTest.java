/*
 * Tests UpdateAgent under Robolectric after AppRunner's server and network setup. Each test uses a
 * bare host activity, and a static listener records the last update status. The checkOpensAlert
 * helper starts a normal or forced check, waits up to 10 s for an activity start and checks the
 * alert text. One test takes the OK path into DownloadManager. There, only a successful download
 * whose id matches the stored one may start the package installer. The other test checks that
 * ignoring version 2 silences a normal check but not a forced one.
 */
package com.valdelio.ebooksystem_politics.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;

import com.valdelio.ebooksystem_politics.AppRunner;
import com.valdelio.ebooksystem_politics.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UpdateAgentTest {

	private Activity host;
	/**
	 * Last status the update listener received; setUp resets it to 0, and the ignore test polls
	 * it.
	 */
	private final int[] returned = {0};

	@Before
	public void setUp() {
		AppRunner.server();
		AppRunner.network(true);
		host = Robolectric.buildActivity(Activity.class).setup().get();
		returned[0] = 0;
		// The listener is set through a static method, so each test replaces the previous test's
		// listener with one that writes into this instance.
		UpdateAgent.setUpdateListener((status, response) -> returned[0] = status);
	}

	private Activity checkOpensAlert(boolean force) {
		if (force) {
			UpdateAgent.forceUpdate(host);
		} else {
			UpdateAgent.update(host);
		}
		// peekNextStartedActivity leaves the started intent queued, so it is still there after the
		// wait succeeds.
		assertTrue(AppRunner.waitFor(() -> shadowOf(host).peekNextStartedActivity() != null, 10000));
		Activity alert = AppRunner.startNext(host);
		assertTrue(AppRunner.screen(alert), AppRunner.screen(alert).contains("版本号：1.1.0-2\n新版本描述：示例更新说明(替身服务器)"));
		return alert;
	}

	@Test
	public void newerVersionIsDownloadedAndInstalled() {
		Context app = RuntimeEnvironment.getApplication();
		// Makes a package with the download provider's name appear installed in Robolectric's
		// package manager before the OK click.
		PackageInfo downloads = new PackageInfo();
		downloads.packageName = "com.android.providers.downloads";
		shadowOf(app.getPackageManager()).installPackage(downloads);

		Activity alert = checkOpensAlert(false);
		alert.findViewById(R.id.update_ok_btn).performClick();
		assertTrue(alert.isFinishing());

		// The download id is read back from the "download" preferences; -1 means it was never
		// stored.
		long id = app.getSharedPreferences("download", Context.MODE_PRIVATE).getLong("apk_id", -1);
		DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
		DownloadManager.Request request = shadowOf(dm).getRequest(id);
		assertEquals("http://www.service.example/app/ebooksystem.apk", shadowOf(request).getUri().toString());

		// 下载失败也会广播完成，此时没有文件可装
		shadowOf(request).setStatus(DownloadManager.STATUS_FAILED);
		app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
		AppRunner.settle();
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

		shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
		// A successful status with another id (id + 1) must not start an install either, so the
		// completion handling has to compare ids.
		app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id + 1));
		AppRunner.settle();
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

		// Only now do both the stored id and a successful status hold, so this broadcast alone
		// must produce the install intent.
		app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
		AppRunner.settle();
		Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The install URI ends in the download id, so id 3 would give the last segment "3".
		assertEquals(String.valueOf(id), install.getData().getLastPathSegment());
	}

	@Test
	public void ignoredVersionIsOfferedOnlyByForcedCheck() {
		// Ignoring stores the version code "2", not the version name 1.1.0-2.
		checkOpensAlert(false).findViewById(R.id.update_ignore_btn).performClick();
		SharedPreferences sp = host.getSharedPreferences("download", Context.MODE_PRIVATE);
		assertEquals("2", sp.getString("ignore_version", ""));

		UpdateAgent.update(host);
		// With version 2 ignored, a normal check reports UpdateStatus.NO and opens nothing.
		assertTrue(AppRunner.waitFor(() -> returned[0] == UpdateStatus.NO, 10000));
		assertNull(shadowOf(host).getNextStartedActivity());

		// A forced check still opens the alert, and cancelling it leaves the ignored version
		// unchanged.
		checkOpensAlert(true).findViewById(R.id.update_cancel_btn).performClick();
		assertEquals("2", sp.getString("ignore_version", ""));
	}
}
