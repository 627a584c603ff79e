package unnamed;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

import com.dalmemex.client.forums.ForumsMainPage;

/** The post button's fade starts from the opposite alpha. */
public class PostButtonAnimListener extends AnimatorListenerAdapter {
    private final ForumsMainPage page;
    private final float startAlpha;

    public PostButtonAnimListener(ForumsMainPage page, float startAlpha) {
        this.page = page;
        this.startAlpha = startAlpha;
    }

    @Override
    public void onAnimationStart(Animator animation) {
        View footer = ForumsMainPage.getFooterButton(page);
        if (footer != null) {
            footer.setAlpha(startAlpha);
        }
    }
}
