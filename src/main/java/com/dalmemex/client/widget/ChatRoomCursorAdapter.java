/*
 * Shows the rows of a chat from a message cursor in a RecyclerView, in either a plain theme or a
 * comic theme whose theme id starts with "comic". getItemViewType picks a row shell (right, left
 * or notice) from the message origin or, in the comic theme, from the row's position and text
 * length. onCreateViewHolder inflates that shell, and each ChatItemViewHolder then swaps a body
 * layout into its body frame and fills in text, images, voice notes, game moves, URL previews,
 * status icons and date stamps. For text that holds a URL and has no finished preview,
 * UrlPreviewTask fetches the page on a background executor, reads its meta tags and stores the
 * result through MessagesUtils. Click, long-click, retry and seek handlers find their row through
 * view tags, and several helpers reposition the shared mCursor while they read it.
 */
package com.dalmemex.client.widget;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.support.annotation.NonNull;
import android.support.percent.PercentFrameLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dalmemex.R;
import com.dalmemex.client.app.MainApplication;
import com.dalmemex.client.controller.MediaLoaderManager;
import com.dalmemex.client.controller.MediaPlayerManager;
import com.dalmemex.client.controller.ProfileItem;
import com.dalmemex.client.controller.ProfileManager;
import com.dalmemex.client.controller.game.GameManager;
import com.dalmemex.client.emoji.EmojiLoader;
import com.dalmemex.client.model.chat.ChatTheme;
import com.dalmemex.client.model.chat.msg.UrlPreviewData;
import com.dalmemex.client.widget.view.ComicTextBubble;
import com.dalmemex.client.widget.view.ExtendedImageView;
import com.dalmemex.provider.ChatsContract.Messages;
import com.dalmemex.provider.util.DictionaryUtils;
import com.dalmemex.provider.util.GroupsUtils;
import com.dalmemex.provider.util.MessageMediaUtils;
import com.dalmemex.provider.util.MessagesUtils;
import com.dalmemex.provider.util.ProfilesUtils;
import com.dalmemex.service.xmpp.ChatServer;
import com.dalmemex.util.DalmemexStringUtils;
import com.dalmemex.util.CollectionUtils;
import com.dalmemex.util.GsonHelper;
import com.dalmemex.util.ImageUtil;
import com.dalmemex.util.Log;
import com.dalmemex.util.MyDateUtils;
import com.dalmemex.util.regex.UrlPreviewRegexUtils;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

import unnamed.ComicBubbleSpan;

/**
 * Rows are bound by ChatItemViewHolder, an inner class that reads this adapter's colors, sizes,
 * theme and listeners at bind time. Setters such as setSenderVisibility only store a value, so a
 * change shows on the next bind; changeTheme also asks for a full rebind.
 */
public class ChatRoomCursorAdapter extends AbstractCursorRecycleAdapter {
    private static String logTag = ChatRoomCursorAdapter.class.getSimpleName();
    private Context context;
    /**
     * Copied from ChatServer.DEBUG when the class loads. When set, failed send and failed upload
     * rows get a failure label appended to their time text.
     */
    static boolean debugEnabled = ChatServer.DEBUG;

    private LayoutInflater inflater;
    // Colors
    private int otherTextColor;
    /**
     * Text color for the plain theme's other rows.
     */
    private int textColor;
    /**
     * Starting text color for each holder's time label, kept unless a comic system row switches it
     * to timestampColor. The constructor also tints the three status icons with this same color
     * resource.
     */
    private int translucentBlack;
    /**
     * Time label color for comic rows of view type 3.
     */
    private int timestampColor;
    /**
     * Text size handed to ViewUtils.textViewApplyTheme for comic message text. The larger
     * short-text style passes 56 instead.
     */
    private int textSize = 14;
    /**
     * Read once from the application config in the constructor. It is passed to MessagesUtils when
     * the text of group-event and start-chat notices is built.
     */
    private String username;
    // Status icons
    private Drawable receivedIcon;
    private Drawable notSentIcon;
    private Drawable sentIcon;
    /**
     * When true, received rows show the sender's profile name above the bubble. It starts false.
     */
    private boolean senderVisible = false;
    // Icons
    private int iconWidth = 10;
    private int iconHeight = 10;
    /**
     * Given each image and voice row's message id, media id and progress views, so it can drive
     * downloads for them.
     */
    private MediaLoaderManager mediaLoaderManager;
    // Profile manager
    private ProfileManager profileManager;
    /**
     * Read on every bind through isComicTheme, so a theme swapped in by changeTheme applies to
     * rows bound from then on.
     */
    private ChatTheme theme;
    /**
     * avatarSize is for normal comic bubbles and largeAvatarSize for long text. Both, and the tip
     * margins below, are pixel values read from dimension resources.
     */
    private int avatarSize;
    private int largeAvatarSize;
    private int tipMargin;
    private int largeTipMargin;
    private int tipMarginTop;
    private int largeTipMarginTop;
    /**
     * Text color for comic message bubbles, and for comic L-shaped bubbles in particular.
     */
    private int comicDarkGray;
    /**
     * Appended to notice texts and system texts built in the holder.
     */
    private final String nonBreakingSpace;
    /**
     * Indexed directly by the row's comic_bubble_color value, so that column must hold 0 through
     * 11 to match these twelve entries.
     */
    private int[] comicBubbleBackgrounds = {
            R.drawable.comic_bubble_bg_1,
            R.drawable.comic_bubble_bg_2,
            R.drawable.comic_bubble_bg_3,
            R.drawable.comic_bubble_bg_4,
            R.drawable.comic_bubble_bg_5,
            R.drawable.comic_bubble_bg_6,
            R.drawable.comic_bubble_bg_7,
            R.drawable.comic_bubble_bg_8,
            R.drawable.comic_bubble_bg_9,
            R.drawable.comic_bubble_bg_10,
            R.drawable.comic_bubble_bg_11,
            R.drawable.comic_bubble_bg_12
    };
    /**
     * Dot overlays for comic voice, game and short non-special text bubbles. getBubbleDrawable
     * maps a color code to one of these four entries.
     */
    private int[] dotDrawables = {
            R.drawable.uniform_dots_bitmap,
            R.drawable.bottom_shine_bubble_message,
            R.drawable.distant_dots,
            R.drawable.dot_gradient_bitmap
    };
    /**
     * Like dotDrawables with one different second entry. getComicDotDrawable uses it only for
     * short special text bubbles.
     */
    private int[] comicDotDrawables = {
            R.drawable.uniform_dots_bitmap,
            R.drawable.central_shine_5_characters,
            R.drawable.distant_dots,
            R.drawable.dot_gradient_bitmap
    };
    /**
     * Marker strings searched for in game move text. Everything after the first one found is drawn
     * in bold.
     */
    private String gameMoveText;
    private String gameGaveUpText;
    /**
     * Eight icons shown in very short comic text bubbles. The entry is picked from the bubble
     * color code by scaling it by 0.75.
     */
    private int[] emptyIconDrawables = {
            R.drawable.empty_icon1,
            R.drawable.empty_icon2,
            R.drawable.empty_icon3,
            R.drawable.empty_icon4,
            R.drawable.empty_icon5,
            R.drawable.empty_icon6,
            R.drawable.empty_icon7,
            R.drawable.empty_icon8
    };

    /**
     * Longest text, in chars, that still gets an empty icon in a comic bubble. Text with emoji or
     * CJK characters gets half this.
     */
    private int displayIconCount;
    /**
     * Border colors for comic dividers, indexed directly by the row's comic_bubble_color value.
     */
    private int[] borderColors;
    /**
     * Static, so every adapter instance shares it, and each constructor overwrites it from
     * resources. useLStyleBubble compares text length with it.
     */
    private static int textLengthLimit = 140;
    /**
     * Line-break threshold, also static and set from resources. An L bubble needs more breaks than
     * this; a long text needs at least this minus two.
     */
    private static int maxLineBreaks;
    /**
     * Core size 1, maximum 4, and an unbounded queue. A ThreadPoolExecutor only adds threads past
     * its core size when the queue refuses a task, which an unbounded LinkedBlockingQueue never
     * does. So previews are fetched one at a time, in the order they were requested.
     */
    private ThreadPoolExecutor urlPreviewExecutor = new ThreadPoolExecutor(1, 4, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());


    /**
     * The context must be able to return a WindowManager, because the screen metrics are read from
     * the default display before anything else is set up.
     */
    public ChatRoomCursorAdapter(Context context, @NonNull Cursor cursor,
                                 ProfileManager profileManager,
                                 MediaPlayerManager mediaPlayerManager,
                                 MediaLoaderManager mediaLoaderManager,
                                 ChatTheme theme) {
        super(cursor);
        this.nonBreakingSpace = "\u00a0";
        // These metrics give the density used for the icon sizes and are passed to applyDimension
        // below.
        DisplayMetrics metrics = new DisplayMetrics();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
        // Compute the icon height and width from the screen density
        iconHeight = (int) (4.2f * metrics.densityDpi) / 100;
        iconWidth = (int) (5.6f * metrics.densityDpi) / 100;
        this.context = context;
        this.profileManager = profileManager;
        // The public field declared at the end of the class. Voice rows and the play and seek
        // handlers use it.
        this.mMediaPlayerManager = mediaPlayerManager;
        this.mediaLoaderManager = mediaLoaderManager;
        this.inflater = LayoutInflater.from(context);
        this.otherTextColor = ContextCompat.getColor(this.context, R.color.chats_bubbles_other_text_color);
        textColor = ContextCompat.getColor(this.context, R.color.chats_bubbles_text_color);
        translucentBlack = ContextCompat.getColor(this.context, R.color.black_half_transparent);
        timestampColor = ContextCompat.getColor(this.context, R.color.chats_bubbles_system_timestamp_color);
        comicDarkGray = ContextCompat.getColor(this.context, R.color.comic_dark_gray);
        // Read once, so a later change to the configured username is not seen by this adapter.
        this.username = MainApplication.getInstance().getConfig().username;
        receivedIcon = ContextCompat.getDrawable(this.context, R.drawable.received_icon);
        // Sets the bounds that setCompoundDrawables needs, as noted at the field.
        receivedIcon.setBounds(0, 0, iconWidth, iconHeight);
        notSentIcon = ContextCompat.getDrawable(this.context, R.drawable.not_sent_icon);
        notSentIcon.setBounds(0, 0, iconWidth, iconHeight);
        sentIcon = ContextCompat.getDrawable(this.context, R.drawable.sent_icon);
        sentIcon.setBounds(0, 0, iconWidth, iconHeight);
        this.theme = theme;
        // getDimension already returns pixels, and applyDimension with COMPLEX_UNIT_PX returns its
        // value unchanged. The cast then truncates, so 52.5 px becomes 52.
        avatarSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX,
                context.getResources().getDimension(R.dimen.comic_chat_avatar), metrics);

        largeAvatarSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX,
                context.getResources().getDimension(R.dimen.comic_chat_avatar_larger), metrics);

        tipMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX,
                context.getResources().getDimension(R.dimen.comic_tip_margin), metrics);

        largeTipMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX,
                context.getResources().getDimension(R.dimen.comic_tip_margin_larger), metrics);

        tipMarginTop = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX,
                context.getResources().getDimension(R.dimen.comic_tip_margin_top), metrics);

        largeTipMarginTop = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX,
                context.getResources().getDimension(R.dimen.comic_tip_margin_top_larger), metrics);

        gameMoveText = context.getString(R.string.comic_game_move);
        gameGaveUpText = context.getString(R.string.comic_game_gave_up);
        // Limits below come from integer resources, so they can differ by screen configuration.
        displayIconCount = context.getResources().getInteger(R.integer.number_of_display_icon);

        borderColors = context.getResources().getIntArray(R.array.comic_bg_border_color);
        // Overwrites the static field for every instance, as noted at its declaration.
        textLengthLimit = context.getResources().getInteger(R.integer.text_length_of_display_l_bubble_layout);
        maxLineBreaks = context.getResources().getInteger(R.integer.line_break_of_display_l_bubble_layout);

        // SRC_ATOP keeps each icon's own alpha and paints the half-transparent black over its
        // opaque pixels, so all three icons take one tint whatever their source colors.
        receivedIcon.setColorFilter(ContextCompat.getColor(this.context, R.color.black_half_transparent), PorterDuff.Mode.SRC_ATOP);
        notSentIcon.setColorFilter(ContextCompat.getColor(this.context, R.color.black_half_transparent), PorterDuff.Mode.SRC_ATOP);
        sentIcon.setColorFilter(ContextCompat.getColor(this.context, R.color.black_half_transparent), PorterDuff.Mode.SRC_ATOP);
    }

    /**
     * Hands the bind to the holder, which reads the row the cursor is currently on.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, Cursor cursor) {
        Log.d(logTag, "onBindViewHolder position = ", cursor.getPosition());
        ChatItemViewHolder viewHolder = (ChatItemViewHolder) holder;
        viewHolder.bindView(cursor);
    }

    @Override
    protected void onContentChanged() {
    }

    /**
     * Returns 0 when the data is not valid. Otherwise the view type is the row's origin, which
     * getLayoutForType maps to a shell layout. If moveToPosition fails, the defaults stay: origin
     * 0, empty text and layout type -1. Reading the row moves the shared mCursor.
     */
    @Override
    public int getItemViewType(int position) {
        int viewType = 0;
        int origin = 0;
        String bodyText = "";
        int layoutType = -1;
        if (mDataValid) {
            if (mCursor.moveToPosition(position)) {
                origin = mCursor.getInt(mCursor.getColumnIndex("origin"));
                bodyText = mCursor.getString(mCursor.getColumnIndex("body_text"));
                layoutType = mCursor.getInt(mCursor.getColumnIndex("layout_type"));
            }

            // 3 = system message, 1 = sent (right), 2 = received (left)
            if (isComicTheme() && origin != Messages.ORIGIN_SYSTEM) {
                if (position % 2 == 0)
                    if (useLStyleBubble(bodyText, layoutType)) // L Shape
                        origin = 2;
                    else
                        origin = 1;
                else
                    origin = 2;
            }
            viewType = origin;
        }
        return viewType;
    }

    /**
     * Uses the parent's context for inflating, not the adapter's inflater field. The view type is
     * kept in the holder and fixes its colors for the holder's whole life.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int layout = getLayoutForType(viewType);
        View view = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
        ChatItemViewHolder holder = new ChatItemViewHolder(view, viewType);
        return holder;
    }

    /**
     * Type 1 gives a right shell and type 2 a left shell, each in a comic or a plain version. Type
     * 3 gives the comic notice layout in the comic theme. Any other type, including 0, gives
     * chat_item_notify.
     */
    private int getLayoutForType(int type) {
        int layout = R.layout.chat_item_notify;
        boolean isComicTheme = isComicTheme();

        if (1 == type) {
            layout = isComicTheme ? R.layout.chat_item_base_right_comic :
                    R.layout.chat_item_base_right_v2;
        } else if (2 == type) {
            layout = isComicTheme ? R.layout.chat_item_base_left_comic :
                    R.layout.chat_item_base_left_v2;
        } else if (3 == type) {
            if (isComicTheme)
                layout = R.layout.chat_item_notify_comic;
        }
        return layout;
    }

    /**
     * Checks only the prefix of the theme id.
     */
    private boolean isComicTheme() {
        return theme.getThemeId().startsWith("comic");
    }

    /**
     * The first argument is compared with Messages.ORIGIN_REMOTE, but bindMessageView passes the
     * holder's view type here. In the comic theme, layout types 7 and 8 get a URL body facing left
     * or right. Every other case goes to getBodyLayoutForStyle.
     */
    private int getBodyLayout(int origin, int type, String bodyText, int layoutType) {
        int resid;
        boolean isComicTheme = isComicTheme();

        switch (layoutType) {
            // url preview layouts
            case 7:
            // When the comic theme is off, cases 7 and 8 skip the inner break and fall through to
            // default. There the inner switch gives them the plain URL body.
            case 8: {
                if (isComicTheme) {
                    resid = origin == Messages.ORIGIN_REMOTE ? R.layout.chat_item_body_url_left : R.layout.chat_item_body_url_right;
                    break;
                }
            }

            default: {
                if (isComicTheme) {
                    resid = getBodyLayoutForStyle(origin, type, bodyText, isComicTheme, layoutType);
                } else {
                    switch (layoutType) {
                        case 7:
                        case 8: {
                            resid = R.layout.chat_item_body_url;
                            break;
                        }

                        default: {
                            resid = getBodyLayoutForStyle(origin, type, bodyText, isComicTheme, layoutType);
                            break;
                        }
                    }
                }
                break;
            }
        }

        return resid;
    }

    /**
     * Starts from the plain text body, which is kept for any unknown body type and for text in the
     * plain theme. Comic text takes the L layout first, then the larger layout for short special
     * text, then the normal left or right layout. Image, voice and game bodies pick a comic left
     * or right version or the plain one.
     */
    private int getBodyLayoutForStyle(int origin, int type, String bodyText,
                                      boolean isComicTheme, int layoutType) {
        int resid = R.layout.chat_item_body_text;

        if (Messages.TYPE_TEXT == type || Messages.TYPE_PLAIN_TEXT == type) {
            if (isComicTheme) {
                if (useLStyleBubble(bodyText, layoutType))
                    resid = R.layout.chat_item_body_text_comic_l;
                else if (isShortSpecialText(bodyText))
                    resid = origin == Messages.ORIGIN_REMOTE ? R.layout.chat_item_body_text_comic_larger_left : R.layout.chat_item_body_text_comic_larger_right;
                else
                    resid = origin == Messages.ORIGIN_REMOTE ? R.layout.chat_item_body_text_comic_left : R.layout.chat_item_body_text_comic_right;
            }
        } else if (Messages.TYPE_IMAGE == type) {
            resid = isComicTheme ? (origin == Messages.ORIGIN_REMOTE ? R.layout.chat_item_body_image_comic_left : R.layout.chat_item_body_image_comic_right) : R.layout.chat_item_body_image;
        } else if (Messages.TYPE_VOICE_NOTE == type) {
            resid = isComicTheme ? (origin == Messages.ORIGIN_REMOTE ? R.layout.chat_item_body_sound_comic_left : R.layout.chat_item_body_sound_comic_right) : R.layout.chat_item_body_sound;
        } else if (Messages.TYPE_GAME == type) {
            resid = isComicTheme ? (origin == Messages.ORIGIN_REMOTE ? R.layout.chat_item_body_game_comic_left : R.layout.chat_item_body_game_comic_right) : R.layout.chat_item_body_game;
        }

        return resid;
    }

    /**
     * Rebinding everything makes getItemViewType and the body layouts be chosen again under the
     * new theme.
     */
    public void changeTheme(ChatTheme theme) {
        this.theme = theme;
        notifyDataSetChanged();
    }

    public ChatTheme getTheme() {
        return theme;
    }

    /**
     * Only stores the flag. Rows show or hide the sender on their next bind.
     */
    public void setSenderVisibility(boolean visible) {
        senderVisible = visible;
    }

    /**
     * Each callback gets the clicked view, the row's _id and its body_type.
     */
    public interface OnItemClickListener {
        public void onItemClick(View view, long id, int type);
    }

    public interface OnItemLongClickListener {
        public void onItemLongClick(View view, long id, int type);
    }

    public interface OnRetryButtonClickListener {
        public void onRetryButtonClick(View view, long id, int type);
    }

    /**
     * Any listener may be null, and each handler checks for that before calling.
     */
    private OnItemClickListener itemClickListener;
    private OnItemLongClickListener itemLongClickListener;
    private OnRetryButtonClickListener retryButtonClickListener;

    public void setOnItemClickListener(OnItemClickListener listener) {
        itemClickListener = listener;
    }

    public void setOnItemLongClickListener(OnItemLongClickListener listener) {
        this.itemLongClickListener = listener;
    }

    public void setOnRetryButtonClickListener(OnRetryButtonClickListener listener) {
        this.retryButtonClickListener = listener;
    }

    /**
     * Moves the shared mCursor to the position. Returns -1 when the data is not valid or the
     * position cannot be reached. Throws if the body_type column is missing.
     */
    private int getBodyType(int position) {
        int type = -1;
        if (mDataValid && mCursor.moveToPosition(position)) {
            type = mCursor.getInt(mCursor.getColumnIndexOrThrow("body_type"));
        }
        return type;
    }

    /**
     * Reads _id with getInt and widens it to long. Returns -1 when the row cannot be reached.
     */
    private long getCursorId(int position) {
        int cursorId = -1;
        if (mDataValid && mCursor.moveToPosition(position)) {
            cursorId = mCursor.getInt(mCursor.getColumnIndexOrThrow("_id"));
        }
        return cursorId;
    }

    /**
     * Short special text is ASCII only, has no line break and is no longer than a limit that
     * shrinks as '@' and '%' chars appear: 5 with none, 4 with one to three, 3 with four or more.
     * So "hello" qualifies, "@@" qualifies at length 2, and "@@@@%" (5 chars, limit 3) does not.
     * Empty or null text gives false.
     */
    private boolean isShortSpecialText(String text) {
        boolean isShortText = false;
        if (!TextUtils.isEmpty(text)) {
            char[] chars = text.toCharArray();
            int specialHandle = 0;
            int maxLength = 5;

            for (char c : chars) {
                if (c == '@' || c == '%')
                    ++specialHandle;
            }

            if (specialHandle > 0)
                maxLength = 4;

            if (specialHandle >= 4)
                maxLength = 3;

            Log.d(logTag, "displayLargerText -> specialHandle count ", specialHandle, " maxLength =", maxLength);
            isShortText = text.length() <= maxLength && !text.contains("\n") &&
                    DalmemexStringUtils.isASCIIOnly(text);
        }

        return isShortText;
    }

    /**
     * Long text is more than 80 chars or has at least maxLineBreaks − 2 line breaks, and it must
     * also use a plain layout (0, 1 or -1). With maxLineBreaks at 6, a 30-char text with four
     * breaks counts as long. Empty text is never long.
     */
    private boolean isLongText(String bodyText, int layoutType) {
        boolean isLongText = false;
        if (!TextUtils.isEmpty(bodyText)) {
            isLongText = (bodyText.length() > 80 || DalmemexStringUtils.countNumberOfLineBreak(bodyText) >= maxLineBreaks - 2) &&
                    (layoutType == 0 ||
                            layoutType == 1 ||
                            layoutType == -1);
        }

        return isLongText;
    }

    /**
     * The local copy shadows the static limit so the emoji and CJK cut-down does not change the
     * shared field. Text with emoji or CJK characters gets 80% of the limit, rounded: 140 becomes
     * 112. An L bubble then needs length over that limit or more than maxLineBreaks line breaks,
     * and a plain layout type.
     */
    private boolean useLStyleBubble(String bodyText, int layoutType) {
        int textLengthLimit = this.textLengthLimit;
        if (DalmemexStringUtils.containsEmoji(bodyText) || DalmemexStringUtils.containsCJKCharacter(bodyText))
            textLengthLimit = Math.round(this.textLengthLimit * 0.8f);

        Log.d(logTag, "useLStyleTextBubble() -> length =", textLengthLimit);

        boolean useLStyleTextBubble = false;
        if (!TextUtils.isEmpty(bodyText)) {
            useLStyleTextBubble = (bodyText.length() > textLengthLimit ||
                    DalmemexStringUtils.countNumberOfLineBreak(bodyText) > maxLineBreaks) &&
                    (layoutType == 0 ||
                            layoutType == 1 ||
                            layoutType == -1);
        }

        return useLStyleTextBubble;
    }

    /**
     * layoutTypeCode / 4 is whole-number division, and the index is then lowered by one when
     * positive. So codes 0–7 give index 0, 8–11 give index 1, and 12–15 give index 2.
     */
    private int getBubbleDrawable(int layoutTypeCode) {
        int index = Math.round(layoutTypeCode / 4);
        if (index > 0)
            index -= 1;
        return dotDrawables[index];
    }

    /**
     * Uses the same code-to-index mapping as getBubbleDrawable, against the comic dot table.
     */
    private int getComicDotDrawable(int layoutTypeCode) {
        int index = Math.round(layoutTypeCode / 4);
        if (index > 0)
            index -= 1;

        return comicDotDrawables[index];
    }

    /**
     * The fetch and the database write run on the executor thread, so the bind that calls this
     * does not wait for the network.
     */
    private void requestUrlPreview(String bodyText, Long messageId) {
        Log.d(logTag, "getUrlPreview( " + bodyText + ", " + messageId + " )");
        urlPreviewExecutor.execute(new UrlPreviewTask(bodyText, messageId));
    }

    /**
     * Layout types 7 and 8 are the URL preview layouts, so this is true for image rows and URL
     * preview rows.
     */
    private boolean isImageOrUrlType(int bodyType, int layoutType) {
        return bodyType == Messages.TYPE_IMAGE ||
                layoutType == 7 ||
                layoutType == 8;
    }

    /**
     * A static class, so a queued task keeps no reference to the adapter. It keeps only the URL
     * pulled from the text, the message id and the full original text. run() fetches the page,
     * cuts it down to its head section, reads the meta tags and stores a UrlPreviewData for the
     * message through MessagesUtils.updateUrlPreview.
     */
    static class UrlPreviewTask implements Runnable {
        private String url;
        private long messageId;
        private String originalText;

        /**
         * The URL is pulled out of the body text once, here. An empty result makes run() do
         * nothing.
         */
        private UrlPreviewTask(String bodyText, long messageId) {
            this.url = DalmemexStringUtils.extractUrl(bodyText);
            this.messageId = messageId;
            this.originalText = bodyText;
        }

        @Override
        public void run() {
            if (!TextUtils.isEmpty(url)) {
                try {
                    if (!url.startsWith("http"))
                        url = "http://" + url;

                    // Blocks on the network. Connection or HTTP failures throw IOException, which
                    // the outer catch prints, and then nothing is stored for the message.
                    org.jsoup.nodes.Document doc = Jsoup.connect(url).userAgent("Mozilla").get();
                    String htmlContent = doc.toString();

                    try {
                        // The cut runs from "<head" up to and including the '<' of "</head>". If
                        // substring throws, for example because a marker is missing and an index
                        // is -1, the exception is printed and the whole document string is kept.
                        int start = htmlContent.indexOf("<head");
                        int end = htmlContent.indexOf("</head>");
                        htmlContent = htmlContent.substring(start, end + 1);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    htmlContent = UrlPreviewRegexUtils.extendedTrim(htmlContent);

                    // Starts as PENDING. If the trimmed content is empty, no branch below replaces
                    // it, so PENDING is what gets stored.
                    UrlPreviewData urlPreviewData = new UrlPreviewData(UrlPreviewData.Status.PENDING);
                    if (!TextUtils.isEmpty(htmlContent)) {
                        // An empty tag map gives NO_DATA, and a map with no "image" key gives
                        // FAIL_NO_IMAGE. An image that is not a valid URL also gives
                        // FAIL_NO_IMAGE. Only a valid image URL gives SUCCESS.
                        HashMap<String, String> extractedData = extractMetaTags(htmlContent);
                        if (!CollectionUtils.isEmpty(extractedData)) {
                            if (!extractedData.containsKey("image")) {
                                urlPreviewData = new UrlPreviewData(UrlPreviewData.Status.FAIL_NO_IMAGE);
                            } else {
                                String image = extractedData.get("image");
                                if (URLUtil.isValidUrl(image)) {
                                    String title = extractedData.get("title");
                                    // The site's domain name is shown as the website label and
                                    // stands in for the title when the page has none.
                                    String site = DalmemexStringUtils.getDomainName(url);

                                    if (TextUtils.isEmpty(title))
                                        title = site;

                                    // May be null when the head has no matching link element.
                                    String favico = findFaviconUrl(doc);

                                    urlPreviewData = new UrlPreviewData(title, image, site, url, favico,
                                            extractedData.get("description"),
                                            UrlPreviewData.Status.SUCCESS);
                                } else {
                                    urlPreviewData = new UrlPreviewData(UrlPreviewData.Status.FAIL_NO_IMAGE);
                                }
                            }
                        } else {
                            urlPreviewData = new UrlPreviewData(UrlPreviewData.Status.NO_DATA);
                        }
                    }

                    // The original text is stored along with the message id, so the update can be
                    // tied to the text that was fetched.
                    MessagesUtils.updateUrlPreview(MainApplication.getInstance(), messageId, originalText,
                            urlPreviewData);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Each "<meta ...>" match is tested on a lower-cased copy, so the attribute matching
         * ignores case, while the content is read from the original text. Each tag fills at most
         * one key, tested in order: url, title, description, image. Both Open Graph "property" and
         * plain "name" forms count, in double or single quotes. A later tag for the same key
         * overwrites an earlier one. For example, <meta property="og:title" content="Hi"> sets
         * title to "Hi".
         */
        private HashMap<String, String> extractMetaTags(String htmlData) {
            HashMap<String, String> map = new HashMap<>();

            for (String html : UrlPreviewRegexUtils.pregMatchAll(htmlData, "<meta(.*?)>", 1)) {
                // match on the lower-cased tag, but extract the content from the original
                String lowerHtml = html.toLowerCase();
                if (lowerHtml.contains("property=\"og:url\"") || lowerHtml.contains("property='og:url'") ||
                        lowerHtml.contains("name=\"url\"") || lowerHtml.contains("name='url'"))
                    putIfNotEmpty(map, "url", extractMetaContent(html));
                else if (lowerHtml.contains("property=\"og:title\"") || lowerHtml.contains("property='og:title'") ||
                        lowerHtml.contains("name=\"title\"") || lowerHtml.contains("name='title'"))
                    putIfNotEmpty(map, "title", extractMetaContent(html));
                else if (lowerHtml.contains("property=\"og:description\"") || lowerHtml.contains("property='og:description'") ||
                        lowerHtml.contains("name=\"description\"") || lowerHtml.contains("name='description'"))
                    putIfNotEmpty(map, "description", extractMetaContent(html));
                else if (lowerHtml.contains("property=\"og:image\"") || lowerHtml.contains("property='og:image'") ||
                        lowerHtml.contains("name=\"image\"") || lowerHtml.contains("name='image'"))
                    putIfNotEmpty(map, "image", extractMetaContent(html));
            }

            return map;
        }

        private String findFaviconUrl(Document document) {
            Element head = document.head();
            String favico = null;
            Element doc = head.select("link[href~=.*\\.(ico|png)]").first();
            if (doc != null) {
                favico = doc.attr("href");
                Log.d(logTag, "before element =>", favico);
                if (!TextUtils.isEmpty(favico) && !favico.startsWith("http")) {
                    // An href with one of these domain endings is treated as protocol-relative and
                    // only gets a scheme. Any other href is resolved against the document's base
                    // URI.
                    if (favico.contains(".com") || favico.contains(".net") || favico.contains(".org") || favico.contains(".edu")) {
                        favico = "http:" + favico;
                    } else {
                        favico = doc.absUrl("href");
                    }
                }
                Log.d(logTag, "after process element =>", favico);
            }

            return favico;
        }

        /**
         * Empty and null values are never stored, so the callers can test keys with containsKey.
         */
        private void putIfNotEmpty(HashMap<String, String> map, String key, String value) {
            if (!TextUtils.isEmpty(value)) {
                map.put(key, value);
            }
        }

        /**
         * Takes only the first double-quoted content value. Parsing it with Jsoup and reading its
         * text removes any markup and decodes entities, so "A &amp; B" becomes "A & B".
         */
        private String extractMetaContent(String htmlMetaTag) {
            String data = UrlPreviewRegexUtils.pregMatch(htmlMetaTag, "content=\"(.*?)\"", 1);
            return stripHtml(data);
        }

        private String stripHtml(String htmlString) {
            Document document = Jsoup.parse(htmlString);
            return document.text();
        }
    }

    /**
     * A non-static inner class, so it reads the adapter's colors, sizes, theme and handlers
     * directly. bodyLayoutRes remembers which body layout is in the frame, so a rebind can keep
     * it. layoutType, avatarSizeInUse and avatarSpaceSize are set during bindMessageView and read
     * later in the same bind. That makes the order of steps there matter.
     */
    class ChatItemViewHolder extends RecyclerView.ViewHolder {

        /**
         * 0 means no body is inflated yet. Otherwise it is the layout resource of the body in the
         * frame now.
         */
        private int bodyLayoutRes;
        private ImageView playButton;
        private SeekBar seekBar;
        private Button downloadButton;
        private TextView durationView;
        /**
         * Set from the cursor in bindMessageView before bindBody runs, because applyComicMargin
         * and getAvatarSize read it.
         */
        private int layoutType;
        /**
         * Set by applyComicMargin and later used to size the avatar space, divider and dot overlay
         * in the same bind.
         */
        private int avatarSizeInUse;

        /**
         * These public fields are read by the voice and long-click handlers through the holder
         * stored as a view tag.
         */
        public int bodyType;

        public long messageId = 0;
        public long mediaId = 0;
        private int origin = 0;
        public int viewType = 0;
        private TextView dateStamp;
        private View statusIcon;
        private View backdrop;
        private TextView timeView;
        private TextView senderView;
        private ImageSpan emojiImageSpan;
        /**
         * Created anew for text and game rows by bindClickListeners and kept afterwards. Its color
         * is 0, so it is a fully transparent rectangle. Its width is set from the time text, and
         * emojiImageSpan wraps it.
         */
        private ShapeDrawable bubbleBackground;
        private ExtendedImageView avatars;
        /**
         * Only set when an L bubble is used. It is the avatar size minus 50 px.
         */
        private int avatarSpaceSize;
        private int bubbleTextColor;
        private int textColorInUse;

        /**
         * Text colors are fixed here, from the theme at creation time. In the plain theme, view
         * type 2 gets otherTextColor and other types get textColor. In the comic theme bubbles use
         * comicDarkGray, and type 3 rows switch their time color to timestampColor.
         */
        private ChatItemViewHolder(View itemView, int viewType) {
            super(itemView);
            dateStamp = (TextView) itemView.findViewById(R.id.datestamp);
            statusIcon = itemView.findViewById(R.id.status_icon);
            backdrop = itemView.findViewById(R.id.backdrop);
            senderView = (TextView) itemView.findViewById(R.id.sender);
            avatars = (ExtendedImageView) itemView.findViewById(R.id.avatars);
            timeView = (TextView) itemView.findViewById(R.id.time);
            this.viewType = viewType;
            this.textColorInUse = translucentBlack;
            if (!isComicTheme()) {
                this.bubbleTextColor = viewType == 2 ?
                        otherTextColor : textColor;
            } else {
                this.bubbleTextColor = comicDarkGray;
                if (viewType == 3) {
                    this.textColorInUse = timestampColor;
                }
            }
        }

        /**
         * Notices (start-chat and group-event types) are drawn as control text. Other type 3 rows
         * are drawn as system messages, and everything else as a message bubble. After that the
         * date stamp is decided. That step moves the cursor back one row, so it must stay last.
         */
        private void bindView(Cursor cursor) {
            origin = cursor.getInt(cursor.getColumnIndex("origin"));
            messageId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
            bodyType = cursor.getInt(cursor.getColumnIndexOrThrow("body_type"));
            // Group-created rows are dated by the group's creation time, not by sent_time.
            Date date = getMessageDate(bodyType, cursor);
            // from_jid_id is a dictionary key, which DictionaryUtils turns into the sender's jid
            // string.
            String jid = DictionaryUtils.getWord(context,
                    cursor.getLong(cursor.getColumnIndexOrThrow("from_jid_id")));
            String text = cursor.getString(cursor.getColumnIndexOrThrow("body_text"));
            String timeStamp;
            if (MyDateUtils.isSameDay(date)) {
                timeStamp = context.getString(R.string.today);
            } else {
                timeStamp = MyDateUtils.getDateString(context, date);
            }
            // Group event and start-chat types are checked before the view type, so they render as
            // control text even on a type-3 row.
            if (isNotifyType(bodyType)) {
                bindControlView(jid, text, bodyType);
            } else if (3 == viewType) {
                bindSystemMessage(jid, text, bodyType, date);
            } else {
                bindMessageView(bodyType, cursor, date);
            }

            // Only layouts that contain a datestamp view get one. The stamp is hidden first so a
            // reused holder does not keep a stamp from its previous row.
            if (dateStamp != null) {
                boolean showDateStamp = false;

                if (isComicTheme()) {
                    ViewUtils.textViewApplyTheme(context, dateStamp, theme.getFontsTypeFaceSystem(), 0, -999, 0);
                }

                dateStamp.setVisibility(View.GONE);

                // This moves the shared cursor back one row, so no code after this point may read
                // the current row from it. The stamp shows when the previous row is on another
                // calendar day or is a start-chat message. The first row shows a stamp unless it is
                // itself a start-chat message.
                if (cursor.moveToPrevious()) {
                    Date compareDates = getMessageDate(cursor.getInt(cursor.getColumnIndexOrThrow("body_type")), cursor);
                    if (MyDateUtils.getDateAtMidnight(compareDates).compareTo(MyDateUtils.getDateAtMidnight(date)) == 0 && !isStartChatType(cursor.getInt(cursor.getColumnIndex("body_type"))))
                        showDateStamp = false;
                    else {
                        showDateStamp = true;
                        if (MyDateUtils.isSameDay(date)) {
                            dateStamp.setText(timeStamp);
                        } else {
                            dateStamp.setText(timeStamp);
                        }
                    }
                } else if (false == isStartChatType(bodyType)) {
                    showDateStamp = true;
                    dateStamp.setText(timeStamp);
                }

                if (showDateStamp) {
                    dateStamp.setVisibility(View.VISIBLE);
                }
            }
        }

        /**
         * A holder with no body inflates one into body_frame. A holder whose body differs from the
         * new one clears the frame and inflates the new body, after releasing the old plain-theme
         * image body's bitmap. An equal body is kept as it is. Inflating with a null root drops
         * the body's root layout attributes, so FrameLayout defaults apply.
         */
        private void bindBody(Cursor cursor, int bodyType, int bodyLayoutRes, String bodyText) {
            Log.d(logTag, "last body resid = ", this.bodyLayoutRes, " body resid = ", bodyLayoutRes);
            FrameLayout frameLayout = (FrameLayout) itemView.findViewById(R.id.body_frame);
            if (0 == this.bodyLayoutRes) {
                frameLayout.addView(inflater.inflate(bodyLayoutRes, null, false));
            } else if (this.bodyLayoutRes != bodyLayoutRes) {
                if (this.bodyLayoutRes == R.layout.chat_item_body_image) {
                    ImageView imageView = (ImageView) itemView.findViewById(R.id.image);
                    ImageUtil.resetImageViewAndRecycle(imageView);
                }
                // removeAllViewsInLayout skips the layout request, and the addView that follows
                // requests one.
                frameLayout.removeAllViewsInLayout();
                frameLayout.addView(inflater.inflate(bodyLayoutRes, null, false));
            }

            // Comic rows get their avatar and spacing sized to match the text. Plain non-image
            // rows get the sent or received bubble drawable on the backdrop.
            if (isComicTheme()) {
                Log.e(logTag, " reused shell apply margin");
                applyComicMargin(bodyType, bodyText);
            } else if (bodyType != Messages.TYPE_IMAGE) {
                backdrop.setBackgroundResource(getBubbleBackground(cursor, viewType));
            }
        }

        /**
         * Sets the avatar to the normal or large comic size. For L bubbles it also sizes
         * avatar_space 50 px smaller than the avatar, so a 200 px avatar gives a 150 px space.
         * Needs layoutType from the current row to be set already.
         */
        private void applyComicMargin(int bodyType, String bodyText) {
            avatarSizeInUse = getAvatarSize(bodyType, bodyText);
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) avatars.getLayoutParams();
            layoutParams.width = avatarSizeInUse;
            layoutParams.height = avatarSizeInUse;
            avatars.requestLayout();
            Log.d(logTag, "applyComicModeMargin()");
            if (useLStyleBubble(bodyText, layoutType)) {
                View avatarSpace = itemView.findViewById(R.id.avatar_space);
                ViewGroup.MarginLayoutParams spaceLayoutParams = (ViewGroup.MarginLayoutParams) avatarSpace.getLayoutParams();
                avatarSpaceSize = avatarSizeInUse - 50;
                spaceLayoutParams.width = avatarSpaceSize;
                spaceLayoutParams.height = avatarSpaceSize;
                avatarSpace.requestLayout();
            }
        }

        /**
         * Only text rows can get the large avatar, and only when isLongText holds. All other body
         * types use the adapter's normal avatar size.
         */
        private int getAvatarSize(int bodyType, String bodyText) {
            int avatarSize = 0;
            switch (bodyType) {
                case Messages.TYPE_TEXT:
                case Messages.TYPE_PLAIN_TEXT: {
                    avatarSize = isLongText(bodyText, layoutType) ? largeAvatarSize : ChatRoomCursorAdapter.this.avatarSize;
                    break;
                }

                default: {
                    avatarSize = ChatRoomCursorAdapter.this.avatarSize;
                    break;
                }
            }

            return avatarSize;
        }

        private Date getMessageDate(int bodyType, Cursor cursor) {
            Date messageDate;
            // group info messages are dated by the group's creation
            if (bodyType == Messages.TYPE_GROUP_CREATED) {
                String groupUUID = DictionaryUtils.getWord(context, cursor.getLong(cursor.getColumnIndexOrThrow("group_uuid_id")));
                long createdDate = GroupsUtils.getCreatedDate(context, groupUUID);
                messageDate = new Date(createdDate);
            } else {
                // sent_time holds epoch milliseconds. The date-stamp check also calls this for the
                // previous row.
                messageDate = new Date(cursor.getLong(cursor.getColumnIndexOrThrow("sent_time")));
            }

            return messageDate;
        }

        /**
         * The cursor argument is not read. View type 2 gets the grey received bubble, and any
         * other type gets the blue sent bubble.
         */
        private int getBubbleBackground(Cursor cursor, int viewType) {
            int backgroundResid;
            if (2 == viewType) {
                backgroundResid = R.drawable.others_bubble_grey;
            } else {
                backgroundResid = R.drawable.my_bubble_blue;
            }
            return backgroundResid;
        }

        /**
         * Notices cover both start-chat and group-event types, and bindView checks for them before
         * the view type.
         */
        private boolean isNotifyType(int bodyType) {
            return isStartChatType(bodyType) || isGroupEventType(bodyType);
        }

        private boolean isStartChatType(int bodyType) {
            // Start-chat types are 145–146 inclusive.
            return bodyType >= Messages.TYPE_START_SINGLE_CHAT && bodyType <= Messages.TYPE_START_SUBSCRIPTION_CHAT;
        }

        /**
         * Group event types are 99–108 inclusive. This range includes 100, which getMessageDate
         * dates by group creation.
         */
        private boolean isGroupEventType(int bodyType) {
            return bodyType >= Messages.TYPE_GROUP_RANGE_BEGIN &&
                    bodyType <= Messages.TYPE_GROUP_RANGE_END;
        }

        /**
         * Group events build their text from username, jid and the stored text. Start-chat notices
         * build it from username and jid only. A non-breaking space is added at the end of both.
         */
        private void bindControlView(String jid, String text, int type) {
            Log.d(logTag, "bindControlView type = " + type);
            TextView textView = (TextView) itemView.findViewById(R.id.text);
            String bodyText;
            if (isGroupEventType(type))
                bodyText = MessagesUtils.getGroupMessage(context, username, type, jid, text, false) + nonBreakingSpace;
            else
                bodyText = MessagesUtils.getSingleChatMessage(context, username, type, jid) + nonBreakingSpace;

            if (isComicTheme()) {
                ViewUtils.textViewApplyTheme(context, textView, theme.getFontsTypeFaceSystem(), 0,
                        -999, 0);
            }
            if (textView != null) {
                Log.d(logTag, "bodyText = ", bodyText);
                ViewUtils.setEmojiText(textView, bodyText);
            }
        }

        /**
         * A game row whose view type is 3 shows a rendered game start message. Its name is empty
         * when the jid is empty. Any other system row shows only its date, followed by a
         * non-breaking space.
         */
        private void bindSystemMessage(String jid, String text, int type, Date messageTime) {
            Log.d(logTag, "bindSystemMessageView type = " + type);
            TextView textView = (TextView) itemView.findViewById(R.id.text);

            if (isComicTheme()) {
                ViewUtils.textViewApplyTheme(context, textView, theme.getFontsTypeFaceSystem(), 0,
                        -999, 0);
            }

            switch (type) {
                // game start
                case Messages.TYPE_GAME: {
                    String name = TextUtils.isEmpty(jid) ? "" : ProfilesUtils.getDisplayName(context, jid);
                    String message = GameManager.renderStartMessage(context, name, text) + nonBreakingSpace;
                    if (textView != null) {
                        ViewUtils.setEmojiText(textView, message);
                    }
                    break;
                }

                default: {
                    if (textView != null) {
                        textView.setText(MyDateUtils.getDateString(context, messageTime) + nonBreakingSpace);
                    }
                    break;
                }
            }
        }

        /**
         * The steps run in a fixed order. First the body layout is chosen and inflated. Then the
         * listeners are bound, which creates the transparent span drawable. Then come the time,
         * status, sender and avatar, and last the body content for each type.
         */
        private void bindMessageView(int bodyType, Cursor cursor, Date date) {
            String text = cursor.getString(cursor.getColumnIndexOrThrow("body_text"));
            String jid = DictionaryUtils.getWord(context,
                    cursor.getLong(cursor.getColumnIndexOrThrow("from_jid_id")));
            // comic_bubble_color indexes comicBubbleBackgrounds, borderColors and the dot tables,
            // so it has to stay within their sizes.
            int layoutTypeCode = cursor.getInt(cursor.getColumnIndex("comic_bubble_color"));
            layoutType = cursor.getInt(cursor.getColumnIndex("layout_type"));
            if (isComicTheme()) {
                View background = itemView.findViewById(R.id.background);
                int index = cursor.getInt(cursor.getColumnIndex("comic_bubble_color"));
                int bubbleDrawableId = comicBubbleBackgrounds[index];
                background.setBackgroundResource(bubbleDrawableId);
            }

            // body layout re-use
            int bodyLayoutRes = getBodyLayout(viewType, bodyType, text, layoutType);
            bindBody(cursor, bodyType, bodyLayoutRes, text);
            // Stored only after bindBody, so bindBody can compare the previous body layout with
            // the new one.
            this.bodyLayoutRes = bodyLayoutRes;

            // Must run before the text branches below, because it creates bubbleBackground and
            // emojiImageSpan for text and game rows.
            bindClickListeners(cursor.getPosition(), bodyType);

            int status = cursor.getInt(cursor.getColumnIndexOrThrow("status"));
            // Looked up again because the body swap can change what the item view holds.
            timeView = (TextView) itemView.findViewById(R.id.time);
            if (timeView != null) {
                String timeViewText = MyDateUtils.getTimeString(context, date) + " ";
                timeView.setText(timeViewText);
            }

            // The status icon is hidden, then shown again only for local messages whose send or
            // upload failed. Tapping it goes to retryClickHandler.
            if (statusIcon != null) {
                statusIcon.setVisibility(View.GONE);
                if (Messages.ORIGIN_LOCAL == origin) {
                    switch (status) {
                        // send failed, upload failed
                        case Messages.STATUS_SEND_FAILED:
                        case Messages.STATUS_UPLOAD_FAILED:
                            statusIcon.setVisibility(View.VISIBLE);
                            break;

                        default:
                            break;
                    }
                }
            }

            Log.d(logTag, "bindMessageView Messages.STATUS = " + status);
            // Shows a trailing icon by status: received for acked, sent for sent, and not-sent for
            // pending, sending, ready-to-upload and uploading. The icons carry the bounds set in
            // the constructor.
            switch (status) {
                case Messages.STATUS_READ:
                    timeView.setCompoundDrawables(null, null, null, null);
                    break;
                case Messages.STATUS_NEW:
                    timeView.setCompoundDrawables(null, null, null, null);
                    break;
                case Messages.STATUS_ACKED:
                    timeView.setCompoundDrawables(null, null, receivedIcon, null);
                    break;
                case Messages.STATUS_PENDING:
                    timeView.setCompoundDrawables(null, null, notSentIcon, null);
                    break;
                case Messages.STATUS_SENDING:
                    timeView.setCompoundDrawables(null, null, notSentIcon, null);
                    break;
                case Messages.STATUS_SENT:
                    timeView.setCompoundDrawables(null, null, sentIcon, null);
                    break;
                // send failed
                case Messages.STATUS_SEND_FAILED:
                    // Failure labels are appended to the time text only in debug builds. Failed
                    // rows otherwise rely on the status icon.
                    if (debugEnabled) {
                        timeView.setText(timeView.getText() + " " + context.getString(R.string.send_failed));
                    }
                    timeView.setCompoundDrawables(null, null, null, null);
                    break;
                case Messages.STATUS_READY_TO_UPLOAD:
                    timeView.setCompoundDrawables(null, null, notSentIcon, null);
                    break;
                case Messages.STATUS_UPLOADING:
                    timeView.setCompoundDrawables(null, null, notSentIcon, null);
                    break;
                // upload failed
                case Messages.STATUS_UPLOAD_FAILED:
                    if (debugEnabled) {
                        timeView.setText(timeView.getText() + " " + context.getString(R.string.upload_failed));
                    }
                    timeView.setCompoundDrawables(null, null, null, null);
                    break;

                default:
                    timeView.setCompoundDrawables(null, null, null, null);
            }

            if (timeView != null) {
                if (isComicTheme()) {
                    ViewUtils.textViewApplyTheme(context, timeView, theme.getFontsTypeFace(), 0, textColorInUse, 0);
                }

                // Width is the time text plus four spaces, measured in the time label's paint, and
                // height is 20 px. This drawable is the transparent image put at the end of the
                // message text below, so it holds a blank area about as wide as the time label.
                if (bubbleBackground != null) {
                    bubbleBackground.setBounds(0, 0, (int) timeView.getPaint().measureText(timeView.getText() + "    "), 20);
                }
            }

            // The sender line is hidden first so reused holders start clean. For received rows,
            // when senderVisible is set, it is shown with the emojified profile name, or with the
            // unnamed-contact text when that name is empty. If no profile is found, it shows with
            // no text.
            if (senderView != null) {
                senderView.setVisibility(View.GONE);
            }

            ProfileItem profile = profileManager.getProfile(jid, ProfileItem.UserIdType.jid);
            if (senderVisible && senderView != null) {
                if (Messages.ORIGIN_REMOTE == origin) {
                    senderView.setText(null);
                    senderView.setVisibility(View.VISIBLE);

                    if (profile != null) {
                        SpannableStringBuilder name = EmojiLoader.getInstance(context).emojify(profile.getProfileName(), senderView);
                        if (!TextUtils.isEmpty(name)) {
                            senderView.setText(name);
                            senderView.setVisibility(View.VISIBLE);
                        } else {
                            senderView.setText(R.string.unnamed_contact);
                        }
                    }
                }
            }

            if (avatars != null) {
                boolean isComicTheme = isComicTheme();
                // The comic_avatar column wins. The profile thumbnail is used only when that
                // column is empty.
                String avatarUrl = cursor.getString(cursor.getColumnIndex("comic_avatar"));
                if (TextUtils.isEmpty(avatarUrl)) {
                    if (profile != null) avatarUrl = profile.getThumbnailUrl();
                }

                if (!TextUtils.isEmpty(avatarUrl)) {
                    if (!isComicTheme) {
                        // In the plain theme, game rows show the avatar center-cropped and other
                        // rows show it cropped to a circle.
                        ExtendedImageView.MyScaleType scaleType = bodyType == Messages.TYPE_GAME ?
                                ExtendedImageView.MyScaleType.CENTER_CROP :
                                ExtendedImageView.MyScaleType.CROP_CIRCLE;
                        avatars.changeScaleType(scaleType);
                    } else {
                        // In the comic theme, image and URL preview rows give the avatar a border
                        // background, and other rows clear it.
                        int avatarBg = isImageOrUrlType(bodyType, layoutType) ?
                                R.drawable.comic_url_preview_border :
                                0;
                        avatars.setBackgroundResource(avatarBg);
                    }

                    avatars.load(avatarUrl);
                } else {
                    int errorDrawable = isComicTheme ?
                            R.drawable.ic_action_person :
                            R.drawable.ic_action_person_circle;
                    avatars.setImageResource(errorDrawable);
                }
            }

            backdrop.setVisibility(View.VISIBLE);
            // The overlay layer for the comic dot pattern. Only comic branches below use it.
            View bubbleDot = itemView.findViewById(R.id.bg_over_layer);

            Log.i(logTag, "bindMessageView");
            Log.d(logTag, "bindMessageView body type = " + bodyType);
            switch (bodyType) {
                case Messages.TYPE_TEXT:
                case Messages.TYPE_PLAIN_TEXT: {
                    TextView textView;
                    SpannableStringBuilder bodyText = new SpannableStringBuilder(text);

                    // Plain text layouts (0, 1, -1) are bound as bubbles. Layout types 7 and 8 are
                    // bound as URL previews, and any other layout type leaves the body untouched.
                    if (layoutType == 0 ||
                            layoutType == 1 ||
                            layoutType == -1) {

                        textView = (TextView) itemView.findViewById(R.id.text);
                        boolean useLStyle = useLStyleBubble(text, layoutType);

                        if (timeView != null && bubbleBackground != null) {
                            // Two spaces go at the end, and the last one is replaced by the
                            // transparent image span to hold room for the time label.
                            bodyText.append("  ");
                            bodyText.setSpan(emojiImageSpan, bodyText.length() - 1, bodyText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }

                        if (isComicTheme()) {
                            if (useLStyle) {
                                ComicTextBubble lShapeBubble = (ComicTextBubble) itemView.findViewById(R.id.l_shape);
                                // Direction 0 is used for left (received-side) shells and 1 for
                                // right ones.
                                int direction = viewType == 2 ? 0 : 1;
                                lShapeBubble.drawShape(avatarSpaceSize, direction);

                                float fontSpacing = textView.getPaint().getFontSpacing();
                                // How many text lines fit beside the avatar space. For example, a
                                // 150 px space with 40 px font spacing gives round(3.75) = 4.
                                int numberOfLineBreaks = Math.round(avatarSpaceSize / fontSpacing);

                                bodyText.setSpan(new ComicBubbleSpan(numberOfLineBreaks, avatarSpaceSize + 1), 0, bodyText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                ViewUtils.textViewApplyTheme(context, textView,
                                        theme.getFontsTypeFace(), 0, comicDarkGray, textSize);
                                ViewUtils.setEmojiText(textView, bodyText);

                                // for url
                                if (DalmemexStringUtils.containUrl(text)) {
                                    UrlPreviewData urlPreviewData = GsonHelper.fromJson(cursor.getString(cursor.getColumnIndex("additional_info")), UrlPreviewData.class);
                                    if (urlPreviewData == null || urlPreviewData.getStatus() == UrlPreviewData.Status.PENDING) {
                                        requestUrlPreview(text, messageId);
                                    }
                                }
                            } else {
                                // Non-L bubbles size avatar_space to the full avatar.
                                View imageSpace = itemView.findViewById(R.id.avatar_space);
                                imageSpace.getLayoutParams().height = avatarSizeInUse;
                                imageSpace.getLayoutParams().width = avatarSizeInUse;

                                View tip = itemView.findViewById(R.id.tip);

                                // Received shells move the tip from the left and others from the
                                // right, and both use the top margin. Long text uses the larger
                                // margins.
                                if (tip != null) {
                                    ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) tip.getLayoutParams();
                                    boolean isLongText = isLongText(text, layoutType);
                                    if (viewType == 2) {
                                        int leftMargin = isLongText ? largeTipMargin : tipMargin;
                                        int topMargin = isLongText ? largeTipMarginTop : tipMarginTop;
                                        layoutParams.setMargins(leftMargin, topMargin, 0, 0);
                                    } else {
                                        int topMargin = isLongText ? largeTipMarginTop : tipMarginTop;
                                        int rightMargin = isLongText ? largeTipMargin : tipMargin;
                                        layoutParams.setMargins(0, topMargin, rightMargin, 0);
                                    }
                                }

                                int textLength = text.length();
                                int visibility = View.VISIBLE;
                                View divider = itemView.findViewById(R.id.divider);
                                View dividerBorder = itemView.findViewById(R.id.divider_border);
                                // Divider and border match the avatar height so they line up with
                                // it.
                                divider.getLayoutParams().height = avatarSizeInUse;
                                dividerBorder.getLayoutParams().height = avatarSizeInUse;
                                ImageView emptyIcon = (ImageView) itemView.findViewById(R.id.empty_icon);

                                // handle special text style
                                if (isShortSpecialText(text)) {
                                    int color = ContextCompat.getColor(context, R.color.white);
                                    ViewUtils.textViewApplyTheme(context, textView, theme.getFontsTypeFaceSpecial(), 0, color, 56);

                                    textView.setText(text);
                                    visibility = View.GONE;
                                    divider.setBackgroundColor(theme.getMainThemeColor().getColor(context));
                                    dividerBorder.setBackground(new ColorDrawable(borderColors[layoutTypeCode]));
                                    bubbleDot.setBackgroundResource(getComicDotDrawable(layoutTypeCode));
                                } else {

                                    ViewUtils.textViewApplyTheme(context, textView,
                                            theme.getFontsTypeFace(), 0, bubbleTextColor, textSize);
                                    ViewUtils.setEmojiText(textView, bodyText);
                                    textView.setBackgroundResource(0); // remove the background

                                    if (DalmemexStringUtils.containUrl(text)) {
                                        UrlPreviewData urlPreviewData = GsonHelper.fromJson(cursor.getString(cursor.getColumnIndex("additional_info")), UrlPreviewData.class);
                                        if (urlPreviewData == null ||
                                                urlPreviewData.getStatus() == UrlPreviewData.Status.PENDING) {
                                            requestUrlPreview(text, messageId);
                                        }
                                    }

                                    Log.d(logTag, "NUM_OF_TEXT_DISPLAY_EMPTY_ICON = ", displayIconCount);
                                    // The empty icon appears only for very short text. The limit
                                    // is displayIconCount for plain text and half of it, in
                                    // whole-number division, for emoji or CJK text. With a count
                                    // of 9, that gives 9 and 4.
                                    if (textLength <= (!DalmemexStringUtils.containsEmoji(text) &&
                                            !DalmemexStringUtils.containsCJKCharacter(text) ?
                                            displayIconCount : displayIconCount / 2)) {
                                        divider.setBackgroundColor(theme.getMainThemeColor().getColor(context));
                                        dividerBorder.setBackground(new ColorDrawable(borderColors[layoutTypeCode]));
                                        dividerBorder.setVisibility(View.VISIBLE);
                                        emptyIcon.setVisibility(View.VISIBLE);

                                        // The code is scaled by 0.75, rounded, and lowered by one
                                        // when positive. Code 5 gives round(3.75) = 4, so index 3.
                                        // Code 11 gives 8, so index 7, the last icon.
                                        int i = Math.round(layoutTypeCode * 0.75f);
                                        int index = i > 0 ? i - 1 : i;
                                        emptyIcon.setImageResource(emptyIconDrawables[index]);
                                    } else {
                                        if (divider != null) {
                                            dividerBorder.setVisibility(View.GONE);
                                        }

                                        if (emptyIcon != null) {
                                            emptyIcon.setVisibility(View.GONE);
                                        }
                                    }

                                    // Long text gets the wide dot pattern, and other text gets the
                                    // dot drawable picked from the bubble color code.
                                    bubbleDot.getLayoutParams().height = avatarSizeInUse;
                                    bubbleDot.setBackgroundResource(
                                            isLongText(text, layoutType) ?
                                                    R.drawable.bm_distant_dots_pattern :
                                                    getBubbleDrawable(layoutTypeCode));
                                }

                                // The tip is hidden only for short special text.
                                if (tip != null) {
                                    tip.setVisibility(visibility);
                                }
                            }
                        } else {
                            // Plain theme text uses the holder's bubble color and triggers a URL
                            // preview request under the same rule as the comic branches.
                            textView.setTextColor(bubbleTextColor);
                            ViewUtils.setEmojiText(textView, bodyText);

                            if (DalmemexStringUtils.containUrl(text)) {
                                UrlPreviewData urlPreviewData = GsonHelper.fromJson(cursor.getString(cursor.getColumnIndex("additional_info")), UrlPreviewData.class);
                                if (urlPreviewData == null ||
                                        urlPreviewData.getStatus() == UrlPreviewData.Status.PENDING) {
                                    requestUrlPreview(text, messageId);
                                }
                            }
                        }
                    } else { // for the url preview
                        switch (layoutType) {
                            case 7:
                            case 8: {
                                // url layout
                                Log.d(logTag, " debug : layoutType = ", layoutType);
                                // When no preview data is stored, none of the preview views are
                                // touched.
                                UrlPreviewData urlPreviewData = GsonHelper.fromJson(cursor.getString(cursor.getColumnIndex("additional_info")), UrlPreviewData.class);

                                if (urlPreviewData != null) {
                                    TextView messageText = (TextView) itemView.findViewById(R.id.text);
                                    TextView ogTitle = (TextView) itemView.findViewById(R.id.tv_og_title);
                                    TextView website = (TextView) itemView.findViewById(R.id.tv_website);
                                    TextView ogDescription = (TextView) itemView.findViewById(R.id.tv_og_description);
                                    ExtendedImageView ogImage = (ExtendedImageView) itemView.findViewById(R.id.iv_og_image);
                                    ExtendedImageView favico = (ExtendedImageView) itemView.findViewById(R.id.iv_favico);
                                    View textArea = itemView.findViewById(R.id.text_area);

                                    if (textArea != null) {
                                        // layout 8 also shows the message text
                                        if (layoutType == 8) {
                                            textArea.setVisibility(View.VISIBLE);
                                            ViewUtils.setEmojiText(messageText, bodyText);
                                            messageText.setTextColor(bubbleTextColor);
                                        } else
                                            textArea.setVisibility(View.GONE);
                                    }

                                    if (ogTitle != null) {
                                        String title = urlPreviewData.getTitle();
                                        if (!TextUtils.isEmpty(title)) {
                                            SpannableStringBuilder builder = new SpannableStringBuilder(title);
                                            builder.setSpan(new UnderlineSpan(), 0, title.length(), 0);
                                            ViewUtils.setEmojiText(ogTitle, builder);
                                        }
                                    }

                                    if (ogDescription != null) {
                                        String description = urlPreviewData.getDescription();
                                        int visibility = View.GONE;

                                        // The description view is hidden when the description is
                                        // empty, and it is underlined when shown.
                                        if (!TextUtils.isEmpty(urlPreviewData.getDescription())) {
                                            SpannableStringBuilder builder = new SpannableStringBuilder(description);
                                            builder.setSpan(new UnderlineSpan(), 0, description.length(), 0);
                                            ViewUtils.setEmojiText(ogDescription, builder);
                                            visibility = View.VISIBLE;
                                        }
                                        ogDescription.setVisibility(visibility);
                                    }

                                    if (ogImage != null) {
                                        ogImage.load(urlPreviewData.getImage());
                                    }

                                    if (favico != null) {
                                        if (!TextUtils.isEmpty(urlPreviewData.getFavico()))
                                            favico.load(urlPreviewData.getFavico());
                                        else
                                            favico.setImageResource(R.drawable.website_icon_default);
                                    }

                                    if (website != null) {
                                        website.setText(urlPreviewData.getWebsite());
                                    }

                                    // The time label on preview rows turns white.
                                    if (timeView != null) {
                                        timeView.setTextColor(ContextCompat.getColor(context, R.color.white));
                                    }

                                    // Comic previews clear the bubble background and use the theme
                                    // font, bold for the title. They also reset the avatar to the
                                    // adapter's normal avatar size, which undoes any large size
                                    // set by applyComicMargin.
                                    if (isComicTheme()) {
                                        itemView.findViewById(R.id.background).setBackgroundResource(0);
                                        ViewUtils.textViewApplyTheme(context, ogTitle, theme.getFontsTypeFace(),
                                                Typeface.BOLD);
                                        ViewUtils.textViewApplyTheme(context, ogDescription, theme.getFontsTypeFace(), 0);
                                        ViewUtils.textViewApplyTheme(context, website, theme.getFontsTypeFace(), 0);
                                        ViewUtils.textViewApplyTheme(context, messageText, theme.getFontsTypeFace(), 0);
                                        if (avatars != null) {
                                            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) avatars.getLayoutParams();
                                            layoutParams.width = avatarSize;
                                            layoutParams.height = avatarSize;
                                            avatars.setLayoutParams(layoutParams);
                                        }
                                    } else {
                                        // Plain previews take a left or right preview background
                                        // by origin and clear the backdrop's bubble.
                                        View background = itemView.findViewById(R.id.background);

                                        if (background != null) {
                                            int resid = origin == Messages.ORIGIN_REMOTE ?
                                                    R.drawable.url_preview_bg_left :
                                                    R.drawable.url_preview_bg_right;
                                            background.setBackgroundResource(resid);
                                            if (backdrop != null) {
                                                backdrop.setBackgroundResource(0);
                                            }
                                        }
                                    }
                                }
                                break;
                            }
                        }
                    }
                    break;
                }

                // Shows the stored thumbnail when the row has a media id and a bitmap is found,
                // and the gallery placeholder otherwise. The comic theme sets the container's
                // aspect ratio to 1.78 for landscape thumbnails and 1 for all others; a
                // placeholder counts as 0 × 0, so it gets 1. The loader manager then gets the
                // views for download progress.
                case Messages.TYPE_IMAGE: {
                    ImageView imageView = (ImageView) itemView.findViewById(R.id.image);
                    ImageView downloadIcon = (ImageView) itemView.findViewById(R.id.download_icon);
                    ProgressBar progressBar = (ProgressBar) itemView.findViewById(R.id.progressBar);
                    ImageUtil.resetImageView(imageView);
                    boolean asPlaceholder = true;
                    int width = 0, height = 0;

                    // Stored in the holder, where voiceClickHandler also reads it for voice rows.
                    mediaId = cursor.getLong(cursor.getColumnIndexOrThrow("body_media_id"));

                    if (mediaId > 0) {
                        Bitmap bitmap = MessageMediaUtils.getThumbnail(context, mediaId);
                        if (bitmap != null) {
                            width = bitmap.getWidth();
                            height = bitmap.getHeight();
                            imageView.setImageBitmap(bitmap);
                            asPlaceholder = false;
                        }
                    }

                    if (asPlaceholder) {
                        imageView.setImageResource(R.drawable.btn_gallery);
                        imageView.setBackgroundResource(0);
                    }

                    if (isComicTheme()) {
                        itemView.findViewById(R.id.background).setBackgroundResource(0);
                        float ratio = width > height ? 1.78f : 1f;
                        PercentFrameLayout.LayoutParams layoutParams = (PercentFrameLayout.LayoutParams) itemView.findViewById(R.id.image_container).getLayoutParams();
                        layoutParams.getPercentLayoutInfo().aspectRatio = ratio;
                        itemView.findViewById(R.id.percent_layout).requestLayout();
                    }

                    mediaLoaderManager.registerImage(messageId, mediaId,
                            progressBar, downloadIcon, imageView);
                    break;
                }

                // These views are kept in holder fields because voiceClickHandler reads them
                // through the play button's tag.
                case Messages.TYPE_VOICE_NOTE: {
                    durationView = (TextView) itemView.findViewById(R.id.duration);
                    playButton = (ImageView) itemView.findViewById(R.id.play_button);
                    seekBar = (SeekBar) itemView.findViewById(R.id.seekbar);
                    downloadButton = (Button) itemView.findViewById(R.id.download_button);
                    ProgressBar progressBar = (ProgressBar) itemView.findViewById(R.id.progressBar);

                    if (durationView != null) {
                        durationView.setVisibility(View.GONE);
                        durationView.setTextColor(bubbleTextColor);
                    }

                    // A download is needed unless the media id is positive and a local path is
                    // stored. When a path is stored but the file no longer exists, the download
                    // button is hidden and no player controls are enabled.
                    boolean needToDownload = true;
                    String localPath = null;

                    mediaId = cursor.getLong(cursor.getColumnIndexOrThrow("body_media_id"));
                    if (mediaId > 0) {
                        localPath = MessageMediaUtils.getLocalPath(context, mediaId);
                        if (!TextUtils.isEmpty(localPath)) {
                            needToDownload = false;
                        }
                    }

                    if (needToDownload) {
                        if (downloadButton != null) {
                            downloadButton.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setVisibility(View.INVISIBLE);
                        }

                        // The loader manager gets the adapter along with the row's voice views.
                        mediaLoaderManager.registerVoice(messageId, mediaId, progressBar, downloadButton,
                                ChatRoomCursorAdapter.this, durationView, playButton, seekBar);
                    } else { // already downloaded
                        if (downloadButton != null) {
                            downloadButton.setVisibility(View.GONE);
                        }
                        if (new File(localPath).exists()) {
                            if (durationView != null) {
                                durationView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setEnabled(true);
                                seekBar.setVisibility(View.VISIBLE);
                            }
                            if (playButton != null) {
                                playButton.setEnabled(true);
                            }
                            mMediaPlayerManager.register(messageId, playButton, seekBar, durationView, localPath, true);
                        }
                    }

                    // Comic voice rows get the dot overlay picked from the bubble color code.
                    if (isComicTheme()) {
                        bubbleDot.setBackgroundResource(getBubbleDrawable(layoutTypeCode));
                    }
                    break;
                }

                // The first marker found in the text decides where bold starts. The move marker is
                // checked before the gave-up marker, and the bold runs from just after the marker
                // to the end of the text. With neither marker, index stays 0 and nothing is bold.
                case Messages.TYPE_GAME: {
                    TextView textView = (TextView) itemView.findViewById(R.id.text);
                    SpannableStringBuilder bodyText = new SpannableStringBuilder(text);
                    int index = 0;

                    if (text.contains(gameMoveText)) {
                        index = text.indexOf(gameMoveText) + gameMoveText.length();
                    } else if (text.contains(gameGaveUpText)) {
                        index = text.indexOf(gameGaveUpText) + gameGaveUpText.length();
                    }

                    if (index > 0) {
                        bodyText.setSpan(new StyleSpan(Typeface.BOLD), index, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }

                    if (timeView != null && bubbleBackground != null) {
                        bodyText.append("  ");
                        bodyText.setSpan(emojiImageSpan, bodyText.length() - 1, bodyText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }

                    if (isComicTheme()) {
                        ViewUtils.textViewApplyTheme(context, textView,
                                theme.getFontsTypeFace(), 0, bubbleTextColor, textSize);
                        // clear any text shadow
                        textView.setShadowLayer(0, 0, 0, 0);
                        ViewUtils.setEmojiText(textView, bodyText);
                        bubbleDot.setBackgroundResource(getBubbleDrawable(layoutTypeCode));
                    } else {
                        textView.setTextColor(bubbleTextColor);
                        ViewUtils.setEmojiText(textView, bodyText);
                    }

                    break;
                }

                // Other body types show the raw body text with emoji handling.
                default: {
                    SpannableStringBuilder bodyText = new SpannableStringBuilder(text);

                    if (timeView != null && bubbleBackground != null) {
                        bodyText.append("  ");
                        bodyText.setSpan(emojiImageSpan, bodyText.length() - 1, bodyText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }

                    TextView textView = (TextView) itemView.findViewById(R.id.text);
                    ViewUtils.setEmojiText(textView, text);
                    break;
                }
            }
        }

        /**
         * Tags connect the views to their rows. Most views carry the adapter position as an
         * Integer, which handlers turn back into _id and body_type through the cursor. The play
         * button instead carries the holder itself. Text and game rows get a fresh transparent
         * bubble drawable and span on every bind.
         */
        private void bindClickListeners(int position, int type) {
            if (statusIcon != null) {
                statusIcon.setTag(position);
                statusIcon.setOnClickListener(retryClickHandler);
            }

            switch (type) {
                case Messages.TYPE_TEXT:
                case Messages.TYPE_PLAIN_TEXT:
                case Messages.TYPE_GAME: {
                    bubbleBackground = new ShapeDrawable(new RectShape());
                    bubbleBackground.getPaint().setColor(0);
                    emojiImageSpan = new ImageSpan(bubbleBackground, ImageSpan.ALIGN_BOTTOM);
                    backdrop.setTag(position);
                    backdrop.setOnClickListener(itemClickHandler);
                    backdrop.setOnLongClickListener(itemLongClickHandler);
                    break;
                }

                case Messages.TYPE_IMAGE: {
                    backdrop.setTag(position);
                    backdrop.setOnClickListener(itemClickHandler);
                    backdrop.setOnLongClickListener(itemLongClickHandler);
                    // Image rows clear the backdrop background so no bubble shows behind the
                    // picture.
                    backdrop.setBackgroundResource(0);
                    break;
                }

                case Messages.TYPE_VOICE_NOTE: {
                    playButton = (ImageView) itemView.findViewById(R.id.play_button);
                    seekBar = (SeekBar) itemView.findViewById(R.id.seekbar);
                    downloadButton = (Button) itemView.findViewById(R.id.download_button);
                    // The download button reports through the item click listener, with this row's
                    // id and body type.
                    downloadButton.setTag(position);
                    downloadButton.setOnClickListener(itemClickHandler);
                    playButton.setTag(this);
                    playButton.setOnClickListener(voiceClickHandler);
                    playButton.setOnLongClickListener(itemLongClickHandler);
                    seekBar.setTag(position);
                    seekBar.setOnSeekBarChangeListener(seekBarListener);
                    seekBar.setOnLongClickListener(itemLongClickHandler);
                    backdrop.setTag(position);
                    backdrop.setOnLongClickListener(itemLongClickHandler);
                    break;
                }
            }
        }
    }

    /**
     * Reads the holder from the play button's tag and works only for voice rows. It starts from
     * the seek bar's progress, or 0 when there is no seek bar. The local path is looked up again
     * at click time, and the views are registered with the player before play is toggled.
     */
    private View.OnClickListener voiceClickHandler = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            ChatItemViewHolder holder = (ChatItemViewHolder) view.getTag();
            if (holder != null && Messages.TYPE_VOICE_NOTE == holder.bodyType) {
                int position = holder.seekBar != null ? holder.seekBar.getProgress() : 0;
                String filePath = MessageMediaUtils.getLocalPath(context, holder.mediaId);
                mMediaPlayerManager.register(holder.messageId, holder.playButton, holder.seekBar, holder.durationView,
                        filePath, false);
                mMediaPlayerManager.onPlayButtonClick(holder.messageId, filePath, position);
            }
        }
    };

    /**
     * Turns the tagged position into the row's _id and body_type by moving the shared cursor, then
     * calls the listener.
     */
    private View.OnClickListener itemClickHandler = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (itemClickListener != null) {
                int position = (int) view.getTag();
                itemClickListener.onItemClick(view, getCursorId(position), getBodyType(position));
            }
        }
    };

    /**
     * The tag on the status icon is the row position, handled the same way as for item clicks.
     */
    private View.OnClickListener retryClickHandler = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (retryButtonClickListener != null) {
                int position = (int) view.getTag();
                retryButtonClickListener.onRetryButtonClick(view, getCursorId(position), getBodyType(position));
            }
        }
    };

    /**
     * The play button's tag is a holder, so its id and body type come straight from the holder.
     * Other views carry a position looked up through the cursor. Returns true whether or not a
     * listener is set, so the long press is always consumed.
     */
    private View.OnLongClickListener itemLongClickHandler = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            if (itemLongClickListener != null) {
                if (view.getTag() instanceof ChatItemViewHolder) {
                    ChatItemViewHolder holder = (ChatItemViewHolder) view.getTag();
                    if (holder != null) {
                        itemLongClickListener.onItemLongClick(view, holder.messageId, holder.bodyType);
                    }
                } else {
                    int position = (int) view.getTag();
                    itemLongClickListener.onItemLongClick(view, getCursorId(position), getBodyType(position));
                }
            }
            return true;
        }
    };

    // Seekbar listener
    private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser) {
                int position = (int) seekBar.getTag();
                if (position >= 0) {
                    mMediaPlayerManager.setPosition(getCursorId(position), progress);
                }
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    };

    /**
     * Set in the constructor and used by voice rows, the play handler and the seek handler.
     */
    public MediaPlayerManager mMediaPlayerManager;

}
