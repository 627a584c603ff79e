/*
 * Shows a single-button message dialog with an optional title, a content string resource and a
 * button label resource. newInstance turns the title resource into a string and stores it with
 * both resource ids and a cancelable flag, then sets the click listener. onCreate reads these into
 * fields, and onCreateDialog builds a title-less Dialog from createView and applies the flag,
 * which onStart applies again. The center button notifies the listener and then dismisses the
 * dialog.
 */
package com.dalmemex.client.app.fragment.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.dalmemex.client.R;
import com.dalmemex.client.app.MainApplication;
import com.dalmemex.client.app.base.fragment.BaseDialogFragment;

/**
 * The fragment for account operation forum
 * 
 */
public class ForumAlertDialogFragment extends BaseDialogFragment implements
        OnClickListener {

    /**
     * Keys shared by newInstance, which writes the resource ids, and onCreate, which reads them.
     */
    private static String textKey = "text";
    private static String contentKey = "content";

    private Button button;
    private TextView titleView;
    private TextView messageView;

    private int textResId;
    private int contentResId;

    private OnClickListener clickListener;

    public ForumAlertDialogFragment() {

    }

    /*
     * (non-Javadoc)
     * 
     * @see android.support.v4.app.DialogFragment#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            mTitle = bundle.getString("title");
            // Both ids must name real string resources, because createView passes them straight to
            // setText.
            textResId = bundle.getInt(textKey);
            contentResId = bundle.getInt(contentKey);
            // mTitle and mCancelable are not declared here, so they come from BaseDialogFragment.
            mCancelable = bundle.getBoolean("cancelable");
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * android.support.v4.app.DialogFragment#onCreateDialog(android.os.Bundle)
     */
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(createView());
        dialog.setCancelable(mCancelable);
        return dialog;
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.support.v4.app.DialogFragment#onStart()
     */
    @Override
    public void onStart() {
        super.onStart();
        // Applied again each time the dialog starts, after onCreateDialog, so the shown dialog
        // keeps the flag read in onCreate.
        getDialog().setCancelable(mCancelable);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The button's listener is removed and its reference dropped when the fragment is
        // destroyed.
        if (button != null) {
            button.setOnClickListener(null);
            button = null;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Once detached, the button notifies no one; it still dismisses.
        clickListener = null;
    }

    private View createView() {
        View v = LayoutInflater.from(getActivity()).inflate(
                R.layout.fragment_forum, null);

        titleView = (TextView) v.findViewById(R.id.text_forum_title);
        messageView = (TextView) v.findViewById(R.id.text_forum_content);
        button = (Button) v.findViewById(R.id.center_button);
        button.setText(textResId);
        button.setOnClickListener(this);
        // An absent title leaves the title view blank instead of showing a layout default.
        if (!TextUtils.isEmpty(mTitle)) {
            titleView.setText(mTitle);
        } else {
            titleView.setText("");
        }
        messageView.setText(contentResId);

        return v;
    }

    /**
     * Private, so the listener can only be set through newInstance.
     */
    private void setClickListener(OnClickListener l) {
        this.clickListener = l;
    }

    public static ForumAlertDialogFragment newInstance(
            int contentStringResourceId, int buttonStringResourceId,
            OnClickListener l, boolean cancelable) {
        // -1 means no title, because the full overload stores a title only for ids above zero.
        return newInstance(-1, contentStringResourceId, buttonStringResourceId,
                l, cancelable);

    }

    public static ForumAlertDialogFragment newInstance(int titleResourceId,
            int contentStringResourceId, int buttonStringResourceId,
            OnClickListener l, boolean cancelable) {
        ForumAlertDialogFragment dlg = new ForumAlertDialogFragment();
        Bundle arg = new Bundle();
        // For ids of zero or below, no "title" key is written, so mTitle stays null and the title
        // shows blank.
        if (titleResourceId > 0) {
            // The title is resolved to text here, so the bundle carries a string for it, unlike
            // the two resource ids.
            arg.putString("title", MainApplication.getInstance().getString(
                    titleResourceId));
        }
        arg.putInt(contentKey, contentStringResourceId);
        arg.putInt(textKey, buttonStringResourceId);
        arg.putBoolean("cancelable", cancelable);
        dlg.setArguments(arg);
        dlg.setClickListener(l);
        return dlg;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.center_button:
            // Notifies the listener when one is set, and dismisses either way.
            if (clickListener != null) {
                clickListener.onClick(v);
            }
            // Dismisses the dialog whether or not a listener was notified.
            getDialog().dismiss();
            break;
        default:
            break;
        }
    }

}
