package com.dalmemex.client.app.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.provider.MediaStore;
import android.widget.GridView;

import com.dalmemex.AppHost;
import com.dalmemex.R;
import com.dalmemex.TestDriver;
import com.dalmemex.client.app.MainApplication;
import com.dalmemex.client.app.TabFragmentActivity;
import com.dalmemex.client.image.ImageFilterActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;

/** Chat wallpaper: from the chat settings, a library wallpaper or a filtered photo, and the reset. */
@RunWith(RobolectricTestRunner.class)
public class WallpaperTest {
    private ChatsPrefActivity settings;

    @Before
    public void openSettings() {
        AppHost.bindChatService();
        settings = Robolectric.buildActivity(ChatsPrefActivity.class).setup().get();
    }

    @Test
    public void libraryWallpaperIsPickedInTheGridAndSetFromThePreview() {
        Intent grid = chooseSource(2);
        assertEquals(SelectImageActivity.class.getName(), grid.getComponent().getClassName());
        SelectImageActivity select = Robolectric.buildActivity(SelectImageActivity.class, grid).setup().get();
        GridView cells = select.findViewById(R.id.select_image_grid);
        assertEquals(9, cells.getAdapter().getCount());
        cells.performItemClick(null, 3, 0);

        Intent next = shadowOf(select).getNextStartedActivity();
        SelectImagePreviewActivity preview = Robolectric.buildActivity(SelectImagePreviewActivity.class, next).setup().get();
        preview.findViewById(R.id.wallpaper_next).performClick();
        preview.findViewById(R.id.wallpaper_set).performClick();
        assertEquals("tab4_android_bg_chat_05", MainApplication.getConfig(settings).getGlobalChatWallpaper());
        assertEquals(TabFragmentActivity.class.getName(), shadowOf(preview).getNextStartedActivity().getComponent().getClassName());

        clickRow(1);
        assertEquals("", MainApplication.getConfig(settings).getGlobalChatWallpaper());
    }

    @Test
    public void cameraPhotoIsFilteredThenSet() throws Exception {
        Intent camera = chooseSource(0);
        File photo = new File(Uri.parse(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT).toString()).getPath());
        Bitmap bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff204080);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(settings).receiveResult(camera, Activity.RESULT_OK, null);

        Intent filter = shadowOf(settings).getNextStartedActivity();
        ImageFilterActivity filtering = Robolectric.buildActivity(ImageFilterActivity.class, filter).setup().get();
        filtering.findViewById(R.id.effectThreeLayout).performClick();
        TestDriver.await(() -> filtering.filteredBitmap != null && filtering.filteredBitmap.getPixel(0, 0) != 0xff204080, 20);
        filtering.done();
        String output = shadowOf(filtering).getResultIntent().getStringExtra(MediaStore.EXTRA_OUTPUT);
        int inverted = BitmapFactory.decodeFile(output).getPixel(32, 32);
        assertTrue(Integer.toHexString(inverted), Math.abs(((inverted >> 16) & 0xff) - 0xdf) < 8 && Math.abs((inverted & 0xff) - 0x7f) < 8);

        shadowOf(settings).receiveResult(filter, Activity.RESULT_OK, shadowOf(filtering).getResultIntent());
        Intent next = shadowOf(settings).getNextStartedActivity();
        SelectImagePreviewActivity preview = Robolectric.buildActivity(SelectImagePreviewActivity.class, next).setup().get();
        preview.findViewById(R.id.wallpaper_set).performClick();
        assertEquals(output, MainApplication.getConfig(settings).getGlobalChatWallpaper());
    }

    /** Picks a source in the dialog of "select wallpaper": 0 camera, 1 gallery, 2 library; returns what it starts. */
    private Intent chooseSource(int which) {
        clickRow(0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getListView().performItemClick(null, which, which);
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(settings).getNextStartedActivity();
    }

    private void clickRow(int row) {
        Preference preference = ((PreferenceCategory) settings.getPreferenceScreen().getPreference(0)).getPreference(row);
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
