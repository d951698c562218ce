/*
 * Shows a purchase prompt that, once accepted, sends a payment SMS and stores a successful result
 * in SharedPreferences so the prompt stops appearing. The constructor loads the stored "buy" and
 * "show" flags, then show_run or show opens the prompt only while nothing has been bought. The buy
 * button calls sendSMS, which registers a one-shot receiver matched to that send by a random
 * token. That receiver dismisses any progress dialog, saves the result through setMess and opens a
 * result dialog whose button may finish the activity. isPause stays true while the prompt is up so
 * the caller can poll it.
 */
package com.raldario.sendmess;

import java.security.SecureRandom;
import java.util.List;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.telephony.SmsManager;
import android.util.Log;
import android.view.KeyEvent;

//范例：弹出购买窗口并发送短信
public class SendMessUtils {
	private SharedPreferences Shared_buy; // be used to save state
	/**
	 * Blocks repeated taps on the buy button: set just before sending and cleared only when the
	 * matching sent broadcast arrives.
	 */
	private boolean isSend = false;
	private boolean isBuy = false; // check if it has bought 
	private boolean isPause = false; // pause  the game when it is showing
										// dialog
	private boolean isShowDialog = false; // indicate if it should show buy
											// dialog
	private boolean isShowProgress = false;//indicate if it should show progress dialog
	private boolean isExit = false; //the Activity will be finished if it is true.
	private Activity sendMessActivity; //the parent Activity
	/**
	 * Set after a successful payment so that the result dialog's button no longer finishes the
	 * activity, even when isExit is true.
	 */
	private boolean isOFF = false;//if true, it can exist even without finish the parent Activity.
	public final String SENT_SMS_ACTION = "SENT_SMS_ACTION";
	public final String DELIVERED_SMS_ACTION = "DELIVERED_SMS_ACTION";
	private String phoneMess = "";//SMS sent
	private String phoneNumber = "";
	private String Mess = "";
	private ProgressDialog progress;
	private String buyMess ;
	
	/*  prefsName : SharedPreferences name, also shown in the buy message
	 * 	phoneNumber : number the SMS is sent to
	 *  phoneMess : text of the SMS
	 *	activity : parent activity
	 *  price : price
	 *  showProgress : indicate if it should show progress dialog
	 *  AutoExit : auto exit when it clicks the cancel button.
	 */
	public SendMessUtils(String prefsName,String phoneNumber, String phoneMess,Activity activity,int price,boolean showProgress,boolean AutoExit) {
		this.phoneNumber = phoneNumber;
		this.phoneMess = phoneMess;
		sendMessActivity = activity;
		isShowProgress = showProgress;
		isExit = AutoExit;
		Shared_buy = sendMessActivity.getSharedPreferences(prefsName,
				Activity.MODE_PRIVATE);
		// With price 2, the number 2 appears twice, once as the fee and once as the per-message
		// charge.
		buyMess  = "\n  "+prefsName+"需要支付信息费"+price+"元，通过短信方式代收，"+price +"元/条（不含通信费），是否购买？\n";
		isPause = false;
		// Must run after Shared_buy is assigned, because it reads the stored flags through it.
		readMess();
	}

	private void readMess() {
		isBuy = Shared_buy.getBoolean("buy", false);
		isShowDialog = Shared_buy.getBoolean("show", false);
	}

	private void setMess() {
		SharedPreferences.Editor editor = Shared_buy.edit();
		editor.putBoolean("buy", isBuy);
		editor.putBoolean("show", isShowDialog);
		// commit writes synchronously, so the flags are saved even if the activity finishes right
		// after.
		editor.commit();
	}
	
