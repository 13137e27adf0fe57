/*
 * Shared test helpers plus a runnable check of the screen on a real image file. open() registers a
 * back camera and starts the activity. camera() reaches the controller's camera. showFrame
 * converts a bitmap into an NV21 preview frame and feeds it to the preview callback. run() chains
 * these helpers, then idles the looper past the sight-box delay and the fade-out before printing.
 */
package app.obsarix.capture;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;

import com.e1c.mobile.obsarix.CaptureActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/**
 * The start: runs the capture screen under Robolectric on the image file named by -Dimage. It
 * plays the device's part (a back camera with a torch, the image as the preview frame and as the
 * picture), taps the shutter and prints what the screen shows and returns.
 */
@RunWith(RobolectricTestRunner.class)
public class CaptureStart {
    /**
     * Starts the screen as Android does, on a back camera whose sensor is turned 90 degrees.
     */
    public static ActivityController<CaptureActivity> open() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 90;
        // Registered before setup because onResume opens the camera, and id 0 is the first one
        // ShadowPictureCamera.open checks.
        ShadowCamera.addCameraInfo(0, info);

        ActivityController<CaptureActivity> controller =
                Robolectric.buildActivity(CaptureActivity.class).setup();
        // Runs the tasks that setup left queued on the main looper, so callers start from a
        // settled screen.
        ShadowLooper.idleMainLooper();
        return controller;
    }

    public static Camera camera(CaptureActivity activity) {
        // This is null when no back camera was found.
        return ((CameraController) activity.cameraControl).camera;
    }

    /**
     * Hands the camera's preview callback the bitmap, scaled to the preview size, as NV21.
     */
    public static void showFrame(CaptureActivity activity, Bitmap bitmap) {
        // Taking the size the controller chose makes the frame match what the camera would
        // deliver.
        Camera.Size size = camera(activity).getParameters().getPreviewSize();
        int w = size.width;
        int h = size.height;
        Bitmap frame = Bitmap.createScaledBitmap(bitmap, w, h, true);
        // NV21 is w*h luma bytes followed by w*h/2 bytes of interleaved V,U pairs, one pair per
        // 2x2 block; for 320x240 that is 76800 + 38400 bytes.
        byte[] data = new byte[w * h * 3 / 2];

        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int p = frame.getPixel(x, y);
                int r = Color.red(p), g = Color.green(p), b = Color.blue(p);
                // For x=5, y=3 at w=320: 76800 + 1*320 + 2*2 = 77124. All four pixels of a block
                // write the same pair, so the last one written, the bottom right, wins.
                int chroma = w * h + (y / 2) * w + (x / 2) * 2;
                data[y * w + x] = (byte) (0.299 * r + 0.587 * g + 0.114 * b);
                // V comes before U in NV21. The byte cast wraps values above 127, and they are
                // read back unsigned.
                data[chroma] = (byte) (0.5 * r - 0.419 * g - 0.081 * b + 128);
                data[chroma + 1] = (byte) (-0.169 * r - 0.331 * g + 0.5 * b + 128);
            }
        }

        shadowOf(camera(activity)).invokePreviewCallback(data);
    }

    @Test
    public void run() throws Exception {
        // Without the image property, Paths.get gets null and the run fails at once.
        byte[] picture = Files.readAllBytes(Paths.get(System.getProperty("image")));
        ShadowPictureCamera.picture = picture;
        ShadowPictureCamera.parameters.put("flash-mode-values", "off,torch");

        CaptureActivity activity = open().get();
        showFrame(activity, BitmapFactory.decodeByteArray(picture, 0, picture.length));
        // Two seconds lets the sight-box timer fire before the overlay is printed.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);

        Camera.Size size = camera(activity).getParameters().getPreviewSize();
        System.out.println("preview: " + size.width + "x" + size.height + ", overlay: "
                + activity.overlay.getWidth() + "x" + activity.overlay.getHeight());
        System.out.println("current box: " + Arrays.toString(activity.overlay.currentBox));
        System.out.println("sight box: " + Arrays.toString(activity.overlay.sightBox));
        System.out.println("torch toggle shown: " + activity.torchButton.isShown());

        Camera camera = camera(activity);
        activity.shutterButton.performClick();
        shadowOf(camera).invokeAutoFocusCallback(true, camera);
        // The autofocus success triggers the capture, and a second lets the fade-out end so the
        // result is set.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        int code = shadowOf(activity).getResultCode();
        Intent result = shadowOf(activity).getResultIntent();
        System.out.println("picture: " + picture.length + " bytes");
        // The intent is read only on RESULT_OK, since a cancel sets none.
        String returned = code != Activity.RESULT_OK ? "RESULT_CANCELED" : "RESULT_OK "
                + result.getData() + ", " + new File(result.getData().getPath()).length()
                + " bytes";
        System.out.println("result: " + returned + ", finishing: " + activity.isFinishing());
    }
}
