/*
 * Shows an announcement image full screen, with progress dialog 1100 up while the image loads.
 * onCreate reads the "url", "media_id" and "bghash" extras. Each onResume first tries to decode a
 * locally stored file for the media id and otherwise starts AnnouncementDownloadTask with the url.
 * The image reaches the view through the handler, where EVENT_SET_IMAGE_VIEW shows the bitmap
 * field or a fallback icon and dismisses the dialog. The static payload points at this activity's
 * handler only between onResume and onPause.
 */
package com.dalmemex.client.app;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.dalmemex.R;
import com.dalmemex.client.app.base.BaseActivity;
import com.dalmemex.provider.ChatsContract;
import com.dalmemex.provider.ChatsContract.Announce;
import com.dalmemex.provider.util.AccountsUtils;
import com.dalmemex.provider.util.MessageMediaUtils;
import com.dalmemex.request.AsyncRequest.Payload;
import com.dalmemex.util.ImageUtil;
import com.dalmemex.util.Log;
import com.dalmemex.client.app.login.LoginPageActivity;
import com.dalmemex.util.NavigationUtils;

import unnamed.AnnouncementDownloadTask;

public class AnnouncementActivity extends BaseActivity implements MyHandler.Callback {


  // handler events for ui thread
  protected static final int EVENT_ANNOUNCEMENT_RESIZE_REQUEST = 201;
  protected static final int EVENT_ANNOUNCEMENT_URL_IS_EMPTY = 202;
  /**
   * handleMessage uses this to show the bitmap field if it is non-null and the fallback icon
   * otherwise, then dismisses dialog 1100.
   */
  public static final int EVENT_SET_IMAGE_VIEW = 203;

  private String tag = "AnnouncementActivity";

  private String url = null;

  /**
   * -1 means no background override, and onCreate applies the color only when it differs from -1.
   * An intent color equal to -1 (opaque white) therefore leaves the layout background unchanged.
   */
  private int bgColor = -1;

  /**
   * Stays -1 when the extra is absent; onResume passes it to MessageMediaUtils.getLocalPath to
   * look for an already stored image.
   */
  private long mediaId = -1;

  private ImageView imageView;
  private RelativeLayout layout;
  /**
   * Static, so it is shared by all instances. onResume points it at the current handler and
   * onPause clears it, so the shared payload refers to this activity's handler only while it is in
   * the foreground.
   */
  private static Payload payload = new Payload();

  private MyHandler handler = new MyHandler(this);
  private Bitmap bitmap;

  // accessors for the download task
  public static Bitmap setBitmap(AnnouncementActivity activity, Bitmap bitmap) {
    activity.bitmap = bitmap;
    return bitmap;
  }

  public static String getTag(AnnouncementActivity activity) {
    return activity.tag;
  }

  public static void tryDismissDialog(AnnouncementActivity activity, int id) {
    activity.tryDismissDialog(id);
  }

  public static long getMediaId(AnnouncementActivity activity) {
    return activity.mediaId;
  }

  public static Bitmap getBitmap(AnnouncementActivity activity) {
    return activity.bitmap;
  }

