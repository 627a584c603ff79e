package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.view.View;

import com.dalmemex.client.app.GlobalDialogActivity;
import com.dalmemex.client.widget.NoticeAdapter;
import com.dalmemex.provider.ProfilesContract;
import com.dalmemex.provider.util.DalmemexConnectUtils;
import com.dalmemex.provider.util.ProfilesUtils;

/**
 * A notice's button, its row's cursor position as tag: a number request (202) opens its transfer
 * dialog, a connect request (302) is accepted into a chat with the requester.
 */
public class NoticeClickListener implements View.OnClickListener {
    private final NoticeAdapter adapter;

    public NoticeClickListener(NoticeAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onClick(View v) {
        Cursor cursor = adapter.getCursor();
        if (cursor == null || !cursor.moveToPosition((Integer) v.getTag())) {
            return;
        }
        Context context = NoticeAdapter.getContext(adapter);
        String packetId = cursor.getString(cursor.getColumnIndexOrThrow("packet_id"));
        switch (cursor.getInt(cursor.getColumnIndexOrThrow("type"))) {
            case ProfilesContract.Events.TYPE_DALMEMEX_NUMBER_REQUEST_RECEIVED: {
                // The dialog reads the row from a cursor of its own, which it closes.
                Cursor row = DalmemexConnectUtils.getDalmemexConnectRecordByRequestID(context, packetId);
                if (row != null && row.moveToFirst()) {
                    GlobalDialogActivity.displayTransferDalmemexNumberDialog(context, row);
                } else if (row != null) {
                    row.close();
                }
                break;
            }
            case ProfilesContract.Events.TYPE_DALMEMEX_CONNECT_REQUEST_RECEIVED: {
                String fromUuid = cursor.getString(cursor.getColumnIndexOrThrow("from_uuid"));
                DalmemexConnectUtils.acceptDalmemexConnect(context, packetId,
                        cursor.getString(cursor.getColumnIndexOrThrow("to_uuid")), fromUuid,
                        ProfilesUtils.getDisplayName(context, fromUuid), true);
                break;
            }
        }
    }
}
