/*
 * Checks how scalePoints maps x,y pairs from a frame size onto the view's laid-out size, and what
 * it gives back for malformed input.
 */
package app.obsarix.capture;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FrameOverlayViewTest {
    @Test
    public void scalePointsMapsTheFrameOntoTheView() {
        FrameOverlayView view = new FrameOverlayView(RuntimeEnvironment.getApplication());
        view.layout(0, 0, 1080, 1920);

        // 720x1280 onto 1080x1920 scales both axes by 1.5, so 100,200 becomes 150,300.
        assertArrayEquals(new float[]{150, 300, 1080, 1920},
                view.scalePoints(new float[]{100, 200, 720, 1280}, 720, 1280), 0.001f);
        // Null input and an odd count of values both give an empty array.
        assertEquals(0, view.scalePoints(null, 720, 1280).length);
        assertEquals(0, view.scalePoints(new float[]{1}, 720, 1280).length);
        assertEquals(0, view.scalePoints(new float[]{1, 2, 3}, 720, 1280).length);
        float[] points = {1, 2};
        // With a zero frame width, the same array comes back unscaled.
        assertSame(points, view.scalePoints(points, 0, 1280));
    }
}
