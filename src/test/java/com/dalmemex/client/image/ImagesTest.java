package com.dalmemex.client.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.MediaStore;

import com.dalmemex.AppHost;
import com.dalmemex.client.app.canopy.GifMaker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

/**
 * Images. The GPU filters themselves need OpenGL, which Robolectric lacks: only
 * which filter each choice builds is checked here, not the filtered pixels.
 */
@RunWith(RobolectricTestRunner.class)
public class ImagesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void bind() {
        AppHost.bindChatService();
    }

    @Test
    public void choosingAnExistingPhotoOpensTheGalleryOnceStorageMayBeRead() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Intent pick = new Intent(app, ImagePickingActivity.class).putExtra(ImagePickingActivity.EXTRA_ACTION, ImagePickingActivity.SELECT_AND_CROP)
                .putExtra(ImagePickingActivity.EXTRA_CROP_SIZE, new int[]{800, 800});
        ImagePickingActivity picking = Robolectric.buildActivity(ImagePickingActivity.class, pick).setup().get();
        Intent gallery = shadowOf(picking).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, gallery.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, gallery.getData());
    }

    @Test
    public void eachFilterChoiceBuildsItsOwnGpuFilter() {
        assertEquals(GPUImageFilter.class, ImageFilter.NORMAL.getGPUImageFilter(app).getClass());
        for (ImageFilter filter : ImageFilter.values()) {
            if (filter == ImageFilter.NORMAL) continue;
            GPUImageFilter gpu = filter.getGPUImageFilter(app);
            String name = filter == ImageFilter.XPROII ? "XPROLL" : filter.name().replace("_", "");
            assertEquals("IF" + name + "FILTER", gpu.getClass().getSimpleName().toUpperCase());
            assertTrue(gpu != filter.getGPUImageFilter(app));
        }
    }

    @Test
    public void gifIsMadeFromTheVideoFramesHalvedAndLooping() throws Exception {
        File video = new File(app.getCacheDir(), "clip.mp4");
        DataSource source = DataSource.toDataSource(video.getAbsolutePath());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "1000");
        int[] colors = {0xffff0000, 0xff00ff00, 0xff0000ff, 0xffffffff, 0xff000000};
        for (int i = 0; i < colors.length; i++) {
            Bitmap frame = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
            frame.eraseColor(colors[i]);
            ShadowMediaMetadataRetriever.addFrame(source, i * 200_000L, frame);
        }
        File gif = new File(app.getCacheDir(), "0.gif");

        assertTrue(new GifMaker(2).makeGifFromVideo(app, Uri.parse(video.getAbsolutePath()), 0L, 10_000L, 200L, gif.getAbsolutePath()));

        ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
        try (ImageInputStream in = ImageIO.createImageInputStream(gif)) {
            reader.setInput(in);
            assertEquals(colors.length, reader.getNumImages(true));
            for (int i = 0; i < colors.length; i++) {
                BufferedImage image = reader.read(i);
                assertEquals(20, image.getWidth());
                assertEquals(15, image.getHeight());
                assertEquals(colors[i], image.getRGB(10, 7));
            }
        }
        assertTrue(new String(java.nio.file.Files.readAllBytes(gif.toPath()), "ISO-8859-1").contains("NETSCAPE2.0"));
    }
}
