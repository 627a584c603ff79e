/*
 * Builds a non-cancelable dialog for picking a chat theme style and color, preset from the values
 * given to the constructor. The description text depends on the action type: single chat, group
 * chat or profile. The style radio group shows or hides the second child of the color group, and
 * choosing the normal style also forces white. On save, the checked button ids are mapped back to
 * a ThemeId and a ThemeColor, falling back to comic_light and WHITE, and passed to the optional
 * callback. Discard calls onDiscard.
 */
package com.dalmemex.client.app.fragment.dialog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioGroup;

import com.dalmemex.R;
import com.dalmemex.client.emoji.view.EmojiTextView;
import com.dalmemex.client.model.chat.ChatTheme.ThemeColor;
import com.dalmemex.client.model.chat.ChatTheme.ThemeId;
import com.dalmemex.util.DialogHelper;

public class ChatThemeDialogBuilder {
    /**
     * Action types choose which description string create shows.
     */
    public static final int ACTION_SINGLE_CHAT = 0;
    public static final int ACTION_GROUP_CHAT = 1;
    public static final int ACTION_FROM_PROFILE = 2;

    private Context context;
    private String contactName;
    private ThemeId themeId;
    private ThemeColor themeColor;
    private Callback callback;
    /**
     * Holds one of the ACTION_ constants; any other value leaves the description as the layout
     * defines it.
     */
    private int actionType;

    public ChatThemeDialogBuilder(Context context, String contactName, ThemeId themeId, ThemeColor themeColor, Callback callback, int action) {
        this.context = context;
        this.contactName = contactName;
        this.themeId = themeId;
        this.themeColor = themeColor;
        this.callback = callback;
        this.actionType = action;
    }

    @SuppressLint("InflateParams")
    public AlertDialog create() {
        View dialog = LayoutInflater.from(context).inflate(R.layout.dialog_change_theme, null);
        EmojiTextView tvdesc = (EmojiTextView) dialog.findViewById(R.id.tv_change_theme_desc);
        final RadioGroup group = (RadioGroup) dialog.findViewById(R.id.comic_style_selector);
        final RadioGroup colorGroup = (RadioGroup) dialog.findViewById(R.id.comic_color_selector);

        switch (actionType) {
            case ACTION_SINGLE_CHAT:
                // Only the single-chat text is formatted with the contact name.
                tvdesc.setText(context.getString(R.string.single_chat_change_theme_desc, contactName));
                break;
            case ACTION_GROUP_CHAT:
                tvdesc.setText(R.string.group_change_theme_desc);
                break;
            case ACTION_FROM_PROFILE:
                tvdesc.setText(R.string.default_change_theme_desc);
                break;
        }

        // Switching on an enum throws NullPointerException if themeId or themeColor is null, so
        // both must be set.
        switch (themeId) {
            case normal:
                group.check(R.id.btn_normal);
                colorGroup.getChildAt(1).setVisibility(View.GONE);  //hide black theme if normal theme is selected
                break;
            case comic_light:
            default:
                group.check(R.id.btn_light);
        }
        switch (themeColor) {
            case BLACK:
                colorGroup.check(R.id.btn_color_black);
                break;
            case WHITE:
            default:
                colorGroup.check(R.id.btn_color_white);
        }
        // Registered after the preset checks, so those initial check calls do not fire this
        // listener.
        group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.btn_light:

                        // Switching to the light style brings the second color option back.
                        colorGroup.getChildAt(1).setVisibility(View.VISIBLE);
                        break;
                    case R.id.btn_normal:
                    default:
                        colorGroup.getChildAt(1).setVisibility(View.GONE);
                        // Also moves the selection to white, so the normal style cannot be saved
                        // with the hidden option still checked.
                        colorGroup.check(R.id.btn_color_white);
                }
            }
        });

        return DialogHelper.getAlertBuilder(context)
                .setView(dialog)
                .setCancelable(false)
                .setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ThemeId theme;
                        // An unrecognised or empty selection falls through to comic_light.
                        switch (group.getCheckedRadioButtonId()) {
                            case R.id.btn_normal:
                                theme = ThemeId.normal;
                                break;
                            case R.id.btn_light:
                            default:
                                theme = ThemeId.comic_light;
                        }

                        ThemeColor color;
                        // Anything but the black button, including no selection, saves as WHITE.
                        switch (colorGroup.getCheckedRadioButtonId()) {
                            case R.id.btn_color_black:
                                color = ThemeColor.BLACK;
                                break;
                            case R.id.btn_color_white:
                            default:
                                color = ThemeColor.WHITE;
                        }

                        // The callback is optional, so save and discard just close the dialog when
                        // it is null.
                        if (callback != null) {
                            callback.onSave(theme, color);
                        }
                    }
                }).setNegativeButton(R.string.discard, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (callback != null)
                            callback.onDiscard();
                    }
                }).create();

    }

    /**
     * Receives the chosen style and color on save, or a plain notice on discard.
     */
    public interface Callback {
        void onSave(ThemeId themeId, ThemeColor themeColor);

        void onDiscard();
    }
}
