/*
 * Robolectric test of taking a photo, run with native graphics so bitmaps really encode and
 * decode. The test answers the capture intent by writing a 2000 x 1500 JPEG to the Uri the app
 * gave. The saved photo must then be 640 x 480, be the only file in the photos directory, and be
 * listed as not sent. Deleting it from the list must remove both its provider row and its file.
 */
package com.welviro.oetouch.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ListView;

import com.johnstonesupply.oetouch.R;
import com.welviro.oetouch.provider.OetouchContract;
import com.welviro.oetouch.ui.PhotoDetailsFragment;
import com.welviro.oetouch.ui.PhotoHistoryFragment;
import com.welviro.oetouch.ui.navigation.PageId;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;

/** Home → Photos → new photo: the camera's picture is resized, saved and listed; deleting it removes row and file. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotosTest extends AccountPages {

    @Test
    public void photoIsResizedListedAndDeleted() throws Exception {
        installCamera();
        start("buyer", "buyer123");

        PhotoHistoryFragment photos = open(PageId.Photos, PhotoHistoryFragment.class);
        photos.onOptionsItemSelected(new RoboMenuItem(R.id.menu_new_photo));
        Intent capture = nextStarted(main);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // The app chooses where the camera writes, and the test writes there itself in the
        // camera's place.
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);

        // The camera writes a 2000 x 1500 picture where it was told to.
        ContentResolver resolver = app().getContentResolver();
        Bitmap picture = Bitmap.createBitmap(2000, 1500, Bitmap.Config.ARGB_8888);
        new Canvas(picture).drawColor(Color.BLUE);
        try (OutputStream out = resolver.openOutputStream(output)) {
            assertTrue(picture.compress(Bitmap.CompressFormat.JPEG, 90, out));
        }
        // RESULT_OK comes with no data intent, as from a camera that wrote to EXTRA_OUTPUT, so the
        // app must read the picture from that Uri.
        shadowOf(main).receiveResult(capture, Activity.RESULT_OK, null);
        showing(PhotoDetailsFragment.class);

        String saved = savedPhotoUri();
        assertNotNull("a photo row", saved);
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // inJustDecodeBounds reads only the image size, without decoding pixels.
        bounds.inJustDecodeBounds = true;
        try (InputStream in = resolver.openInputStream(Uri.parse(saved))) {
            BitmapFactory.decodeStream(in, null, bounds);
        }
        // 2000 x 1500 scaled by 0.32 gives 640 x 480, keeping the 4:3 ratio.
        assertEquals(640, bounds.outWidth);
        assertEquals(480, bounds.outHeight);
        // Only the resized copy is kept.
        File photosDir = new File(app().getFilesDir(), "photos");
        // The directory must hold just the file named by the saved Uri's last segment.
        assertEquals(Collections.singletonList(Uri.parse(saved).getLastPathSegment()), Arrays.asList(photosDir.list()));

        main.getNavigator().goBack();
        PhotoHistoryFragment list = showing(PhotoHistoryFragment.class);
        ListView rows = list.getView().findViewById(R.id.list_view);
        waitUntil("photo listed", () -> rows.getAdapter().getCount() == 1);
        assertEquals("Not sent", rows(list).get(1));

        // Runs the delete action on the checked positions, here only row 0.
        list.onCheckableActionClick(R.id.menu_delete, Collections.singletonList(0));
        // Both the provider row and the adapter row must be gone before the file check.
        waitUntil("photo deleted", () -> savedPhotoUri() == null && rows.getAdapter().getCount() == 0);
        assertEquals(0, photosDir.list().length);
    }

    private String savedPhotoUri() {
        // Reads the uri column of the first photo row, or null when there is none. The
        // try-with-resources block closes the cursor.
        try (Cursor c = app().getContentResolver().query(OetouchContract.Photos.contentUri, new String[]{"uri"}, null, null, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }
}
