/*
 * Supplies tab content for a TabHost. Only the emoji tag gets content: a grid inflated from a
 * layout and bound to the adapter and column count stored by setEmojiData. Every other tag,
 * including the recorder and animation constants, yields null. setEmojiData must be called before
 * the emoji tab's content is created, because the fields are read at that moment.
 */
package com.dalmemex.client.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TabHost;

import com.dalmemex.client.R;

public class EmojiTabFactory implements TabHost.TabContentFactory{

	private Context context = null;
	private int columnCount;
	private BaseAdapter adapter;
	public static final String TAB_EMOJI ="tab_emoji";
    public static final String TAB_RECORDER = "tab_recorder" ;
    public static final String TAB_ANIMATION = "tab_animation" ;
	public EmojiTabFactory(Context context, String str){
		this.context = context;
	}
	private View createGridView(BaseAdapter gridAdapter,int columnCount){
		LayoutInflater inflater =  (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// With no parent given, the layout root's own layout parameters are not applied; the
		// caller decides how the returned view is sized.
		ViewGroup viewGroup = (ViewGroup) inflater.inflate(R.layout.emoji_layout, null);
		GridView gridView = (GridView)viewGroup.findViewById(R.id.grid_view_emoji);
		gridView.setAdapter(gridAdapter);
		gridView.setNumColumns(columnCount);
		return viewGroup;
	}
	@Override
	public View createTabContent(String tag) {
		// Any tag other than TAB_EMOJI falls through to null.
		if(tag.equals(TAB_EMOJI)){
			return createGridView(adapter, columnCount);
		}
		return null;
	}

	public void setEmojiData(BaseAdapter gridAdapter,int gridColumnCount) {
		adapter = gridAdapter;
		columnCount = gridColumnCount;
	}

}
