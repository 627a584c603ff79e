/*
 * RecyclerView adapter that shows ResolveInfo share targets as icon-and-label items and reports
 * each tap through OnGridClickListener with the position and its ResolveInfo.
 */
package com.dalmemex.client.app.share;

import android.content.Context;
import android.content.pm.ResolveInfo;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalmemex.R;

import java.util.ArrayList;
import java.util.List;

public class ShareOthersAdapter extends RecyclerView.Adapter {
    List<ResolveInfo> items = new ArrayList<>();

    Context context;

    /**
     * Keeps the list it is given as its backing data; getItemCount, binding and clicks all read it
     * directly.
     */
    public ShareOthersAdapter(Context context, List<ResolveInfo> items) {
        this.context = context;
        this.items = items;
    }

    private OnGridClickListener gridClickListener;

    public void setOnGridClickListener(OnGridClickListener gridClickListener) {
        this.gridClickListener = gridClickListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.view_share_item_others, parent, false));
    }

    /**
     * The label and icon are loaded from the PackageManager on every bind, and the text colour is
     * set to black each time.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        if(viewHolder instanceof Holder){
                ((Holder)viewHolder).nameView.setTextColor(ActivityCompat.getColor(context, R.color.black));
                ((Holder)viewHolder).nameView.setText(items.get(i).loadLabel(context.getPackageManager()));
                ((Holder)viewHolder).iconView.setImageDrawable(items.get(i).loadIcon(context.getPackageManager()));

        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }


    public class Holder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private ImageView iconView;
        private TextView nameView;

        public Holder(View itemView) {
            super(itemView);
            iconView = (ImageView) itemView.findViewById(R.id.icon);
            nameView = (TextView) itemView.findViewById(R.id.media_name);

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // getLayoutPosition() indexes the same items list the row was bound from. With no
            // listener set, the tap is ignored.
            if (gridClickListener != null) {
                gridClickListener.onGridClick(getLayoutPosition(), items.get(getLayoutPosition()));
            }
        }
    }

    public interface OnGridClickListener {
        void onGridClick(int position, ResolveInfo resolveInfo);
    }
}
