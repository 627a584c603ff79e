package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.dalmemex.client.forums.ForumSchoolListActivity;
import com.dalmemex.client.forums.data.ForumSchool;
import com.google.gson.Gson;

/** The school tapped goes back to the caller as JSON. */
public class ListItemClickListener implements AdapterView.OnItemClickListener {
    private final ForumSchoolListActivity activity;

    public ListItemClickListener(ForumSchoolListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ForumSchool school = (ForumSchool) parent.getItemAtPosition(position);
        activity.setResult(Activity.RESULT_OK, new Intent().putExtra(ForumSchoolListActivity.EXTRA_SCHOOL, new Gson().toJson(school)));
        activity.finish();
    }
}
