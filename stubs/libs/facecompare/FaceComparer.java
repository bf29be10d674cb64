/*
 * Stand-in for the on-device face-comparison SDK that AppManager.compareTwoFace used (no face SDK
 * can be had here). It finds no faces: it compares the two pictures as a whole, scaled down to
 * small grey-level images, and gives their similarity in percent (100 = the same picture), the
 * figure the SDK gave for two faces.
 */
package facecompare;

import android.graphics.Bitmap;
import android.graphics.Color;

public final class FaceComparer {
    private static final int SIZE = 32;

    private FaceComparer() {
    }

    public static float compare(Bitmap source, Bitmap target) {
        int[] a = greyLevels(source);
        int[] b = greyLevels(target);
        long difference = 0;
        for (int i = 0; i < a.length; i++) difference += Math.abs(a[i] - b[i]);
        return 100f * (1f - difference / (255f * a.length));
    }

    private static int[] greyLevels(Bitmap bitmap) {
        Bitmap small = Bitmap.createScaledBitmap(bitmap, SIZE, SIZE, true);
        int[] pixels = new int[SIZE * SIZE];
        small.getPixels(pixels, 0, SIZE, 0, 0, SIZE, SIZE);
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            pixels[i] = (Color.red(p) * 30 + Color.green(p) * 59 + Color.blue(p) * 11) / 100;
        }
        return pixels;
    }
}