  public static MyHandler getHandler(AnnouncementActivity activity) {
    return activity.handler;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_announcement);
    getSupportActionBar().hide();
    layout = (RelativeLayout)findViewById(R.id.layoutUm);
    imageView = (ImageView)findViewById(R.id.imageView);
    // The skip button is hidden once any enabled account exists. onClick's skip case also acts
    // only when no enabled visible account exists.
    if(AccountsUtils.getEnabledAccountUuids(this).size() !=0){
      findViewById(R.id.button_skip).setVisibility(View.GONE);
    }
    Intent intent = getIntent();
    if (intent != null) {
      url = intent.getStringExtra("url");
      mediaId =  intent.getLongExtra("media_id",-1);
      bgColor = intent.getIntExtra("bghash",-1);
    }
    if(-1 != bgColor)
    layout.setBackgroundColor(bgColor);

  }

  @Override
  protected void onResume() {
    super.onResume();
    payload.handler = this.handler;
    // The dialog is shown before branching, so each branch below must end in tryDismissDialog,
    // either directly or through a handler message.
    this.showDialog(1100);
    if (url != null && !TextUtils.isEmpty(url)) {
      String localPath = MessageMediaUtils.getLocalPath(this, mediaId);
      Log.d(tag, "localPath : ", localPath, "mMediaId : ", mediaId);
      if (!TextUtils.isEmpty(localPath)) {
        Log.d(tag, "if localPath : ", localPath);
        // BitmapFactory.decodeFile returns null when the file cannot be decoded; that case falls
        // back to the built-in icon.
        bitmap = BitmapFactory.decodeFile(localPath);
        if (bitmap != null){
          // Posting the event instead of setting the view here keeps image display and dialog
          // dismissal in handleMessage.
          handler.sendEmptyMessage(EVENT_SET_IMAGE_VIEW);
        } else {
          imageView.setImageResource(R.drawable.iconannouncements2);
          this.tryDismissDialog(1100);
        }
      } else {
        if (!TextUtils.isEmpty(  url)){
          Log.d(tag, "announce_url : ", url);
          // The task receives this activity and the url; dialog 1100 stays up until something
          // dismisses it.
          new AnnouncementDownloadTask(this,url).start();
          
        } else {
          imageView.setImageResource(R.drawable.iconannouncements2);
          this.tryDismissDialog(1100);
        }
      }
    } else {
        
        // With no url, handleMessage shows the fallback icon and dismisses the dialog.
        handler.sendEmptyMessage(EVENT_ANNOUNCEMENT_URL_IS_EMPTY);
    }
    
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Clearing the shared handler stops the static payload from holding on to a paused activity.
    payload.handler = null;
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Frees the bitmap memory once the activity is gone.
    recycleImage();
  }

  @Override
  @SuppressWarnings("deprecation")
  protected Dialog onCreateDialog(int id, Bundle args) {
    Log.d(tag, "onCreateDialog(", id, ")");
    Dialog d = null;

    switch (id) {
      case 1100:
        d = onCreateProgressDialog(args);
      break;
      default:
        d = super.onCreateDialog(id);
      break;
    }

    return d;
  }

  @SuppressWarnings("deprecation")
  @Override
  protected void onPrepareDialog(int id, Dialog d, Bundle args) {
    Log.d(tag, "onPrepareDialog(", id, ")");
    super.onPrepareDialog(id, d, args);

    switch (id) {
      case 1100:
        onPrepareProgressDialog(d, args);
      break;
    }
  }


  /**
   * With a visible account the skip click does nothing. The chat button opens the server
   * announcement chat with the fixed account uuid "user" and closes this screen.
   */
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.button_skip:
        if (AccountsUtils.getEnabledVisibleAccountUuids(this).size() == 0) {
          NavigationUtils.startLoginPageActivity(this, LoginPageActivity.ACTION_NONE);
          finish();
        }
      break;
      case R.id.button_chat:
        Intent chatIntent = new Intent(this,ChatActivity.class);
        chatIntent.putExtra("type", ChatsContract.Chats.TYPE_SERVER_ANNOUNCE);
        chatIntent.putExtra("account_uuid", "user");
        chatIntent.putExtra("subject_uuid", Announce.SUBJECT_UUID);
        startActivity(chatIntent);
        finish();
        break;
    }
  }

  /**
   * The emptiness check uses the parameter, but the result is built from the field url. For
   * example, field "img_osversion" with resHash 42 gives "img_android_42.png". replaceAll takes a
   * regex, and "osversion" has no special characters.
   */
  public String FinalAnnounceUrl(String url,int resHash) {
    String finalAnnounceUrl = null;
    if (!TextUtils.isEmpty(url)) {
      finalAnnounceUrl = this.url.replaceAll("osversion", "android") + "_" + resHash + ".png";
    }
    return finalAnnounceUrl;
  }



  @Override
  public void onBackPressed() {
    super.onBackPressed();
    finish();
  }

  /**
   * Resetting the view first means the view is no longer drawing the bitmap when it is recycled.
   * Nulling the field makes a repeated call skip the recycle.
   */
  private void recycleImage() {
      //remove reference first then recycle
      if(imageView != null)
      ImageUtil.resetImageView(imageView);
      
      if(bitmap != null){
          bitmap.recycle();
          bitmap = null;
      }
  }

  @Override
  public void handleMessage(Message msg) {

    switch(msg.what) {
    case EVENT_ANNOUNCEMENT_URL_IS_EMPTY:
      Log.d(tag, "EVENT_ANNOUNCEMENT_URL_IS_EMPTY");
      imageView.setImageResource(R.drawable.iconannouncements2);
      this.tryDismissDialog(1100);
      break;
    case EVENT_SET_IMAGE_VIEW :
      Log.d(tag, "EVENT_SET_IMAGE_VIEW");
       if (bitmap != null){
          imageView.setImageBitmap(bitmap);
           Toast.makeText(this, "success", Toast.LENGTH_SHORT).show();
       }else {
         imageView.setImageResource(R.drawable.iconannouncements2);
       }
      this.tryDismissDialog(1100);
      break;
    }
  }
}
