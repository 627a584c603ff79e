package com.dalmemex.client.emoji.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.dalmemex.client.emoji.EmojiLoader;
import com.dalmemex.util.InputAwareLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Grid of every emoji of EmojiLoader, opened by InputAwareLayout in place of the keyboard. A tap
 * reports the emoji to the listeners.
 */
public class EmojiPanel extends GridView implements InputAwareLayout.InputView, AdapterView.OnItemClickListener {

    private final List<EmojiEventListener> listeners = new ArrayList<>();
    private final List<String> emojis;

    public EmojiPanel(Context context) {
        this(context, null);
    }

    public EmojiPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        final EmojiLoader loader = EmojiLoader.getInstance(context);
        emojis = loader.getEmojis();
        final int cellSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40,
                getResources().getDisplayMetrics());
        setColumnWidth(cellSize);
        setNumColumns(AUTO_FIT);
        setStretchMode(STRETCH_SPACING_UNIFORM);
        setOnItemClickListener(this);
        setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return emojis.size();
            }

            @Override
            public String getItem(int position) {
                return emojis.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                ImageView view = (ImageView) convertView;
                if (view == null) {
                    view = new ImageView(parent.getContext());
                    view.setLayoutParams(new AbsListView.LayoutParams(cellSize, cellSize));
                    view.setPadding(cellSize / 8, cellSize / 8, cellSize / 8, cellSize / 8);
                }
                view.setImageDrawable(loader.getEmojiDrawable(getItem(position)));
                return view;
            }
        });
    }

    public void addEmojiEventListener(EmojiEventListener listener) {
        listeners.add(listener);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        for (EmojiEventListener listener : listeners) {
            listener.onEmojiSelected(emojis.get(position));
        }
    }

    @Override
    public void show(int height, boolean animated) {
        ViewGroup.LayoutParams params = getLayoutParams();
        params.height = height;
        setLayoutParams(params);
        setVisibility(VISIBLE);
    }

    @Override
    public void hide(boolean animated) {
        setVisibility(GONE);
    }

    @Override
    public boolean isShowing() {
        return getVisibility() == VISIBLE;
    }

    public interface EmojiEventListener {
        void onEmojiSelected(String emoji);
    }
}
