/*
 * Drives the legacy android.hardware.Camera for a capture screen. startPreview opens the camera,
 * sets the display orientation, picks picture and preview sizes, centres the SurfaceView at the
 * preview's aspect ratio and registers this object for preview frames. Each frame is compressed to
 * JPEG, kept in lastJpeg and handed with oriented dimensions to CaptureActivity.processPreview.
 * focusAndCapture runs one autofocus pass and, when asked, stops frame delivery and takes a
 * picture for activity.onPictureTaken. The processing, focusing and captureOnFocus flags are
 * shared between these callbacks to drop frames and refuse overlapping focus requests.
 * releaseCamera clears camera so a later startPreview can open it again.
 */
package app.obsarix.capture;

import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import com.e1c.mobile.obsarix.CaptureActivity;

import java.io.ByteArrayOutputStream;
import java.util.Collections;
import java.util.List;

public class CameraController implements CaptureActivity.CameraControl, Camera.PreviewCallback {
    public final CaptureActivity activity;
    public Camera camera;
    /**
     * Display rotation in quarter turns; startPreview multiplies it by 90 to get degrees.
     */
    public int rotation;

    /**
     * True while a focus request is meant to end in a picture. Preview frames and new focus
     * requests are ignored until the JPEG callback, a takePicture failure or the error callback
     * clears it.
     */
    public boolean captureOnFocus;
    /**
     * True from the autoFocus call until its callback runs, so a second focusAndCapture cannot
     * start another pass meanwhile.
     */
    public boolean focusing;

    /**
     * Set when a frame is taken, and checked before each later frame; within this class only the
     * first-frame branch of onPreviewFrame resets it.
     */
    public boolean processing;

    /**
     * Latest preview frame as JPEG; releaseCamera resets it to null.
     */
    public byte[] lastJpeg;

    public CameraController(CaptureActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // Skip processing if the previous frame is being processed or if the shutter has been
        // clicked.
        if (processing || captureOnFocus) {
            return;
        }

        // Marked before the slow JPEG step so the guard above drops the frames that follow.
        processing = true;

        // Move frame data to jpeg.
        Camera.Size size = camera.getParameters().getPreviewSize();
        // The frame is read as NV21 at the preview size currently set in the camera parameters.
        YuvImage yuvImage = new YuvImage(data, ImageFormat.NV21, size.width, size.height, null);
        Rect rect = new Rect(0, 0, size.width, size.height);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        // The full frame rectangle is compressed at quality 90.
        yuvImage.compressToJpeg(rect, 90, baos);

        lastJpeg = baos.toByteArray();

        // Convert frame orientation and process it.
        int width = yuvImage.getWidth();
        int height = yuvImage.getHeight();
        // On the first frame the activity starts a 2000 ms timer, and processing is cleared
        // through activity.cameraControl, which is assumed to hold this CameraController.
        if (activity.firstFrame) {
            activity.firstFrame = false;
            activity.startTimer(2000);
            ((CameraController) activity.cameraControl).processing = false;
        }

        try {
            activity.frameWidth = width;
            activity.frameHeight = height;
            // orientedSize maps the raw frame width and height to the activity's orientation
            // before recognition. Any exception here is printed and swallowed so the callback
            // keeps running.
            CaptureActivity.FrameSize frameSize = activity.orientedSize(activity.orientation,
                    width, height);
            CaptureActivity.processPreview(activity.recognizer, lastJpeg, frameSize.width,
                    frameSize.height);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns at once if a camera is already open. Camera.open() opens the first back-facing
     * camera and returns null when there is none, which also leaves preview off.
     */
    public void startPreview(int rotation, SurfaceView surfaceView) {
        if (camera != null) {
            return;
        }

        this.rotation = rotation;

        camera = Camera.open();

        if (camera == null) {
            return;
        }

        // A camera error resets both focus flags so later focusAndCapture calls are not refused
        // forever.
        camera.setErrorCallback((error, cam) -> {
            captureOnFocus = false;
            focusing = false;
        });

        try {
            int degrees;

            // Adjust camera preview to current rotation and position.
            {
                degrees = rotation * 90;
                int degree = 0;

                Camera.CameraInfo info = new Camera.CameraInfo();
                // Orientation data comes from camera id 0.
                Camera.getCameraInfo(0, info);

                if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    // A front camera is mirrored, so the summed angle is inverted. Example: sensor
                    // 270, rotation 1 gives (270+90)%360 = 0, then (360-0)%360 = 0. For a back
                    // camera with sensor 90 and rotation 1, (90-90+360)%360 = 0.
                    degree = (info.orientation + degrees) % 360;
                    degree = (360 - degree) % 360;
                } else if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    degree = (info.orientation - degrees + 360) % 360;
                }

                camera.setDisplayOrientation(degree);
            }

            // Prepare camera
            {
                Camera.Parameters params = camera.getParameters();

                int width, height;

                Point size = new Point();
                activity.getWindowManager().getDefaultDisplay().getRealSize(size);

                // Landscape is judged from the physical display size, including system bars.
                boolean landscape = size.x > size.y;

                // Set picture size
                {
                    Point pictureSize = findPictureSize(params);
                    width = pictureSize.x;
                    height = pictureSize.y;

                    params.setPictureSize(width, height);
                }

                // Set jpeg quality
                {
                    params.setJpegQuality(90);
                }

                // Set preview size
                {
                    // The preview is matched to the picture's aspect ratio and limited to the
                    // display size.
                    Point previewSize = findPreviewSize(params, width, height, size);
                    width = previewSize.x;
                    height = previewSize.y;

                    float w1, w2;
                    float h1, h2;

                    w1 = size.x;
                    h1 = size.y;

                    // h2 becomes the preview side that runs along the display's x axis. Example:
                    // portrait display 1080x2340 with preview 1920x1080 gives w2=1920, h2=1080;
                    // ratio = min(1080/1080, 2340/1920) = 1, so the surface is 1080x1920.
                    if ((landscape && width < height) || (size.x < size.y && width > height)) {
                        w2 = width;
                        h2 = height;
                    } else {
                        w2 = height;
                        h2 = width;
                    }

                    // The smaller scale fits the whole preview inside the display without
                    // distortion; the leftover space is left empty around the centred view.
                    float ratio = Math.min(w1 / h2, h1 / w2);
                    w1 = ratio * h2;
                    h1 = ratio * w2;

                    FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams
                            ((int) w1, (int) h1);
                    layoutParams.gravity = Gravity.CENTER;

                    surfaceView.setLayoutParams(layoutParams);
                    params.setPreviewSize(width, height);
                }

                // Focus mode is set on the same parameter object so every change is applied in one
                // setParameters call before the preview starts.
                setContinuousFocus(params);

                // Prepare camera.
                camera.setParameters(params);
                camera.setPreviewCallback(this);
                camera.startPreview();
            }
        } catch (Exception e) {
            // Any failure while configuring releases the camera, so camera is null again and a
            // later startPreview can retry.
            e.printStackTrace();
            releaseCamera();
        }
    }

