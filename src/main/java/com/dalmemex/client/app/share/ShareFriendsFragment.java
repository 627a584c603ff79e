/*
 * Shows the share grid, with a title chosen from the entrance and coupon flags in its arguments
 * and up to nine slots filled in order from ShareManager.getShares(). Taps on a regular app, on
 * the close view and on an item picked from the More sheet are all forwarded to the
 * OnFragmentClickListener, so the host must set the listener before the user can tap. The More
 * entry itself opens a ShareSheetDialog instead of forwarding.
 */
package com.dalmemex.client.app.share;

import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalmemex.R;
import com.dalmemex.client.app.base.fragment.RequestPermissionFragment;
import com.dalmemex.client.app.fragment.share.ShareIconView;
import com.dalmemex.util.Log;
import com.dalmemex.util.ShareSheetDialog;

import java.util.List;

public class ShareFriendsFragment extends RequestPermissionFragment implements View.OnClickListener, ShareIconView.OnShareClickListener, ShareSheetDialog.OnItemClickListener {
    /**
     * This field is not restored on recreation, which is why ShareFriendsActivity sets it again in
     * onCreate.
     */
    private OnFragmentClickListener fragmentClickListener;

    private TextView titleView;
    private TextView subtitleView;

    private ShareSheetDialog moreDialog;

    /**
     * Slot i shows the i-th entry of getShares(), which returns at most eight apps plus More, so
     * these nine ids cover every entry.
     */
    private int[] shareItemIds ={
            R.id.share_item_1,
            R.id.share_item_2,
            R.id.share_item_3,
            R.id.share_item_4,
            R.id.share_item_5,
            R.id.share_item_6,
            R.id.share_item_7,
            R.id.share_item_8,
            R.id.share_item_9,
    };

    /**
     * The flags go into the arguments so they survive recreation. The name is stored only when
     * non-null; otherwise getShareName() returns null.
     */
    public static ShareFriendsFragment newInstance(boolean isEntrance, String name, boolean isDalmemex) {
        ShareFriendsFragment fragment = new ShareFriendsFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean(ShareFriendsActivity.KEY_SHARE_ENTRANCE, isEntrance);
        if(name != null){
            bundle.putString(ShareFriendsActivity.KEY_SHARE_NAME, name);
        }

        bundle.putBoolean(ShareFriendsActivity.KEY_SHARE_DALMEMEX, isDalmemex);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Defaults to a non-coupon share.
     */
    public static ShareFriendsFragment newInstance(boolean isEntrance, String name){
        return newInstance(isEntrance, name, false);
    }

    private boolean isDalmemexShare(){
        return getArguments().getBoolean(ShareFriendsActivity.KEY_SHARE_DALMEMEX);
    }

    private boolean isEntrance() {
        return getArguments().getBoolean(ShareFriendsActivity.KEY_SHARE_ENTRANCE);
    }

    private String getShareName() {
        return getArguments().getString(ShareFriendsActivity.KEY_SHARE_NAME);
    }

    public void setOnFragmentClickListener(OnFragmentClickListener fragmentClickListener) {
        this.fragmentClickListener = fragmentClickListener;
    }

    @Override
    public void onRequestPermissionGranted(int fragmentRequestCode, int requestCode) {

    }

    @Override
    public void onRequestPermissionFailed(int fragmentRequestCode, int requestCode) {

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragent_share_dalmemex_friends, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        titleView = (TextView) view.findViewById(R.id.share_title);
        subtitleView = (TextView) view.findViewById(R.id.share_subtitle);
        initTitle();

        bindShareItems(view);
        view.findViewById(R.id.view_close).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.view_close:
                fragmentClickListener.onCloseClick();
                break;
            default:
                break;
        }
    }

    @Override
    public void onShareItemClick(ResolveInfo resolveInfo) {
        fragmentClickListener.onOtherShareClick(resolveInfo);
    }

    private void showMoreDialog() {
        moreDialog = new ShareSheetDialog(getActivity());
        moreDialog.setOnItemClickListener(this);
        moreDialog.show();
    }

    /**
     * Entrance mode shows the resend title filled with the share name and makes the subtitle
     * visible. Otherwise the coupon or plain title is used and the subtitle is hidden.
     */
    public void initTitle(){
        if(isEntrance()){
            titleView.setText(getString(R.string.share_resend_title, getShareName()));

            subtitleView.setVisibility(View.VISIBLE);
            subtitleView.setText(R.string.share_resend_subtitle);
        }else{
            int resId =  isDalmemexShare() ? R.string.share_coupon_title : R.string.share_title;
            titleView.setText(resId);
            subtitleView.setVisibility(View.GONE);
        }
    }

    private void bindShareItems(View view){
        List<ShareApps> list = ShareManager.getInstance().getShares();

        Log.d("share ", "share + share size" + list.size());

        // A slot whose view is not a ShareIconView is skipped but still uses up its index, so list
        // entry i always maps to slot i.
        for(int i = 0; i < list.size(); i++){
            if(view.findViewById(shareItemIds[i]) instanceof ShareIconView){
                ShareIconView shareIconView = (ShareIconView) view.findViewById(shareItemIds[i]);
                shareIconView.setApps(list.get(i));

                if(list.get(i) == ShareApps.More){
                    shareIconView.setViewBackground(0);
                }

                shareIconView.setOnShareClickListener(this);
            }
        }
    }

    @Override
    public void onShareClick(View view, ShareApps app) {
        // Entries with isMoreFunction() open the sheet, and the app chosen there comes back
        // through onShareItemClick as a ResolveInfo.
        if(app.isMoreFunction()){
            showMoreDialog();
        }else{
            fragmentClickListener.onDedicatedShareClick(app);
        }
    }

    /**
     * ShareFriendsActivity implements this interface and launches the actual share intents.
     */
    public interface OnFragmentClickListener {
        void onCloseClick();
        void onDedicatedShareClick(ShareApps app);
        void onOtherShareClick(ResolveInfo resolveInfo);
    }
}
