package unnamed;

import android.content.DialogInterface;

import com.dalmemex.client.app.fragment.DalmemexConnectFragment;
import com.dalmemex.client.widget.PopupAccountAdapter;
import com.dalmemex.util.CCBreakdownHelper.DalmemexConnectUuid;

/** The number picked in the connect grid's account picker connects with the user under "result". */
public class AccountPickerListener2 implements DialogInterface.OnClickListener {
    private final DalmemexConnectFragment fragment;
    private final PopupAccountAdapter adapter;

    public AccountPickerListener2(DalmemexConnectFragment fragment, PopupAccountAdapter adapter) {
        this.fragment = fragment;
        this.adapter = adapter;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        InviteDialogCallback.connect(fragment, (DalmemexConnectUuid) adapter.bundle.getSerializable("result"),
                (String) adapter.getItem(which));
    }
}
