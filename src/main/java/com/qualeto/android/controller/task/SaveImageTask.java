package com.qualeto.android.controller.task;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.Images.ImageColumns;
import android.provider.MediaStore.MediaColumns;
import android.widget.Toast;

import com.qualeto.android.commons.R;
import com.qualeto.android.model.helper.FileHelper;
import com.qualeto.android.util.ContextToast;
import com.qualeto.android.util.Logger;
import com.qualeto.android.util.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;

import roboguice.util.SafeAsyncTask;

public class SaveImageTask extends SafeAsyncTask<Boolean> {
    private static final Logger logger = new Logger(SaveImageTask.class);

    private File saveFolder;
    private Context context;

    private File cacheImage;
    private String description;

    public SaveImageTask(Context context) {
        this.context = context;
        this.saveFolder = FileHelper.getOutputMediaDirectory();
        if (SCOPED_STORAGE) {
            // From Android 10 on, MediaStore keeps shared images under Pictures.
            this.saveFolder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                saveFolder.getName());
        }
    }

    /**
     * From Android 10 on, MediaStore places the file itself and refuses a path (DATA): the image
     * is written through the uri it gives.
     */
    private static final boolean SCOPED_STORAGE = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;

    @Override
    protected void onPreExecute() throws Exception {
        ContextToast.show(context, R.string.toast_img_saving,
            Toast.LENGTH_SHORT);
    }

    @Override
    public Boolean call() throws Exception {
        boolean inserted = true;
        // The saved name is the cache file's name plus ".jpg". If that file already exists, the
        // gallery insert is skipped and the result counts as success.
        File saveImage = new File(saveFolder, cacheImage.getName() + ".jpg");
        // an image saved before counts as success
        if (saveImage.exists()) {
            inserted = true;
        } else {
            ContentValues content = new ContentValues();
            content.put(ImageColumns.TITLE, saveImage.getName());
            content.put(ImageColumns.DISPLAY_NAME, saveImage.getName());
            content.put(ImageColumns.DESCRIPTION, description);
            content.put(ImageColumns.MIME_TYPE, "image/jpeg");
            content.put(ImageColumns.DATE_ADDED,
                Utils.now().getTime() / 1000);
            // The bucket id is the hash of the lower-cased folder path, so every image in this
            // folder is grouped into one gallery bucket.
            content.put(ImageColumns.BUCKET_ID, saveFolder.toString()
                .toLowerCase().hashCode());
            content.put(ImageColumns.BUCKET_DISPLAY_NAME, saveFolder.getName()
                .toLowerCase());
            content.put(ImageColumns.DATA, saveImage.getAbsolutePath());
            if (SCOPED_STORAGE) {
                content.remove(ImageColumns.DATA);
                content.put(MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/" + saveFolder.getName());
            }
            ContentResolver resolver = context.getContentResolver();
            Uri uri = null;
            boolean failed = false;
            try {
                if (SCOPED_STORAGE) {
                    uri = resolver.insert(Images.Media.EXTERNAL_CONTENT_URI, content);
                }
                final OutputStream imageOut = SCOPED_STORAGE ? resolver.openOutputStream(uri) :
                    FileUtils.openOutputStream(saveImage);
                InputStream imageIn = null;
                try {
                    imageIn = new FileInputStream(cacheImage);
                    // Before Android 10 the file is copied before the MediaStore row is inserted,
                    // so the DATA path points to a file that already exists.
                    IOUtils.copy(imageIn, imageOut);
                } finally {
                    IOUtils.closeQuietly(imageOut);
                    IOUtils.closeQuietly(imageIn);
                }
                if (!SCOPED_STORAGE) {
                    uri =
                        resolver.insert(Images.Media.EXTERNAL_CONTENT_URI, content);
                }
            } catch (Exception e) {
                failed = true;
                logger.e("Failed to insert image", e);
            }
            // Before Android 10 uri is only assigned by the last statement in the try block, so when
            // failed is true it is still null here; from Android 10 on, a row whose image could not
            // be written is removed. A file left by a failed save is deleted, so a retry saves anew.
            if (failed) {
                FileUtils.deleteQuietly(saveImage);
                if (uri != null) {
                    resolver.delete(uri, null, null);
                    uri = null;
                }
            }
            inserted = (uri != null);
        }
        return inserted;
    }

    @Override
    protected void onSuccess(Boolean inserted) throws Exception {
        String message;
        if (inserted) {
            message =
                context.getString(R.string.toast_img_save_success,
                    StringUtils.removeStart(saveFolder.getAbsolutePath(),
                        "/mnt/"));
        } else {
            message = context.getString(R.string.toast_img_save_fail);
        }
        ContextToast.show(context, message,
            Toast.LENGTH_SHORT);
    }

    @Override
    protected void onException(final Exception e) throws RuntimeException {
        logger.e(e);
        ContextToast.show(context,
            context.getString(R.string.toast_img_save_fail),
            Toast.LENGTH_SHORT);
    }

    /**
     * cacheImage must be non-null, because call() reads its name before anything else.
     */
    public void execute(File cacheImage, String description) {
        this.cacheImage = cacheImage;
        this.description = description;
        execute();
    }
}
