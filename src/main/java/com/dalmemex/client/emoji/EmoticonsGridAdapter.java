/*
 * Turns one page of emoticon file names into a grid of image cells. Each cell decodes its picture
 * from the app's emoticons asset folder and gets a click listener built from this adapter and the
 * cell's file name. The creator also supplies a page number and a KeyClickListener, and both can
 * be read from outside.
 */
package com.dalmemex.client.emoji;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.dalmemex.client.R;

import java.io.InputStream;
import java.util.ArrayList;

import unnamed.ImageClickListener2;

public class EmoticonsGridAdapter extends BaseAdapter {

    Context context;
    private int page;
    public KeyClickListener clickListener;
    private ArrayList<String> items;

    public EmoticonsGridAdapter(Context context, ArrayList<String> items, int page, KeyClickListener listener) {
        this.context = context;
        this.items = items;
        this.page = page;
        this.clickListener = listener;
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        View view = convertView; 
        
        // A recycled cell is reused as it is; only a missing one is inflated, with no parent, so
        // it is not attached here.
        if (view == null) 
        {
        	LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
        	view = inflater.inflate(R.layout.smiley_item, null);
        }
        
        // The image and the listener are set on every call, because a recycled cell still shows
        // whatever position it held before.
        String filename = items.get(position);
        ImageView image = (ImageView) view.findViewById(R.id.imageSmileyItem);
        image.setImageBitmap(loadBitmap(filename));
        image.setOnClickListener(new ImageClickListener2(this, filename));
        
        return view;
    }

    public int getCount() {
        return items.size();
    }

    public String getItem(int position) {
        return items.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public int getPageNumber() {
        return page;
    }

    /**
     * Reads the asset at emoticons/<filename>. A failure to open it is only logged. When a stream
     * was opened, the finally block closes it whether or not decoding succeeds.
     */
    private Bitmap loadBitmap(String filename) {
        AssetManager assets = this.context.getAssets();
        InputStream buffer = null;
        try {
            buffer = assets.open("emoticons/" + filename);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        try {
            return BitmapFactory.decodeStream(buffer, null, null);
        } finally {
            if (buffer != null) {
                try {
                    buffer.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    public interface KeyClickListener {
 
        public void keyClickedIndex(String filename);
 
    }
}
