/*
 * Checks how CameraController picks picture sizes, preview sizes and focus modes from
 * Camera.Parameters whose supported-value lists each case overwrites. The last test opens the
 * whole screen through CaptureStart.open to check the guards that drop frames and ignore a missing
 * flash or camera.
 */
package app.obsarix.capture;

import static app.obsarix.capture.CaptureStart.camera;
import static app.obsarix.capture.CaptureStart.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Point;
import android.hardware.Camera;

import com.e1c.mobile.obsarix.CaptureActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CameraControllerTest {
    /**
     * Built with a null activity and never started, this controller serves the cases that only
     * pass it parameters, and the last case's call made with no started camera.
     */
    private final CameraController controller = new CameraController(null);

    private static Camera.Parameters parameters(String key, String values) {
        // Parameters keep supported values as a comma-separated string under one key, so
        // overwriting that key makes the controller see only the sizes or modes a case lists.
        Camera.Parameters params = Camera.open(0).getParameters();
        params.set(key, values);
        return params;
    }

    private Point pictureSize(String sizes) {
        Camera.Parameters params = parameters("picture-size-values", sizes);
        params.setPictureSize(4000, 3000);
        return controller.findPictureSize(params);
    }

    @Test
    public void pictureSizePrefersMiddleSizesByAspectThenLargestSmallThenSmallestBig() {
        // Read against the 4:3 picture size set above. In the first list the 16:9 4160x2340 loses,
        // and 3264x2448 is taken over both 1280x960 and 8000x6000. With no middle size, the
        // largest small one (1280x960) wins. With only big sizes, the smaller one (6000x4500)
        // wins.
        assertEquals(new Point(3264, 2448), pictureSize("4160x2340,1280x960,3264x2448,8000x6000"));
        assertEquals(new Point(1280, 960), pictureSize("640x480,8000x6000,1280x960"));
        assertEquals(new Point(6000, 4500), pictureSize("8000x6000,6000x4500"));
    }

    @Test
    public void previewSizeTakesTheClosestAspectThatFitsTheDisplay() {
        Camera.Parameters params = parameters("preview-size-values",
                "1280x720,1440x1080,2560x1920");
        assertEquals(new Point(1440, 1080),
                controller.findPreviewSize(params, 4000, 3000, new Point(1080, 2340)));
        assertEquals(new Point(1280, 720),
                controller.findPreviewSize(params, 1920, 1080, new Point(1080, 2340)));

        // 640x480 is not in the list, and no listed size fits a 600x400 display, so getting it
        // back shows that the current preview size is kept.
        params.setPreviewSize(640, 480);
        assertEquals(new Point(640, 480),
                controller.findPreviewSize(params, 4000, 3000, new Point(600, 400)));
    }

    @Test
    public void continuousFocusFallsBackToAutoElseLeavesTheMode() {
        Camera.Parameters params = parameters("focus-mode-values", "auto,continuous-picture");
        controller.setContinuousFocus(params);
        assertEquals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE, params.getFocusMode());

        params.set("focus-mode-values", "macro,auto");
        controller.setContinuousFocus(params);
        assertEquals(Camera.Parameters.FOCUS_MODE_AUTO, params.getFocusMode());

        // With neither continuous-picture nor auto listed, the mode stays auto from the case
        // before and is not set to fixed.
        params.set("focus-mode-values", "fixed");
        controller.setContinuousFocus(params);
        assertEquals(Camera.Parameters.FOCUS_MODE_AUTO, params.getFocusMode());
    }

    @Test
    public void guardsSkipFramesAndIgnoreMissingFlashOrCamera() {
        CaptureActivity activity = open().get();
        CameraController opened = (CameraController) activity.cameraControl;
        Camera camera = camera(activity);

        // 320*240*3/2 = 115200 bytes, the NV21 size of a 320x240 frame: a full luma plane plus
        // half as much interleaved chroma.
        byte[] frame = new byte[320 * 240 * 3 / 2];
        // Neither a frame that arrives while a recognition is still running nor one that arrives
        // while a capture waits on focus may produce a JPEG, so lastJpeg must stay null.
        opened.processing = true;
        shadowOf(camera).invokePreviewCallback(frame);
        opened.processing = false;
        opened.captureOnFocus = true;
        shadowOf(camera).invokePreviewCallback(frame);
        assertNull(opened.lastJpeg);

        // With flash-mode removed the camera reports no flash mode, and setTorch is expected to
        // leave it unset instead of writing torch.
        camera.getParameters().remove("flash-mode");
        opened.setTorch(true);
        assertNull(camera.getParameters().getFlashMode());

        // The controller here was never started, so the call must neither start a focus run nor
        // leave a capture pending.
        controller.focusAndCapture(true);
        assertFalse(controller.focusing || controller.captureOnFocus);
    }
}
