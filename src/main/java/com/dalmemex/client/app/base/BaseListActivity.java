/*
 * Deprecated base for plain list screens, with the same lifecycle as the expandable one: in debug
 * builds it registers, focuses and removes its window with ViewServer, and it unbinds the window's
 * drawables on destroy. In addition, every resume and pause is reported to MainApplication through
 * activityOnResume and activityOnPause. It also supplies builders for the progress, no-network and
 * timeout dialogs. Those builders are not wired to the DIALOG_ID values here, so a subclass's
 * onCreateDialog has to call them.
 */
package com.dalmemex.client.app.base;

import com.dalmemex.client.R;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.actionbarsherlock.app.SherlockListActivity;
import com.dalmemex.client.app.MainApplication;
import com.dalmemex.client.widget.ViewUtils;
import com.dalmemex.debug.ViewServer;
import com.dalmemex.service.xmpp.ChatServer;

import unnamed.ListNoNetworkReturnListener;
import unnamed.ListTimeOutReturnListener;

/**
 * List的基类,不建议使用该类
 * @deprecated
 */
@Deprecated
public class BaseListActivity extends SherlockListActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (ChatServer.DEBUG) {
			ViewServer.get(this).addWindow(this);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (ChatServer.DEBUG) {
			ViewServer.get(this).removeWindow(this);
		}

		// Cleanup comes after super.onDestroy and the debug-window removal, so the view tree is
		// unbound last.
		cleanUpResources();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (ChatServer.DEBUG) {
			ViewServer.get(this).setFocusedWindow(this);
		}

		// Called after super.onResume, and matched one-for-one by activityOnPause in onPause.
		MainApplication.getInstance().activityOnResume();
	}

	@Override
	protected void onPause() {
		super.onPause();

		MainApplication.getInstance().activityOnPause();
	}

	/**
	 * 对话框Id值
	 */
	protected final int DIALOG_ID_IN_PROGRESS = 1100; // 正在请求中...
	protected final int DIALOG_ID_NO_NETWORK = 1101; // 网络连接不可用
	protected final int DIALOG_ID_NO_NETWORK_AND_RETURN_MAIN = 1102; // 网络连接不可用,点击确定按钮返回到主界面
	/**
	 * The IDs are consecutive ints from 1100 to 1103; a subclass's dialog switch must use these
	 * values to reach the builders below.
	 */
	protected final int DIALOG_ID_REQUEST_TIME_OUT_AND_RETURN_MAIN = 1103; // 请求超时错误,点击确定按钮返回到主界面

	/**
	 * Return the information of progress Dialog. Called when the progress dialog is first created.
	 * @see #onPrepareProgressDialog
	 * 创建时调用
	 */
	protected Dialog onCreateProgressDialog(final Bundle args) {
		ProgressDialog dialog = new ProgressDialog(this);
		// Not cancelable: the dialog stays up until dismissDialog or tryDismissDialog is called
		// with its ID.
		dialog.setCancelable(false);

		return dialog;
	}

	/**
	 * Recreate the information of progress Dialog by the args when the dialog was reopen
	 * @see #onCreateProgressDialog
	 * 显示时调用
	 */
	protected void onPrepareProgressDialog(final Dialog dialog, final Bundle args) {
		// Stays null when args is null, and the empty check below then picks
		// indicator_in_progress.
		CharSequence message = null;
		if (args != null) {
			message = args.getCharSequence("message");
		}
		((ProgressDialog) dialog).setMessage(TextUtils.isEmpty(message) ? getText(R.string.indicator_in_progress) : message);
	}

	/**
	 * Public here, unlike in the expandable base. The IllegalArgumentException that dismissDialog
	 * throws for an ID never shown is swallowed, so extra dismiss calls are harmless.
	 */
	public void tryDismissDialog(final int dialog) {
		try {
			dismissDialog(dialog);
		} catch (IllegalArgumentException e) {
		}
	}

	/**
	 * 返回网络不可用警告对话框
	 */
	protected Dialog onCreateNoNetWorkDialog() {
		// The null OK listener only closes the dialog.
		return new AlertDialog.Builder(this).setIcon(R.drawable.icon_alert_logo_warm)
				.setTitle(R.string.warning).setMessage(R.string.noNetwork)
				.setPositiveButton(R.string.button_ok, null).create();
	}

	/**
	 * 返回网络不可用警告对话框,确定按钮后退出并回到主界面
	 */
	protected Dialog onCreateNoNetWorkAndReturnMainDialog() {
		// OK is routed to ListNoNetworkReturnListener, which is given this activity.
		return new AlertDialog.Builder(this).setIcon(R.drawable.icon_alert_logo_warm)
				.setTitle(R.string.warning).setMessage(R.string.noNetwork)
				.setPositiveButton(R.string.button_ok, new ListNoNetworkReturnListener(this))
				.create();
	}

	/**
	 * 返回超时警告对话框
	 */
	protected Dialog onCreateTimeOutAndReturnMainDialog() {
		// Not cancelable, so leaving it always goes through ListTimeOutReturnListener.
		return new AlertDialog.Builder(this)
				.setIcon(R.drawable.icon_alert_logo_warm)
				.setTitle(R.string.request_time_out).setMessage(R.string.request_time_out_contact_dev)
				.setCancelable(false)
				.setPositiveButton(R.string.button_ok, new ListTimeOutReturnListener(this))
				.create();
	}

	/**
	 * 清楚对资源,防止内存泄露
	 */
	protected void cleanUpResources() {
		// The decor view is the root of the whole window, so every view in it goes through
		// ViewUtils.unbindDrawables.
		final View root = getWindow().getDecorView();
		ViewUtils.unbindDrawables(root);
	}
}
