package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Picks a photo from the gallery or the camera and keeps a copy in the app's files.
 */
public class ImagePicker {

    /**
     * A chooser between the gallery and the camera. The camera writes to a file:// uri, which is
     * why the caller lifts the file-uri exposure check first.
     */
    public static Intent createPickIntent(Activity activity) {
        Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        camera.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(getCameraFile(activity)));
        Intent chooser = Intent.createChooser(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), null);
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{camera});
        return chooser;
    }

    /**
     * The picked photo copied to a new file, or null when nothing was picked or the copy failed.
     * A result without data comes from the camera.
     */
    public static File getPickedFile(Activity activity, int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK) {
            return null;
        }
        Uri source = data != null && data.getData() != null ? data.getData() : Uri.fromFile(getCameraFile(activity));
        File file = new File(activity.getFilesDir(), "photo_" + System.currentTimeMillis() + ".jpg");
        try (InputStream in = activity.getContentResolver().openInputStream(source);
             OutputStream out = new FileOutputStream(file)) {
            if (in == null) {
                return null;
            }
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        } catch (IOException e) {
            return null;
        }
        return file;
    }

    private static File getCameraFile(Activity activity) {
        return new File(activity.getExternalCacheDir(), "camera_photo.jpg");
    }
}
