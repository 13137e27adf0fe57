package app.obsarix.capture;

import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowCamera;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the camera device under Robolectric. Robolectric's camera never calls the jpeg
 * callback of the four-argument takePicture; this one hands it the picture that the run gives.
 * Each camera opened starts with the parameters that the run gives, such as a torch.
 */
@Implements(Camera.class)
public class ShadowPictureCamera extends ShadowCamera {
    public static byte[] picture;
    public static final Map<String, String> parameters = new HashMap<>();

    @RealObject
    private Camera camera;

    /**
     * As on a device, opens the first back-facing camera, or answers null when there is none.
     */
    @Implementation
    protected static Camera open() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
            Camera.getCameraInfo(id, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                Camera camera = ShadowCamera.open(id);
                Camera.Parameters params = camera.getParameters();
                parameters.forEach(params::set);
                return camera;
            }
        }
        return null;
    }

    @Implementation
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
                               Camera.PictureCallback postview, Camera.PictureCallback jpeg) {
        jpeg.onPictureTaken(picture, camera);
    }

    @Resetter
    public static void reset() {
        picture = null;
        parameters.clear();
        ShadowCamera.clearCameraInfo();
    }
}
