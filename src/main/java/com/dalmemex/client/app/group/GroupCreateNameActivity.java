/*
 * Screen for naming a new group and setting its image, kept only as a deprecated activity.
 * onCreate sets up the action bar, hands image taps to ImageClickListener and caps the name length
 * from a resource. Results for the group image come back through MyHandler as messages to
 * handleMessage. The menu, dialog and activity-result overrides only delegate to the superclass or
 * log.
 */
package com.dalmemex.client.app.group;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.text.InputFilter;
import android.widget.ImageView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.dalmemex.client.R;
import com.dalmemex.client.app.MyHandler;
import com.dalmemex.client.widget.LimitedEditText;
import com.dalmemex.util.Log;

import unnamed.ImageClickListener;

@Deprecated
public class GroupCreateNameActivity extends SherlockActivity implements MyHandler.Callback{
    private final String TAG = "GroupCreateNameActivity";
    /**
     * Created with this activity as its callback, so messages posted to it reach handleMessage.
     */
    private MyHandler handler = new MyHandler(this);
    private LimitedEditText nameEditText;
    private ImageView groupImage;
    private String avatarUrl;
    private Bitmap groupBitmap;
    protected static final int DIALOG_ID_IMAGE_SOURCE = 2;
    /**
     * Only message 1 is handled. An arg1 of 200 means success: the URL in msg.obj is stored,
     * groupBitmap is shown and a success toast appears. Any other arg1 shows the failure toast and
     * leaves the image unchanged.
     */
    public void handleMessage(final Message msg){
        switch (msg.what){
            case 1:
                if(msg.arg1 == 200){
                    avatarUrl = (String)msg.obj ;
                    groupImage.setImageBitmap(groupBitmap);
                    Toast.makeText(getBaseContext(),getString(R.string.dalmemex_add_group_avatar_err_sucess),Toast.LENGTH_SHORT).show();
                }else {
                    Toast.makeText(getBaseContext(),getString(R.string.dalmemex_add_group_avatar_err_failed),Toast.LENGTH_SHORT).show();
                }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "public void onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.group_create_name);
        final ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(R.string.add_group_title);
        groupImage = (ImageView)this.findViewById(R.id.group_image);
        groupImage.setOnClickListener(new ImageClickListener(this));
        // The same resource limit is given to the custom field and to a standard LengthFilter, so
        // typed or pasted text is cut at that many characters.
        int maxLength = this.getResources().getInteger(R.integer.group_name_max_length);
        nameEditText = (LimitedEditText) findViewById(R.id.group_name);
        nameEditText.setMaxLength(maxLength);
        nameEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
    }

    public boolean onCreateOptionsMenu(Menu menu){
        return super.onCreateOptionsMenu(menu);
    }

    public boolean onOptionsItemSelected(MenuItem item){
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        return super.onCreateDialog(id);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.i(TAG, "onActivityResult");

    }
}
