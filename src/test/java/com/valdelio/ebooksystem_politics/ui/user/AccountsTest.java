/*
 * Covers account flows against the server's user store, which tests read and fill through
 * StubServer.users(). Most tests put a user straight into that store and log in with signIn, then
 * open screens with open, fill fields with type, and read them back with text. Login,
 * registration, logout and the code check finish their screen only after a background request
 * returns, so tests poll isFinishing. The current user is kept in the user_info shared preferences
 * under cur_username, which awaitCurUser reads directly.
 */
package com.valdelio.ebooksystem_politics.ui.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.TextView;

import com.valdelio.ebooksystem_politics.AppRunner;
import com.valdelio.ebooksystem_politics.R;
import com.valdelio.ebooksystem_politics.ui.main.MainPortalActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;
import stubserver.UserStore;

/**
 * 账户：注册、登录（或游客进入）、账户信息与登出、密码校验后修改、正版验证（服务端替身总是拒绝）
 */
@RunWith(RobolectricTestRunner.class)
public class AccountsTest {

	@Before
	public void startServer() {
		// Runs before each test; every flow in this class talks to this server.
		AppRunner.server();
	}

	@Test
	public void aNewUserRegistersLogsInAndSeesTheAccount() {
		Activity reg = open(UserRegistrationActivity.class);
		type(reg, R.id.user_name_input, "reg_user");
		type(reg, R.id.user_email_input, "reg@studyportal.example");
		type(reg, R.id.user_password_text, "secret1");
		type(reg, R.id.user_password_conform_text, "secret1");
		reg.findViewById(R.id.confirm_registration_text).performClick();
		// The registration screen finishes once the server has accepted the account. The stored
		// password and email are then read back from the server's store.
		assertTrue(AppRunner.waitFor(reg::isFinishing, 20000));
		assertEquals("注册成功", ShadowToast.getTextOfLatestToast());
		UserStore.User u = StubServer.users().get("reg_user");
		assertEquals("secret1", u.password);
		assertEquals("reg@studyportal.example", u.email);

		// The new account can log in immediately, and the info screen shows its name and email.
		Activity login = logIn("reg_user", "secret1");
		assertTrue(AppRunner.waitFor(login::isFinishing, 20000));
		Activity info = open(UserInfoActivity.class);
		assertEquals("reg_user", text(info, R.id.user_name_text));
		assertEquals("reg@studyportal.example", text(info, R.id.user_email_text));
	}

	@Test
	public void turningTheScreenWhileRegisteringOrLoggingInKeepsTheAccount() throws Exception {
		// The controller is kept so that recreate can rebuild the activity while its request is
		// still in flight.
		ActivityController<UserRegistrationActivity> reg = Robolectric.buildActivity(UserRegistrationActivity.class).setup();
		type(reg.get(), R.id.user_name_input, "turn_user");
		type(reg.get(), R.id.user_email_input, "turn@studyportal.example");
		type(reg.get(), R.id.user_password_text, "secret2");
		type(reg.get(), R.id.user_password_conform_text, "secret2");
		reg.get().findViewById(R.id.confirm_registration_text).performClick();
		// Waits without running main-thread messages, so the result is still undelivered when the
		// screen is recreated.
		awaitCurUser("turn_user");
		reg.recreate(); // 结果回到界面之前旋转屏幕
		AppRunner.settle();
		// After recreation, the registered account still exists with its password.
		assertEquals("secret2", StubServer.users().get("turn_user").password);

		// Puts a second account straight into the store, leaving the third argument empty.
		StubServer.users().add("turn_login", "pw3", "", "turn_login@studyportal.example");
		ActivityController<UserLoginActivity> login = Robolectric.buildActivity(UserLoginActivity.class).setup();
		type(login.get(), R.id.user_login_fragment_login_username_text, "turn_login");
		type(login.get(), R.id.user_login_fragment_login_password_text, "pw3");
		login.get().findViewById(R.id.user_login_fragment_login_button).performClick();
		awaitCurUser("turn_login");
		login.recreate();
		AppRunner.settle();
		// The info screen shows turn_login, so the login was kept across the recreated screen.
		assertEquals("turn_login", text(open(UserInfoActivity.class), R.id.user_name_text));
	}

