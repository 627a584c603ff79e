package unnamed;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.dalmemex.client.app.contact.SelectDalmemexNumContactActivity;

import java.util.ArrayList;

/** "Connect" confirmed: the contact goes back to the caller as the one new member, and the picker closes. */
public class ConnectFriendClickListener implements DialogInterface.OnClickListener {
    private final SelectDalmemexNumContactActivity activity;
    private final String uuid;

    public ConnectFriendClickListener(SelectDalmemexNumContactActivity activity, String uuid) {
        this.activity = activity;
        this.uuid = uuid;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        ArrayList<String> members = new ArrayList<String>();
        members.add(uuid);
        activity.setResult(Activity.RESULT_OK, new Intent().putStringArrayListExtra(SelectDalmemexNumContactActivity.NEW_MEMBERS, members));
        activity.finish();
    }
}
