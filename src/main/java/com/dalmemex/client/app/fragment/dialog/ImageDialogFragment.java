/*
 * A full-screen dialog that pages through a list of forum images and shows the poster's text,
 * name, icon, and like and comment counts beneath them. newInstance stores the images and comment
 * as JSON strings in the arguments, and onCreate parses them back. onCreateDialog then builds
 * every view through createContentView, which makes this fragment the listener for the pager and
 * all three buttons. Turning a page rewrites the "n/total" counter. The like button disables
 * itself and asks the hosting ForumsBaseActivity to toggle the like; refreshLikeIcon later applies
 * the outcome and re-enables it. onDestroy detaches the listeners and drops every view reference.
 */
package com.dalmemex.client.app.fragment.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalmemex.client.R;
import com.dalmemex.client.app.base.fragment.BaseDialogFragment;
import com.dalmemex.client.forums.ForumsBaseActivity;
import com.dalmemex.client.forums.ForumsCommentPage;
import com.dalmemex.client.forums.ForumsMainPage;
import com.dalmemex.client.forums.data.ForumTopic;
import com.dalmemex.client.forums.data.PosterComment;
import com.dalmemex.client.widget.ForumImagePagerAdapter;
import com.dalmemex.client.widget.ForumsMainAdapter;
import com.dalmemex.util.ImageUtil;
import com.dalmemex.util.Log;
import com.google.gson.Gson;

import java.lang.reflect.Type;
import java.util.ArrayList;

import unnamed.ImageListTypeToken;
import unnamed.PosterCommentTypeToken;

public class ImageDialogFragment extends BaseDialogFragment implements ViewPager.OnPageChangeListener, View.OnClickListener{

    private ForumImagePagerAdapter pagerAdapter;
    private ViewPager viewPager;
    private TextView pageCounterText;
    private TextView bodyText;
    private TextView commentCountText;
    private TextView userNameText;
    private TextView likeCountText;
    private ImageView posterIcon;
    private View closeButton;
    private View commentButton;
    private View likeButton;
    private ImageView likeIcon;

    /**
     * The parsed image list, handed unchanged to ForumImagePagerAdapter in createContentView.
     */
    private ArrayList<ForumTopic.Content> images;
    private PosterComment posterComment;
    /**
     * The page shown when the dialog opens, taken from the "selected_image" argument (default 0).
     */
    private int selectedIndex = 0;

    public ImageDialogFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments arrive as JSON strings written by newInstance. A missing or empty string leaves
        // images or posterComment null.
        Bundle args = getArguments();
        if (args != null) {
            String jsonString = args.getString("images");
            if (!TextUtils.isEmpty(jsonString)) {
                // Gson needs a full generic Type to rebuild an ArrayList of Content, so the type
                // comes from ImageListTypeToken instead of a plain class literal.
                Type collectionType = new ImageListTypeToken(this).getType();
                images = new Gson().fromJson(jsonString, collectionType);
            }

            jsonString = args.getString("poster_comment");
            if (!TextUtils.isEmpty(jsonString)) {
                Type collectionType = new PosterCommentTypeToken(this).getType();
                posterComment = new Gson().fromJson(jsonString, collectionType);
            }

            selectedIndex = args.getInt("selected_image", 0);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A plain Dialog is used instead of an AlertDialog so that the window can be sized
        // directly. Setting MATCH_PARENT in both directions after the content view is set lets the
        // viewer cover the whole screen.
        final Dialog yourDialog = new Dialog(getActivity());
        yourDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        View view = createContentView();
        yourDialog.setContentView(view);

        Drawable d = new ColorDrawable(Color.YELLOW);
        yourDialog.getWindow().setBackgroundDrawable(d);
        yourDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        return yourDialog;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing the adapter and page listener means the pager no longer calls back into this
        // fragment once it is destroyed.
        if (viewPager != null) {
            viewPager.setAdapter(null);
            viewPager.setOnPageChangeListener(null);
            viewPager = null;
        }

        if (closeButton != null) {
            closeButton.setOnClickListener(null);
            closeButton = null;
        }

        if (commentButton != null) {
            commentButton.setOnClickListener(null);
            commentButton = null;
        }

        if (likeButton != null) {
            likeButton.setOnClickListener(null);
            likeButton = null;
        }

        pagerAdapter = null;
        pageCounterText = null;
        bodyText = null;
        commentCountText = null;
        likeCountText = null;
        pageCounterText = null;
        userNameText = null;

        ImageUtil.resetImageView(posterIcon);
        posterIcon = null;
        posterComment = null;
        images.clear();
        images= null;
        likeIcon = null;
    }

    private View createContentView() {
        // The pager adapter and the user name and icon loaders get the application context; only
        // the inflater uses the activity itself.
        Context context = getActivity().getApplicationContext();
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialogfragment_image_viewer, null);
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        pageCounterText = (TextView)view.findViewById(R.id.page_counter_text);

