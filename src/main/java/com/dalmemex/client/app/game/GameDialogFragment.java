/*
 * Shows a bottom sheet that adds one pager page, a GamesFragment for a given uid, and refreshes
 * that pager when GameManager reports a game message for the same uid. The uid and name come from
 * the arguments set by newInstance and are read in onCreate, so the fragment must be created
 * through that factory. Between onResume and onPause the fragment is registered with GameManager.
 * Each matching message posts refreshWhat to the handler, and handleMessage then notifies the
 * pager adapter.
 */
package com.dalmemex.client.app.game;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetDialog;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalmemex.R;
import com.dalmemex.client.app.MyHandler;
import com.dalmemex.client.controller.game.GameManager;

public class GameDialogFragment extends BottomSheetDialogFragment implements MyHandler.Callback, GameManager.Callback {
    public final static String TAG = GameDialogFragment.class.getSimpleName();

    private String yoName;
    private String yoUid;

    private ViewPagerAdapter pagerAdapter;

    /**
     * Message code shared by onReceiveGameMessage, which sends it, and handleMessage, which acts
     * on it; both sides must use the same value.
     */
    private final int refreshWhat = 100;

    private MyHandler handler = new MyHandler(this);

    public static GameDialogFragment newInstance(String uid, String name) {
        GameDialogFragment fragment = new GameDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putString("yo_uid", uid);
        bundle.putString("yo_name", name);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A BottomSheetDialog built with the game style replaces the default dialog, and the view
        // from onCreateView is shown inside it.
        return new BottomSheetDialog(getContext(), R.style.MyGameBottomSheetDialogFragment);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        // getArguments() is null unless newInstance or setArguments supplied a bundle, and in that
        // case this line throws.
        yoUid = bundle.getString("yo_uid");
        yoName = bundle.getString("yo_name");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_game, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Setup GamesFragment.
        GamesFragment gameFragment = GamesFragment.newInstance(yoUid);
        ViewPager viewPager = (ViewPager) view.findViewById(R.id.viewpager);

        ViewPagerAdapter viewPagerAdapter = new ViewPagerAdapter(getChildFragmentManager());

        viewPagerAdapter.addFrag(gameFragment, getString(R.string.game_list_title));
        viewPager.setAdapter(viewPagerAdapter);

        // Kept for handleMessage, which checks it for null because it stays unset until the view
        // exists.
        pagerAdapter = viewPagerAdapter;
    }

    @Override
    public void onResume() {
        super.onResume();
        GameManager.getInstance().registerCallback(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        GameManager.getInstance().unregisterCallback(this);
    }

    @Override
    public void handleMessage(Message msg) {
        // A refresh that arrives while the sheet is hidden or detached is dropped, not deferred.
        if (isDetached() || !isVisible())
            return;

        switch (msg.what){
            case refreshWhat:
                if (pagerAdapter != null){
                    pagerAdapter.notifyDataSetChanged();
                }
                break;
        }
    }

    @Override
    public void onReceiveGameMessage(String json, String yoUid) {
        // this.yoUid must be non-null, which the arguments guarantee; messages for any other uid
        // are ignored.
        if (this.yoUid.equals(yoUid)){
            handler.sendEmptyMessage(refreshWhat);
        }
    }
}
