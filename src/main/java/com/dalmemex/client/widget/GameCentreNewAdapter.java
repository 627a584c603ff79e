/*
 * Binds a list of GameCentreModel entries to RecyclerView cards that show a game's icon, name,
 * company, description and up to two snapshot images, all loaded through Picasso with the
 * application instance as context. onCreateViewHolder inflates card_game_layout, and the
 * ViewHolder caches its child views. onBindViewHolder then fills those views for each position and
 * swaps the action icon depending on whether the game's package is installed on the device. The
 * list can be replaced with setItem, and a tap on the action icon reaches the listener set through
 * setOnItemClickListener, together with the card's layout position.
 */
package com.dalmemex.client.widget;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalmemex.R;
import com.dalmemex.client.app.MainApplication;
import com.dalmemex.client.model.GameCentreModel;
import com.dalmemex.client.widget.callback.DalmemexRecyclerViewInterFace;
import com.dalmemex.util.GameCentreNewUtil;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class GameCentreNewAdapter extends android.support.v7.widget.RecyclerView.Adapter<GameCentreNewAdapter.ViewHolder> {
    /**
     * Read directly by ViewHolder.onClick at tap time; while it is null, taps on the action icon
     * do nothing.
     */
    DalmemexRecyclerViewInterFace.OnItemClickListener onItemClickListener;
    private ArrayList<GameCentreModel> items;
    /**
     * Scratch values rewritten on each bind with the snapshot URLs of the row being bound; they
     * carry nothing from one row to the next.
     */
    private String secondSnapshot;
    private String firstSnapshot;

    public GameCentreNewAdapter(ArrayList<GameCentreModel> items) {
        this.items = items;

    }

    public void setItem(ArrayList<GameCentreModel> items) {
        this.items = items;
    }

    @Override
    public int getItemCount() {

        // A null list is shown as an empty list instead of failing.
        return items == null ? 0 : items.size();
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        String imgUrl = items.get(position).getGameIcon();
        // Chooses the action icon: the save drawable while the game's package is not installed,
        // and the logo drawable once it is.
        if (!GameCentreNewUtil.isPackageExisted(getItem(position).getPackageName())) {
            holder.moreButton.setImageResource(R.drawable.ic_action_device_access_save);

        } else {
            holder.moreButton.setImageResource(R.drawable.ic_action_dalmemex_logo);

        }
        // Only one or two snapshots are handled. With one, the second view is hidden. Any other
        // count clears both snapshot views and hides the second.
        if (items.get(position).getMySnapshots().size() == 1) {
            firstSnapshot = items.get(position).getMySnapshots().get(0).toString();
            holder.secondSnapshotView.setVisibility(View.GONE);
            Picasso.with(MainApplication.getInstance()).load(firstSnapshot).into(holder.firstSnapshotView);
            Picasso.with(MainApplication.getInstance()).load(firstSnapshot).into(holder.secondSnapshotView);

        } else if (items.get(position).getMySnapshots().size() == 2) {
            firstSnapshot = items.get(position).getMySnapshots().get(0).toString();
            secondSnapshot = items.get(position).getMySnapshots().get(1).toString();
            holder.secondSnapshotView.setVisibility(View.VISIBLE);
            Picasso.with(MainApplication.getInstance()).load(firstSnapshot).into(holder.firstSnapshotView);
            Picasso.with(MainApplication.getInstance()).load(secondSnapshot).into(holder.secondSnapshotView);

        } else {
            // Pending Picasso loads into both views are cancelled before the views are cleared.
            // Otherwise a load started for an earlier row bound to this recycled holder could
            // still fill the views afterwards.
            Picasso.with(MainApplication.getInstance()).cancelRequest(holder.firstSnapshotView);
            Picasso.with(MainApplication.getInstance()).cancelRequest(holder.secondSnapshotView);
            holder.firstSnapshotView.setImageDrawable(null);
            holder.secondSnapshotView.setImageDrawable(null);
            holder.secondSnapshotView.setVisibility(View.GONE);
        }

        holder.titleView.setText(items.get(position).getGameName());
        holder.companyView.setText(items.get(position).getgameCompany());
        holder.descriptionView.setText(items.get(position).getGameDesc());
        // The spinner is shown before the icon request starts and is hidden from both callbacks,
        // so it goes away whether the icon loads or fails.
        holder.progressBar.setVisibility(View.VISIBLE);
        Picasso.with(MainApplication.getInstance()).load(imgUrl).into(holder.gameIconView, new Callback() {
            @Override
            public void onSuccess() {
                holder.progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onError() {
                holder.progressBar.setVisibility(View.GONE);
            }
        });


    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the card itself.
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.card_game_layout, parent, false);
        return new ViewHolder(this, v);
    }

    /**
     * The id is simply the position, so an item's id changes whenever the list is reordered.
     */
    public long getItemId(int position) {
        return position;
    }

    /**
     * Returns null when the list is null or the position is at or past its end. For example, with
     * 3 items position 3 gives null, because 3 > 3 - 1. A negative position still reaches
     * items.get and throws.
     */
    public GameCentreModel getItem(int position) {
        if (items != null && position <= items.size() - 1)
            return items.get(position);

        return null;
    }

    public void setOnItemClickListener(DalmemexRecyclerViewInterFace.OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        /**
         * Kept so the click handler reads the adapter's listener as it is at tap time, not one
         * captured when the holder was created.
         */
        final GameCentreNewAdapter adapter;
        ImageView gameIconView;
        ImageView firstSnapshotView;
        ImageView secondSnapshotView;
        TextView titleView, companyView, descriptionView;
        ImageView moreButton;
        private ProgressBar progressBar;
        private RelativeLayout contentLayout;


        public ViewHolder(GameCentreNewAdapter adapter, View view) {
            super(view);
            this.adapter = adapter;

            gameIconView = (ImageView) view.findViewById(R.id.game_icon);
            firstSnapshotView = (ImageView) view.findViewById(R.id.first_snap_shot);
            secondSnapshotView = (ImageView) view.findViewById(R.id.second_snap_shot);
            titleView = (TextView) view.findViewById(R.id.title);
            companyView = (TextView) view.findViewById(R.id.company_name);
            descriptionView = (TextView) view.findViewById(R.id.description);
            moreButton = (ImageView) view.findViewById(R.id.more);
            progressBar = (ProgressBar) view.findViewById(R.id.game_progress);
            contentLayout = (RelativeLayout) view.findViewById(R.id.content);
            // Only the action icon gets a listener; the rest of the card does not report clicks.
            moreButton.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {

            if (adapter.onItemClickListener != null) {
                // getLayoutPosition gives the position as currently laid out, which can differ
                // from the adapter position while changes are still pending.
                adapter.onItemClickListener.onItemClick(v, getLayoutPosition());
            }


        }

    }
}
