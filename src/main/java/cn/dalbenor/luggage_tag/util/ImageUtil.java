/*
 * Gets a photo in: it launches the camera or the gallery picker, hands the result to the system
 * crop activity, then reads it back as a Bitmap or resolves it to a file path. The start methods
 * only fire intents. Results come back to the activity's onActivityResult with the request code
 * given, so callers pick distinct codes to tell camera, album and crop results apart.
 */
package cn.dalbenor.luggage_tag.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.InputStream;

public class ImageUtil {

    /**
     * Returns null when the uri cannot be opened or decoded.
     */
    public static Bitmap loadBitmap(Uri uri, Context context) {
        try {
            // Returns whatever decodeStream gives, which is null for undecodable data; any
            // exception, including one from close, also ends in null.
            InputStream in = context.getContentResolver().openInputStream(uri);
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            in.close();
            return bitmap;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The camera app writes the photo to output.
     */
    public static void startCameraCapture(Activity activity, Uri output, int requestCode) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
        // The grant flags let the camera app write to a content uri that belongs to this app.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * The picked image comes back as the result intent's data.
     */
    public static void startAlbumPick(Activity activity, int requestCode) {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Asks the system crop activity to write a JPEG of outputX x outputY to output.
     */
    public static void cropImage(Activity activity, Uri source, Uri output, int aspectX, int aspectY, int outputX, int outputY, int requestCode) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(source, "image/*");
        intent.putExtra("crop", "true");
        // aspectX and aspectY fix the ratio of the crop frame, for example 1 and 1 for a square;
        // outputX and outputY then set the saved size in pixels.
        intent.putExtra("aspectX", aspectX);
        intent.putExtra("aspectY", aspectY);
        intent.putExtra("outputX", outputX);
        intent.putExtra("outputY", outputY);
        intent.putExtra("scale", true);
        // With return-data false the crop result is written to output instead of being passed back
        // as a bitmap in the result intent.
        intent.putExtra("return-data", false);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * File path of a picked image, or null when it cannot be found.
     */
    public static String getRealPathFromUri(Context context, Uri uri) {
        // A file uri already carries its path; only other schemes go through the MediaStore query.
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        String path = null;
        // The DATA column holds the file path; when the provider lacks it, the index is -1 and the
        // method returns null.
        Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
        if (cursor != null) {
            int index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
            if (index >= 0 && cursor.moveToFirst()) {
                path = cursor.getString(index);
            }
            // Closed whenever the query returned a cursor, whether or not a path was found.
            cursor.close();
        }
        return path;
    }
}
