/*
 * Drives the app's upgrade flow end to end under Robolectric. Each test publishes a version on the
 * shared test server, or publishes none, starts the main screen and acts on the dialog that
 * appears. Nothing runs downloads here by itself, so completeDownloads does the download service's
 * part: it fetches each enqueued request into its destination and broadcasts completion. The tests
 * then check the install intent, or that the activities finish. The last two tests cover the
 * settings screen's check and UmengUpdateHelper's three answers: up to date, an update dialog, and
 * a Wi-Fi-only toast.
 */
package com.raltetec.exerciseshelper.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.raltetec.exerciseshelper.AppTestSupport;
import com.raltetec.exerciseshelper.R;
import com.raltetec.exerciseshelper.manager.UserManager;
import com.raltetec.exerciseshelper.ui.helper.UmengUpdateHelper;
import com.raltetec.exerciseshelper.view.EditRelativeLayout;
import com.umeng.update.UmengUpdateAgent;

/** The upgrade (UpgradeDialog, the apk through the platform DownloadManager) and UmengUpdateHelper. */
@RunWith(RobolectricTestRunner.class)
public class UpgradeTest extends AppTestSupport {

	@Test
	public void newerVersionShowsDialogAtStartAndOkDownloadsAndInstalls() throws Exception {
		// Version 2 is published before startMain, so the start-up check already sees it and the
		// dialog is showing when startMain returns. While the dialog is up, the guide overlay
		// stays hidden.
		server.publishVersion(2, "2.0", "新版说明", false);
		MainActivity main = startMain();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("新版说明", ((TextView) dialog.findViewById(R.id.umeng_update_content)).getText().toString());
		assertFalse(main.findViewById(R.id.guide_main_recommend_iv).isShown());

		// OK enqueues one request with the download service, so index 0 of what completeDownloads
		// returns is that request.
		dialog.findViewById(R.id.umeng_update_id_ok).performClick();
		DownloadManager.Request request = completeDownloads(main)[0];
		assertEquals(server.baseUrl() + "/files/apk/2.0.apk", shadowOf(request).getUri().toString());
		// After the success broadcast the app starts a package-install view on the very file the
		// request wrote to. The main screen stays open because this version's last flag was false.
		Intent install = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(shadowOf(request).getDestination(), install.getData());
		assertFalse(main.isFinishing());
	}

	@Test
	public void failedDownloadKeepsTheAppsOtherSettings() throws Exception {
		server.publishVersion(2, "2.0", "新版说明", false);
		MainActivity main = startMain();
		ShadowDialog.getLatestDialog().findViewById(R.id.umeng_update_id_ok).performClick();
		ShadowDownloadManager dm = shadowOf((DownloadManager) main.getSystemService(Context.DOWNLOAD_SERVICE));
		// Only the status is set to failed and no file is written, so the completion broadcast for
		// the one request reports a failure.
		shadowOf(dm.getRequest(0)).setStatus(DownloadManager.STATUS_FAILED);
		// Id 0 is the request OK enqueued, the same index getRequest(0) read above.
		main.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
		// The idle lets the receiver handle the broadcast before the preferences are read. The
		// failed download must leave the cached recommend lists in place.
		idle(100);
		// the recommend tab's cached lists are still there
		assertTrue(PreferenceManager.getDefaultSharedPreferences(main).contains("homepage_banner1"));
	}

	@Test
	public void cancelGoesOnToTheGuide() throws Exception {
		server.publishVersion(2, "2.0", "新版说明", false);
		MainActivity main = startMain();
		ShadowDialog.getLatestDialog().findViewById(R.id.umeng_update_id_cancel).performClick();
		// Cancel only dismisses the dialog; the idle lets the guide overlay it was holding back
		// come up.
		idle(100);
		assertTrue(main.findViewById(R.id.guide_main_recommend_iv).isShown());
	}

