package com.e1c.mobile.obsarix;

import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.SurfaceView;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ToggleButton;

import app.obsarix.capture.CameraController;
import app.obsarix.capture.CaptureAnimationListener;
import app.obsarix.capture.FileUtils;
import app.obsarix.capture.FrameOverlayView;
import app.obsarix.capture.R;

import java.io.File;

/**
 * The capture screen: the camera preview with the recognized box drawn over it, a shutter and a
 * torch toggle. It finishes with the Uri of the picture taken.
 */
public class CaptureActivity extends Activity {
    public interface CameraControl {
        void startPreview(int rotation, SurfaceView surfaceView);

        void releaseCamera();

        boolean hasFlash();

        void setTorch(boolean torch);

        void focusAndCapture(boolean capture);
    }

    public static class FrameSize {
        public final int width;
        public final int height;

        public FrameSize(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    public final Handler handler = new Handler(Looper.getMainLooper());

    public CameraControl cameraControl;
    public DocumentRecognizer recognizer;

    public boolean firstFrame;
    public int orientation;
    public int frameWidth;
    public int frameHeight;

    public SurfaceView preview;
    public FrameOverlayView overlay;
    public Button shutterButton;
    public ToggleButton torchButton;

    /**
     * Null until a picture is saved, and when it could not be saved.
     */
    public String picturePath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        CameraController controller = new CameraController(this);
        cameraControl = controller;

        // The box is found in the oriented frame and scaled to the overlay. Clearing processing
        // lets the next frame through.
        recognizer = new DocumentRecognizer(box -> {
            FrameSize frameSize = orientedSize(orientation, frameWidth, frameHeight);
            overlay.currentBox = overlay.scalePoints(box, frameSize.width, frameSize.height);
            overlay.invalidate();
            controller.processing = false;
        });

        FrameLayout root = new FrameLayout(this);

        preview = controller.new PreviewSurface(this);
        preview.setOnClickListener(v -> cameraControl.focusAndCapture(false));
        root.addView(preview);

        overlay = new FrameOverlayView(this);
        root.addView(overlay);

        shutterButton = new Button(this);
        shutterButton.setText(R.string.shutter);
        shutterButton.setOnClickListener(v -> cameraControl.focusAndCapture(true));
        root.addView(shutterButton, new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));

        torchButton = new ToggleButton(this);
        torchButton.setTextOn(getString(R.string.torch_on));
        torchButton.setTextOff(getString(R.string.torch_off));
        torchButton.setOnCheckedChangeListener((button, checked) ->
                cameraControl.setTorch(checked));
        root.addView(torchButton, new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT,
                Gravity.TOP | Gravity.END));

        setContentView(root);
    }

    @Override
    protected void onResume() {
        super.onResume();

        firstFrame = true;
        orientation = getResources().getConfiguration().orientation;
        cameraControl.startPreview(getWindowManager().getDefaultDisplay().getRotation(), preview);

        // The overlay takes the preview's size and place so that its boxes line up with the
        // picture.
        overlay.setLayoutParams(new FrameLayout.LayoutParams(
                (FrameLayout.LayoutParams) preview.getLayoutParams()));
        // The camera opened here has its torch off; this also shows the toggle's label.
        torchButton.setChecked(false);
        torchButton.setVisibility(cameraControl.hasFlash() ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onPause() {
        super.onPause();

        handler.removeCallbacksAndMessages(null);
        cameraControl.releaseCamera();
    }

    /**
     * Shows the sight box, the outline of the preview area, after delay ms.
     */
    public void startTimer(int delay) {
        handler.postDelayed(() -> {
            float width = overlay.getWidth();
            float height = overlay.getHeight();

            overlay.sightBox = new float[]{0, 0, width, 0, width, height, 0, height};
            overlay.setSightBoxColor(Color.GREEN);
            overlay.invalidate();
        }, delay);
    }

    /**
     * Frames come in the camera's landscape size; in portrait the recognizer sees them turned, so
     * width and height swap.
     */
    public FrameSize orientedSize(int orientation, int width, int height) {
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            return new FrameSize(height, width);
        }

        return new FrameSize(width, height);
    }

    public static void processPreview(DocumentRecognizer recognizer, byte[] jpeg, int width,
                                      int height) {
        recognizer.recognize(jpeg, width, height);
    }

    public void onPictureTaken(byte[] data) {
        String dir = FileUtils.getObsarixDir(this);
        String path = dir + "/picture.jpg";
        picturePath = dir != null && FileUtils.saveBytes(path, data) ? path : null;

        Animation animation = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
        animation.setAnimationListener(new CaptureAnimationListener(this));
        preview.startAnimation(animation);
    }

    public void onAnimationFinished() {
        if (picturePath == null) {
            setResult(RESULT_CANCELED);
        } else {
            setResult(RESULT_OK, new Intent().setData(Uri.fromFile(new File(picturePath))));
        }

        finish();
    }

    public static float dpToPx(Context context, int dp) {
        return dp * context.getResources().getDisplayMetrics().density;
    }
}
