package unnamed;

import android.view.View;
import android.widget.AdapterView;

import com.dalmemex.forceupdate15.SelectMasterAcActivity;
import com.dalmemex.request.SubmitUpgrade15VersionRequest;

/** The account picked becomes the master account: its uid is upgraded; the result comes back as 101. */
public class SelectMasterItemClickListener implements AdapterView.OnItemClickListener {
    private final SelectMasterAcActivity activity;

    public SelectMasterItemClickListener(SelectMasterAcActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        String uuid = SelectMasterAcActivity.setUuid(activity, SelectMasterAcActivity.getAdapter(activity).getItem(position));
        activity.showDialog(activity.DIALOG_ID_IN_PROGRESS);
        SubmitUpgrade15VersionRequest.start(activity, SelectMasterAcActivity.getRequestPayload(), uuid, activity.requestDoneWhat);
    }
}
