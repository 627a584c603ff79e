/*
 * RecyclerView adapter that shows one row per game, with the game's icon, name and win and loss
 * counts. The counts come from the first score whose gid matches the game's gid. set replaces both
 * lists and redraws the list.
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
import com.dalmemex.client.controller.game.ScoreItem;
import com.dalmemex.client.widget.view.ExtendedImageView;

import java.util.ArrayList;
import java.util.List;

public class ScoreListAdapter extends RecyclerView.Adapter<ScoreListAdapter.Holder> {
    private Context context;
    /**
     * Sets the row count, one row per game; scores are only looked up by gid and never shown on
     * their own.
     */
    private List<GameItem> games = new ArrayList<>();
    private List<ScoreItem> scores = new ArrayList<>();

    public ScoreListAdapter( Context context ) {
        this.context = context;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_score, parent, false));
    }


    @Override
    public void onBindViewHolder(Holder holder, int position) {
        final GameItem game = games.get(position);
        holder.icon.load(game.iconUrl);
        holder.name.setText(game.name);

        // Counts stay at zero when no score has this game's gid, so a game that was never played
        // shows 0 and 0.
        int winCount = 0;
        int loseCount = 0;
        // A linear scan for each bound row; the first match wins, so a duplicate gid later in the
        // list is ignored.
        for (ScoreItem score : scores) {
            if (score.gid.equals(game.gid)) {
                winCount = score.winCount;
                loseCount = score.loseCount;
                break;
            }
        }
        // Only the larger count shows its image: 3 wins and 1 loss shows the win image and hides
        // the loss image, and a tie such as 2 and 2 hides both.
        bindCount(holder.winCount, winCount > loseCount, winCount);
        bindCount(holder.loseCount, loseCount > winCount, loseCount);
    }

    /**
     * Expects each count group to hold an image with id image and a TextView with id text; GONE
     * also frees the image's space.
     */
    private void bindCount(final ViewGroup view, boolean visible, int value) {
        view.findViewById(R.id.image).setVisibility(visible ? View.VISIBLE : View.GONE);
        ((TextView)view.findViewById(R.id.text)).setText(String.valueOf(value));
    }

    @Override
    public int getItemCount() {
        return games.size();
    }

    public class Holder extends RecyclerView.ViewHolder {
        private ExtendedImageView icon;
        private TextView name;
        private ViewGroup winCount;
        private ViewGroup loseCount;

        public Holder(View itemView) {
            super(itemView);
            icon = (ExtendedImageView) itemView.findViewById(R.id.image_game);
            name = (TextView) itemView.findViewById(R.id.text_game);
            winCount = (ViewGroup) itemView.findViewById(R.id.win_count);
            loseCount = (ViewGroup) itemView.findViewById(R.id.lose_count);
        }
    }

    /**
     * A non-null list is held by reference, so the adapter shows the caller's list itself. A null
     * argument clears the list held now, which may be a list a caller passed earlier.
     */
    public void set(final List<GameItem> games, final List<ScoreItem> scores) {
        if (games != null) {
            this.games = games;
        } else {
            this.games.clear();
        }
        if (scores != null) {
            this.scores = scores;
        } else {
            this.scores.clear();
        }
        notifyDataSetChanged();
    }
}
