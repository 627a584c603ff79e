/*
 * Common base for the app's screens: it tracks whether the activity is in the foreground, reports
 * resume and pause to MainApplication, and registers each window with the ViewServer debug helper
 * while ChatServer.DEBUG is set. It also builds a fixed set of dialogs, ids 1100 to 1104, for the
 * platform's managed-dialog calls: onCreateDialog builds each once, and onPrepareDialog refreshes
 * the progress dialog's message from the args Bundle every time it is shown. Subclasses override
 * cleanUpResources to release their own state on destroy.
 */
package com.dalmemex.client.app.base;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.dalmemex.R;
import com.dalmemex.client.app.MainActivity;
import com.dalmemex.client.app.MainApplication;
import com.dalmemex.debug.ViewServer;
import com.dalmemex.service.xmpp.ChatServer;
import com.dalmemex.util.DialogHelper;

public class BaseActivity extends AppCompatActivity {
    public final int DIALOG_ID_IN_PROGRESS = 1100;
    public final int DIALOG_ID_NO_NETWORK = 1101;
    public final int DIALOG_ID_NO_NETWORK_AND_RETURN_MAIN = 1102;
    public final int DIALOG_ID_REQUEST_TIME_OUT_AND_RETURN_MAIN = 1103;
    public final int DIALOG_ID_SERVER_ERROR = 1104;

    /**
     * True only between onResume and onPause, so it tells whether this screen is in the
     * foreground.
     */
    public boolean mIsRunning = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (ChatServer.DEBUG) {
            // While ChatServer.DEBUG is set, the window is registered with ViewServer here,
            // focused in onResume and removed in onDestroy.
            ViewServer.get(this).addWindow(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (ChatServer.DEBUG) {
            ViewServer.get(this).removeWindow(this);
        }
        // Runs after super.onDestroy and after the ViewServer removal.
        cleanUpResources();
    }

    /** The older screens release their views and listeners here, when the activity is destroyed. */
    protected void cleanUpResources() {
    }

    /** The older screens' names for the no-network and time-out dialogs whose OK returns to the main screen. */
    protected Dialog onCreateNoNetWorkAndReturnMainDialog() {
        // Builds a new dialog on every call, outside the managed-dialog cache, and does not show
        // it.
        return onCreateDialog(DIALOG_ID_NO_NETWORK_AND_RETURN_MAIN);
    }

    protected Dialog onCreateTimeOutAndReturnMainDialog() {
        return onCreateDialog(DIALOG_ID_REQUEST_TIME_OUT_AND_RETURN_MAIN);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (ChatServer.DEBUG) {
            ViewServer.get(this).setFocusedWindow(this);
        }

        // Paired with activityOnPause in onPause, so MainApplication receives one call for each
        // resume and each pause.
        MainApplication.getInstance().activityOnResume();
        mIsRunning = true;
    }

    @Override
    protected void onPause() {
        super.onPause();

        MainApplication.getInstance().activityOnPause();
        mIsRunning = false;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        // Ids not listed here go to the platform default, which returns null.
        switch (id) {
            case DIALOG_ID_NO_NETWORK: {
                // A null listener on OK means the button only closes the dialog.
                dialog = DialogHelper.getAlertBuilder(this)
                        .setIcon(R.drawable.ic_action_warning)
                        .setTitle(R.string.reg_dlg_cannot_connect_title)
                        .setMessage(R.string.reg_dlg_no_internet)
                        .setPositiveButton(R.string.ok, null)
                        .create();
                break;
            }
            case DIALOG_ID_NO_NETWORK_AND_RETURN_MAIN: {
                dialog = DialogHelper.getAlertBuilder(this)
                        .setIcon(R.drawable.ic_action_warning)
                        .setTitle(R.string.reg_dlg_cannot_connect_title)
                        .setMessage(R.string.reg_dlg_no_internet)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                // Redirect to main screen
                                Intent i = new Intent(BaseActivity.this, MainActivity.class);
                                startActivity(i);
                                finish();
                            }
                        })

                        .create();
                break;
            }
            // Same title, message and OK action as 1102; only the id differs.
            case DIALOG_ID_REQUEST_TIME_OUT_AND_RETURN_MAIN: {
                dialog = DialogHelper.getAlertBuilder(this)
                        .setIcon(R.drawable.ic_action_warning)
                        .setTitle(R.string.reg_dlg_cannot_connect_title)
                        .setMessage(R.string.reg_dlg_no_internet)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                // Redirect to main screen
                                Intent i = new Intent(BaseActivity.this, MainActivity.class);
                                startActivity(i);
                                finish();
                            }
                        })

                        .create();
                break;
            }
            case DIALOG_ID_IN_PROGRESS: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                // Only the first text; onPrepareDialog sets the message again before each showing.
                progressDialog.setMessage(getString(R.string.loading_ellipsis));
                // Back cannot close it, so code that shows it must dismiss it itself, for example
                // with tryDismissDialog(1100).
                progressDialog.setCancelable(false);
                break;
            }

            case DIALOG_ID_SERVER_ERROR: {
                dialog = DialogHelper.getAlertBuilder(this)
                        .setIcon(R.drawable.ic_action_warning)
                        .setTitle(R.string.dialog_server_error_title)
                        .setMessage(R.string.dialog_server_error)
                        .setPositiveButton(R.string.ok, null)
                        .create();
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
        super.onPrepareDialog(id, dialog, args);
        // Only the progress dialog changes between showings; the others are shown as built.
        switch (id) {
            case DIALOG_ID_IN_PROGRESS:
                updateProgressMessage(dialog, args);
                break;
        }
    }

    /**
     * With args present, the message is their "message" value even when that key is missing, which
     * gives null; with no args it is the loading text. Example: args holding "Saving" shows
     * "Saving", and no args shows the loading text. The dialog must be a ProgressDialog, or the
     * cast throws.
     */
    private void updateProgressMessage(Dialog dialog, Bundle args) {
        CharSequence message = getString(R.string.loading_ellipsis);
        if (null != args) {
            message = args.getCharSequence("message");
        }
        ProgressDialog pDialog = ((ProgressDialog) dialog);
        pDialog.setMessage(message);
    }

    /**
     * dismissDialog throws IllegalArgumentException when no dialog with that id was ever created;
     * ignoring it lets callers dismiss whether or not the dialog was shown.
     */
    public final void tryDismissDialog(int id) {
        try {
            dismissDialog(id);
        } catch (IllegalArgumentException ex) {
            // Make sure we don't crash
        }
    }

    /** The older screens' progress dialog (id 1100): not cancelable. */
    protected Dialog onCreateProgressDialog(final Bundle args) {
        // Builds a separate ProgressDialog on each call, with no message until
        // onPrepareProgressDialog sets one.
        ProgressDialog dialog = new ProgressDialog(this);
        dialog.setCancelable(false);
        return dialog;
    }

    /** Shows the "message" of args, or the loading text. */
    protected void onPrepareProgressDialog(final Dialog dialog, final Bundle args) {
        // Args lacking "message" are replaced by null, so the loading text becomes the fallback
        // instead of a null message.
        updateProgressMessage(dialog, args == null || args.getCharSequence("message") == null ? null : args);
    }
}
