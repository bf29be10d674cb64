/*
 * Part of the replacement server (see StubServer): the face check of compareFaceImage. Like the
 * on-device stand-in facecompare.FaceComparer it finds no faces: it compares two pictures as a whole,
 * as 32 x 32 grey levels, and gives their similarity in percent (100 = the same picture).
 */
package stubserver;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

final class Faces {
    private static final int SIZE = 32;

    private Faces() {
    }

    /** The similarity of two pictures in percent; 0 when either is no picture. */
    static double similarity(byte[] source, byte[] target) {
        int[] a = greyLevels(source), b = greyLevels(target);
        if (a == null || b == null) return 0;
        long difference = 0;
        for (int i = 0; i < a.length; i++) difference += Math.abs(a[i] - b[i]);
        return 100.0 * (1 - difference / (255.0 * a.length));
    }

    /** The mean grey level of each cell of the picture cut into SIZE x SIZE cells; null for what is no picture. */
    private static int[] greyLevels(byte[] bytes) {
        BufferedImage image;
        try {
            image = ImageIO.read(new ByteArrayInputStream(bytes));
        } catch (IOException e) {
            return null;
        }
        if (image == null) return null;
        long[] sum = new long[SIZE * SIZE], count = new long[SIZE * SIZE];
        for (int y = 0; y < image.getHeight(); y++)
            for (int x = 0; x < image.getWidth(); x++) {
                int rgb = image.getRGB(x, y), cell = y * SIZE / image.getHeight() * SIZE + x * SIZE / image.getWidth();
                sum[cell] += (((rgb >> 16) & 0xff) * 30 + ((rgb >> 8) & 0xff) * 59 + (rgb & 0xff) * 11) / 100;
                count[cell]++;
            }
        int[] grey = new int[SIZE * SIZE];
        for (int i = 0; i < grey.length; i++) grey[i] = count[i] == 0 ? 0 : (int) (sum[i] / count[i]);
        return grey;
    }
}
