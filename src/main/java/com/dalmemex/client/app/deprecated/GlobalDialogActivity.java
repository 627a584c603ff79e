/*
 * Hosts dialogs about transferring a Dalmemex number, launched by static helpers that read a
 * message row from a cursor. A helper parses the row's JSON data, puts a dialog id and the fields
 * into intent extras, and starts this activity in a new task. onCreate then shows the dialog named
 * by the "dialog" extra and passes all extras as its arguments. onCreateDialog builds a fixed
 * dialog for each id, and onPrepareDialog fills in the message and button listeners from those
 * arguments on each showing. dispatchUserResult takes an answer to the request, and
 * sendMessageAuthoriztionReply turns it into an accept or reject message sent through the service
 * adapter.
 */
package com.dalmemex.client.app.deprecated;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;

import com.dalmemex.client.R;
import com.dalmemex.client.app.MainApplication;
import com.dalmemex.client.controller.ServiceManager;
import com.dalmemex.provider.util.AccountsUtils;
import com.dalmemex.request.SubmitBindJidRequest;
import com.dalmemex.util.DalmemexNumberHelper;
import com.dalmemex.util.Log;

import org.json.JSONObject;

import unnamed.AcceptTransferListener;
import unnamed.RejectTransferListener;
import unnamed.TransferSuccessOkListener;

/**
 * This class is for displaying global dialog. It will be called by other components/services.
 * 
 */
public class GlobalDialogActivity extends Activity implements DialogInterface.OnCancelListener
{
	private final static String	logTag								= "GlobalDialogActivity";

	public static final int		DIALOG_ID_REQUEST_DALMEMEX_NUMBER		= 1000;

	public static final int		DIALOG_ID_TRANSFER_DALMEMEX_NUM_SUCCESS	= 1001;

	private ServiceManager		serviceManager;


	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		Log.d(logTag, "onCreate()");

		super.onCreate(savedInstanceState);
		serviceManager = MainApplication.getServiceManager(this);
		// Registers this activity with the shared service manager, whose adapter later sends the
		// reply.
		serviceManager.setActivity(this);

		Bundle inBundle = getIntent().getExtras();
		// The extras must be present and carry the dialog id; they double as the dialog arguments,
		// so onPrepareDialog reads the same keys the helpers put in.
		int dialogId = inBundle.getInt("dialog");

