package com.dalmemex.client.app.canopy;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.dalmemex.R;
import com.dalmemex.SharedConsts;
import com.dalmemex.client.app.MyHandler;
import com.dalmemex.client.app.base.BaseActivity;
import com.dalmemex.client.image.ImagePickingActivity;
import com.dalmemex.edge.request.ProfileCanopysRequest;
import com.dalmemex.edge.response.KeyUrlPair;
import com.dalmemex.util.DialogHelper;
import com.dalmemex.util.GsonHelper;
import com.dalmemex.util.Log;
import com.dalmemex.util.Network;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Edits the account's canopy pictures: the last grid cell adds one; a picture can be replaced,
 * shown first or removed. Each change goes to the server (ProfileCanopysRequest, handler what 100)
 * and, once it succeeds, into the stored account.
 */
public class EditCanopyActivity extends BaseActivity implements MyHandler.Callback,
        AdapterView.OnItemClickListener {

    private final String logTag = getClass().getSimpleName();

    private final CanopyList canopyList = new CanopyList();
    private MyHandler handler;
    private BaseAdapter adapter;
    /** The position of the picture a picked image replaces, or -1 to add one. */
    private int pendingPosition = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_canopy);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.edit_canopy_title);
        }

        handler = new MyHandler(this);
        canopyList.load();
        adapter = new CanopyGridAdapter();
        GridView grid = (GridView) findViewById(R.id.canopy_grid);
        grid.setAdapter(adapter);
        grid.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
        if (position == canopyList.size()) {
            pendingPosition = -1;
            choosePicture();
            return;
        }
        final List<CharSequence> options = new ArrayList<>();
        options.add(getString(R.string.canopy_replace));
        if (position > 0) {
            options.add(getString(R.string.canopy_show_first));
        }
        options.add(getString(R.string.canopy_remove));
        DialogHelper.getAlertBuilder(this)
                .setItems(options.toArray(new CharSequence[options.size()]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        CharSequence option = options.get(which);
                        CanopyItem item = canopyList.get(position);
                        if (option.equals(getString(R.string.canopy_replace))) {
                            pendingPosition = position;
                            choosePicture();
                        } else if (option.equals(getString(R.string.canopy_show_first))) {
                            List<String> keys = new ArrayList<>();
                            keys.add(item.getKey());
                            for (CanopyItem other : canopyList) {
                                if (other != item) {
                                    keys.add(other.getKey());
                                }
                            }
                            send(new ProfileCanopysRequest.Params(ProfileCanopysRequest.REORDER_CANOPY,
                                    keys.toArray(new String[keys.size()])));
                        } else {
                            send(new ProfileCanopysRequest.Params(ProfileCanopysRequest.REMOVE_CANOPY,
                                    item.getId(), item.getKey()));
                        }
                    }
                })
                .create()
                .show();
    }

    /** Take a photo or choose one, cropped to the canopy size; the file comes back as 107. */
    private void choosePicture() {
        CharSequence[] sources = {getString(R.string.take_photo), getString(R.string.choose_existing_photo)};
        DialogHelper.getAlertBuilder(this)
                .setItems(sources, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(getApplicationContext(), ImagePickingActivity.class);
                        intent.putExtra(ImagePickingActivity.EXTRA_ACTION, which);
                        intent.putExtra(ImagePickingActivity.EXTRA_CROP_SIZE, new int[]{SharedConsts.DEFAULT_CANOPY_PIC_WIDTH, SharedConsts.DEFAULT_CANOPY_PIC_HEIGHT});
                        startActivityForResult(intent, 107);
                    }
                })
                .create()
                .show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != 107 || resultCode != RESULT_OK || data == null) {
            return;
        }
        Uri uri = data.getData();
        File file = uri == null || uri.getPath() == null ? null : new File(uri.getPath());
        if (file == null || !file.canRead()) {
            Log.w(logTag, "picked file unreadable: ", uri);
            return;
        }
        if (pendingPosition >= 0 && pendingPosition < canopyList.size()) {
            CanopyItem item = canopyList.get(pendingPosition);
            send(new ProfileCanopysRequest.Params(ProfileCanopysRequest.ADD_OR_UPDATE_CANOPY, item.getId(), file, item.getKey()));
        } else {
            int nextId = 0;
            for (CanopyItem item : canopyList) {
                nextId = Math.max(nextId, item.getId() + 1);
            }
            send(new ProfileCanopysRequest.Params(ProfileCanopysRequest.ADD_OR_UPDATE_CANOPY, nextId, file));
        }
    }

    private void send(ProfileCanopysRequest.Params params) {
        if (!Network.isConnected(this)) {
            showDialog(DIALOG_ID_NO_NETWORK);
            return;
        }
        showDialog(DIALOG_ID_IN_PROGRESS);
        new ProfileCanopysRequest(handler, 100, params).sendRequest();
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what != 100) {
            return;
        }
        tryDismissDialog(DIALOG_ID_IN_PROGRESS);
        ProfileCanopysRequest.Params params = (ProfileCanopysRequest.Params) msg.obj;
        Bundle data = msg.getData();
        if (!data.getBoolean("is_scs")) {
            showDialog(DIALOG_ID_SERVER_ERROR);
            return;
        }
        switch (params.action) {
            case ProfileCanopysRequest.ADD_OR_UPDATE_CANOPY: {
                KeyUrlPair pair = GsonHelper.fromJson(data.getString("body"), KeyUrlPair.class);
                if (pair == null) {
                    showDialog(DIALOG_ID_SERVER_ERROR);
                    return;
                }
                CanopyItem item = new CanopyItem(params.id, null, pair.key, pair.url);
                int index = indexOf(params.id);
                if (index >= 0) {
                    canopyList.set(index, item);
                } else {
                    canopyList.add(item);
                }
                break;
            }
            case ProfileCanopysRequest.REORDER_CANOPY: {
                List<String> keys = Arrays.asList(params.keys);
                List<CanopyItem> ordered = new ArrayList<>(canopyList);
                canopyList.clear();
                for (String key : keys) {
                    for (CanopyItem item : ordered) {
                        if (key.equals(item.getKey())) {
                            canopyList.add(item);
                        }
                    }
                }
                break;
            }
            case ProfileCanopysRequest.REMOVE_CANOPY: {
                int index = indexOf(params.id);
                if (index >= 0) {
                    canopyList.remove(index);
                }
                break;
            }
        }
        canopyList.save();
        adapter.notifyDataSetChanged();
    }

    private int indexOf(int id) {
        for (int i = 0; i < canopyList.size(); i++) {
            if (canopyList.get(i).getId() == id) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
            case R.id.homeAsUp:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** The pictures, then one cell that adds a picture. */
    private class CanopyGridAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return canopyList.size() + 1;
        }

        @Override
        public Object getItem(int position) {
            return position < canopyList.size() ? canopyList.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView != null ? convertView
                    : LayoutInflater.from(parent.getContext()).inflate(R.layout.item_edit_canopy, parent, false);
            ImageView imageView = (ImageView) view.findViewById(R.id.canopy_image);
            if (position < canopyList.size()) {
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                Glide.with(EditCanopyActivity.this).load(canopyList.get(position).getUrl())
                        .placeholder(R.color.grey_200).centerCrop().into(imageView);
            } else {
                Glide.clear(imageView);
                imageView.setScaleType(ImageView.ScaleType.CENTER);
                imageView.setImageResource(android.R.drawable.ic_input_add);
            }
            return view;
        }
    }
}
