package unnamed;

import android.content.DialogInterface;

import com.dalmemex.client.app.deprecated.SearchDalmemexNumberActivity;
import com.dalmemex.client.widget.PopupAccountAdapter;

/** The account picked in the chooser opens the chat with the number searched. */
public class SelectAccountListener implements DialogInterface.OnClickListener {
    private final SearchDalmemexNumberActivity activity;
    private final PopupAccountAdapter adapter;

    public SelectAccountListener(SearchDalmemexNumberActivity activity, PopupAccountAdapter adapter) {
        this.activity = activity;
        this.adapter = adapter;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        SearchDalmemexNumberActivity.openChat(activity, (String) adapter.getItem(which),
                "*" + SearchDalmemexNumberActivity.getDalmemexNumber(activity));
    }
}
