package unnamed;

import android.view.View;
import android.widget.AdapterView;

import com.dalmemex.client.app.fragment.dialog.recharge.AddNewSimDialogFragment;

/** The payment plan spinner: the first entry is prepaid, the second postpaid. */
public class PlanSpinnerListener implements AdapterView.OnItemSelectedListener {
    private final AddNewSimDialogFragment fragment;

    public PlanSpinnerListener(AddNewSimDialogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        AddNewSimDialogFragment.setPaymentPlan(fragment, position == 0 ? "prepaid" : "postpaid");
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
