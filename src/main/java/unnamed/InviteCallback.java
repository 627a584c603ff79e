package unnamed;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;

import com.dalmemex.client.app.fragment.dialog.ForumInviteDialogFragment;
import com.dalmemex.client.forums.ForumsBaseActivity;
import com.dalmemex.client.forums.data.ForumUser;
import com.dalmemex.provider.ChatsContract;
import com.dalmemex.util.NavigationUtils;

/** Invite opens a chat with the forum user; without a forum session the sign-in reminder shows instead. */
public class InviteCallback implements ForumInviteDialogFragment.OnInviteDialongFinishListener {
    private final ForumsBaseActivity activity;
    private final Context context;
    private final FragmentManager fragmentManager;

    public InviteCallback(ForumsBaseActivity activity, Context context, FragmentManager fragmentManager) {
        this.activity = activity;
        this.context = context;
        this.fragmentManager = fragmentManager;
    }

    @Override
    public void onInviteFinish(ForumUser user, int action) {
        if (TextUtils.isEmpty(ForumsBaseActivity.getAuthToken())) {
            activity.showLoginRemindDialog(context, fragmentManager);
        } else if (user != null && !TextUtils.isEmpty(user.jid) && user.jid.indexOf('@') > 0) {
            int at = user.jid.indexOf('@');
            NavigationUtils.startChatActivity((Activity) context, user.jid.substring(0, at), user.jid.substring(at + 1), ChatsContract.Chats.TYPE_SINGLE_USER_CHAT, "forum");
        }
    }
}
