package unnamed;

import android.content.Intent;
import android.view.View;

import com.dalmemex.client.app.group.GroupCreateNameActivity;
import com.dalmemex.client.image.ImagePickingActivity;

/** The group picture: picks an image from the gallery for the naming screen. */
public class ImageClickListener implements View.OnClickListener {
    private final GroupCreateNameActivity activity;

    public ImageClickListener(GroupCreateNameActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.startActivityForResult(new Intent(activity, ImagePickingActivity.class).putExtra("action", 1), 107);
    }
}
