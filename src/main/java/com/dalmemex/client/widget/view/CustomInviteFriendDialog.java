/*
 * A framed invite prompt, inflated from a layout, whose close and action buttons pass taps to an
 * OnInviteFriendListener. setOptionSelected picks a look for a given InviteFriendDialogType: it
 * shows or hides the close button, illustration, title and body, and restyles the action button.
 * The compact looks delegate to setFacebookButton, which asks the FacebookManager for the login
 * state. The manager is stored during construction, so setOptionSelected can be called any time
 * after that. setInviteFriendListener must be called before the user can tap either button.
 */
package com.dalmemex.client.widget.view;

import android.content.Context;
import android.support.annotation.ColorRes;
import android.support.annotation.DrawableRes;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalmemex.R;
import com.dalmemex.client.controller.FacebookManager;
import com.dalmemex.client.widget.ViewUtils;
import com.dalmemex.util.InviteFriendDialogType;

public class CustomInviteFriendDialog extends FrameLayout implements View.OnClickListener {

    private ImageView closeButton;
    private ImageView illustration;
    private TextView titleView;
    private TextView contentView;
    private FrameLayout button;
    private TextView buttonText;
    private View divider;
    private ImageView buttonImage;

    private OnInviteFriendListener listener;

    public CustomInviteFriendDialog(Context context, FacebookManager facebookManager) {
        this(context, null, facebookManager);
    }

    public CustomInviteFriendDialog(Context context, AttributeSet attrs, FacebookManager facebookManager) {
        this(context, attrs, 0, facebookManager);
    }

    public CustomInviteFriendDialog(Context context, AttributeSet attrs, int defStyle, FacebookManager facebookManager) {
        super(context, attrs, defStyle);
        initViews(facebookManager);
    }

    private void initViews(FacebookManager facebookManager) {

        this.facebookManager = facebookManager;
        // The layout is inflated into this frame and attached, so the findViewById calls below
        // search its children.
        LayoutInflater.from(getContext()).inflate(R.layout.widget_invite_friends, this, true);

        closeButton = (ImageView) findViewById(R.id.close_invite_friends);
        illustration = (ImageView) findViewById(R.id.invite_friends_image);
        titleView = (TextView) findViewById(R.id.invite_friends_title);
        contentView = (TextView) findViewById(R.id.invite_friends_content);
        button = (FrameLayout) findViewById(R.id.invite_friends_button);
        buttonText = (TextView) findViewById(R.id.invite_friends_btn_text);
        divider = findViewById(R.id.invite_friends_divider);
        buttonImage = (ImageView) findViewById(R.id.btn_invite_friends_image);

        closeButton.setOnClickListener(this);
        button.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {

        // Only the close and action buttons have this listener, so no other ids arrive here.
        switch (v.getId()) {
            case R.id.close_invite_friends:
                listener.onCloseDialogListener();
                break;

            case R.id.invite_friends_button:
                listener.onInviteFriendsListener();
                break;

            default:
                break;
        }
    }

    /**
     * OPTION_A and every other type, including CONTROL_VERSION and null, get the compact look with
     * only the action button. OPTION_B shows every part, with the illustration and a gradient
     * button. OPTION_C is the same without the illustration, using a flat button and find-friends
     * text.
     */
    public void setOptionSelected(InviteFriendDialogType type) {

        if (type == InviteFriendDialogType.OPTION_A) {

            setCloseVisibility(false);
            setIllustrationVisibility(false);
            setTitleVisibility(false);
            setContentVisibility(false);
            setFacebookButton(facebookManager.isLoggedIn());

        } else if (type == InviteFriendDialogType.OPTION_B) {

            setCloseVisibility(true);
            setIllustrationVisibility(true);
            setTitleVisibility(true);
            setContentVisibility(true);
            setTitleText(R.string.invite_friends_title);
            setContentText(R.string.invite_friends_content);
            setButtonText(R.string.invite_friends_button);
            setButtonTextColor(R.color.white);
            // B and C leave the button's layout params and image untouched; only setFacebookButton
            // changes those.
            setButtonBackground(R.drawable.rounded_button_19dp_fill_gradient);

        } else if (type == InviteFriendDialogType.OPTION_C) {

            setCloseVisibility(true);
            setIllustrationVisibility(false);
            setTitleVisibility(true);
            setContentVisibility(true);
            setTitleText(R.string.invite_friends_title);
            setContentText(R.string.invite_friends_content);
            setButtonText(R.string.find_friends);
            setButtonTextColor(R.color.white);
            setButtonBackground(R.drawable.rounded_button_19dp_fill);

        } else {

            setCloseVisibility(false);
            setIllustrationVisibility(false);
            setTitleVisibility(false);
            setContentVisibility(false);
            setFacebookButton(facebookManager.isLoggedIn());
        }

        setDividerPadding(type);
    }

    private void setCloseVisibility(boolean visible) {
        closeButton.setVisibility(visible ? VISIBLE : GONE);
    }

    private void setIllustrationVisibility(boolean visible) {
        illustration.setVisibility(visible ? VISIBLE : GONE);
    }

    private void setTitleVisibility(boolean visible) {
        titleView.setVisibility(visible ? VISIBLE : GONE);
    }

    private void setContentVisibility(boolean visible) {
        contentView.setVisibility(visible ? VISIBLE : GONE);
    }

    private void setDividerPadding(InviteFriendDialogType type) {

        // Adds 10dp top padding for OPTION_A and CONTROL_VERSION, and none for any other type,
        // including null.
        boolean shouldAddPadding = type == InviteFriendDialogType.OPTION_A || type == InviteFriendDialogType.CONTROL_VERSION;
        int padding = shouldAddPadding ? 10 : 0;
        divider.setPadding(0, ViewUtils.dpToPx(getContext(), padding), 0, 0);
    }

    private void setTitleText(int stringId) {
        titleView.setText(stringId);
    }

    private void setContentText(int stringId) {
        contentView.setText(stringId);
    }

    private void setButtonText(int stringId) {

        // Only the share text gets a leading share icon with a 9dp gap. Any other text clears the
        // compound drawables, so an icon from an earlier look does not stay.
        if (stringId == R.string.share_dalmemex_button) {
            buttonText.setText(stringId);
            buttonText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_share, 0, 0, 0);
            buttonText.setCompoundDrawablePadding(ViewUtils.dpToPx(getContext(), 9f));
        } else {
            buttonText.setText(stringId);
            buttonText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }
    }

