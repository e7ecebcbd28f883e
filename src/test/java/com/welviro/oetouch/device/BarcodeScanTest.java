/*
 * Runs the camera scan flow end to end under Robolectric. The first test fakes a back camera with
 * the permission granted and passes the scan_barcode action from ProductSearchActivity into
 * MainActivity, which must then start BarcodeCaptureActivity. It fires the capture activity's
 * surface callbacks by hand and feeds a white NV21 frame with a UPC-A code drawn inside the
 * framing rect through the shadow camera. The activity's result goes back to MainActivity, which
 * must show the product and request it by that UPC. The field helpers read private fields of the
 * scanner and its camera manager by reflection, so renaming those fields breaks these tests.
 */
package com.welviro.oetouch.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.welviro.oetouch.testing.AppTest;
import com.welviro.oetouch.ui.BarcodeCaptureActivity;
import com.welviro.oetouch.ui.BaseFragment;
import com.welviro.oetouch.ui.MainActivity;
import com.welviro.oetouch.ui.ProductDetailPage;
import com.welviro.oetouch.ui.ProductSearchActivity;
import com.welviro.oetouch.ui.ProductSearchPage;
import com.johnstonesupply.oetouch.R;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowCamera;

/**
 * "Scan Using Camera" decodes a preview frame with a UPC and opens that product from the stub;
 * without the camera permission the scanner asks once, then explains.
 */
@Config(qualifiers = "land")
public class BarcodeScanTest extends AppTest {

    @Test
    public void decodedUpcFindsItsProduct() throws Exception {
        // The camera feature flag and a back-facing CameraInfo at index 0 give the shadow a camera
        // to open; granting CAMERA up front skips the prompt path, which the third test covers.
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        recallSession("buyer", "buyer123");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        waitForSession();
        idle();

        // ProductSearchActivity is only created, not resumed; the intent it starts is handed to
        // MainActivity as a new intent.
        Intent scan = new Intent("com.welviro.actions.scan_barcode");
        main.newIntent(nextStarted(Robolectric.buildActivity(ProductSearchActivity.class, scan).create().get()));
        idle();
        // The next intent MainActivity starts must target the capture activity, and it is kept so
        // the scanner's result can be routed back as the answer to it.
        Intent capture = nextStarted(main.get());
        assertEquals(BarcodeCaptureActivity.class.getName(), capture.getComponent().getClassName());

        ActivityController<BarcodeCaptureActivity> scanning = Robolectric.buildActivity(BarcodeCaptureActivity.class, capture).setup();
        BarcodeCaptureActivity scanner = scanning.get();
        // The user leaves the scanner and comes back: the surface made on return starts the preview.
        scanning.pause().resume();
        SurfaceView preview = scanner.findViewById(R.id.previewView);
        // The fake surface holder fires no callbacks on its own; calling surfaceCreated on each
        // registered callback is what lets the activity open the camera and set its framing rect.
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(preview.getHolder());
        }
        Object cameraManager = field(scanner, "cameraManager");
        Camera camera = (Camera) field(cameraManager, "camera");
        // The frame is sized from the preview size the activity configured, so the row stride in
        // frameWithBarcode matches what the decoder reads.
        Camera.Size size = camera.getParameters().getPreviewSize();
        // The UPC's check digit is valid: odd-position digits 0+2+4+6+8+0=20, times 3 is 60, plus
        // even-position digits 1+3+5+7+9=25 gives 85, so the check digit is (10-5)=5.
        byte[] frame = frameWithBarcode(size.width, size.height, (Rect) field(cameraManager, "framingRectInPreview"), "012345678905");
        ShadowCamera shadow = shadowOf(camera);
        // The auto-focus callback is only answered when the activity asked for focus.
        if (shadow.hasRequestedAutoFocus()) shadow.invokeAutoFocusCallback(true, camera);
        // Decoding does not finish inside this call, so the test waits for the activity to finish
        // before it checks the result code.
        shadow.invokePreviewCallback(frame);
        waitUntil("barcode decoded", scanner::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());

