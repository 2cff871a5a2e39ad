/*
 * Helpers for Robolectric tests: they start activities, pump the main looper while waiting for
 * background work, set the network state, and read visible text and WebView URLs from a screen.
 * One StubServer on port 80 is started lazily and shared by all tests in the JVM until stopServer.
 * restart resets the app's singletons in place by copying the fields of a newly built instance
 * into the existing one, so references held elsewhere see the reset state. startNext turns the
 * last intent an activity fired into a running activity.
 */
package com.valdelio.ebooksystem_politics;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/**
 * 测试辅助：在Robolectric中运行界面，等待后台任务，读出屏幕内容
 */
public final class AppRunner {

	/**
	 * Null until server() first runs, and again after stopServer.
	 */
	private static StubServer server = null;

	/** 应用里持有学习记录、词书和单词缓存的单例 */
	private static final String[] SINGLETONS = {
		"logic.EBookSystemLogic", "logic.knowledge.KnowledgeLearnRecordLogic", "logic.knowledge.KnowledgeLearnRecord",
		"logic.knowledge.StudyPlan", "logic.knowledge.mastery.KnowledgeMasteryLogic", "logic.knowledge.mastery.RecommendManager",
		"logic.english.EnglishWordKnowledgeCollectionLogic", "logic.english.EnglishWordExerciseLogic", "logic.user.UserLogic",
		"data.knowledge.KnowledgeLoader" };

	private AppRunner() {
	}

	/** 启动本机的服务端替身（127.0.0.1:80，各 *.example 域名由 stubs/hosts 指向本机） */
	public static synchronized StubServer server() {
		if (server == null) {
			try {
				// A failure to bind is rethrown unchecked so the calling test fails at once.
				server = StubServer.start(80);
			} catch (java.io.IOException e) {
				throw new RuntimeException(e);
			}
		}
		return server;
	}

	/** 关掉服务端替身：连不上服务端（server() 再启动一个新的） */
	public static synchronized void stopServer() {
		// server() must have run first, because the field is dereferenced without a check.
		server.stop();
		server = null;
	}

	/** 处理主线程消息并等待后台任务，直到条件满足或超时 */
	public static boolean waitFor(BooleanSupplier condition, long timeoutMs) {
		// Each round drains the main looper, checks the condition, then sleeps 20 ms so background
		// threads can progress. The condition is checked at least once even with a timeout of 0.
		long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return true;
			}
			if (System.currentTimeMillis() > end) {
				return false;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// An interrupt ends the wait as a failure.
				return false;
			}
		}
	}

	/** 让主线程处理完当前消息，并给后台任务一点时间 */
	public static void settle() {
		// The condition never holds, so this always pumps the looper for about 300 ms.
		waitFor(() -> false, 300);
	}

	/** 启动 from 最近启动的下一个界面：它进入 from 的任务，只有 from 是任务的根并已结束时它才成为根 */
	public static Activity startNext(Activity from) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (intent == null) {
			return null;
		}
		// Example: if from is the task root and finishing, the next activity becomes the root; in
		// every other case it is not.
		return start(intent, from.isTaskRoot() && from.isFinishing());
	}

	public static Activity start(Intent intent) {
		return start(intent, true);
	}

	@SuppressWarnings("unchecked")
	private static Activity start(Intent intent, boolean taskRoot) {
		try {
			// The intent must name its component explicitly, because the class is loaded from that
			// name.
			Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent);
			// The task-root flag is set before setup, so it already holds when onCreate runs.
			shadowOf(controller.get()).setIsTaskRoot(taskRoot);
			// setup runs create, start, postCreate, resume and visible; the looper is then drained
			// so work posted by those callbacks has run before the activity is returned.
			Activity activity = controller.setup().get();
			shadowOf(Looper.getMainLooper()).idle();
			return activity;
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	/** 设定当前网络：true 为已连接的Wi-Fi（类型名同真机），false 为无网络 */
	public static void network(boolean wifi) {
		NetworkInfo info = null;
		if (wifi) {
			info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
					true, NetworkInfo.State.CONNECTED);
			// The type name is set by reflection because newInstance leaves it unset.
			ReflectionHelpers.setField(info, "mTypeName", "WIFI");
		}
		// With false, the active network is null, so the app sees no connection.
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
	}

	/** 屏幕上可见的文字 */
	public static List<String> texts(Activity activity) {
		List<String> texts = new ArrayList<String>();
		collect(activity.getWindow().getDecorView(), texts, null);
		return texts;
	}

	/** 界面类名、可见文字和WebView的地址 */
	public static String screen(Activity activity) {
		List<String> texts = new ArrayList<String>();
		List<String> urls = new ArrayList<String>();
		collect(activity.getWindow().getDecorView(), texts, urls);
		StringBuilder sb = new StringBuilder();
		sb.append("activity: ").append(activity.getClass().getName()).append('\n');
		for (String text : texts) {
			sb.append("text: ").append(text).append('\n');
		}
		for (String url : urls) {
			sb.append("webview: ").append(url).append('\n');
		}
		return sb.toString();
	}

	/**
	 * Walks the views depth-first. A view that is not VISIBLE hides its whole subtree, views with
	 * empty text are skipped, and a null urls list, as in texts(), skips WebViews.
	 */
	private static void collect(View view, List<String> texts, List<String> urls) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			if (text != null && text.length() > 0) {
				texts.add(text.toString());
			}
		}
		if (view instanceof WebView && urls != null) {
			// String.valueOf records a WebView that never loaded anything as "null".
			urls.add(String.valueOf(shadowOf((WebView) view).getLastLoadedUrl()));
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), texts, urls);
			}
		}
	}

	/** 模拟重启应用：各单例回到刚构造的状态，之后从保存的文件重新加载（同一JVM里的测试也因此互不影响） */
	public static void restart() {
		try {
			for (String name : SINGLETONS) {
				Field field = Class.forName("com.valdelio.ebooksystem_politics." + name + "$SingletonHolder").getDeclaredField("INSTANCE");
				field.setAccessible(true);
				Object instance = field.get(null);
				Constructor<?> constructor = instance.getClass().getDeclaredConstructor();
				constructor.setAccessible(true);
				Object fresh = constructor.newInstance();
				// Only fields declared on the runtime class are copied, not inherited ones, and
				// static fields are left alone; after the copy the existing instance holds the
				// same references as the new one.
				for (Field f : instance.getClass().getDeclaredFields()) {
					if (!Modifier.isStatic(f.getModifiers())) {
						f.setAccessible(true);
						f.set(instance, f.get(fresh));
					}
				}
			}
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}
}
