/*
 * Drives the whole capture screen under Robolectric through CaptureStart's helpers, from the
 * camera and sizes chosen at opening to the result returned. Frames are synthetic bitmaps with one
 * white rectangle, and the looper is idled by exact amounts to check timing. ShadowPictureCamera
 * copies its static parameters into a camera only when one opens, so each test sets them before
 * open().
 */
package app.obsarix.capture;

import static app.obsarix.capture.CaptureStart.camera;
import static app.obsarix.capture.CaptureStart.open;
import static app.obsarix.capture.CaptureStart.showFrame;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Camera;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.e1c.mobile.obsarix.CaptureActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class CaptureActivityTest {
    /**
     * A black 640x480 frame with a white rectangle.
     */
    private static Bitmap frame(int left, int top, int right, int bottom) {
        // showFrame later scales this 640x480 image to the preview size, so the rectangle's
        // coordinates halve on a 320x240 preview.
        Bitmap bitmap = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLACK);
        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        new Canvas(bitmap).drawRect(left, top, right, bottom, paint);
        return bitmap;
    }

    @Test
    @Config(qualifiers = "w360dp-h780dp-port-xxhdpi")
    public void openingPreviewsAtChosenSizesFittedToScreen() {
        // Set before open() because ShadowPictureCamera applies them only when onResume opens the
        // camera.
        ShadowPictureCamera.parameters.put("preview-size-values", "1920x1080,640x480");
        ShadowPictureCamera.parameters.put("picture-size-values", "4000x2250,1920x1080,8000x4500");
        ShadowPictureCamera.parameters.put("focus-mode-values", "auto,continuous-picture");

        CaptureActivity activity = open().get();
        Camera camera = camera(activity);
        Camera.Parameters params = camera.getParameters();

        assertTrue(shadowOf(camera).isPreviewing());
        assertEquals(1920, params.getPreviewSize().width);
        assertEquals(4000, params.getPictureSize().width);
        assertEquals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE, params.getFocusMode());
        // The sensor is mounted at 90 degrees (set in CaptureStart.open) and the screen is
        // portrait, so the preview is turned 90.
        assertEquals(90, shadowOf(camera).getDisplayOrientation());

        FrameLayout.LayoutParams layout =
                (FrameLayout.LayoutParams) activity.preview.getLayoutParams();
        // 360x780 dp at xxhdpi (density 3) is 1080x2340 px. Turned upright, the 1920x1080 preview
        // is 1080x1920: it fills the width and is centred in the spare height.
        assertEquals(1080, layout.width);
        assertEquals(1920, layout.height);
        assertEquals(Gravity.CENTER, layout.gravity);
        // The overlay matches the preview because onResume gives it a copy of the preview's layout
        // params.
        assertEquals(1080, activity.overlay.getWidth());
    }

    @Test
    public void openingWithoutABackCameraShowsTheScreenWithNoCamera() {
        // Only a front camera is registered at id 0, so the back-camera search in
        // ShadowPictureCamera.open finds nothing and returns null.
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, info);

        // buildActivity is used directly because open() would register a back camera.
        CaptureActivity activity = Robolectric.buildActivity(CaptureActivity.class).setup().get();
        assertNull(camera(activity));
        assertEquals(View.GONE, activity.torchButton.getVisibility());
    }

    @Test
    public void eachFrameGivesTheCurrentBoxScaledToTheOverlay() {
        CaptureActivity activity = open().get();
        // Preview 320x240 turned to portrait 240x320, on an overlay of 320x426.
        showFrame(activity, frame(160, 120, 400, 280));
        // The rectangle lands at 80,60 to 200,140 in the 320x240 frame. Turned clockwise (x
        // becomes 240 minus y), corner 80,60 becomes 180,80, and scaling by 320/240 and 426/320
        // gives 240,106.5. The tolerance of 3 absorbs edges blurred by scaling and colour
        // conversion.
        assertArrayEquals(new float[]{240, 106, 240, 266, 133, 266, 133, 106},
                activity.overlay.currentBox, 3);

        // The top-left quarter of the image becomes 0,0 to 160,120, which turns to 120..240 by
        // 0..160 and scales to 160..320 by 0..213.
        showFrame(activity, frame(0, 0, 320, 240));
        assertArrayEquals(new float[]{320, 0, 320, 213, 160, 213, 160, 0},
                activity.overlay.currentBox, 3);

        // An all-black frame has no pixel above the mean, so the recognizer answers null and
        // scalePoints turns that into an empty box.
        showFrame(activity, frame(0, 0, 0, 0));
        assertEquals(0, activity.overlay.currentBox.length);
    }

    @Test
    public void sightBoxAppearsTwoSecondsAfterTheFirstFrame() {
        CaptureActivity activity = open().get();
        showFrame(activity, frame(160, 120, 400, 280));

        // Nothing at 1999 ms and the box at exactly 2000 ms pin the sight box to two seconds after
        // the first frame.
        ShadowLooper.idleMainLooper(1999, TimeUnit.MILLISECONDS);
        assertNull(activity.overlay.sightBox);

        ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
        // The box traces the overlay's corners clockwise from the top left, and the alpha check
        // expects the opaque green from setSightBoxColor.
        assertArrayEquals(new float[]{0, 0, 320, 0, 320, 426, 0, 426},
                activity.overlay.sightBox, 0);
        assertEquals(0xFF, activity.overlay.sightPaint.getAlpha());
    }

    @Test
    public void tapRefocusesAndIgnoresTheShutterWhileFocusing() {
        ShadowPictureCamera.parameters.put("focus-mode-values", "auto,continuous-picture");
        CaptureActivity activity = open().get();
        Camera camera = camera(activity);

        activity.preview.performClick();
        // A tap switches continuous-picture to auto for one focus run.
        assertEquals(Camera.Parameters.FOCUS_MODE_AUTO, camera.getParameters().getFocusMode());
        // This shutter press lands during the tap's focus run and must be dropped: after the run
        // ends, no picture is saved and the screen stays open.
        activity.shutterButton.performClick();

        shadowOf(camera).invokeAutoFocusCallback(true, camera);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE,
                camera.getParameters().getFocusMode());
        assertNull(activity.picturePath);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void captureSavesThePictureAndReturnsItsUri() throws Exception {
        ShadowPictureCamera.picture = new byte[]{1, 2, 3, 4};
        CaptureActivity activity = open().get();
        Camera camera = camera(activity);

        activity.shutterButton.performClick();
        shadowOf(camera).invokeAutoFocusCallback(true, camera);
        // The autofocus success leads to takePicture, whose jpeg callback the shadow calls at once
        // with these four bytes, so the file already exists here.
        File file = new File(activity.picturePath);
        assertEquals("obsarix_tmp", file.getParentFile().getName());
        assertArrayEquals(ShadowPictureCamera.picture, Files.readAllBytes(file.toPath()));
        // onPictureTaken only starts the fade-out. The result is set and the screen finishes when
        // the animation ends, hence the second of looper time below.
        assertFalse(activity.isFinishing());

        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(Uri.fromFile(file), shadowOf(activity).getResultIntent().getData());
    }

    @Test
    public void captureThatCannotBeSavedIsCancelled() throws Exception {
        ShadowPictureCamera.picture = new byte[]{1, 2, 3, 4};
        CaptureActivity activity = open().get();
        Camera camera = camera(activity);
        // A file where the obsarix_tmp folder's parent should be.
        File parent = activity.getExternalFilesDir(null);
        // The real folder is cleared first so that createNewFile can put a plain file in its
        // place.
        FileUtils.deleteRecursively(parent);
        assertTrue(parent.createNewFile());

        activity.shutterButton.performClick();
        shadowOf(camera).invokeAutoFocusCallback(true, camera);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // The fade-out still runs, and its end reports a cancel because picturePath stayed null.
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void torchToggleShowsOnlyWithATorchAndSwitchesIt() {
        // With no flash-mode-values seeded, the camera has no torch and the toggle is hidden.
        assertEquals(View.GONE, open().get().torchButton.getVisibility());

        // "off,torch" gives the camera a torch, so a new screen shows the toggle.
        ShadowPictureCamera.parameters.put("flash-mode-values", "off,torch");
        CaptureActivity activity = open().get();
        Camera camera = camera(activity);
        assertEquals(View.VISIBLE, activity.torchButton.getVisibility());

        // onResume left the toggle unchecked, so the first click turns the torch on and the second
        // turns it off.
        activity.torchButton.performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
        activity.torchButton.performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());
    }

    @Test
    public void pauseReleasesTheCameraAndResumeOpensItAgain() {
        ActivityController<CaptureActivity> controller = open();
        CaptureActivity activity = controller.get();
        Camera first = camera(activity);
        showFrame(activity, frame(160, 120, 400, 280));

        controller.pause();
        assertTrue(shadowOf(first).isReleased());
        // onPause removed the sight-box timer that the first frame started, so two seconds later
        // there is still no sight box.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertNull(activity.overlay.sightBox);

        // Resume opens a new camera, so camera(activity) is no longer the released first one.
        controller.resume();
        assertTrue(shadowOf(camera(activity)).isPreviewing());
        showFrame(activity, frame(0, 0, 320, 240));
        assertArrayEquals(new float[]{320, 0, 320, 213, 160, 213, 160, 0},
                activity.overlay.currentBox, 3);
    }
}
