/*
 * Checks ImageUtils on a real activity. A picked photo is copied in, compressed to a smaller
 * upright JPEG and given back as a path, and a file that is not an image gives null. starting the
 * camera asks for the CAMERA permission first. Once the permission is granted, starting it again
 * launches the capture intent with the caller's request code and an output URI from the app's
 * FileProvider.
 */
package com.obvalin.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.exifinterface.media.ExifInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageUtilsTest {

    /**
     * Built as a field, so JUnit's new instance per test gives each test its own activity and
     * ImageUtils.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final ImageUtils imageUtils = new ImageUtils(activity);

    @Test
    public void aPickedPhotoIsCompressedToAnUprightJpeg() throws Exception {
        // a 3000x2000 photo taken with the phone turned a quarter
        File photo = new File(activity.getCacheDir(), "picked.jpg");
        // The pixels stay 3000 wide and 2000 high; only the EXIF tag written below says the photo
        // must be turned a quarter.
        Bitmap bitmap = Bitmap.createBitmap(3000, 2000, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (OutputStream output = new FileOutputStream(photo)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, output);
        }
        ExifInterface exif = new ExifInterface(photo.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();

        // compressImage with no argument works on the file that copyFileFromUri just copied, so
        // the copy must come first.
        imageUtils.copyFileFromUri(Uri.fromFile(photo));
        String path = imageUtils.compressImage();

        Bitmap compressed = BitmapFactory.decodeFile(path);
        assertNotNull(compressed);
        // After the turn the image is 2000 by 3000. Scaling the long side to 1280 gives a width of
        // 2000 × 1280 / 3000 = 853.3, which is kept as 853.
        assertEquals(1280, compressed.getHeight());
        assertEquals(853, compressed.getWidth());
        // The output must be smaller on disk than the full-quality source.
        assertTrue(new File(path).length() < photo.length());
        // what is not an image gives no path
        File text = new File(activity.getCacheDir(), "notes.txt");
        try (OutputStream output = new FileOutputStream(text)) {
            output.write("not an image".getBytes());
        }
        assertNull(imageUtils.compressImage(text));
    }

    @Test
    public void theCameraWritesToTheFileThatIsCompressedAfterItsPermission() {
        ShadowActivity shadowActivity = shadowOf(activity);
        // 512 is the request code the capture intent must carry.
        imageUtils.setCameraRequestCode(512);
        imageUtils.startCamera();
        // Without CAMERA, only a permission request with code 2 is made, and Robolectric records
        // it as a started activity.
        assertEquals(2, shadowActivity.getLastRequestedPermission().requestCode);
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowActivity.getNextStartedActivity().getAction());

        // With the permission granted, the same call now launches the camera.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        imageUtils.startCamera();
        ShadowActivity.IntentForResult started = shadowActivity.getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started.intent.getAction());
        assertEquals(512, started.requestCode);
        // The output URI comes from the FileProvider with this authority and names a file called
        // image.jpg.
        Uri output = started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.RescueMate.Driver.provider", output.getAuthority());
        assertTrue(output.getPath().endsWith("/image.jpg"));
    }
}
