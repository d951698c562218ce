/*
 * Robolectric tests for SendMessUtils's purchase flow, run either through GameActivity (progress
 * and AutoExit on) or through a bare Activity with both off. Each test shows the prompt and
 * presses its buttons with click(). It reads the outgoing SMS from the ShadowSmsManager and fakes
 * the carrier's answer by firing the sent PendingIntent recorded with that SMS. The bought state
 * is saved in SharedPreferences named after the game, so a second activity started in the same
 * test sees it. Robolectric resets those preferences between tests, so every test starts unbought.
 */
package com.raldario.sendmess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.SmsManager;

import com.dravorio.GameActivity;

@RunWith(RobolectricTestRunner.class)
public class SendMessUtilsTest {
	/**
	 * Shadow of the default SmsManager, which records the last text instead of sending it; each
	 * test instance takes a fresh one.
	 */
	private final ShadowSmsManager sms = shadowOf(SmsManager.getDefault());

	private static GameActivity startGame() {
		// setup() runs onCreate through onResume, so GameActivity has already shown its prompt
		// when this returns.
		return Robolectric.buildActivity(GameActivity.class).setup().get();
	}

	// a bare Activity for the flags the example does not use: no progress, no AutoExit
	private static SendMessUtils bare(Activity activity, String message) {
		return new SendMessUtils(GameActivity.GAME, GameActivity.NUMBER, message, activity, GameActivity.PRICE, false, false);
	}

	private static Activity bareActivity() {
		return Robolectric.buildActivity(Activity.class).setup().get();
	}

