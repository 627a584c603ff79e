package unnamed;

import android.content.DialogInterface;

import com.dalmemex.client.app.info.BlockingActivity;

/** The account's token is no longer valid: the block list closes. */
public class ConfirmClickListener2 implements DialogInterface.OnClickListener {
    private final BlockingActivity activity;

    public ConfirmClickListener2(BlockingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.finish();
    }
}