		showDialog(dialogId, inBundle);
	}


	@Override
	protected void onDestroy()
	{
		Log.d(logTag, "onDestroy()");
		super.onDestroy();
	}


	@Override
	@Deprecated
	protected Dialog onCreateDialog(int id)
	{
		Log.d(logTag, "onCreateDialog()");
		Dialog dialog = null;
		switch (id)
		{
			// The text and buttons here are placeholders; onPrepareDialog sets the real message
			// and the accept and reject listeners.
			case DIALOG_ID_REQUEST_DALMEMEX_NUMBER:
			{
				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.dialog_request_dalmemex_number_title)
						.setMessage(R.string.dialog_request_dalmemex_number_message)
						.setPositiveButton(R.string.button_text_yes, null)
						.setNegativeButton(R.string.button_text_no, null)
						.setOnCancelListener(this).create();
			}
				break;


			// Not cancelable, so the back key and outside touches do not dismiss it and onCancel
			// is not reached through them.
			case DIALOG_ID_TRANSFER_DALMEMEX_NUM_SUCCESS:
			{
				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.dialog_request_dalmemex_number_title)
						.setMessage(R.string.dialog_request_dalmemex_number_message)
						.setNeutralButton(R.string.button_text_ok, null)
						.setOnCancelListener(this)
						.setCancelable(false)
						.create();
			}
				break;

			// Other ids go to the superclass.
			default:
				dialog = super.onCreateDialog(id);
		}
		return dialog;
	}


	@Override
	@Deprecated
	protected void onPrepareDialog(int id, Dialog dialog, Bundle arguments)
	{
		Log.d(logTag, "onPrepareDialog()");
		super.onPrepareDialog(id, dialog, arguments);
		switch (id)
		{
			case DIALOG_ID_REQUEST_DALMEMEX_NUMBER:
			{
				final AlertDialog currentDialog = (AlertDialog) dialog;
				final long messageId = arguments.getLong("id");
				final String dalmemexNumber = arguments.getString("dalmemex_number");
				final String jid = arguments.getString("jid");
				final String device = arguments.getString("device");
				final String imei = arguments.getString("imei");
				final String code = arguments.getString("security_code");
				// Without a security code a shorter string is used: an empty code formats only the
				// number, device and imei, while a code is passed as a fourth argument.
				if (TextUtils.isEmpty(code))
				{
					currentDialog.setMessage(getString(R.string.dialog_transfer_dalmemex_num_msg_no_code,
							dalmemexNumber, device, imei));
				} else
				{
					currentDialog.setMessage(getString(R.string.dialog_transfer_dalmemex_num_msg, dalmemexNumber, device, imei, code));
				}

				// Each listener captures this showing's message id, number and jid, so a reused
				// dialog answers the latest request.
				currentDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.button_text_yes),
						new AcceptTransferListener(this, messageId, dalmemexNumber, jid));
				currentDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.button_text_no),
						new RejectTransferListener(this, messageId, dalmemexNumber, jid));
			}
				break;


			case DIALOG_ID_TRANSFER_DALMEMEX_NUM_SUCCESS:
			{
				long messageId = arguments.getLong("id");
				String msg = arguments.getString("message");
				String dalmemexNumber = arguments.getString("dalmemex_number");

				AlertDialog currentDialog = (AlertDialog) dialog;
				// When the message is empty the builder's default message stays.
				if (!TextUtils.isEmpty(msg))
				{
					currentDialog.setMessage(getString(R.string.dalmemex_number_request_success_message,
							dalmemexNumber));
				}
				currentDialog.setButton((AlertDialog.BUTTON_NEUTRAL), getString(R.string.button_text_ok),
						new TransferSuccessOkListener(this, dalmemexNumber));

			}
				break;
		}
	}


	@Override
	public void onCancel(DialogInterface dialog)
	{
		// Ends the host activity when a dialog is cancelled, since it shows nothing else.
		finish();
	}


	/**
	 * Forwards the user's answer to the transfer dialog.
	 * 
	 * @param activity
	 * @param resultValue
	 * @param dalmemexNumber
	 * @param jid
	 */
	public static void dispatchUserResult(GlobalDialogActivity activity, int resultValue, String dalmemexNumber, String jid)
	{
		// Static, so objects holding the activity can reach the private onUserResult.
		activity.onUserResult(resultValue, dalmemexNumber, jid);
	}


	/**
	 * Sends the authorization reply unless the user cancelled.
	 * 
	 * @param resultCode
	 */
	private void onUserResult(int resultCode, String dalmemexNumber, String jid)
	{
		Log.d(logTag, "onUserResult()");

		// Result 3 sends nothing; any other value sends a reply, where 5 means accept and every
		// other value means reject.
		if (resultCode != 3)
		{
			sendMessageAuthoriztionReply(dalmemexNumber, jid, resultCode);
		}
	}


	/**
	 * Replies "accept" or "reject" to a dalmemex number transfer request.
	 * 
	 * @param dalmemexNumber
	 * @param jid
	 * @param resultCode
	 */
	public void sendMessageAuthoriztionReply(String dalmemexNumber, String jid, int resultCode)
	{
		Log.d(logTag, "sendMessageAuthoriztionReply()");
		String result = "";
		String body = "";
		// With no adapter, nothing is sent and no account state changes.
		if (null != serviceManager.mAdapter)
		{
			if (resultCode == 5)
			{
				result = "accept";
				// Accepting clears the transfer record, sets account status 5 and starts a bind
				// request before the reply goes out.
				AccountsUtils.setTransfer(this, dalmemexNumber, "", 0L);
				AccountsUtils.setAccountStatus(this, dalmemexNumber, 5);
				SubmitBindJidRequest.start(this, null, 0);
			} else
			{
				result = "reject";
			}
			// The body combines the number, the word "accept" or "reject" and the owner uuid, and
			// is sent to the requesting jid with code 122.
			body = DalmemexNumberHelper.getMessageBodyReply(dalmemexNumber, result,
					AccountsUtils.getOwnerUuid(this, dalmemexNumber));
			serviceManager.mAdapter.sendAuthorizationMessage(122, jid, body);
		}
	}


	/**
	 * Shows the dialog asking whether to transfer a dalmemex number.
	 * 
	 * @param context
	 * @param cursor
	 */
	public static void displayTransferDalmemexNumberDialog(Context context, Cursor cursor)
	{
		Log.d(logTag, "displayDialogNewRequest()");
		try
		{
			long messageId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
			String dataString = cursor.getString(cursor.getColumnIndexOrThrow("data"));
			String dalmemexNumber = "";
			String jid = "";
			String device = "";
			String imei = "";
			String securityCode = "";

			// An empty data column shows no dialog.
			if (!TextUtils.isEmpty(dataString))
			{
				try
				{
					// Keys are read in order, and a missing key throws, leaving it and all later
					// fields empty; e.g. a missing "imei" keeps the number, jid and device, so the
					// dialog still opens with an empty imei and security code.
					JSONObject json = DalmemexNumberHelper.getJsonData(cursor);
					dalmemexNumber = json.getString("dalmemex_number");
					jid = json.getString("jid");
					device = json.getString("device");
					imei = json.getString("imei");
					securityCode = json.getString("security_code");
				} catch (Exception e)
				{
					e.printStackTrace();
				}

				// The number, jid and device are required; the imei and security code may be
				// empty.
				if (!TextUtils.isEmpty(dalmemexNumber)
						&& !TextUtils.isEmpty(jid)
						&& !TextUtils.isEmpty(device))
				{
					Intent intent = new Intent(context, GlobalDialogActivity.class);
					intent.putExtra("dialog", DIALOG_ID_REQUEST_DALMEMEX_NUMBER);
					intent.putExtra("id", messageId);
					intent.putExtra("dalmemex_number", dalmemexNumber);
					intent.putExtra("jid", jid);
					intent.putExtra("device", device);
					intent.putExtra("imei", imei);
					intent.putExtra("security_code", securityCode);
					// FLAG_ACTIVITY_NEW_TASK lets this start from a context that is not an
					// activity, such as a service.
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(intent);
				}

				if (null != cursor)
				{
					cursor.close();
				}
			}

		} catch (Exception e)
		{
			e.printStackTrace();
			if (null != cursor)
			{
				cursor.close();
			}
		}
	}


	/**
	 * Shows the dialog telling that a dalmemex number transfer succeeded.
	 * 
	 * @param context
	 * @param cursor
	 */
	public static void displayTransferDalmemexNumberSuccessDialog(Context context, Cursor cursor)
	{
		Log.d(logTag, "displayTransferDalmemexNumberSuccessDialog()");
		try
		{
			long messageId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
			String dataString = cursor.getString(cursor.getColumnIndexOrThrow("data"));
			String dalmemexNumber = "";
			String message = "";

			Log.d(logTag, "dataString : ", dataString);
			if (!TextUtils.isEmpty(dataString))
			{
				try
				{
					JSONObject json = DalmemexNumberHelper.getJsonData(cursor);
					dalmemexNumber = json.getString("dalmemex_number");
					message = json.getString("message");

					Log.d(logTag, "get dalmemex_number : ", dalmemexNumber, "msg : ", message);
				} catch (Exception e)
				{
					e.printStackTrace();
				}

				// Marks the message row with reply 3 before the dialog opens, whether or not the
				// JSON parsed.
				DalmemexNumberHelper.saveReply(context, messageId, 3);

				// Unlike the request dialog, this one opens even when parsing failed, with an
				// empty number and message.
				Intent intent = new Intent(context, GlobalDialogActivity.class);
				intent.putExtra("dialog", DIALOG_ID_TRANSFER_DALMEMEX_NUM_SUCCESS);
				intent.putExtra("id", messageId);
				intent.putExtra("dalmemex_number", dalmemexNumber);
				intent.putExtra("message", message);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);

			}

			// Closes the cursor whether or not it held data; on an exception the catch below
			// closes it.
			if (null != cursor)
			{
				cursor.close();
			}

		} catch (Exception e)
		{
			e.printStackTrace();
			if (null != cursor)
			{
				cursor.close();
			}
		}
	}

}
