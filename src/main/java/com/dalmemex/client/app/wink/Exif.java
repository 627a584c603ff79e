package com.dalmemex.client.app.wink;

import android.media.ExifInterface;

import com.dalmemex.util.Log;

/**
 * Reads the orientation tag (0x0112) from the EXIF block of JPEG bytes.
 */
public class Exif {
    private static final String TAG = "Exif";

    /** Clockwise degrees (0, 90, 180 or 270) the picture must turn to stand upright. */
    public static int getOrientation(byte[] jpeg) {
        if (jpeg == null || jpeg.length < 4 || u8(jpeg, 0) != 0xFF || u8(jpeg, 1) != 0xD8) {
            return 0;
        }
        int pos = 2;
        while (pos + 4 <= jpeg.length && u8(jpeg, pos) == 0xFF) {
            int marker = u8(jpeg, pos + 1);
            if (marker == 0xDA || marker == 0xD9) {
                break; // image data or end: no EXIF before it
            }
            int segment = read(jpeg, pos + 2, 2, false);
            if (marker == 0xE1 && segment >= 16 && pos + 2 + segment <= jpeg.length
                    && read(jpeg, pos + 4, 4, false) == 0x45786966 && read(jpeg, pos + 8, 2, false) == 0) {
                return fromTiff(jpeg, pos + 10, pos + 2 + segment);
            }
            pos += 2 + segment;
        }
        return 0;
    }

    private static int fromTiff(byte[] b, int tiff, int end) {
        boolean little;
        if (u8(b, tiff) == 'I' && u8(b, tiff + 1) == 'I') {
            little = true;
        } else if (u8(b, tiff) == 'M' && u8(b, tiff + 1) == 'M') {
            little = false;
        } else {
            Log.w(TAG, "bad byte order");
            return 0;
        }
        int ifd = tiff + read(b, tiff + 4, 4, little);
        if (ifd < tiff + 8 || ifd + 2 > end) {
            return 0;
        }
        int entries = read(b, ifd, 2, little);
        for (int i = 0; i < entries; i++) {
            int entry = ifd + 2 + 12 * i;
            if (entry + 12 > end) {
                break;
            }
            if (read(b, entry, 2, little) == 0x0112) {
                int value = read(b, entry + 8, 2, little);
                return value == ExifInterface.ORIENTATION_ROTATE_90 ? 90 : value == ExifInterface.ORIENTATION_ROTATE_180 ? 180
                        : value == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0;
            }
        }
        return 0;
    }

    private static int u8(byte[] b, int i) {
        return b[i] & 0xFF;
    }

    private static int read(byte[] b, int at, int size, boolean little) {
        int value = 0;
        for (int i = 0; i < size; i++) {
            value = (value << 8) | u8(b, little ? at + size - 1 - i : at + i);
        }
        return value;
    }
}