    private void setButtonTextColor(@ColorRes int colorId) {
        buttonText.setTextColor(ContextCompat.getColorStateList(getContext(), colorId));
    }

    private void setButtonBackground(@DrawableRes int drawableId) {
        button.setBackground(ContextCompat.getDrawable(getContext(), drawableId));
    }

    private void setButtonImage(@DrawableRes int drawableId) {

        // Resource id 0 removes the image and hides the view.
        if (drawableId == 0) {
            buttonImage.setBackground(null);
        } else {
            buttonImage.setBackground(ContextCompat.getDrawable(getContext(), drawableId));
        }

        buttonImage.setVisibility(drawableId == 0 ? GONE : VISIBLE);
    }

    public void setInviteFriendListener(OnInviteFriendListener listener) {
        this.listener = listener;
    }


    private FacebookManager facebookManager;

    private void setFacebookButton(boolean isFacebookLoggedIn) {

        // Replaces the button's layout params with RelativeLayout ones: full width, 40dp high,
        // with 16dp margins on the left, right and bottom.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, ViewUtils.dpToPx(getContext(), 40f));
        params.setMargins(ViewUtils.dpToPx(getContext(), 16f), 0, ViewUtils.dpToPx(getContext(), 16f), ViewUtils.dpToPx(getContext(), 16f));
        button.setLayoutParams(params);

        // Both branches give the wrapper the same background. Logged-out users get a
        // Facebook-styled find-friends button with an icon image. Logged-in users get a
        // transparent share button with no image, its icon carried in the text.
        if (!isFacebookLoggedIn) {

            findViewById(R.id.dialog_wrapper).setBackgroundColor(
                    ContextCompat.getColor(getContext(), R.color.thirty_munsell));

            setButtonImage(R.drawable.facebook_icon_comic);
            setButtonText(R.string.find_friends);
            setButtonTextColor(R.color.white);
            setButtonBackground(R.drawable.button_fb_5dp_fill);

        } else {

            findViewById(R.id.dialog_wrapper).setBackgroundColor(
                    ContextCompat.getColor(getContext(), R.color.thirty_munsell));

            setButtonImage(0);
            setButtonText(R.string.share_dalmemex_button);
            setButtonTextColor(R.color.manatee);
            setButtonBackground(R.color.transparent);
        }
    }

    public interface OnInviteFriendListener {
        void onCloseDialogListener();
        void onInviteFriendsListener();
    }
}
