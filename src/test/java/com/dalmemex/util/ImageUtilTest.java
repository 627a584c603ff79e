package com.dalmemex.util;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.media.ExifInterface;

import com.dalmemex.client.app.wink.Exif;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class ImageUtilTest {

	private static byte[] jpeg(int width, int height) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", out);
		return out.toByteArray();
	}

	@Test
	public void samplingHalvesWhileBothEdgesStayAtOrAboveTheRequest() throws Exception {
		byte[] photo = jpeg(400, 300);
		// 400x300 for 100x100: /2 keeps 200x150, /4 would leave 75 rows.
		Bitmap half = ImageUtil.decodeSampledBitmapFromBytrArray(photo, 100, 100);
		assertEquals(200, half.getWidth());
		assertEquals(150, half.getHeight());
		// Asked for more than the picture has, it is decoded whole.
		assertEquals(400, ImageUtil.decodeSampledBitmapFromBytrArray(photo, 800, 800).getWidth());
	}

	@Test
	public void exifOrientationTurnsThePictureUprightWithinSwappedBounds() throws Exception {
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "side.jpg");
		Files.write(file.toPath(), jpeg(400, 300));
		ExifInterface exif = new ExifInterface(file.getAbsolutePath());
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
		exif.saveAttributes();

		assertEquals(90, Exif.getOrientation(Files.readAllBytes(file.toPath())));
		assertEquals(0, Exif.getOrientation(jpeg(4, 3)));

		// Upright the picture is 300x400; 150x200 bounds sample it by 2, then it is turned.
		Bitmap upright = ImageUtil.decodeRotatedBitmap(file.getAbsolutePath(), 150, 200);
		assertEquals(150, upright.getWidth());
		assertEquals(200, upright.getHeight());
	}
}
