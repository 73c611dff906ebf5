/*
 * Drives the app's payment screens end to end under Robolectric against the test server from
 * AppTestSupport: recharges, the transaction history, a membership plan, and paid answers and
 * videos. Each test starts MainActivity, logs in, and moves from screen to screen by taking the
 * Intent the current activity just started and building the next activity from it. Paying is
 * switched with MobileSecurePayer.setPaidForTest and charging with GlobalVars.IS_CHARGE_FLAG. Both
 * are static and are cleared after every test. Balances are checked twice: as the yuan text on
 * screen, and as server.balanceOf, which counts in hundredths of a yuan (150.0元 matches 15000).
 */
package com.raltetec.exerciseshelper.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import com.alipay.MobileSecurePayer;
import com.raltetec.exerciseshelper.AppTestSupport;
import com.raltetec.exerciseshelper.R;
import com.raltetec.exerciseshelper.app.GlobalVars;
import com.raltetec.exerciseshelper.bean.Exercise;
import com.raltetec.exerciseshelper.view.RefreshListView;

/** Recharge through Alipay, transaction history, membership, pay per item. */
@RunWith(RobolectricTestRunner.class)
public class PayTest extends AppTestSupport {
	/**
	 * Account used by every test here except the short-balance part of the answer test, which logs
	 * in as a second number.
	 */
	private static final String PHONE = "13800138000";

	/**
	 * Both switches are static, so they are reset here; otherwise a later test would start in paid
	 * mode or with charging on.
	 */
	@After
	public void chargesOff() {
		MobileSecurePayer.setPaidForTest(false);
		GlobalVars.IS_CHARGE_FLAG = false;
	}

	/** Follows the Intent the activity started last. */
	private static <T extends Activity> T next(Activity from, Class<T> type) {
		// getNextStartedActivity takes the intent off Robolectric's queue, so each call sees the
		// next start. It returns null when nothing was started, and the getComponent call below
		// then fails the test.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		// setup() runs create, start and resume, so the returned screen has already begun its
		// loads.
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Opens a screen of the right-hand menu of the main screen. */
	private static <T extends Activity> T menu(MainActivity main, int entry, Class<T> type) {
		main.findViewById(entry).performClick();
		return next(main, type);
	}

	/** The ChargeDialog on screen, or null. */
	private static Dialog chargeDialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		// The charge dialog is told apart from other dialogs by its confirm_btn. A dismissed or
		// hidden dialog counts as none, which is what the tests that expect no charge dialog rely
		// on.
		return d != null && d.isShowing() && d.findViewById(R.id.confirm_btn) != null ? d : null;
	}

