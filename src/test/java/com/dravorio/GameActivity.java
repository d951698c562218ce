/*
 * Example activity that, when created, builds a SendMessUtils for its game with progress and
 * AutoExit both on, and shows the purchase prompt.
 */
package com.dravorio;

import android.app.Activity;
import android.os.Bundle;

import com.raldario.sendmess.SendMessUtils;

// 范例：游戏启动时创建 SendMessUtils 并弹出购买窗口
public class GameActivity extends Activity {
	public static final String GAME = "勇者传说";
	public static final String NUMBER = "10661234";
	public static final String MESSAGE = "DR01";
	public static final int PRICE = 2;

	/**
	 * Public so the tests can read this game's bought and paused state.
	 */
	public SendMessUtils sendMess;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// showProgress 和 AutoExit 均为 true
		sendMess = new SendMessUtils(GAME, NUMBER, MESSAGE, this, PRICE, true, true);
		sendMess.show();
	}
}
