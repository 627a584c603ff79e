package unnamed;

import android.content.DialogInterface;
import android.os.Bundle;

import com.dalmemex.client.app.contact.SelectDalmemexNumContactActivity;
import com.dalmemex.client.widget.PopupAccountAdapter;

/** The account picked opens the chat with the contact tapped (the adapter's bundle holds it). */
public class AccountPickerClickListener implements DialogInterface.OnClickListener {
    private final SelectDalmemexNumContactActivity activity;
    private final PopupAccountAdapter adapter;

    public AccountPickerClickListener(SelectDalmemexNumContactActivity activity, PopupAccountAdapter adapter) {
        this.activity = activity;
        this.adapter = adapter;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Bundle bundle = adapter.bundle;
        SelectDalmemexNumContactActivity.startChat(activity, (String) adapter.getItem(which),
                bundle == null ? null : bundle.getString("subject_uuid"));
    }
}
