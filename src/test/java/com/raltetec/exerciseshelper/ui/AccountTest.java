/*
 * Drives the account flows end to end through the real screens against the server. Each test
 * starts the main screen and walks a chain of activities with follow. back then hands each
 * finished screen's result to its starter, as the system would. Assertions check the toasts shown,
 * the user held by UserManager, the saved token, and the server's state_code for a call that needs
 * a login.
 */
package com.raltetec.exerciseshelper.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.apache.http.Header;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.raltetec.exerciseshelper.AppTestSupport;
import com.raltetec.exerciseshelper.R;
import com.raltetec.exerciseshelper.app.GlobalVars;
import com.raltetec.exerciseshelper.bean.User;
import com.raltetec.exerciseshelper.manager.UserManager;
import com.raltetec.exerciseshelper.network.NetworkClient;
import com.raltetec.exerciseshelper.view.EditRelativeLayout;

/** Login, register, reset password and the exit (logout), through the app's screens. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest extends AppTestSupport {
	/**
	 * A phone the server already holds as registered. The tests log in with 123456 and expect a
	 * balance of 10000.
	 */
	private static final String SEEDED = "13800138000";

	/** The app keeps the user and the exit flag in statics, which outlive a test within this class. */
	@After
	public void logOut() {
		UserManager.getInstance().cleanUser();
		GlobalVars.enforceExit = false;
	}

	@Test
	public void registerNewPhoneAndLandLoggedIn() throws Exception {
		String phone = "13911112222";
		MainActivity main = startMain();
		// Homework needs a login, so tapping it while logged out opens the login screen; its
		// businessid returns in the login result checked below.
		click(main, R.id.homework_rb);
		LoginActivity login = follow(main, LoginActivity.class);
		click(login, R.id.register_ib);
		RegisterFirstActivity first = follow(login, RegisterFirstActivity.class);
		type(first, R.id.name_erl, phone);
		click(first, R.id.next_btn);
		waitForToast(R.string.captcha_is_send);
		RegisterSecendActivity second = follow(first, RegisterSecendActivity.class);
		// Reads back the captcha the server recorded for this phone.
		type(second, R.id.auth_erl, server.sentCaptcha(phone));
		click(second, R.id.next_btn);
		waitForToast(R.string.check_success);
		RegisterThirdActivity third = follow(second, RegisterThirdActivity.class);
		type(third, R.id.pass_first_erl, "abc123");
		type(third, R.id.pass_secend_erl, "abc123");
		click(third, R.id.complete_btn);
		waitFor("registered", third::isFinishing);
		// Unwinds the chain in reverse: each finished screen's result goes to the one before it,
		// and the login screen finishes once registration's result reaches it.
		back(third, second);
		back(second, first);
		back(first, login);
		waitFor("logged in", login::isFinishing);
		assertEquals("homework", shadowOf(login).getResultIntent().getStringExtra("businessid"));
		back(login, main);

		User user = UserManager.getInstance().getUser();
		assertEquals(phone, user.getUser_name());
		// A new account starts with a balance of 0.
		assertEquals(0f, user.getBalance(), 0f);
		assertEquals(user.getToken(), PreferenceManager.getDefaultSharedPreferences(main).getString("token", null));
		// "0" is the state_code for an authorised call; after logout it becomes "1004", as
		// exitInSettingsLogsOut shows.
		assertEquals("0", balanceAnswer());
		assertEquals(phone, ((TextView) main.findViewById(R.id.member_tv)).getText().toString());
	}

	@Test
	public void resetPasswordAndLogInWithTheNewOne() throws Exception {
		MainActivity main = startMain();
		LoginActivity login = openLogin(main);
		click(login, R.id.forget_pass_ib);
		PassForgotFirstActivity first = follow(login, PassForgotFirstActivity.class);
		type(first, R.id.name_erl, SEEDED);
		click(first, R.id.next_btn);
		waitForToast(R.string.captcha_is_send);
		PassForgotSecendActivity second = follow(first, PassForgotSecendActivity.class);
		type(second, R.id.auth_erl, server.sentCaptcha(SEEDED));
		click(second, R.id.next_btn);
		waitForToast(R.string.check_success);
		PassForgotThirdActivity third = follow(second, PassForgotThirdActivity.class);
		type(third, R.id.pass_first_erl, "654321");
		type(third, R.id.pass_secend_erl, "654321");
		click(third, R.id.complete_btn);
		waitFor("password changed", third::isFinishing);
		// a new captcha for the same phone right away is refused as too soon
		click(first, R.id.next_btn);
		waitForToast(R.string.captcha_send_low);
		back(third, second);
		back(second, first);
		back(first, login);
		waitFor("logged in", login::isFinishing);
		back(login, main);
		assertEquals(SEEDED, ((TextView) main.findViewById(R.id.member_tv)).getText().toString());
		// The seeded account's balance shows that the login with the new password returned that
		// user.
		assertEquals(10000f, UserManager.getInstance().getUser().getBalance(), 0f);
	}

	@Test
	public void exitInSettingsLogsOut() throws Exception {
		MainActivity main = startMain();
		login(SEEDED, "123456");
		TextView name = (TextView) main.findViewById(R.id.member_tv);
		assertEquals(SEEDED, name.getText().toString());
		assertEquals("0", balanceAnswer());

		click(main, R.id.main_right_ib);
		click(main, R.id.setting_rl);
		SettingActivity setting = follow(main, SettingActivity.class);
		click(setting, R.id.exit_rl);
		// The exit acts synchronously, so these checks need no wait.
		assertTrue(setting.isFinishing());
		assertFalse(UserManager.getInstance().isLogin());
		assertNull(UserManager.getInstance().getUser().getUser_name());
		assertNull(PreferenceManager.getDefaultSharedPreferences(main).getString("token", null));
		assertEquals("1004", balanceAnswer());
		assertEquals(main.getString(R.string.not_login), name.getText().toString());
		// back on the main screen, which then closes
		ShadowInstrumentation.getInstrumentation().callActivityOnResume(main);
		assertTrue(main.isFinishing());
	}

	@Test
	public void loginChecksInputInOrderAndShowsTheServersRefusal() throws Exception {
		MainActivity main = startMain();
		LoginActivity login = openLogin(main);
		// Local checks come first, in order: empty phone, blank password (a single space counts),
		// phone format. No server call is made, so the toasts are read at once.
		tryLogin(login, "", "");
		assertEquals(login.getString(R.string.user_name_no_empty), ShadowToast.getTextOfLatestToast());
		tryLogin(login, "12345", " ");
		assertEquals(login.getString(R.string.user_pwd_no_empty), ShadowToast.getTextOfLatestToast());
		tryLogin(login, "12345", "123456");
		assertEquals(login.getString(R.string.user_format_error), ShadowToast.getTextOfLatestToast());
		tryLogin(login, "13900000000", "123456");
		// The last two attempts reach the server, so their toasts are awaited.
		waitForToast(R.string.user_not_regiest);
		tryLogin(login, SEEDED, "wrong");
		waitForToast(R.string.user_or_pass_error);
		assertFalse(login.isFinishing());
		assertFalse(UserManager.getInstance().isLogin());
	}

	@Test
	public void registerRefusesRegisteredPhoneWrongCaptchaAndDifferentPasswords() throws Exception {
		String phone = "13911113333";
		MainActivity main = startMain();
		LoginActivity login = openLogin(main);
		click(login, R.id.register_ib);
		RegisterFirstActivity first = follow(login, RegisterFirstActivity.class);
		type(first, R.id.name_erl, SEEDED);
		click(first, R.id.next_btn);
		// The server refuses a registered phone before any captcha is sent.
		waitForToast(R.string.phone_is_regiested);
		type(first, R.id.name_erl, phone);
		click(first, R.id.next_btn);
		waitForToast(R.string.captcha_is_send);
		RegisterSecendActivity second = follow(first, RegisterSecendActivity.class);
		// A second request while the captcha is still pending gives captcha_is_fill.
		click(first, R.id.next_btn);
		waitForToast(R.string.captcha_is_fill);

		// A wrong code keeps the user on the second screen.
		type(second, R.id.auth_erl, "0");
		click(second, R.id.next_btn);
		waitForToast(R.string.captcha_is_error);
		type(second, R.id.auth_erl, server.sentCaptcha(phone));
		click(second, R.id.next_btn);
		waitForToast(R.string.check_success);
		RegisterThirdActivity third = follow(second, RegisterThirdActivity.class);
		type(third, R.id.pass_first_erl, "abc123");
		type(third, R.id.pass_secend_erl, "abc124");
		click(third, R.id.complete_btn);
		// The mismatch is caught locally, so the toast is checked at once.
		assertEquals(third.getString(R.string.first_not_equls_secend_pass), ShadowToast.getTextOfLatestToast());
		assertFalse(third.isFinishing());
	}


	/** Hands a finished screen's result to the screen that started it. */
	private static void back(Activity from, Activity to) {
		assertTrue(from.isFinishing());
		// Passes the finished screen's own intent so the receiver can match it to the request that
		// started that screen.
		shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
	}

	/** The right menu's head opens the login screen when no one is logged in. */
	private static LoginActivity openLogin(MainActivity main) throws Exception {
		click(main, R.id.main_right_ib);
		// With no one logged in, the header image opens login.
		click(main, R.id.secend_header_iv);
		return follow(main, LoginActivity.class);
	}

	private static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
	}

	/**
	 * erl is the id of an EditRelativeLayout; the text goes into its inner EditText.
	 */
	private static void type(Activity activity, int erl, String text) {
		((EditRelativeLayout) activity.findViewById(erl)).getEditText().setText(text);
	}

	private static void tryLogin(LoginActivity login, String phone, String password) {
		type(login, R.id.name_erl, phone);
		type(login, R.id.pass_erl, password);
		click(login, R.id.login_btn);
	}

	private static void waitForToast(int resId) throws Exception {
		waitFor("toast " + resId, () -> RuntimeEnvironment.getApplication().getString(resId)
				.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** The state_code the server gives the app's client for a call that needs the login. */
	private static String balanceAnswer() throws Exception {
		// A one-element array lets the callback set the result that waitFor polls.
		final String[] code = new String[1];
		RequestParams params = new RequestParams();
		params.put("user_name", SEEDED);
		// Always asks about SEEDED; only the state_code header is read, never the body.
		NetworkClient.postApi("/pay/userBalance", params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int status, Header[] headers, JSONObject body) {
				for (Header h : headers) {
					// If several state_code headers arrive, the last one wins.
					if (h.getName().equals("state_code")) {
						code[0] = h.getValue();
					}
				}
			}
		});
		// A request that fails or lacks the header leaves the code null, and the wait times out.
		waitFor("balance", () -> code[0] != null);
		return code[0];
	}
}
