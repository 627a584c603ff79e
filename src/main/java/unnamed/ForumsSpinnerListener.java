package unnamed;

import android.view.View;
import android.widget.AdapterView;

import com.dalmemex.client.forums.ForumsMainPage;

/** A spinner position loads its tab type (the page's position map). */
public class ForumsSpinnerListener implements AdapterView.OnItemSelectedListener {
    private final ForumsMainPage page;

    public ForumsSpinnerListener(ForumsMainPage page) {
        this.page = page;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        Object type = ForumsMainPage.getTabTypeByPosition(page).get(position);
        if (type != null) {
            ForumsMainPage.callRefreshTab(page, (Integer) type);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
