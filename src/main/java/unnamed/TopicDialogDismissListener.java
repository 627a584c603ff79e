package unnamed;

import com.dalmemex.client.app.base.fragment.DialogFragmentInterFace;
import com.dalmemex.client.forums.ForumsMainPage;

/** A dismissed topic dialog is forgotten. */
public class TopicDialogDismissListener implements DialogFragmentInterFace.OnDismissListener {
    private final ForumsMainPage page;

    public TopicDialogDismissListener(ForumsMainPage page) {
        this.page = page;
    }

    @Override
    public void onDismiss() {
        ForumsMainPage.setTopicDialogRef(page, null);
    }
}
