package unnamed;

import android.content.Context;
import android.view.View;

import com.dalmemex.client.app.login.LoginPageActivity;
import com.dalmemex.client.forums.ForumsBaseActivity;
import com.dalmemex.util.NavigationUtils;

/** The reminder's button opens the sign-in page. */
public class LoginRemindCallback implements View.OnClickListener {
    private final ForumsBaseActivity activity;
    private final Context context;

    public LoginRemindCallback(ForumsBaseActivity activity, Context context) {
        this.activity = activity;
        this.context = context;
    }

    @Override
    public void onClick(View v) {
        NavigationUtils.startLoginPageActivity(context, LoginPageActivity.ACTION_NONE);
    }
}
