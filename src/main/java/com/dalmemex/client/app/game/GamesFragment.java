/*
 * Lists the available games with the sessions for one uid, and passes a tapped game to the host's
 * pager pages. Each onResume starts a background thread that queries GameManager for the game list
 * and the uid's sessions, stores both in fields and posts refreshWhat. handleMessage then gives
 * both lists to the GameListAdapter built in onViewCreated. Taps on a row's start button reach
 * onItemClick through the adapter's listener.
 */
package com.dalmemex.client.app.game;

import android.os.Bundle;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalmemex.R;
import com.dalmemex.client.app.MyHandler;
import com.dalmemex.client.app.TabFragmentActivity;
import com.dalmemex.client.app.base.fragment.BaseFragment;
import com.dalmemex.client.controller.game.GameItem;
import com.dalmemex.client.controller.game.GameManager;
import com.dalmemex.client.controller.game.SessionItem;
import com.dalmemex.client.widget.PagerFragmentAdapter;
import com.dalmemex.util.Log;

import java.util.List;

public class GamesFragment extends BaseFragment implements MyHandler.Callback, GameListAdapter.OnItemClickListener {
    private final String logTag = getClass().getSimpleName();

    private String yoUid;

    private GameListAdapter gameAdapter;
    private List<GameItem> games;
    private List<SessionItem> sessions;

    private final int refreshWhat = 100;

    private MyHandler handler = new MyHandler(this);

    public static GamesFragment newInstance(String yoUid) {
        GamesFragment fragment = new GamesFragment();
        Bundle bundle = new Bundle();
        bundle.putString("yo_uid", yoUid);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null)
            yoUid = bundle.getString("yo_uid");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_games, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The root view of fragment_games must itself be the RecyclerView, or this cast throws.
        RecyclerView listView = (RecyclerView) view;
        if (listView != null) {
            GameListAdapter gameListAdapter = new GameListAdapter(getContext(), this);
            LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
            listView.setAdapter(gameListAdapter);
            listView.setLayoutManager(layoutManager);

            gameAdapter = gameListAdapter;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Each resume starts a new thread, which writes games and sessions off the main thread;
        // handleMessage reads them only after the message posted below.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (handler != null){
                    games = GameManager.getInstance().queryGameList();
                    sessions = GameManager.getInstance().querySessionList(yoUid);
                    // Posted only after both fields are assigned, so handleMessage sees this run's
                    // lists.
                    handler.sendEmptyMessage(refreshWhat);
                }
            }
        }).start();
    }

    @Override
    public void onItemClick(View view, int position, GameItem game) {
        try {
            Log.d(logTag, "onItemClick(" + view.getTag() + ", " + position + ", " + game.name + ")");
            // The host must be a TabFragmentActivity, or the cast throws and the exception is
            // caught and printed. Every page of the host's adapter that implements
            // OnGameEventListener gets onGameItemClick with the game, yoUid and true.
            PagerFragmentAdapter adapter = ((TabFragmentActivity) getActivity()).getBaseFragmentAdapter();
            for (int i = 0; i < adapter.getCount(); i++) {
                Fragment frag = adapter.getFrag(i);
                if (OnGameEventListener.class.isAssignableFrom(frag.getClass()))
                    ((OnGameEventListener) frag).onGameItemClick(game, yoUid, true);
            }
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void handleMessage(Message msg) {
        // A refresh that arrives while the fragment is hidden or detached is discarded, and the
        // list stays stale until the next resume queries again.
        if (isDetached() || !isVisible()) {
            return;
        }

        switch (msg.what){
            case refreshWhat:
                if (gameAdapter != null){
                    // set copies both lists and rebinds every row; a null list shows as empty.
                    gameAdapter.set(games, sessions);
                }
                break;
        }
    }
}
