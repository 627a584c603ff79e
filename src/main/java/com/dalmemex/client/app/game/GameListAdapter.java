/*
 * Binds a list of games to RecyclerView rows, each showing the game's icon, its name and a start
 * button. set replaces both the game list and the session list and triggers a full rebind. The row
 * count follows the game list only, and sessions are matched to a row by gid during binding. A tap
 * on a row's start button is passed, with the row position and its GameItem, to the listener held
 * through a weak reference.
 */
package com.dalmemex.client.app.game;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalmemex.R;
import com.dalmemex.client.controller.game.GameItem;
import com.dalmemex.client.controller.game.SessionItem;
import com.dalmemex.client.widget.view.ExtendedImageView;
import com.dalmemex.util.GsonHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class GameListAdapter extends RecyclerView.Adapter<GameListAdapter.Holder> {

    private final String logTag = getClass().getSimpleName();

    private Context context;
    /**
     * Held weakly so the adapter does not keep the listener alive; once the listener is collected,
     * start taps are ignored.
     */
    private WeakReference<OnItemClickListener> listenerRef;

    private List<GameItem> gameItems = new ArrayList<GameItem>();
    private List<SessionItem> sessionItems = new ArrayList<SessionItem>();

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_game, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        GameItem gameItem = gameItems.get(position);
        holder.imageView.load(gameItem.iconUrl);
        holder.textView.setText(gameItem.name);
        // Scans every session for each bound row; the break below stops at the first session whose
        // gid equals this game's gid, so later sessions for the same game are not looked at.
        for (SessionItem sessionItem:sessionItems){
            if (!sessionItem.gid.equals(gameItem.gid))
                continue;

            if (sessionItem.yoUid.equals(sessionItem.turn)){

            }
            if (sessionItem.isOver()){

            }
            // yoProfile holds a JSON string, which is decoded into a SessionJson.Profile to read
            // its name.
            SessionJson.Profile userProfile = GsonHelper.fromJson(sessionItem.yoProfile, SessionJson.Profile.class);
            String userName = userProfile.name;
            break;
        }
    }

    @Override
    public int getItemCount() {
        return gameItems.size();
    }

    public GameListAdapter(Context ctx, OnItemClickListener listener) {
        context = ctx;
        listenerRef = new WeakReference<OnItemClickListener>(listener);
    }

    /**
     * An inner class so that onClick can reach the adapter's listenerRef and gameItems.
     */
    public class Holder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private ExtendedImageView imageView;
        private TextView textView;
        private TextView startButton;

        public Holder(View itemView) {
            super(itemView);
            imageView = (ExtendedImageView)itemView.findViewById(R.id.image);
            textView = (TextView)itemView.findViewById(R.id.text);
            startButton = (TextView)itemView.findViewById(R.id.btn_start);
            startButton.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()){
                case R.id.btn_start:{
                    OnItemClickListener listener = listenerRef.get();
                    if (listener != null) {
                        // The row's current layout position is used to index gameItems, which has
                        // one entry per row.
                        int position = getLayoutPosition();
                        listener.onItemClick(v, position, gameItems.get(position));
                    }
                    break;
                }
            }
        }
    }

    /**
     * Both lists are copied into the adapter's own lists, so later changes to the caller's lists
     * are not seen; a null argument leaves that list empty.
     */
    public void set(List<GameItem> gameList, List<SessionItem> sessionList){
        gameItems.clear();
        if (gameList != null){
            gameItems.addAll(gameList);
        }

        sessionItems.clear();
        if (sessionList != null){
            sessionItems.addAll(sessionList);
        }

        notifyDataSetChanged();
    }

    /**
     * Replaces the listener given to the constructor, again holding it weakly.
     */
    public void setOnItemClickListener(GameListAdapter.OnItemClickListener listener) {
        listenerRef = new WeakReference<OnItemClickListener>(listener);
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position, GameItem item);
    }
}