	@Test
	public void forcedUpgradeBlocksLoginAndClosesTheAppWhenDownloaded() throws Exception {
		// With the last argument true the dialog has no cancel button, and each screen that starts
		// raises its own dialog.
		server.publishVersion(3, "3.0", "必须升级", true);
		MainActivity main = startMain();
		Dialog mainDialog = ShadowDialog.getLatestDialog();
		assertFalse(mainDialog.findViewById(R.id.umeng_update_id_cancel).isShown());

		// The login screen, built while the main dialog is still up, gets a second, separate
		// dialog.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		Dialog loginDialog = ShadowDialog.getLatestDialog();
		assertNotSame(mainDialog, loginDialog);
		assertTrue(loginDialog.isShowing());
		((EditRelativeLayout) login.findViewById(R.id.name_erl)).getEditText().setText("13800138000");
		((EditRelativeLayout) login.findViewById(R.id.pass_erl)).getEditText().setText("123456");
		login.findViewById(R.id.login_btn).performClick();
		// The idle gives the login reply time to arrive. With a forced upgrade pending, the reply
		// raises yet another dialog and the user stays logged out.
		idle(1000);
		assertNotSame(loginDialog, ShadowDialog.getLatestDialog());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertFalse(UserManager.getInstance().isLogin());

		// OK on the main dialog and on the newest one may each enqueue a request.
		// completeDownloads completes all of them, and once they are done both activities finish.
		mainDialog.findViewById(R.id.umeng_update_id_ok).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.umeng_update_id_ok).performClick();
		completeDownloads(main);
		assertTrue(login.isFinishing());
		assertTrue(main.isFinishing());
	}

	@Test
	public void settingsCheckSaysUpToDateWhenCurrent() throws Exception {
		// No version is published here, so the check finds the current one. The toast says up to
		// date and the settings row's new-version marker stays hidden.
		MainActivity main = startMain();
		main.findViewById(R.id.main_right_ib).performClick();
		main.findViewById(R.id.setting_rl).performClick();
		// Robolectric only records the started intent, so the settings screen is built from it by
		// hand.
		Activity setting = Robolectric.buildActivity(SettingActivity.class, shadowOf(main).getNextStartedActivity())
				.setup().get();
		setting.findViewById(R.id.check_update_rl).performClick();
		assertEquals(setting.getString(R.string.check_update_is_new), ShadowToast.getTextOfLatestToast());
		assertFalse(setting.findViewById(R.id.check_update_iv).isShown());
	}

	@Test
	public void umengUpdateHelperAnswersBothWays() throws Exception {
		MainActivity main = startMain();
		UmengUpdateHelper.getInstance().checkUpdate(main);
		// checkUpdate answers asynchronously, so each answer is awaited with waitFor rather than
		// asserted at once.
		waitFor("up to date", () -> main.getString(R.string.check_update_is_new).equals(ShadowToast.getTextOfLatestToast()));

		server.publishVersion(2, "2.0", "新版说明", false);
		UmengUpdateHelper.getInstance().checkUpdate(main);
		waitFor("update dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		// This time the answer is a platform AlertDialog with the release notes as its message,
		// not the start-up dialog's custom content view.
		assertEquals("新版说明", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		UmengUpdateAgent.setUpdateOnlyWifi(true);
		UmengUpdateHelper.getInstance().checkUpdate(main);
		// With updates limited to Wi-Fi the toast is asserted right after the call, with no wait,
		// so the helper must show it synchronously.
		assertEquals(main.getString(R.string.check_update_no_wifi), ShadowToast.getTextOfLatestToast());
	}

	/** Does what the platform's DownloadManager does: fetches every enqueued file, then broadcasts its completion. */
	private DownloadManager.Request[] completeDownloads(Context context) throws Exception {
		// Request ids are taken as the indices 0 to count-1, the same numbers broadcast as
		// EXTRA_DOWNLOAD_ID. With no request enqueued, the array is empty and nothing is
		// broadcast.
		ShadowDownloadManager dm = shadowOf((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE));
		DownloadManager.Request[] requests = new DownloadManager.Request[dm.getRequestCount()];
		for (int id = 0; id < requests.length; id++) {
			requests[id] = dm.getRequest(id);
			// The file is copied in full from the request's URI to its destination before the
			// status is set. The receiver therefore finds a complete file when it handles the
			// broadcast.
			try (InputStream in = new URL(shadowOf(requests[id]).getUri().toString()).openStream();
					FileOutputStream out = new FileOutputStream(shadowOf(requests[id]).getDestination().getPath())) {
				in.transferTo(out);
			}
			shadowOf(requests[id]).setStatus(DownloadManager.STATUS_SUCCESSFUL);
			context.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
					.putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, (long) id));
			// Idling after each broadcast lets the app's receiver run for this request before the
			// next one completes.
			idle(100);
		}
		return requests;
	}
}