        bodyText = (TextView)view.findViewById(R.id.body_text);
        commentCountText = (TextView)view.findViewById(R.id.comment_count_text);
        userNameText = (TextView)view.findViewById(R.id.user_name_text);
        likeCountText = (TextView)view.findViewById(R.id.like_count_text);
        posterIcon = (ImageView)view.findViewById(R.id.user_icon);

        viewPager = (ViewPager)view.findViewById(R.id.my_view_pager);
        pagerAdapter= new ForumImagePagerAdapter(context, images);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOnPageChangeListener(this);
        // The current item is set before the counter is built, so getCurrentItem reflects
        // selectedIndex. For example, selectedIndex 2 with 5 images shows "3/5".
        viewPager.setCurrentItem(selectedIndex);
        // With exactly one image, the counter is left blank because "1/1" would add nothing.
        if (pagerAdapter.getCount() == 1) {
            pageCounterText.setText("");
        } else {
            pageCounterText.setText((viewPager.getCurrentItem() + 1) + "/" + pagerAdapter.getCount());
        }

        // Without a poster comment, the body, name, icon and count views keep their layout
        // defaults.
        if (posterComment != null) {
            String body = posterComment.body;
            bodyText.setText(body);
            ForumsMainAdapter.loadUserName(posterComment.poster, userNameText, context);
            ForumsMainAdapter.loadUserIcon(posterComment.poster, posterIcon, context);
            likeCountText.setText("" + posterComment.countLike);
            commentCountText.setText("" + posterComment.countComment);
        }
        closeButton = view.findViewById(R.id.cancel_comment_butt);
        closeButton.setOnClickListener(this);

        commentButton = view.findViewById(R.id.reply_button);
        commentButton.setOnClickListener(this);

        likeButton = view.findViewById(R.id.like_button);
        likeButton.setOnClickListener(this);

        likeIcon = (ImageView)view.findViewById(R.id.like_icon);
        // The initial heart follows bLike. A null comment shows the unliked icon.
        likeIcon.setImageResource(posterComment != null && posterComment.bLike ? R.mipmap.icon_like : R.mipmap.icon_unlike);

        return view;
    }

    /**
     * A Bundle cannot hold these objects directly, so each one is written as a JSON string.
     * onCreate reverses this with the matching type tokens.
     */
    public static ImageDialogFragment newInstance(ArrayList<ForumTopic.Content> content, PosterComment posterComment, int selectedImage) {
        ImageDialogFragment imageDialogFragment = new ImageDialogFragment();
        String contentString = new Gson().toJson(content);
        String posterCommentString = new Gson().toJson(posterComment);

        Bundle bundle = new Bundle();
        bundle.putString("images", contentString);
        bundle.putString("poster_comment", posterCommentString);
        bundle.putInt("selected_image", selectedImage);

        imageDialogFragment.setArguments(bundle);
        return imageDialogFragment;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // The null check skips updates after onDestroy has cleared the view. The position is
        // zero-based, so position 0 of 4 pages reads "1/4".
        if (pageCounterText != null) {
            String text = (position + 1) + "/" + pagerAdapter.getCount();
            pageCounterText.setText(text);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onClick(View view) {
        // Routing is by view id, so the three buttons registered in createContentView share this
        // one listener.
        switch (view.getId()) {
            case R.id.cancel_comment_butt: {
                getDialog().dismiss();
            }
            break;

            // On ForumsMainPage, the reply button opens the comment page for this comment's id
            // before dismissing. On ForumsCommentPage it only dismisses, and under any other
            // activity it does nothing.
            case R.id.reply_button: {
                FragmentActivity activity = getActivity();
                if (activity != null) {
                    if (activity instanceof ForumsMainPage) {
                        ((ForumsMainPage)activity).goCommentPage(posterComment.id);
                        getDialog().dismiss();
                    } else if (activity instanceof ForumsCommentPage) {
                        getDialog().dismiss();
                    }
                }
            }
            break;

            case R.id.like_button: {
                FragmentActivity activity = getActivity();
                if (activity != null && activity instanceof ForumsBaseActivity) {
                    // The button stays disabled until refreshLikeIcon runs. The request asks for
                    // the opposite of the current bLike for this forumId.
                    view.setEnabled(false);
                    ((ForumsBaseActivity) activity).likeForum(!posterComment.bLike, posterComment.forumId);
                }
            }
            break;
        }
    }

    /**
     * Applies a like result reported by the host. The counts and icon change only when forumId
     * matches this dialog's comment, but the like button is re-enabled in every case so the
     * earlier disable is always undone.
     */
    public void refreshLikeIcon(int forumId, int likeCount, boolean bLike) {
        Log.d("ImageDialogFragment", "refreshLikeIcon");
        if (posterComment != null && posterComment.forumId == forumId) {
            posterComment.countLike = likeCount;
            posterComment.bLike = bLike;
            if (likeCountText != null) {
                likeCountText.setText(likeCount + "");
            }
            if (likeIcon != null) {
                likeIcon.setImageResource(bLike ? R.mipmap.icon_like : R.mipmap.icon_unlike);
            }
        }
        likeButton.setEnabled(true);
    }
}
