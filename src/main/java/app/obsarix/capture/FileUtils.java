/*
 * Static file helpers for capture work: deleting files and directory trees, writing a Bitmap as
 * JPEG or raw bytes to a path, and loading an image shrunk to fit a box. Writers report success as
 * a boolean and print IOExceptions instead of throwing; the loader returns null when the file
 * cannot be read or decoded. getObsarixDir recreates its directory on each call, so callers
 * resolve it once before saving files into it.
 */
package app.obsarix.capture;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileUtils {
    public static byte[] swapArray;

    static {
        swapArray = new byte[1024];
    }

    /**
     * The result of delete is ignored, so a failed removal goes unreported.
     */
    public static void removeFile(String path) {
        File file = new File(path);
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * Clears any existing obsarix_tmp directory on every call, so earlier files are lost. Falls
     * back to internal storage when external storage is unavailable. Returns null for a null
     * context or when the directory cannot be created.
     */
    public static String getObsarixDir(Context context) {
        if (context != null) {
            File dir = context.getExternalFilesDir(null);
            if (dir == null) {
                dir = context.getFilesDir();
            }

            dir = new File(dir, "obsarix_tmp");

            // mkdirs returns false for a directory that already exists, so deleting it first is
            // what lets the call below report success.
            deleteRecursively(dir);

            if (dir.mkdirs()) {
                return dir.getAbsolutePath();
            }
        }

        return null;
    }

    /**
     * Children are removed first because File.delete fails on a non-empty directory. If listFiles
     * returns null, deletion of the directory itself is still attempted.
     */
    public static void deleteRecursively(File fileOrDirectory) {
        if (fileOrDirectory.exists()) {
            if (fileOrDirectory.isDirectory()) {
                File[] children = fileOrDirectory.listFiles();
                if (children != null) {
                    for (File child : children) {
                        deleteRecursively(child);
                    }
                }
            }

            fileOrDirectory.delete();
        }
    }

    /**
     * Save bitmap to file.
     */
    public static boolean saveBitmap(String path, Bitmap bitmap) {
        if (bitmap == null) {
            return false;
        }

        boolean result = false;
        File file = new File(path);
        FileOutputStream fos = null;

        try {
            // An existing file is reused; FileOutputStream truncates it, so the JPEG at quality 90
            // replaces earlier content.
            if (file.exists() || file.createNewFile()) {
                fos = new FileOutputStream(file);

                result = bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException ignored) {
                }
            }
        }

        return result;
    }

    /**
     * Save byte array to file.
     */
    public static boolean saveBytes(String path, byte[] source) {
        boolean result = false;
        File file = new File(path);
        FileOutputStream fos = null;

        try {
            // A null source makes write throw NullPointerException, which leaves the method
            // because only IOException is caught.
            if (!file.exists() && !file.createNewFile()) {
                return false;
            }

            fos = new FileOutputStream(file);
            fos.write(source);

            result = true;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException ignored) {
                }
            }
        }

        return result;
    }

    /**
     * Load bitmap from file.
     */
    public static Bitmap loadScaledBitmap(String path, int width, int height) {
        Bitmap bitmap = null;

        try (FileInputStream stream = new FileInputStream(path)) {
            FileDescriptor fd = stream.getFD();

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 1;
            options.inJustDecodeBounds = true;

            // First pass reads only the dimensions; outWidth and outHeight stay -1 when the data
            // cannot be decoded.
            BitmapFactory.decodeFileDescriptor(fd, null, options);
            if (options.mCancel || options.outWidth == -1 || options.outHeight == -1) {
                return null;
            }

            // The larger downscale ratio, rounded down to an even number. Example: 4000x3000 into
            // 1000x1000 gives max(4, 3) = 4; 3000x2000 gives 3, rounded to 2. A ratio of 1 yields
            // 0, which BitmapFactory treats as 1.
            options.inSampleSize = Math.max(options.outWidth / width, options.outHeight / height) /
                    2 * 2;

            options.inJustDecodeBounds = false;
            options.inDither = false;
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            bitmap = BitmapFactory.decodeFileDescriptor(fd, null, options);
        } catch (IOException ignored) {
        }

        if (bitmap != null) {
            // The final scale fits the decoded image exactly inside the box and keeps its aspect
            // ratio. Example: decoded 1000x750 into 800x800 gives scale 0.8 and a result of
            // 800x600.
            float scale = Math.min((float) width / bitmap.getWidth(),
                    (float) height / bitmap.getHeight());

            Matrix matrix = new Matrix();
            matrix.setScale(scale, scale);

            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(),
                    matrix, false);
        }

        return bitmap;
    }
}