        // The scanner's result intent is returned to MainActivity as the result of the capture
        // intent, which is how the decoded UPC reaches the product lookup.
        shadowOf(main.get()).receiveResult(capture, Activity.RESULT_OK, shadowOf(scanner).getResultIntent());
        waitUntil("product shown", () -> main.get().getNavigator().getCurrentView() instanceof ProductDetailPage
                && texts(main.get().getNavigator().getCurrentView().getView()).toString().contains("Part# TS-7D"));
        // The UPC must appear both as the path segment and as the upc query parameter; the full
        // request list is the failure message.
        assertTrue(stub.requests().toString(), stub.requests().stream()
                .anyMatch(r -> r.startsWith("GET /innovo/api/commerce/products/012345678905?") && r.contains("upc=012345678905")));
    }

    /** A scan closed without a code leaves the product search page, whose sort item then does no harm. */
    @Test
    public void cancelledScanLeavesASearchPageThatCanBeSorted() throws Exception {
        recallSession("buyer", "buyer123");
        MainActivity main = startMain();
        deliverToMain(nextStarted(Robolectric.buildActivity(ProductSearchActivity.class,
                new Intent("com.welviro.actions.scan_barcode")).create().get()));
        // The capture intent is answered with RESULT_CANCELED and no data, as when the user backs
        // out of the scanner.
        shadowOf(main).receiveResult(nextStarted(main), Activity.RESULT_CANCELED, null);
        idle();
        BaseFragment page = page();
        assertTrue(String.valueOf(page), page instanceof ProductSearchPage);
        assertTrue(page.onOptionsItemSelected(new RoboMenuItem(R.id.menu_sort)));
    }

    /**
     * The permission helper's static "requested" set is cleared first because it outlives any one
     * activity, so an earlier test could already have marked CAMERA as asked.
     */
    @Test
    public void withoutCameraPermissionTheScannerAsksOnceThenExplains() throws Exception {
        ((java.util.Set<?>) field(null, com.welviro.oetouch.PermissionHelper.class, "requested")).clear();
        BarcodeCaptureActivity first = Robolectric.buildActivity(BarcodeCaptureActivity.class).setup().get();
        assertEquals(Manifest.permission.CAMERA, shadowOf(first).getLastRequestedPermission().requestedPermissions[0]);
        int code = shadowOf(first).getLastRequestedPermission().requestCode;
        // The denial is delivered with the same request code the activity used, so the activity
        // handles it as the answer to its own prompt.
        first.onRequestPermissionsResult(code, new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_DENIED});
        String disabled = first.getString(R.string.barcode_camera_disabled);
        assertEquals(disabled, ((TextView) first.findViewById(R.id.topMessage)).getText().toString());

        // Asked once: the next scan explains instead of prompting again.
        BarcodeCaptureActivity second = Robolectric.buildActivity(BarcodeCaptureActivity.class).setup().get();
        // No new request on the second activity shows the first denial was remembered in the
        // static set.
        assertNull(shadowOf(second).getLastRequestedPermission());
        assertEquals(disabled, ((TextView) second.findViewById(R.id.topMessage)).getText().toString());
    }

    /** A camera preview frame (NV21): white, with the UPC drawn by zxing's writer inside the framing rect. */
    private static byte[] frameWithBarcode(int width, int height, Rect rect, String upc) throws Exception {
        // NV21 holds width*height luminance bytes followed by half as many chroma bytes; for
        // 640x480 that is 307200+153600=460800. Only the luminance plane is drawn on.
        byte[] data = new byte[width * height * 3 / 2];
        Arrays.fill(data, 0, width * height, (byte) 0xFF);
        BitMatrix bars = new MultiFormatWriter().encode(upc, BarcodeFormat.UPC_A, rect.width(), rect.height());
        // Both loops are clipped to the rect, because the writer can return a matrix larger than
        // the size asked for when the rect is narrower than the code's minimum width.
        for (int y = 0; y < Math.min(bars.getHeight(), rect.height()); y++) {
            for (int x = 0; x < Math.min(bars.getWidth(), rect.width()); x++) {
                // Each dark module becomes a black luminance byte at row rect.top+y and column
                // rect.left+x; with width 640 and rect at (100,50), module (3,2) lands at
                // 52*640+103=33383.
                if (bars.get(x, y)) data[(rect.top + y) * width + rect.left + x] = 0;
            }
        }
        return data;
    }

    /**
     * Looks the field up on the owner's runtime class only, so a field inherited from a superclass
     * is not found.
     */
    private static Object field(Object owner, String name) throws Exception {
        return field(owner, owner.getClass(), name);
    }

    /**
     * A null owner reads a static field, as the permission test does with the helper's set.
     */
    private static Object field(Object owner, Class<?> type, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }
}