	/**
	 * Screen text of a TextView as a String, for comparing with expected labels and amounts.
	 */
	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The content text of the history's rows. */
	private static String rows(TransactionHistoryActivity history) {
		ListView list = (ListView) history.findViewById(R.id.listview);
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Passing null as the convertView makes the adapter build a fresh row each time, so no
			// recycled row holds stale text.
			View row = list.getAdapter().getView(i, null, list);
			out.append(((TextView) row.findViewById(R.id.content_tv)).getText()).append(';');
		}
		// Each row's text is followed by ';', trailing one included, so a whole list is compared
		// with one string such as "a;b;".
		return out.toString();
	}

	/** Recharge and the history's recharge tab: the first load of the amounts, a paid and an unpaid recharge, the history. */
	@Test
	public void rechargeCreditsTheChosenAmountOnlyWhenPaid() throws Exception {
		MainActivity main = startMain();
		login(PHONE, "123456");
		AccountRechargeActivity recharge = menu(main, R.id.account_recharge_rl, AccountRechargeActivity.class);
		ViewGroup amounts = (ViewGroup) recharge.findViewById(R.id.amount_btns_ll);
		// The amount buttons come from the server, so the test waits until both rows are built
		// before clicking one.
		waitFor("amounts", () -> amounts.getChildCount() == 2);
		// The right button of the first row is worth 20 yuan, as the balance steps show: 100.0 +
		// 20 = 120.0, then 140.0.
		amounts.getChildAt(0).findViewById(R.id.right_btn).performClick();
		MobileSecurePayer.setPaidForTest(true);
		recharge.findViewById(R.id.recharge_btn).performClick();
		// The balance is credited only because paid mode was turned on just before the click.
		waitFor("credit", () -> "120.0元".equals(text(recharge, R.id.my_balance_tv)));
		// a second recharge on the same screen shows the sum
		recharge.findViewById(R.id.recharge_btn).performClick();
		waitFor("sum", () -> "140.0元".equals(text(recharge, R.id.my_balance_tv)));
		// 140.0 yuan on screen equals 14000 hundredths on the server.
		assertEquals(14000, server.balanceOf(PHONE));

		// again, from the cached amounts: the first one is chosen at the start
		AccountRechargeActivity again = menu(main, R.id.account_recharge_rl, AccountRechargeActivity.class);
		// This screen takes its amounts from the cache. Only the balance is waited for, and the
		// first row's left button is already selected.
		waitFor("balance", () -> "140.0元".equals(text(again, R.id.my_balance_tv)));
		assertTrue(((ViewGroup) again.findViewById(R.id.amount_btns_ll)).getChildAt(0)
				.findViewById(R.id.left_btn).isSelected());
		again.findViewById(R.id.recharge_btn).performClick();
		// The preselected left button is worth 10 yuan: 140.0 + 10 = 150.0.
		waitFor("third credit", () -> "150.0元".equals(text(again, R.id.my_balance_tv)));
		// left unpaid (the user cancels in the secure-pay app): nothing is credited
		MobileSecurePayer.setPaidForTest(false);
		again.findViewById(R.id.recharge_btn).performClick();
		// With paid mode off there is no change to wait for, so the test gives the background work
		// time and then checks that the server still holds 15000.
		idle(10000);
		assertEquals(15000, server.balanceOf(PHONE));

		again.findViewById(R.id.recharge_history_rl).performClick();
		TransactionHistoryActivity history = next(again, TransactionHistoryActivity.class);
		// The history lists the recharges newest first: 10, then the two 20s.
		waitFor("recharges", () -> rows(history).equals("支付宝充值10.0元;支付宝充值20.0元;支付宝充值20.0元;"));
	}

	/** Membership and the history's spending tab: a plan bought from the balance, then listed among the spending. */
	@Test
	public void memberPlanIsBoughtFromTheBalance() throws Exception {
		MainActivity main = startMain();
		login(PHONE, "123456");
		main.findViewById(R.id.member_center_rl).performClick();
		// The controller is kept instead of only the activity, so the member centre can be paused
		// and stopped, and later restarted and resumed like a real back-stack screen.
		ActivityController<MemberCenterActivity> shown = Robolectric.buildActivity(MemberCenterActivity.class,
				shadowOf(main).getNextStartedActivity()).setup();
		MemberCenterActivity center = shown.get();
		assertEquals(center.getString(R.string.member_state_close), text(center, R.id.member_state_tv));
		center.findViewById(R.id.member_operate_btn).performClick();
		// The centre is stopped while the plan screen is in front, so restart().resume() below
		// makes it read the membership state again.
		shown.pause().stop();
		MemberOpenActivity open = next(center, MemberOpenActivity.class);
		ViewGroup plans = (ViewGroup) open.findViewById(R.id.member_monthly_btn_ll);
		waitFor("plans", () -> plans.getChildCount() == 2);
		plans.getChildAt(0).findViewById(R.id.right_btn).performClick();
		// Choosing a plan writes its price and length into toast_tv before anything is bought.
		assertEquals("40.5元购买3个月", text(open, R.id.toast_tv));
		open.findViewById(R.id.recharge_btn).performClick();
		// 100.0 − 40.5 = 59.5 yuan, which the server holds as 5950.
		waitFor("bought", () -> "59.5元".equals(text(open, R.id.my_balance_tv)));
		assertEquals(open.getString(R.string.success), ShadowToast.getTextOfLatestToast());
		assertEquals(5950, server.balanceOf(PHONE));
		// back in the member centre: the membership and its end date, three months on
		shown.restart().resume();
		assertEquals(center.getString(R.string.member_state_open), text(center, R.id.member_state_tv));
		Calendar end = Calendar.getInstance();
		// The expected end date is today plus three calendar months, formatted the same way the
		// screen formats it.
		end.add(Calendar.MONTH, 3);
		assertEquals(new SimpleDateFormat("yyyyMMdd").format(end.getTime()), text(center, R.id.member_date_tv));

		AccountRechargeActivity recharge = menu(main, R.id.account_recharge_rl, AccountRechargeActivity.class);
		recharge.findViewById(R.id.recharge_history_rl).performClick();
		TransactionHistoryActivity history = next(recharge, TransactionHistoryActivity.class);
		history.findViewById(R.id.pay_history_ll).performClick();
		// Clicking pay_history_ll switches the history to the spending list. The plan is its only
		// row.
		waitFor("spending", () -> rows(history).equals("开通会员消费40.5元;"));
	}

	/** Opens exercise 1006 (charged, 1 yuan) from the first topic of the main screen. */
	private static ExerciseDetailActivity openExercise(MainActivity main) throws Exception {
		ViewGroup topics = (ViewGroup) main.findViewById(R.id.recommend_topic_view);
		topics.getChildAt(0).performClick();
		ExerciseTopicActivity topic = next(main, ExerciseTopicActivity.class);
		ListView list = ((RefreshListView) topic.findViewById(R.id.listview)).getRefreshableView();
		// The list counts its header views. A count above the header count means at least one
		// exercise has arrived.
		waitFor("exercises", () -> list.getAdapter().getCount() > list.getHeaderViewsCount());
		ListAdapter adapter = list.getAdapter();
		// Positions start after the headers, and only Exercise items are checked. If 1006 is not
		// found, nothing is clicked and next() fails below.
		for (int i = list.getHeaderViewsCount(); i < adapter.getCount(); i++) {
			if (adapter.getItem(i) instanceof Exercise && ((Exercise) adapter.getItem(i)).getExercises_id() == 1006) {
				list.performItemClick(null, i, i);
				break;
			}
		}
		ExerciseDetailActivity detail = next(topic, ExerciseDetailActivity.class);
		// The exercise is ready once content_view is shown. Only then does the answer control
		// react.
		waitFor("exercise", () -> detail.findViewById(R.id.content_view).isShown());
		return detail;
	}

	/** Paid answer: bought once from the balance, then shown without asking; a short balance goes to recharge. */
	@Test
	public void answerIsBoughtOnceAndShortBalanceLeadsToRecharge() throws Exception {
		GlobalVars.IS_CHARGE_FLAG = true;
		MainActivity main = startMain();
		login(PHONE, "123456");
		ExerciseDetailActivity detail = openExercise(main);
		detail.findViewById(R.id.topic_resolve_control_ll).performClick();
		Dialog charge = chargeDialog();
		// The dialog for a balance that can cover the price has a content_tv. The short-balance
		// dialog below has none.
		assertNotNull(charge.findViewById(R.id.content_tv));
		charge.findViewById(R.id.confirm_btn).performClick();
		waitFor("answer", () -> detail.findViewById(R.id.view_answers).isShown());
		// Buying the 1-yuan answer takes 10000 down to 9900.
		assertEquals(9900, server.balanceOf(PHONE));

		ExerciseDetailActivity again = openExercise(main);
		again.findViewById(R.id.topic_resolve_control_ll).performClick();
		// The answer is already bought for this account, so no charge dialog opens and the answers
		// show straight away.
		assertNull(chargeDialog());
		assertTrue(again.findViewById(R.id.view_answers).isShown());

		login("13800138001", "123456");
		ExerciseDetailActivity poor = openExercise(main);
		poor.findViewById(R.id.topic_resolve_control_ll).performClick();
		charge = chargeDialog();
		// This account holds 50 hundredths (0.5 yuan), less than the 1-yuan price, so the dialog
		// has no content text and its confirm button opens the recharge screen.
		assertNull(charge.findViewById(R.id.content_tv));
		charge.findViewById(R.id.confirm_btn).performClick();
		AccountRechargeActivity recharge = next(poor, AccountRechargeActivity.class);
		// Opening recharge charges nobody: both balances are unchanged.
		assertEquals(9900, server.balanceOf(PHONE));
		assertEquals(50, server.balanceOf("13800138001"));
		// recharged 10 yuan, back at the answer: now bought from the balance
		waitFor("balance", () -> "0.5元".equals(text(recharge, R.id.my_balance_tv)));
		MobileSecurePayer.setPaidForTest(true);
		recharge.findViewById(R.id.recharge_btn).performClick();
		// The preselected 10-yuan amount: 0.5 + 10 = 10.5.
		waitFor("credit", () -> "10.5元".equals(text(recharge, R.id.my_balance_tv)));
		poor.findViewById(R.id.topic_resolve_control_ll).performClick();
		chargeDialog().findViewById(R.id.confirm_btn).performClick();
		waitFor("answer", () -> poor.findViewById(R.id.view_answers).isShown());
		// 10.5 − 1 = 9.5 yuan, which the server holds as 950.
		assertEquals(950, server.balanceOf("13800138001"));
	}

	/** Paid video: bought once from the balance; the bought video then plays and downloads without asking. */
	@Test
	public void boughtVideoIsNotAskedForAgain() throws Exception {
		GlobalVars.IS_CHARGE_FLAG = true;
		MainActivity main = startMain();
		login(PHONE, "123456");
		ExerciseDetailActivity detail = openExercise(main);
		detail.findViewById(R.id.video_iv).performClick();
		VideoPlayingActivity video = next(detail, VideoPlayingActivity.class);
		ListView list = (ListView) video.findViewById(R.id.listview);
		// Two videos are expected after the headers. The second, at header count + 1, is the one
		// clicked.
		waitFor("videos", () -> list.getAdapter().getCount() == list.getHeaderViewsCount() + 2);
		list.performItemClick(null, list.getHeaderViewsCount() + 1, 0); // video 3022, 2 yuan
		video.findViewById(R.id.play_ib).performClick();
		// The toast history is cleared so that the success toast waited for next can only come
		// from this purchase.
		ShadowToast.reset();
		chargeDialog().findViewById(R.id.confirm_btn).performClick();
		waitFor("bought", () -> video.getString(R.string.success).equals(ShadowToast.getTextOfLatestToast()));
		// Once bought, neither play nor download asks again, and the balance shows one 2-yuan
		// charge (10000 → 9800).
		assertNull(chargeDialog());
		video.findViewById(R.id.download_ib).performClick();
		assertNull(chargeDialog());
		assertEquals(9800, server.balanceOf(PHONE));
	}
}
