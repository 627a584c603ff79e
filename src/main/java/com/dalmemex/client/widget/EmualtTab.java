/*
 * A two-button tab bar. init inflates its layout into this view, wires both buttons to this
 * class's onClick and selects the left tab. Selecting a tab disables its button and colors its
 * inner background, while enabling the other button and clearing that one's background. A disabled
 * view delivers no clicks, so tapping the already selected tab does nothing. onClick applies the
 * selection before forwarding the click to the listener registered through addOnclickListener, if
 * there is one.
 */
package com.dalmemex.client.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalmemex.client.R;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class EmualtTab extends LinearLayout implements View.OnClickListener {

    /**
     * These ids must match the buttons in the inflated layout, because onClick passes v.getId() to
     * selectTab, which switches on them.
     */
    public static final int Left_Btn_ID = R.id.left_btn;
    public static final int Right_Btn_ID = R.id.right_btn;

    private View.OnClickListener clickListener;

    private  View leftButton;
    private  View rightButton;

    public TextView btnLeftView;
    public TextView btnRightView;

    public EmualtTab(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public EmualtTab(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public EmualtTab(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        // With attachToRoot true, the returned view is this layout itself, so the lookups below
        // search the inflated children.
        View view = LayoutInflater.from(context).inflate(R.layout.emualt_tab, this,true);
        leftButton = view.findViewById(Left_Btn_ID);
        leftButton.setOnClickListener(this);
        rightButton = view.findViewById(Right_Btn_ID);
        rightButton.setOnClickListener(this);

        btnLeftView = (TextView) view.findViewById(R.id.tab1_txt);
        btnRightView = (TextView) view.findViewById(R.id.tab2_txt);
        selectTab(Left_Btn_ID);
    }

    /**
     * Ids other than the two button ids fall through the switch and change nothing.
     */
    private void selectTab(int id){
        switch (id) {
            case Left_Btn_ID:
                leftButton.setEnabled(false);
                rightButton.setEnabled(true);
                leftButton.findViewById(R.id.tab1).setBackgroundResource(R.color.actionbar_tab_bg);
                // Resource 0 removes the background from the unselected tab.
                rightButton.findViewById(R.id.tab2).setBackgroundResource(0);
                break;
            case Right_Btn_ID:
                leftButton.setEnabled(true);
                rightButton.setEnabled(false);
                leftButton.findViewById(R.id.tab1).setBackgroundResource(0);
                rightButton.findViewById(R.id.tab2).setBackgroundResource(R.color.actionbar_tab_bg);
                break;
            }
        }

    /**
     * Only one listener is kept, so a later call replaces the earlier one.
     */
    public void addOnclickListener(View.OnClickListener listener){
        this.clickListener = listener;
    }

    @Override
    public void onClick(View v) {
        // The selection is updated before the external listener runs, so that listener already
        // sees the new tab state.
        int id = v.getId();
        selectTab(id);
        if(clickListener != null)
            clickListener.onClick(v);
    }
}
