/*
 * Screen showing one user's name and per-game win and loss counts. newInstance stores uid and name
 * as arguments, and onCreate reads them back. onViewCreated builds the list and keeps its adapter
 * in a field. Each onResume starts a background thread that loads the game list and this user's
 * scores through GameManager, stores them in fields and sends message 100. handleMessage then
 * passes both lists to the adapter, but only while the fragment is attached and visible.
 */
package com.dalmemex.client.app.game;

import android.os.Bundle;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalmemex.R;
import com.dalmemex.client.app.MyHandler;
import com.dalmemex.client.app.base.fragment.BaseFragment;
import com.dalmemex.client.controller.game.GameItem;
import com.dalmemex.client.controller.game.GameManager;
import com.dalmemex.client.controller.game.ScoreItem;

import java.util.List;

public class ScoresFragment extends BaseFragment implements MyHandler.Callback {
    private final String logTag = getClass().getSimpleName();

    private String uid;
    private String userName;

    private List<ScoreItem> scores;
    private List<GameItem> games;

    ScoreListAdapter adapter;
    private final int sizeLimit = 100;

    /**
     * Receives the loader thread's message 100 and passes it to handleMessage through the Callback
     * interface.
     */
    private MyHandler handler = new MyHandler(this);

    /**
     * The argument keys must match the ones onCreate reads, or uid and userName stay null.
     */
    public static ScoresFragment newInstance( String uid, String userName ) {
        ScoresFragment fragment = new ScoresFragment();

        Bundle args = new Bundle();
        args.putString("yo_uid", uid);
        args.putString("yo_name", userName);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            uid = args.getString("yo_uid");
            userName = args.getString("yo_name");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_scores, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((TextView)view.findViewById(R.id.name)).setText(userName);
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        // Created on each view creation and then copied to the field, so handleMessage fills the
        // list that is on screen now.
        ScoreListAdapter adapter = new ScoreListAdapter(getContext());
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(layoutManager);
        this.adapter = adapter;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A new thread runs on every resume, so coming back to the screen loads fresh data; the
        // queries stay off the calling thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (handler != null) {
                    // The results go into fields, not straight to the adapter; handleMessage reads
                    // them when message 100 arrives.
                    games = GameManager.getInstance().queryGameList();
                    scores = GameManager.getInstance().queryScoreList(uid, null);

                    handler.sendEmptyMessage(100);
                }
            }
        }).start();
    }

    @Override
    public void handleMessage(Message msg) {
        // Results that arrive after the user has left or hidden the screen are dropped, and the
        // next resume loads them again.
        if (isDetached() || !isVisible()) return;

        switch(msg.what) {
            case 100: {
                // The adapter is null until onViewCreated has run.
                if (adapter != null) adapter.set(games, scores);
            }break;
        }
    }
}
