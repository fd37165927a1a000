package com.zalberen.util;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Static helpers for the app's pictures and videos: decoding, cropping, rotating and their files.
 */
public class BitmapUtils {

    /** generateFile's type for a video; every other type is a picture. */
    private static final int TYPE_VIDEO = 1;
    /**
     * A subfolder of the shared Pictures directory, so other apps and galleries can reach these
     * files.
     */
    private static final String MEDIA_FOLDER = "Zalberen";
    private static final int THUMB_SIZE = 256;
    /**
     * Target long sides for decode; the result can be up to almost twice as long.
     */
    private static final int MAX_SIZE = 1024;

    /**
     * A new, not yet existing file in the app's media folder: "VID_<time>.mp4" for type 1, else
     * "IMG_<time>.jpg".
     */
    public static Uri generateFile(int type) {
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                MEDIA_FOLDER);
        // A folder that already exists is fine here.
        folder.mkdirs();
        String name = type == TYPE_VIDEO ? "VID_" + System.currentTimeMillis() + ".mp4"
                : "IMG_" + System.currentTimeMillis() + ".jpg";
        return Uri.fromFile(new File(folder, name));
    }

    /**
     * The system's square crop of the picture, written to a new file of the media folder.
     */
    public static Intent generateCropIntent(Context context, Uri uri) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("scale", true);
        // The crop is written to EXTRA_OUTPUT instead of being returned in the result intent.
        intent.putExtra("return-data", false);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        // Type 0 makes a .jpg file.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, generateFile(0));
        return intent;
    }

    public static Bitmap decodeThumb(Context context, Uri uri) {
        return decode(context, uri, THUMB_SIZE);
    }

    public static Bitmap decodeUri(Context context, Uri uri) {
        return decode(context, uri, MAX_SIZE);
    }

    /**
     * The centre square of the picture; null when it can't be read.
     */
    public static Bitmap decodeUriSquare(Context context, Uri uri) {
        Bitmap bitmap = decode(context, uri, MAX_SIZE);
        if (bitmap == null) {
            return null;
        }
        int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
        // Centred offsets: 800x600 gives side 600, taken from x 100, y 0.
        Bitmap square = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - side) / 2,
                (bitmap.getHeight() - side) / 2, side, side);
        // createBitmap can hand back the source itself when the square is the whole picture;
        // recycling it then would also recycle the result.
        if (square != bitmap) {
            bitmap.recycle();
        }
        return square;
    }

    /**
     * Decodes the picture scaled down by powers of two until its longer side is below twice maxSide.
     */
    private static Bitmap decode(Context context, Uri uri, int maxSide) {
        ContentResolver resolver = context.getContentResolver();
        BitmapFactory.Options options = new BitmapFactory.Options();
        try {
            // The first pass reads only the size, without pixels.
            options.inJustDecodeBounds = true;
            // The stream is used up by the first pass, so the second pass opens the uri again.
            try (InputStream in = resolver.openInputStream(uri)) {
                BitmapFactory.decodeStream(in, null, options);
            }
            // If the size can't be read, both are -1 and inSampleSize stays 1.
            int longSide = Math.max(options.outWidth, options.outHeight);
            options.inSampleSize = 1;
            // For a 3000 pixel side and maxSide 1024: 3000/2 = 1500 gives 2, 3000/4 = 750 stops,
            // so the result is 1500 long.
            while (longSide / (options.inSampleSize * 2) >= maxSide) {
                options.inSampleSize *= 2;
            }
            options.inJustDecodeBounds = false;
            try (InputStream in = resolver.openInputStream(uri)) {
                return BitmapFactory.decodeStream(in, null, options);
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static Bitmap rotateFromCenter(Bitmap bitmap, int degrees) {
        Matrix matrix = new Matrix();
        // Rotating about the centre with filtering; the new bitmap is sized to the rotated bounds,
        // so 90 degrees swaps width and height. The source is not recycled.
        matrix.postRotate(degrees, bitmap.getWidth() / 2f, bitmap.getHeight() / 2f);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    public static void deleteFile(Context context, String uri) {
        // A plain path has no scheme and is deleted as a file.
        deleteFile(context, Uri.parse(uri));
    }

    /**
     * Deletes a content uri through the resolver and a file uri or plain path from the disk.
     */
    public static void deleteFile(Context context, Uri uri) {
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            context.getContentResolver().delete(uri, null, null);
        } else if (uri.getPath() != null) {
            new File(uri.getPath()).delete();
        }
    }

    /**
     * Lets the media scanner add the file, so galleries show it.
     */
    public static void scanPath(Context context, String path) {
        // Without mime types, the scanner goes by the file's extension; no callback is asked for.
        MediaScannerConnection.scanFile(context, new String[]{path}, null, null);
    }
}
