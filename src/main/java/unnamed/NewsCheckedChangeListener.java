package unnamed;

import android.widget.CompoundButton;

import com.dalmemex.client.app.fragment.NewsFragment;
import com.dalmemex.client.widget.NewsCursorAdapter;

/** A row's checkbox reports the channel's _id and its new subscribed value to the list. */
public class NewsCheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
    private final NewsCursorAdapter adapter;
    private final NewsCursorAdapter.ItemHolder holder;

    public NewsCheckedChangeListener(NewsCursorAdapter adapter, NewsCursorAdapter.ItemHolder holder) {
        this.adapter = adapter;
        this.holder = holder;
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean isChecked) {
        NewsCursorAdapter.getHandler(adapter).obtainMessage(NewsFragment.EVENT_ONCLICK_CHECKBOX,
                (int) holder.id, isChecked ? 1 : 0).sendToTarget();
    }
}
