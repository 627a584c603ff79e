package unnamed;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MenuItem;

import android.app.Activity;
import com.dalmemex.util.TextFilterUtils;

/** Keeps the id input to the characters an id may hold; enables Done (when given) while there is text. */
public class ChaatzIdTextWatcher implements TextWatcher {
    private final Activity activity;
    private final MenuItem done;

    public ChaatzIdTextWatcher(Activity activity, MenuItem done) {
        this.activity = activity;
        this.done = done;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        String filtered = TextFilterUtils.stringFilter(s.toString());
        if (!filtered.equals(s.toString())) {
            s.replace(0, s.length(), filtered);
        }
        if (done != null) {
            done.setEnabled(!TextUtils.isEmpty(s));
        }
    }
}
