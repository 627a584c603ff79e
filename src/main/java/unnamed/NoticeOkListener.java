package unnamed;

import android.content.DialogInterface;

import com.dalmemex.client.app.login.LoginPageActivity;
import com.dalmemex.util.Log;

/** OK on the notice closes it. */
public class NoticeOkListener implements DialogInterface.OnClickListener {
    private final LoginPageActivity activity;

    public NoticeOkListener(LoginPageActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Log.d("LoginPageActivity", "notice read ", activity);
        dialog.dismiss();
    }
}
