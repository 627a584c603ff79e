/*
 * A bottom sheet that shows ShareManager's share targets in a three-column grid and passes a
 * tapped target to the registered listener. The constructor builds the whole view once, so the app
 * list is read at construction and is not refreshed on later shows. A shown flag keeps show from
 * opening the sheet twice.
 */
package com.dalmemex.util;

import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ResolveInfo;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;

import com.dalmemex.R;
import com.dalmemex.client.app.share.ShareManager;
import com.dalmemex.client.app.share.ShareOthersAdapter;

public class ShareSheetDialog implements ShareOthersAdapter.OnGridClickListener {
    BottomSheetDialog dialog;
    private Context context;
    private RecyclerView recyclerView;

    private ShareOthersAdapter adapter;

    private boolean shown;
    private OnItemClickListener itemClickListener;

    public ShareSheetDialog(Context context) {
        this.context = context;
        dialog = new BottomSheetDialog(context);
        setupView();
    }

    public interface OnItemClickListener{
        void onShareItemClick(ResolveInfo resolveInfo);
    }

    public void setOnItemClickListener(OnItemClickListener itemClickListener){
        this.itemClickListener = itemClickListener;
    }

    private void setupView() {
        View sheetView = LayoutInflater.from(context).inflate(R.layout.layout_share_list, null);
        this.recyclerView = (RecyclerView) sheetView.findViewById(R.id.recycler_view);
        setupRecyclerView();
        dialog.setContentView(sheetView);
        // The sheet view's parent is the container that carries the bottom sheet behavior, so
        // setContentView must run first. The peek height is 300dp converted to pixels, for example
        // 900 px at density 3.
        BottomSheetBehavior.from((View) sheetView.getParent()).setPeekHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 300, context.getResources().getDisplayMetrics()));
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                // Only a cancel resets the flag, and show relies on it to decide whether to open
                // the sheet.
                shown = false;
            }
        });
    }

    public void show(){
        if (!shown) {
            dialog.show();
            shown = true;
        }
    }

    private void setupRecyclerView() {
        GridLayoutManager layoutManager = new GridLayoutManager(context, 3);
        recyclerView.setLayoutManager(layoutManager);

        adapter = new ShareOthersAdapter(context, ShareManager.getInstance().getOthersShareApps());
        adapter.setOnGridClickListener(this);
        recyclerView.setAdapter(adapter);
    }


    @Override
    public void onGridClick(int position, ResolveInfo resolveInfo) {
        // A click that arrives before a listener is set is dropped. The grid position is not
        // forwarded, only the ResolveInfo.
        if(itemClickListener != null){
            itemClickListener.onShareItemClick(resolveInfo);
        }
    }
}
