package unnamed;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.dalmemex.client.app.deprecated.LobbyActivityNew;

/**
 * A drawer row: the "All chats" header selects every account (MSG_ID_SELECT_ACCOUNT, 29, with
 * arg1 -1), an account row selects its adapter position, the Dalmemex Connect footer shows its
 * terms (dialog 1004). The drawer closes.
 */
public class LobbyDrawerItemClickListener implements AdapterView.OnItemClickListener {
    private final LobbyActivityNew activity;

    public LobbyDrawerItemClickListener(LobbyActivityNew activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ListView list = LobbyActivityNew.getAccountListView(activity);
        int headers = list.getHeaderViewsCount();
        int row = position - headers;
        if (position == 0) {
            LobbyActivityNew.getHandler(activity).obtainMessage(LobbyActivityNew.MSG_ID_SELECT_ACCOUNT, -1, 0).sendToTarget();
        } else if (row >= LobbyActivityNew.getAccountAdapter(activity).getCount()) {
            activity.showDialog(1004);
        } else if (row >= 0) {
            LobbyActivityNew.getHandler(activity).obtainMessage(LobbyActivityNew.MSG_ID_SELECT_ACCOUNT, row, 0).sendToTarget();
        }
        LobbyActivityNew.getDrawerLayout(activity).closeDrawers();
    }
}
