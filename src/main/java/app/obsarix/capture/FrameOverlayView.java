/*
 * Draws two outlines over the camera preview, a sight box and a current box, each stored as a flat
 * array of x, y pairs and joined into a closed polygon. Callers set the arrays, optionally mapped
 * from frame coordinates by scalePoints, and their colours; onDraw renders whatever arrays are set
 * at that moment. Both paints stroke 2 dp lines.
 */
package app.obsarix.capture;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import com.e1c.mobile.obsarix.CaptureActivity;

public class FrameOverlayView extends View {
    /**
     * A transparent colour hides the sight box until setSightBoxColor is called. Field
     * initialisers run after super(context), so getContext() is available here.
     */
    public final Paint sightPaint = createPaint(Color.TRANSPARENT);
    public final Paint currentPaint = createPaint(Color.RED);

    /**
     * Flat x0, y0, x1, y1 ... coordinates in view pixels; null draws nothing.
     */
    public float[] sightBox;
    public float[] currentBox;

    public FrameOverlayView(Context context) {
        super(context);
    }

    /**
     * Starting from the last point closes the shape: four points give four lines, the first
     * running from the last point to the first. Null arrays, fewer than two points or an odd count
     * draw nothing.
     */
    public void drawBox(Canvas canvas, Paint paint, float[] box) {
        if (box == null || box.length < 4 || box.length % 2 != 0) {
            return;
        }

        float x1 = box[box.length - 2];
        float y1 = box[box.length - 1];

        for (int i = 0; i < box.length; i += 2) {
            float x2 = box[i];
            float y2 = box[i + 1];

            canvas.drawLine(x1, y1, x2, y2, paint);

            x1 = x2;
            y1 = y2;
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        drawBox(canvas, sightPaint, sightBox);
        drawBox(canvas, currentPaint, currentBox);
    }

    public void setSightBoxColor(int color) {
        sightPaint.setColor(color);
    }

    public void setCurrentBoxColor(int color) {
        currentPaint.setColor(color);
    }

    /**
     * Scale box coordinates.
     */
    public float[] scalePoints(float[] points, int width, int height) {
        if (points == null || points.length < 2 || points.length % 2 == 1) {
            return new float[0];
        } else if (width == 0 || height == 0) {
            return points;
        }

        float[] scaledPoints = new float[points.length];
        float factorX = (float) this.getWidth() / width;
        float factorY = (float) this.getHeight() / height;

        for (int i = 0; i < points.length; i += 2) {
            scaledPoints[i] = points[i] * factorX;
            scaledPoints[i + 1] = points[i + 1] * factorY;
        }

        return scaledPoints;
    }

    public final Paint createPaint(int color) {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        // Stroke width is 2 dp converted to pixels for the current display density.
        paint.setStrokeWidth(CaptureActivity.dpToPx(this.getContext(), 2));
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        return paint;
    }
}