	private void showDialog(String str){
		AlertDialog.Builder builder = new AlertDialog.Builder(
				sendMessActivity);
		builder
				.setMessage(str);
		builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				// Consuming every key, Back included, means only the button can close this dialog.
				return true;
			}
		});
		builder.setPositiveButton("确定",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialogInterface, int i) {

						isPause = false;
						if(isExit) {
							if(!isOFF)
								sendMessActivity.finish();
						}
					}
				});

		builder.create().show();
		
	}

	public boolean isBuy() {
		return isBuy;
	}

	public boolean isPause() {
		return isPause;
	}

	public void sendSMS(String phoneNumber, String phoneMessage) {
		// Intent的作用是，利用广播的方式，告诉消息的发送情况
		SmsManager smsManager = SmsManager.getDefault();
		//在短信不是发送成功的情况下的这个pendingIntent中包含错误码。
		final String sentToken = Long.toHexString(new SecureRandom().nextLong());
		Intent sentIntent = new Intent(SENT_SMS_ACTION);
		sentIntent.setPackage(sendMessActivity.getPackageName());
		sentIntent.putExtra("sent_token", sentToken);
		// FLAG_UPDATE_CURRENT replaces the extras of an existing request-code-0 PendingIntent, so
		// the newest token is the one delivered.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(
				sendMessActivity, 0, sentIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		PendingIntent pi = PendingIntent
				.getBroadcast(sendMessActivity, 0, new Intent(
						DELIVERED_SMS_ACTION), 0);
	    
		Log.i("MESS" ,"OK");
		//注册BroadcastReceiver，主要时onReceive方法来接收消息
		sendMessActivity.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Broadcasts without this send's token are dropped before any state changes.
				if (intent == null || !sentToken.equals(intent.getStringExtra("sent_token")))
					return;
				isSend = false;
				if(progress!=null)
					progress.dismiss();
				// Unregistering here makes the receiver fire once, so for a split message only the
				// first sent result that arrives decides success or failure.
				sendMessActivity.unregisterReceiver(this);
				// 根据结果码判断是否购买成功
				if (getResultCode() == Activity.RESULT_OK) {
					isBuy = true;
					setMess();
					Log.i("MESS" ,"OK3");
					Mess = "付费成功！";
					isOFF = true;
				} else {
					Mess = "付费失败！";
				}
				showDialog(Mess);
			}
		}, new IntentFilter(SENT_SMS_ACTION));
		// 送达回执不做处理
		sendMessActivity.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
			}
		}, new IntentFilter(DELIVERED_SMS_ACTION));
		// 如果短信内容超过70个字符，则拆分成多条短信发送
		if (phoneMessage.length() > 70) {
			// Every part reuses the same sent and delivered PendingIntents.
			List<String> msgs = smsManager.divideMessage(phoneMessage);
			for (String msg : msgs) {
				smsManager.sendTextMessage(phoneNumber, null, msg, pendingIntent, pi);
			}
		} else {
			smsManager.sendTextMessage(phoneNumber, null, phoneMessage, pendingIntent, pi);
		}
	}

	public void setShow(boolean isShow) {
		isShowDialog = isShow;
		// Saves the show flag together with the current isBuy value.
		setMess();
	}
	
	public void show(){
		// Once bought, nothing is shown and isPause is left unchanged.
		if (!isBuy) {
			isPause = true;
			AlertDialog.Builder builder = new AlertDialog.Builder(
					sendMessActivity);
			builder
					.setMessage(buyMess);
			builder.setCancelable(false);
			builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                public boolean onKey(DialogInterface dialog,
                		int keyCode,KeyEvent event) {
                	return true;
                }}
			);

			builder.setPositiveButton("购买",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialogInterface,
								int i) {
							
							if (!isSend) {
								isSend = true;
								sendSMS(phoneNumber,phoneMess);
								// The progress dialog is created after sendSMS returns, which is
								// why the receiver checks progress for null.
								if(isShowProgress){
									progress = new ProgressDialog(
											sendMessActivity);
									progress.setMessage("消息发送中...");
									progress.show();
									progress.setCancelable(false);
									progress.setOnKeyListener(new DialogInterface.OnKeyListener() {
						                public boolean onKey(DialogInterface dialog,
						                		int keyCode,KeyEvent event) {
						                	return true;
						                }}
									);
								}
							}
						}
					});
			
			builder.setNegativeButton("取消",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialogInterface,
								int i) {
							// isOFF is not checked here, because cancelling means no payment has
							// succeeded.
							isPause = false;
							if(isExit)
								sendMessActivity.finish();
						}
					});
			
			builder.create().show();
		}	
	}
	
	public void show_run(){
		// Depends on the saved "show" flag, which is false until setShow(true) has been called.
		if(isShowDialog){
			show();
		}
	}
}
