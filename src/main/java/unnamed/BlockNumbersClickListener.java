package unnamed;

import android.content.DialogInterface;

import com.dalmemex.client.app.info.BlockingActivity;

import java.util.ArrayList;

/** Confirmed: the numbers are taken off the account's block list. */
public class BlockNumbersClickListener implements DialogInterface.OnClickListener {
    private final BlockingActivity activity;
    private final ArrayList<String> numbers;

    public BlockNumbersClickListener(BlockingActivity activity, ArrayList<String> numbers) {
        this.activity = activity;
        this.numbers = numbers;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.showDialog(1100);
        BlockingActivity.setCommand(activity, "del");
        BlockingActivity.getServiceManager(activity).mAdapter.setBlockingRequest(BlockingActivity.getUuid(activity), "del", numbers);
    }
}
