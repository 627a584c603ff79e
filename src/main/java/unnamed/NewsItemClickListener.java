package unnamed;

import android.view.View;

import com.dalmemex.client.widget.NewsCursorAdapter;

/** A tap on a news row toggles its subscription checkbox. */
public class NewsItemClickListener implements View.OnClickListener {
    public NewsItemClickListener(NewsCursorAdapter adapter) {
    }

    @Override
    public void onClick(View view) {
        ((NewsCursorAdapter.ItemHolder) view.getTag()).checkBox.toggle();
    }
}
