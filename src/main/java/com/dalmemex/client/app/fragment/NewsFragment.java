/*
 * Lists news channels from a provider cursor and writes subscription changes back to the provider.
 * setupListView opens the first cursor. onResume reloads it and registers NewsChannelObserver on
 * the channel URI, and onPause unregisters it, so provider changes are watched only while the
 * fragment is resumed. Messages reach handleMessage through the fragment's handler:
 * EVENT_ONCLICK_CHECKBOX updates one channel's subscribed column, and refreshWhat reloads the
 * cursor unless a reload is already running. The fragment closes its cursor before replacing it
 * and again in onDestroy.
 */
package com.dalmemex.client.app.fragment;

import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import com.dalmemex.R;
import com.dalmemex.client.app.MyHandler;
import com.dalmemex.client.app.base.fragment.tab.BaseTabListFragment;
import com.dalmemex.client.widget.NewsCursorAdapter;
import com.dalmemex.provider.NewsContract.NewsChannel;
import com.dalmemex.provider.util.NewsUtils;
import com.dalmemex.util.Log;

import java.util.concurrent.atomic.AtomicBoolean;

import unnamed.NewsChannelObserver;

public class NewsFragment extends BaseTabListFragment implements MyHandler.Callback {

    private ListView listView;
    private NewsCursorAdapter adapter;
    private Cursor cursor;
    /**
     * Message codes handled in handleMessage. For EVENT_ONCLICK_CHECKBOX, arg1 carries the channel
     * id and arg2 the new subscribed value, and -1 in either one marks a failed click.
     */
    public static final int EVENT_ONCLICK_CHECKBOX = 101;
    public final int refreshWhat = 100;
    /**
     * True while reloadCursor runs, so a refresh message arriving meanwhile is skipped. It is
     * cleared whether or not the query returns a cursor. onResume still reloads,
     * because it does not check this flag.
     */
    private AtomicBoolean loading = new AtomicBoolean(false);
    private String tag = "NewsFragment";

    // this handler is responsible to process the message while the content of any observers change.
    final private MyHandler handler = new MyHandler(this);

    /**
     * Exposes the handler, the same one passed to NewsCursorAdapter, to other classes that hold
     * this fragment.
     */
    public static MyHandler getHandler(NewsFragment fragment) {
        return fragment.handler;
    }

    // Observer to monitor the change of News channel table.
    private ContentObserver contentObserver = new NewsChannelObserver(this);

    public static Fragment newInstance(final String title) {
        Bundle bundle = new Bundle();
        bundle.putString("TITLE", title);

        NewsFragment fragment = new NewsFragment();
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        Bundle bundle = getArguments();
        if (null != bundle) {
            mTitle = bundle.getString("TITLE");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated with a null parent, so no container's layout parameters are applied to the root
        // view.
        return inflater.inflate(R.layout.fragment_news, null);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupListView(view);
    }

    private void setupListView(View view) {
        // Closes any earlier cursor before querying again. The adapter gets the Activity as
        // context along with this fragment's handler, and it is set both as the fragment's list
        // adapter and directly on the ListView.
        listView = this.getListView();

        if (cursor != null) {
            cursor.close();
            cursor = null;
        }

        cursor = NewsUtils.getNewsChannelList(getActivity().getApplicationContext());
        Log.d("TAG", "mCursor >>>>>>>>>>> " + cursor);

        adapter = new NewsCursorAdapter(getActivity(), cursor, handler);
        this.setListAdapter(adapter);
        listView.setAdapter(adapter);

        registerForContextMenu(listView);
    }

    @Override
    public void onPause() {
        super.onPause();

        this.getActivity().getApplicationContext().getContentResolver().unregisterContentObserver(contentObserver);
    }

    @Override
    public void onResume() {
        super.onResume();

        // adapter is null only before the first view setup, so the first resume after
        // onViewCreated already queries a second time. The observer is then registered with
        // notifyForDescendants true, covering the channel URI and the URIs below it.
        if (adapter != null) {
            reloadCursor();
        }
        this.getActivity().getApplicationContext().getContentResolver().registerContentObserver(NewsChannel.CONTENT_URI, true, contentObserver);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Closes the last cursor opened by setupListView or reloadCursor.
        if (cursor != null) {
            cursor.close();
            cursor = null;
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }

    public void onPageSelected() {
    }

    private boolean reloadCursor() {
        // loading stays set for the whole reload. A null query result empties the adapter. A
        // non-null cursor is swapped into the existing adapter, or, if no adapter exists, placed
        // in a new one built with the application context. Returns true only when a cursor was
        // obtained.
        boolean result = false;
        loading.set(true);
        if (cursor != null) {
            cursor.close();
            cursor = null;
        }
        cursor = NewsUtils.getNewsChannelList(getActivity().getApplicationContext());
        if (cursor == null && this.adapter != null) {
            this.adapter.changeCursor(null);
        }
        if (cursor != null) {
            if (this.adapter != null) {
                adapter.changeCursor(cursor);
                this.adapter.notifyDataSetChanged();
            } else {
                this.adapter = new NewsCursorAdapter(getActivity().getApplicationContext(), cursor, handler);
                this.getListView().setAdapter(this.adapter);
            }
            result = true;
        }
        loading.set(false);
        return result;
    }

    @Override
    public void onRequestPermissionGranted(int requestCode, int requestAction) {
    }

    @Override
    public void onRequestPermissionFailed(int requestCode, int requestAction) {
    }

    @Override
    public void onRefreshUI(boolean refresh) {
    }

    @Override
    public void handleMessage(Message msg) {

        // Messages that arrive while detached or not visible are dropped, including subscription
        // clicks and refresh requests.
        if (isDetached() || (!isVisible())) {
            return;
        }

        int what = msg.what;
        Log.d(tag, "what=" + what);
        int channelId;
        int subscribed;
        switch (what) {
            case EVENT_ONCLICK_CHECKBOX:
                channelId = msg.arg1;
                subscribed = msg.arg2;
                // If either argument is -1, the failure toast is shown and nothing is written to
                // the provider.
                if (-1 == channelId || -1 == subscribed) {
                    Toast.makeText(this.getActivity(), getString(R.string.news_subscribe_failed), Toast.LENGTH_SHORT).show();
                } else {
                    ContentValues values = new ContentValues();
                    values.put("subscribed", subscribed);
                    // Sets the subscribed column of the single channel whose _id is channelId. The
                    // confirmation toast appears only on subscribing, when subscribed is 1.
                    getActivity().getContentResolver().update(NewsChannel.CONTENT_URI, values, "_id=" + channelId, null);
                    if (1 == subscribed) {
                        Toast.makeText(getActivity(), getString(R.string.news_subscribed), Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case refreshWhat:
                // A refresh that arrives while reloadCursor is running is skipped rather than
                // queued.
                if (!loading.get()) {
                    this.reloadCursor();
                }
                break;
            default:
                break;
        }
    }
}
