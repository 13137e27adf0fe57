/*
 * Checks FileUtils against the app's storage under Robolectric. getObsarixDir empties its folder
 * on every call, saveBytes replaces earlier content, and removeFile tolerates a missing file.
 * saveBitmap rejects null, and loadScaledBitmap keeps the aspect within the given bounds.
 */
package app.obsarix.capture;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class FileUtilsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void obsarixDirIsClearedOnEachCall() throws Exception {
        File dir = new File(FileUtils.getObsarixDir(context));
        assertEquals("obsarix_tmp", dir.getName());
        assertTrue(new File(dir, "a.jpg").createNewFile());
        assertTrue(new File(dir, "sub").mkdir());
        assertTrue(new File(dir, "sub/b.jpg").createNewFile());

        // The second call gives the same path but empties the folder, subfolders included.
        assertEquals(dir.getAbsolutePath(), FileUtils.getObsarixDir(context));
        assertEquals(0, dir.list().length);
    }

    @Test
    public void saveBytesOverwritesAndRemoveFileDeletes() throws Exception {
        String path = FileUtils.getObsarixDir(context) + "/data.bin";
        assertTrue(FileUtils.saveBytes(path, new byte[]{1, 2, 3, 4, 5}));
        // Had the shorter write not replaced the file, the bytes would read 9,8,3,4,5.
        assertTrue(FileUtils.saveBytes(path, new byte[]{9, 8}));
        assertArrayEquals(new byte[]{9, 8}, Files.readAllBytes(new File(path).toPath()));

        FileUtils.removeFile(path);
        assertFalse(new File(path).exists());
        // Removing a file that no longer exists must not throw.
        FileUtils.removeFile(path);
    }

    @Test
    public void savedBitmapLoadsScaledToFit() {
        // getObsarixDir has just emptied the folder, so no picture.jpg is left from another test.
        String path = FileUtils.getObsarixDir(context) + "/picture.jpg";
        assertFalse(FileUtils.saveBitmap(path, null));
        assertNull(FileUtils.loadScaledBitmap(path, 1000, 1000));

        Bitmap bitmap = Bitmap.createBitmap(2000, 1500, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        Paint paint = new Paint();
        paint.setColor(Color.BLUE);
        // Left half red, right half blue, to check that scaling keeps the halves in place.
        new Canvas(bitmap).drawRect(1000, 0, 2000, 1500, paint);
        assertTrue(FileUtils.saveBitmap(path, bitmap));

        // 2000x1500 within 1000x1000 scales by 0.5 to 1000x750, and the samples sit at the centres
        // of the two halves.
        Bitmap loaded = FileUtils.loadScaledBitmap(path, 1000, 1000);
        assertEquals(1000, loaded.getWidth());
        assertEquals(750, loaded.getHeight());
        assertTrue(Color.red(loaded.getPixel(250, 375)) > 200);
        assertTrue(Color.blue(loaded.getPixel(750, 375)) > 200);
    }
}