	@Test
	public void theAccountScreenShowsTheServersAccountAndLogOutClearsIt() {
		signIn("login_user", "pw0", "login@studyportal.example"); // 账户只在服务端
		Activity info = open(UserInfoActivity.class);
		assertEquals("login_user", text(info, R.id.user_name_text));
		assertEquals("login@studyportal.example", text(info, R.id.user_email_text));
		info.findViewById(R.id.confirm_text).performClick(); // 登出
		assertTrue(AppRunner.waitFor(info::isFinishing, 20000));
		assertEquals("登出成功", ShadowToast.getTextOfLatestToast());
		// A fresh info screen after logout shows an empty name and email.
		info = open(UserInfoActivity.class);
		assertEquals("", text(info, R.id.user_name_text));
		assertEquals("", text(info, R.id.user_email_text));
	}

	@Test
	public void aWrongPasswordIsRefusedWithTheServersMessage() {
		// The toast carries the server's error text after a fixed prefix, and the login screen
		// stays open.
		Activity login = logIn("defaultuser", "not-the-password");
		assertTrue(AppRunner.waitFor(() -> ShadowToast.shownToastCount() > 0, 20000));
		assertEquals("登录失败, 错误: 用户名或密码错误", ShadowToast.getTextOfLatestToast());
		assertFalse(login.isFinishing());
	}