	/**
	 * The most recent AlertDialog shown, or null when none has been shown yet; the prompt and the
	 * result dialogs both come through here.
	 */
	private static AlertDialog latest() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void click(AlertDialog dialog, int which) {
		// The dialog hands the click to its listener through a posted message, so idling the main
		// looper runs the listener before the caller's asserts.
		dialog.getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	// the carrier's answer to the last SMS sent
	private void report(Context context, int resultCode) throws Exception {
		// Reuses the PendingIntent that SendMessUtils attached to the SMS, so the report carries
		// whatever extras it put there.
		send(sms.getLastSentTextMessageParams().getSentIntent(), context, resultCode);
	}

	private static void send(PendingIntent sentIntent, Context context, int resultCode) throws Exception {
		// The code given here reaches the receiver as the broadcast's result code, for example
		// Activity.RESULT_OK for a success; idling delivers the broadcast.
		sentIntent.send(context, resultCode, null);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void buyPromptPausesAndNamesGameAndPrice() {
		GameActivity game = startGame();
		AlertDialog prompt = latest();
		assertTrue(game.sendMess.isPause());
		assertTrue(prompt.isShowing());
		String message = shadowOf(prompt).getMessage().toString();
		// With the example's values this reads 勇者传说需要支付信息费2元.
		assertTrue(message, message.contains(GameActivity.GAME + "需要支付信息费" + GameActivity.PRICE + "元"));
		assertEquals("购买", prompt.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		assertEquals("取消", prompt.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
		// Not cancelable, so the back key cannot close the prompt without an answer.
		assertFalse(shadowOf(prompt).isCancelable());
	}

	@Test
	public void buySendsOneSmsAndShowsProgress() {
		GameActivity game = startGame();
		AlertDialog prompt = latest();
		click(prompt, AlertDialog.BUTTON_POSITIVE);
		assertEquals(GameActivity.NUMBER, sms.getLastSentTextMessageParams().getDestinationAddress());
		assertEquals(GameActivity.MESSAGE, sms.getLastSentTextMessageParams().getText());
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		assertEquals("消息发送中...", shadowOf(progress).getMessage().toString());

		// a second 购买 while the report is pending sends nothing more
		sms.clearLastSentTextMessageParams();
		// The prompt's listener still runs on this click, yet it sends nothing while the first
		// report is pending.
		click(prompt, AlertDialog.BUTTON_POSITIVE);
		assertNull(sms.getLastSentTextMessageParams());
		assertTrue(game.sendMess.isPause());
	}

	@Test
	public void longTextGoesOutInParts() {
		SmsServiceStub.register();
		// Gives 96 characters, more than the 70 that one UCS-2 SMS holds, so the message gets
		// divided; the stub registered above lets divideMessage run.
		String text = "购买游戏完整版本".repeat(12);
		SendMessUtils utils = bare(bareActivity(), text);
		utils.show();
		AlertDialog prompt = latest();
		click(prompt, AlertDialog.BUTTON_POSITIVE);
		String last = sms.getLastSentTextMessageParams().getText();
		assertTrue(last.length() < text.length());
		// The part sent last is shorter than the whole text and is its tail.
		assertTrue(last, text.endsWith(last));
		// without showProgress no progress dialog opens
		assertSame(prompt, ShadowDialog.getLatestDialog());
	}

	@Test
	public void sentReportBuysOnlyWithItsToken() throws Exception {
		GameActivity game = startGame();
		click(latest(), AlertDialog.BUTTON_POSITIVE);
		Dialog progress = ShadowDialog.getLatestDialog();

		// a report without the matching sent_token changes nothing
		send(PendingIntent.getBroadcast(game, 1, new Intent(game.sendMess.SENT_SMS_ACTION), PendingIntent.FLAG_IMMUTABLE),
				game, Activity.RESULT_OK);
		// The report is ignored entirely: the game is not bought and the progress dialog opened by
		// 购买 is still showing.
		assertFalse(game.sendMess.isBuy());
		assertTrue(progress.isShowing());

		// The genuine report, fired from the PendingIntent recorded with the SMS.
		report(game, Activity.RESULT_OK);
		assertTrue(game.sendMess.isBuy());
		assertFalse(progress.isShowing());
		AlertDialog result = latest();
		assertEquals("付费成功！", shadowOf(result).getMessage().toString());
		click(result, AlertDialog.BUTTON_POSITIVE);
		assertFalse(game.sendMess.isPause());
		// AutoExit closes the game only when it stays unbought, as the failure and cancel tests
		// show.
		assertFalse("paid: AutoExit does not finish", game.isFinishing());

		// saved under the game's name: a new instance is bought and shows nothing
		assertTrue(game.getSharedPreferences(GameActivity.GAME, Context.MODE_PRIVATE).getBoolean("buy", false));
		// A second activity reads the saved flag, so it opens no prompt and the latest dialog is
		// still the result.
		GameActivity again = startGame();
		assertTrue(again.sendMess.isBuy());
		assertFalse(again.sendMess.isPause());
		assertSame(result, latest());
	}

	@Test
	public void failedReportLeavesGameUnboughtAndFinishesWithAutoExit() throws Exception {
		GameActivity game = startGame();
		click(latest(), AlertDialog.BUTTON_POSITIVE);
		// A generic failure code from the carrier in place of RESULT_OK.
		report(game, SmsManager.RESULT_ERROR_GENERIC_FAILURE);
		assertFalse(game.sendMess.isBuy());
		AlertDialog result = latest();
		assertEquals("付费失败！", shadowOf(result).getMessage().toString());
		click(result, AlertDialog.BUTTON_POSITIVE);
		assertFalse(game.sendMess.isPause());
		assertTrue(game.isFinishing());
		// Nothing was saved, so a fresh activity still starts unbought.
		assertFalse(startGame().sendMess.isBuy());
	}

	@Test
	public void cancelUnpausesAndFinishesOnlyWithAutoExit() {
		GameActivity game = startGame();
		click(latest(), AlertDialog.BUTTON_NEGATIVE);
		assertFalse(game.sendMess.isPause());
		assertTrue(game.isFinishing());

		// The same cancel without AutoExit only unpauses, and the activity keeps running.
		Activity activity = bareActivity();
		SendMessUtils utils = bare(activity, GameActivity.MESSAGE);
		utils.show();
		click(latest(), AlertDialog.BUTTON_NEGATIVE);
		assertFalse(utils.isPause());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void showFlagIsSavedAndOpensThePrompt() {
		Activity activity = bareActivity();
		// No show flag has been stored in this test, so show_run opens nothing.
		bare(activity, GameActivity.MESSAGE).show_run();
		assertNull(latest());

		// setShow on one instance is seen by a later instance of the same game, so the flag is
		// stored rather than held in the object.
		bare(activity, GameActivity.MESSAGE).setShow(true);
		SendMessUtils utils = bare(activity, GameActivity.MESSAGE);
		utils.show_run();
		assertNotNull(latest());
		assertTrue(latest().isShowing());
		assertTrue(utils.isPause());
	}
}