    public void releaseCamera() {
        if (camera != null) {
            // The frame callback is removed before stopping so no frame arrives while the camera
            // is released. With no camera open, the method still nulls camera and lastJpeg.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
        }

        camera = null;
        lastJpeg = null;
    }

    public boolean hasFlash() {
        if (camera == null) {
            return false;
        }

        List<String> modes = camera.getParameters().getSupportedFlashModes();
        // Only torch support counts; a null mode list, which the platform returns when there is no
        // flash, gives false.
        return modes != null && modes.contains(Camera.Parameters.FLASH_MODE_TORCH);
    }

    public void setTorch(boolean torch) {
        if (camera == null) {
            return;
        }

        String mode;
        Camera.Parameters params = camera.getParameters();

        if (torch) {
            mode = Camera.Parameters.FLASH_MODE_TORCH;
        } else {
            mode = Camera.Parameters.FLASH_MODE_OFF;
        }

        try {
            // getFlashMode returns null without flash support, so compareTo throws; the catch
            // below then leaves the parameters unchanged. Parameters are written only when the
            // mode actually differs.
            boolean changeMode = mode.compareTo(params.getFlashMode()) != 0;

            if (changeMode) {
                params.setFlashMode(mode);
                camera.setParameters(params);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Refused while no camera is open, a focus pass is running or a capture is pending. With
     * capture false the pass only refocuses and then restores continuous focus.
     */
    public void focusAndCapture(boolean capture) {
        if (camera == null) {
            return;
        } else if (focusing) {
            return;
        } else if (captureOnFocus) {
            return;
        }

        captureOnFocus = capture;
        focusing = true;

        Camera.Parameters params = camera.getParameters();
        // Switching to auto mode, where supported, makes autoFocus run a single focus pass.
        if (params.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
            params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            camera.setParameters(params);
        }

        camera.autoFocus((success, camera) -> {
            focusing = false;

            if (captureOnFocus) {
                // Frame delivery stops before the picture so onPreviewFrame no longer runs.
                // captureOnFocus stays true until the JPEG arrives, blocking frames and new focus
                // requests meanwhile.
                this.camera.setPreviewCallback(null);
                try {
                    // Only the JPEG callback is passed; shutter, raw and postview are null.
                    this.camera.takePicture(null, null, null, (data, cam) -> {
                        activity.onPictureTaken(data);
                        captureOnFocus = false;
                    });
                } catch (RuntimeException e) {
                    captureOnFocus = false;
                    e.printStackTrace();
                }
            } else {
                // After a plain refocus the camera goes back to continuous focus.
                Camera.Parameters settings = this.camera.getParameters();
                setContinuousFocus(settings);
                this.camera.setParameters(settings);
            }
        });
    }

    /**
     * Picks the supported preview size whose short/long ratio is closest to that of width x
     * height. A size's width must fit the display's longer side and its height the shorter one; on
     * equal differences the first listed size wins. Example: picture 4000x3000 gives target 0.75
     * on a 2340x1080 display; 1920x1080 differs by 0.1875 and 1440x1080 by 0, so 1440x1080 is
     * chosen. With no list or no fitting size, the current preview size is returned.
     */
    public final Point findPreviewSize(Camera.Parameters cameraParameters, int width, int height,
                                       Point displaySize) {
        Camera.Size size = null;
        List<Camera.Size> sizes = cameraParameters.getSupportedPreviewSizes();

        if (sizes != null) {
            float target;
            float option = Float.MAX_VALUE;
            float difference;
            float ratio;
            int maxWidthHeight;
            int minWidthHeight;

            if (width > height) {
                target = (float) height / width;
            } else {
                target = (float) width / height;
            }

            maxWidthHeight = Math.max(displaySize.x, displaySize.y);
            minWidthHeight = Math.min(displaySize.x, displaySize.y);

            for (Camera.Size s : sizes) {
                if ((s.width <= maxWidthHeight) && (s.height <= minWidthHeight)) {
                    if (s.height > s.width) {
                        ratio = (float) s.width / s.height;
                    } else {
                        ratio = (float) s.height / s.width;
                    }

                    difference = Math.abs(target - ratio);

                    if (difference < option) {
                        size = s;
                        option = difference;
                    }
                }
            }
        }

        if (size == null) {
            size = cameraParameters.getPreviewSize();
        }

        return new Point(size.width, size.height);
    }

    /**
     * Collections.min with this comparator returns the best ranked size. Sizes with neither side
     * above 5500 and not both under 1500 come first, closest in height/width ratio to the current
     * picture size. Next come sizes with both sides under 1500, largest area first, then sizes
     * with a side above 5500, smallest area first. Example: with current 4000x3000, 4000x3000
     * (error 0) beats 4160x2340 (squared error about 0.035), and both beat 8000x6000.
     */
    public final Point findPictureSize(Camera.Parameters cameraParameters) {
        Camera.Size size = null;
        List<Camera.Size> sizes = cameraParameters.getSupportedPictureSizes();

        if (sizes != null) {
            Camera.Size current = cameraParameters.getPictureSize();
            // Math.max keeps a zero width from dividing by zero.
            double reference = (double) current.height / Math.max(current.width, 1);

            size = Collections.min(sizes, (a, b) -> {
                long result;
                boolean aBigSize = a.width > 5500 || a.height > 5500;
                boolean bBigSize = b.width > 5500 || b.height > 5500;

                if (aBigSize == bBigSize) {
                    if (aBigSize) {
                        // Areas are computed in long so large dimensions cannot overflow int.
                        result = Long.signum((long) a.width * a.height - (long) b.width * b.height);
                    } else {
                        aBigSize = a.width < 1500 && a.height < 1500;
                        bBigSize = b.width < 1500 && b.height < 1500;
                        if (aBigSize == bBigSize) {
                            if (aBigSize) {
                                result = -Long.signum((long) a.width * a.height -
                                        (long) b.width * b.height);
                            } else {
                                double aError = (double) a.height / Math.max(a.width, 1) -
                                        reference;
                                double bError = (double) b.height / Math.max(b.width, 1) -
                                        reference;

                                // Squaring makes ratios above and below the reference count
                                // equally.
                                aError *= aError;
                                bError *= bError;

                                result = (int) Math.signum(aError - bError);
                            }
                        } else {
                            result = (aBigSize) ? 1 : -1;
                        }
                    }
                } else {
                    result = (aBigSize) ? 1 : -1;
                }

                return (int) result;
            });
        }

        if (size == null) {
            size = cameraParameters.getPictureSize();
        }

        return new Point(size.width, size.height);
    }

    /**
     * Prefers continuous-picture focus, then auto; if neither is supported the current mode is
     * left as it is.
     */
    public final void setContinuousFocus(Camera.Parameters parameters) {
        List<String> focusModes = parameters.getSupportedFocusModes();
        if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        } else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        }
    }

    /**
     * Inner class so the surface callbacks can reach the outer camera field. The push-buffers type
     * is required for camera preview on older platform versions and ignored on newer ones.
     */
    public class PreviewSurface extends SurfaceView implements SurfaceHolder.Callback {
        public PreviewSurface(CaptureActivity context) {
            super(context);

            SurfaceHolder holder = getHolder();
            holder.addCallback(this);
            holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            try {
                // Attaches the open camera to this surface; if no camera is open yet, the
                // exception is printed and the preview has no display.
                camera.setPreviewDisplay(holder);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
        }
    }
}