	@Test
	public void aGuestEntersTheMainPortal() {
		Activity login = open(UserLoginActivity.class);
		login.findViewById(R.id.user_login_fragment_guest_login_text).performClick();
		// Guest entry starts MainPortalActivity and finishes the login screen straight away, with
		// no wait.
		assertEquals(MainPortalActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		assertTrue(login.isFinishing());
	}

	@Test
	public void passwordRecheckGivesZeroOnAMatchAndOneOtherwiseOrOnBackThenTheEmailCanBeChanged() {
		signIn("check_user", "pw1", "check@studyportal.example");
		Activity info = open(UserInfoActivity.class);
		info.findViewById(R.id.modifiy_user_info_text).performClick(); // 编辑

		info.findViewById(R.id.user_password_text).performClick();
		// Tapping the password field starts UserCheckActivity for a result. A wrong password
		// yields result code 1 and the 密码错误 toast.
		Intent checkIntent = shadowOf(info).getNextStartedActivityForResult().intent;
		assertEquals(1, recheck(checkIntent, "wrong"));
		assertEquals("密码错误", ShadowToast.getTextOfLatestToast());

		info.findViewById(R.id.user_email_text).performClick();
		checkIntent = shadowOf(info).getNextStartedActivityForResult().intent;
		assertEquals(UserCheckActivity.class.getName(), checkIntent.getComponent().getClassName());
		Activity check = AppRunner.start(checkIntent);
		check.findViewById(R.id.common_back_text).performClick(); // 不输入密码就返回
		// Clears queued intents, so the null check below sees only what the result handling
		// starts.
		shadowOf(info).clearNextStartedActivities();
		// Hands the check screen's own result code back to the info screen as the framework would.
		// Going back without a password refuses the email change, just as a wrong password does.
		shadowOf(info).receiveResult(checkIntent, shadowOf(check).getResultCode(), null);
		assertEquals("密码验证失败, 不能修改邮箱", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(info).getNextStartedActivity());

		info.findViewById(R.id.user_email_text).performClick();
		checkIntent = shadowOf(info).getNextStartedActivityForResult().intent;
		assertEquals(0, recheck(checkIntent, "pw1"));
		// Result code 0 means the password matched, so the info screen starts the modification
		// screen with modification_type set to email.
		shadowOf(info).receiveResult(checkIntent, 0, null);
		Intent modify = shadowOf(info).getNextStartedActivity();
		assertEquals("email", modify.getStringExtra("modification_type"));

		Activity modification = AppRunner.start(modify);
		// The modification screen starts pre-filled with the current email address.
		assertEquals("check@studyportal.example", text(modification, R.id.user_modification_email_text));
		type(modification, R.id.user_modification_email_text, "new@studyportal.example");
		modification.findViewById(R.id.save_email_btn).performClick();
		// Saving finishes the screen at once, and a new info screen shows the new address.
		assertTrue(modification.isFinishing());
		assertEquals("new@studyportal.example", text(open(UserInfoActivity.class), R.id.user_email_text));
	}

	@Test
	public void aGenuineCopyCodeIsRefusedAndTheScreenSaysSo() {
		signIn("charge_user", "pw2", "charge@studyportal.example");
		Activity charge = open(UserChargeActivity.class);
		type(charge, R.id.identifying_code_text, "1234-5678-9012");
		charge.findViewById(R.id.confirm_text).performClick();
		assertTrue(AppRunner.waitFor(charge::isFinishing, 20000));
		// The screen finishes with the server's error toast, and the user's surplusScore in the
		// store stays "0".
		assertEquals("验证失败, 错误: 验证码无效", ShadowToast.getTextOfLatestToast());
		assertEquals("0", StubServer.users().get("charge_user").surplusScore);
	}

	/** 在密码验证页输入密码并确认，返回结果码 */
	private static int recheck(Intent checkIntent, String password) {
		// Starts the check screen from the intent the info screen queued, types the password and
		// confirms. It then reads the result code the screen set before finishing: 0 for a match
		// and 1 otherwise.
		Activity check = AppRunner.start(checkIntent);
		type(check, R.id.user_password_text, password);
		check.findViewById(R.id.confirm_text).performClick();
		assertTrue(check.isFinishing());
		return shadowOf(check).getResultCode();
	}

	/** 不处理主线程消息，等后台任务把当前用户存为 name */
	private static void awaitCurUser(String name) throws InterruptedException {
		// Polls every 20 ms, at most 1000 times, which is about 20 seconds. Thread.sleep leaves
		// the main looper idle, so posted results are not yet handed to the screen.
		SharedPreferences pref = RuntimeEnvironment.getApplication().getSharedPreferences("user_info", Context.MODE_PRIVATE);
		for (int i = 0; i < 1000 && !name.equals(pref.getString("cur_username", "")); i++) {
			Thread.sleep(20);
		}
		// Fails showing both values if the name never appeared in the preferences.
		assertEquals(name, pref.getString("cur_username", ""));
	}

	private static Activity logIn(String name, String password) {
		// Returns the login screen without waiting, so each caller decides whether to wait for
		// success or for an error toast.
		Activity login = open(UserLoginActivity.class);
		type(login, R.id.user_login_fragment_login_username_text, name);
		type(login, R.id.user_login_fragment_login_password_text, password);
		login.findViewById(R.id.user_login_fragment_login_button).performClick();
		return login;
	}

	private static void signIn(String name, String password, String email) {
		// The account exists only in the server's store. Logging in and waiting for the login
		// screen to finish leaves it as the app's signed-in user.
		StubServer.users().add(name, password, "", email);
		assertTrue(AppRunner.waitFor(logIn(name, password)::isFinishing, 20000));
	}

	private static Activity open(Class<? extends Activity> cls) {
		// Every screen here is started through AppRunner.start with an explicit intent built from
		// the application context.
		return AppRunner.start(new Intent(RuntimeEnvironment.getApplication(), cls));
	}

	private static void type(Activity a, int id, String s) {
		((TextView) a.findViewById(id)).setText(s);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}
}
