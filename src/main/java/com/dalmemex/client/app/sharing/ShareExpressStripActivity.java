/*
 * Displays a saved comic strip image and lets the user share it or leave. onCreate decodes the
 * file at the intent's data path into a bitmap and reads the story mode from the "type" extra.
 * onResume shows the bitmap, and onDestroy recycles it. The Facebook button passes the bitmap to
 * FacebookManager. The share button sends the file through a FileProvider URI with ACTION_SEND,
 * and the result comes back to onActivityResult. Both share paths record a tracking event with the
 * story mode. The other two buttons navigate to the main tab screen or close this screen.
 */
package com.dalmemex.client.app.sharing;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.dalmemex.R;
import com.dalmemex.client.app.base.BaseActivity;
import com.dalmemex.client.controller.FacebookManager;
import com.dalmemex.util.FileUtils;
import com.dalmemex.util.Log;
import com.dalmemex.util.NavigationUtils;
import com.dalmemex.util.statics.StaticTracker;

import java.io.File;

public class ShareExpressStripActivity extends BaseActivity implements View.OnClickListener {
    private final String tag = getClass().getSimpleName();
    /**
     * Request code for the share intent; onActivityResult matches it to log that activity's
     * result.
     */
    private final int requestShareImage = 100;

    private ImageView imageView;
    /**
     * Decoded once in onCreate, set as the image background in onResume and recycled in onDestroy;
     * it stays null when the path is empty or decoding fails, and the Facebook button then does
     * nothing.
     */
    private Bitmap bitmap;
    /**
     * Source for the generic share intent; null when the intent path is empty.
     */
    private File file;
    private StaticTracker.StoryModeType storyModeType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The window color setters exist only from API 21, so older devices keep their default bar
        // colors.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            final int statusBarColor = ContextCompat.getColor(this, R.color.dark_jungle_green);
            getWindow().setNavigationBarColor(statusBarColor);
            getWindow().setStatusBarColor(statusBarColor);
        }

        final View rootView = LayoutInflater.from(this).inflate(R.layout.activity_share_express_strip, null);
        setContentView(rootView);

        imageView = (ImageView) rootView.findViewById(R.id.image);
        rootView.findViewById(R.id.btn_facebook).setOnClickListener(this);
        rootView.findViewById(R.id.btn_share).setOnClickListener(this);
        rootView.findViewById(R.id.btn_done).setOnClickListener(this);
        rootView.findViewById(R.id.btn_new_comic_strip).setOnClickListener(this);

        final Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(false);

        // Decoding here rather than in onResume means returning to the screen does not decode the
        // file again.
        final String filePath = getIntent().getData().getPath();
        if (!TextUtils.isEmpty(filePath)) {
            file = new File(filePath);
            bitmap = BitmapFactory.decodeFile(filePath);
        }

        final Intent intent = getIntent();
        if (intent != null) {
            // The extra is used as an ordinal into StoryModeType; when it is absent the default 0
            // picks the first constant.
            final int type = intent.getIntExtra("type", 0);
            storyModeType = StaticTracker.StoryModeType.values()[type];
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (bitmap != null) {
            imageView.setBackground(new BitmapDrawable(getResources(), bitmap));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The isRecycled check keeps recycle from running twice on the same bitmap.
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_facebook:
                if (bitmap != null) {
                    if (isFacebookInstalled()) {
                        FacebookManager.getInstance().sharePhoto(this, bitmap);
                        // The final argument is false on this path and true on the generic share
                        // path below.
                        StaticTracker.trackPostStoryEvent(this, storyModeType, false);
                    } else {
                        Toast.makeText(this, R.string.share_express_strip_no_facebook_app, Toast.LENGTH_SHORT).show();
                    }
                }
                break;

            case R.id.btn_share:
                // A missing or unreadable file makes this button silently do nothing.
                if (file != null && file.canRead()) {
                    final Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("image/*");

                    // A FileProvider content URI is shared instead of the raw path; the
                    // read-permission flag and the explicit grant let the receiving app open it.
                    final Uri uri = FileUtils.getFileUriFromFileProvider(getApplicationContext(), file);
                    shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                    shareIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    FileUtils.grantFileUriPermission(getApplicationContext(), shareIntent, uri);

                    try {
                        // The event is tracked before the launch, so it is recorded even when no
                        // app handles the intent and the exception is caught.
                        StaticTracker.trackPostStoryEvent(this, storyModeType, true);
                        startActivityForResult(shareIntent, requestShareImage);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                }
                break;

            case R.id.btn_done:
                NavigationUtils.backToTabFragmentActivityWPageNum(this, NavigationUtils.MainNavigation.me);
                break;

            case R.id.btn_new_comic_strip:
                // Disabling the button stops further taps from reaching finish again while the
                // activity closes.
                view.setEnabled(false);
                finish();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            // The result is only logged.
            case requestShareImage:
                Log.d(tag, "EVENT_SHARE_IMAGE resultCode=" + resultCode);
                break;
        }
    }

    @Override
    public void onActivityReenter(int resultCode, Intent data) {
        super.onActivityReenter(resultCode, data);
    }

    /**
     * Checks for the app by looking up its package's ApplicationInfo; NameNotFoundException means
     * it is not installed.
     */
    private boolean isFacebookInstalled() {
        try {
            getPackageManager().getApplicationInfo("com.facebook.katana", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
