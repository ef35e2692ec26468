/*
 * Account settings screen that shows the logged-in user's avatar, email, screen name and
 * description, and lets the user replace the avatar from the gallery or the camera. onCreate
 * restores any pending capture timestamp, builds the views from UserService data and prepares a
 * popup menu whose choice starts a pick or capture activity. onActivityResult receives that
 * result, and cropAndUploadImage decodes, rotates, scales and center-crops the image to 120x120
 * before UploadAvatarTask posts it as PNG. Results from the profile and screen-name screens
 * refresh their rows, and each successful change sets updateProfile, which finish turns into
 * RESULT_OK for the caller. Subclasses supply the top bar.
 */
package com.qualeto.android.controller.activity;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.inject.Inject;
import com.qualeto.android.commons.R;
import com.qualeto.android.controller.adapter.ListPopupMenuAdapter;
import com.qualeto.android.controller.adapter.PopupMenuAdapter;
import com.qualeto.android.controller.task.ProgressAsyncTask;
import com.qualeto.android.model.domain.ThemeMode;
import com.qualeto.android.model.helper.FileHelper;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.model.helper.ImageLoader;
import com.qualeto.android.model.service.UserService;
import com.qualeto.android.model.service.UserService.LoginUserInfo;
import com.qualeto.android.util.ContextToast;
import com.qualeto.android.util.SkinUtil;
import com.qualeto.android.util.TextUtil;
import com.qualeto.android.util.Utils;
import com.qualeto.android.view.ListPopupMenu;
import com.qualeto.model.domain.mobile.MobileUser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

import org.apache.commons.lang.StringUtils;

public abstract class BaseAccountSettingActivity extends TrackedRoboActivity {
    /**
     * Key for the pending capture timestamp in the saved state, so the camera output path can be
     * rebuilt if the activity is recreated while the camera app is open.
     */
    private static final String EXTRA_CAPTURE_PICTURE_TIME = "capturePictureTime";

    private ImageView avatar;
    private TextView  screenName;
    private TextView description;

    @Inject
    private ImageLoader imageLoader;

    @Inject
    private UserService userService;

    @Inject
    private ContextToast contextToast;

    @Inject
    private HttpHelper httpHelper;

    /**
     * Offers pick at position 0 and, only when a camera app exists, capture at position 1; built
     * once in onCreate.
     */
    private ListPopupMenu<String> chooseAvatarMenu;
    /**
     * Cached output file of the current capture; cleared together with capturePictureTime after
     * each OK capture result.
     */
    private File captureImageFile;
    /**
     * Timestamp that names the capture file; 0 means no capture path has been chosen yet.
     */
    private long capturePictureTime;
    /**
     * Set when the avatar, description or screen name changes, so finish reports RESULT_OK.
     */
    private boolean updateProfile;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_setting);
        // restore state
        final Bundle bundle = Utils.getExtras(savedInstanceState, this);
        if (bundle != null) {
            // getLong returns 0 when the key is absent, which keeps the meaning of no pending
            // capture.
            capturePictureTime = bundle.getLong(EXTRA_CAPTURE_PICTURE_TIME);
        }
        initTopBar();
        initViews();
        // The menu takes the image loader's theme mode.
        chooseAvatarMenu = new ListPopupMenu<String>(this, imageLoader.themeMode()) {
            @Override
            protected PopupMenuAdapter<String> createAdapter(final Context context) {
                final PopupMenuAdapter<String> menuAdapter =
                        new ListPopupMenuAdapter(context, R.array.choose_image_from);
                if (!Utils.isIntentAvailable(getContext(), new Intent(MediaStore.ACTION_IMAGE_CAPTURE))) {
                    // The capture item (1) of the array is dropped when no camera app can handle
                    // ACTION_IMAGE_CAPTURE, so position 0 still means pick in onMenuItemClicked.
                    menuAdapter.remove(menuAdapter.getItem(1));
                }
                return menuAdapter;
            }

            @Override
            protected void onMenuItemClicked(final View view, final int position) {
                switch (position) {
                    case 0:
                        // Accepts any image type through a chooser; the result comes back under
                        // the pick request code with the content Uri in data.
                        final Intent intent = new Intent();
                        intent.setType("image/*");
                        intent.setAction(Intent.ACTION_GET_CONTENT);
                        startActivityForResult(
                                Intent.createChooser(intent, getString(R.string.select_picture)),
                                R.id.request_code_image_pick_activity
                        );
                        break;
                    case 1:
                        final Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        // EXTRA_OUTPUT makes the camera write to the file from
                        // getCaptureImageFile, and onActivityResult looks up that same file again
                        // instead of reading the result Intent.
                        captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(getCaptureImageFile()));
                        startActivityForResult(captureIntent, R.id.request_code_image_capture_activity);
                        break;
                }
            }
        };
    }

    /**
     * Subclasses set up the title bar; called after the content view is set and before initViews.
     */
    abstract protected void initTopBar();

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        // Only a pending capture is saved; a 0 would read back the same as an absent key.
        if (capturePictureTime != 0) {
            outState.putLong(EXTRA_CAPTURE_PICTURE_TIME, capturePictureTime);
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Fixes the timestamp first, then the file in the media output directory named after it with a
     * .jpg suffix. Because the timestamp is saved with the instance state, a recreated activity
     * rebuilds the same path even though captureImageFile itself is not saved.
     */
    private File getCaptureImageFile() {
        if (capturePictureTime == 0) {
            capturePictureTime = System.currentTimeMillis();
        }
        if (captureImageFile == null) {
            captureImageFile = new File(FileHelper.getOutputMediaDirectory(), capturePictureTime + ".jpg");
        }
        return captureImageFile;
    }

    @Override
    public void finish() {
        // Without a change the default result is left in place.
        if (updateProfile) {
            setResult(RESULT_OK);
        }
        super.finish();
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Non-OK results, such as a cancelled pick or capture, skip all handling and only go to
        // super; a cancelled capture also keeps its timestamp and file for the next attempt.
        if (resultCode == RESULT_OK) {
            if (requestCode == R.id.request_code_profile_setting_activity) {
                // Re-reads the description from UserService's login info rather than from data.
                TextUtil.setAccountInfo(description,
                        StringUtils.defaultString(userService.getLoginUserInfo().getUser().getDescription()),
                        getString(R.string.personal_profile), true, imageLoader.themeMode());
                updateProfile = true;
            } else if (requestCode == R.id.request_code_image_capture_activity) {
                final File imageFile = getCaptureImageFile();
                // The camera app can return OK without writing the file, so existence is checked
                // before decoding.
                if (imageFile.exists()) {
                    // store picture to android os gallery
                    final Intent intent =
                            new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(imageFile));
                    // The scan broadcast makes the new photo visible to the media store; the
                    // upload does not wait for it.
                    sendBroadcast(intent);
                    cropAndUploadImage(imageFile.getPath());
                } else {
                    contextToast.show(R.string.toast_capture_image_fail, Toast.LENGTH_SHORT);
                }
                // Reset after each capture attempt so the next capture gets a new file.
                capturePictureTime = 0;
                captureImageFile = null;
            } else if (requestCode == R.id.request_code_image_pick_activity) {
                // The pick flow needs the Uri in data; without it a failure toast is shown.
                if (data == null) {
                    contextToast.show(R.string.toast_pick_avatar_fail, Toast.LENGTH_SHORT);
                    return;
                }
                final Uri selectedImage = data.getData();
                final String[] filePathColumn = {MediaStore.Images.Media.DATA};
                // Resolves the content Uri to a file path through the DATA column; managedQuery
                // ties the cursor to the activity lifecycle, so it is not closed here.
                final Cursor cursor = managedQuery(selectedImage, filePathColumn, null, null, null);
                // A null or empty cursor ends the pick with no toast.
                if (cursor != null && cursor.moveToFirst()) {
                    final int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                    // A provider without the DATA column gives no path, which shows the failure toast.
                    final String imageFilePath = columnIndex < 0 ? null : cursor.getString(columnIndex);
                    if (imageFilePath == null) {
                        contextToast.show(R.string.toast_pick_avatar_fail, Toast.LENGTH_SHORT);
                        return;
                    }
                    cropAndUploadImage(imageFilePath);
                }
            } else if (requestCode == R.id.request_code_weibo_bindding_activity ||
                    requestCode == R.id.request_code_screen_name_setting_activity) {
                final LoginUserInfo userInfo = userService.getLoginUserInfo();
                // Passing false removes the arrow and click listener after a change; single is
                // true when no email row is shown above the screen name.
                updateScreenNameBackground(false, userInfo.getEmail() == null, userInfo.getUser().getScreenName());
                updateProfile = true;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void cropAndUploadImage(final String path) {
        // The first pass reads only the dimensions; the second decodes with a sample size aimed at
        // 120x120, which keeps memory low for large photos.
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = Utils.sampleSize(options, 120, 120);
        options.inJustDecodeBounds = false;
        Bitmap bmp = BitmapFactory.decodeFile(path, options);
        // A file that cannot be decoded as an image yields null.
        if (bmp == null) {
            contextToast.show(R.string.toast_pick_avatar_fail, Toast.LENGTH_SHORT);
            return;
        }
        // Applies the EXIF orientation before cropping so the crop is taken from the upright
        // image.
        bmp = Utils.rotateBitmap(bmp, Utils.getImageExifRotatingDegree(path));
        int newW = 120, newH = 120;
        // Scales the shorter side to 120 and keeps the aspect ratio. For a 200x300 bitmap, newW
        // stays 120 and newH is 300*120/200 = 180; a square one gives 120x120.
        if (bmp.getWidth() < bmp.getHeight()) {
            newH = bmp.getHeight() * newW / bmp.getWidth();
        } else {
            newW = bmp.getWidth() * newH / bmp.getHeight();
        }
        bmp = Bitmap.createScaledBitmap(bmp, newW, newH, false);
        int offsetX = 0;
        int offsetY = 0;
        // Centers the crop on the longer side: for 120x180, offsetY is (180-120)/2 = 30, so rows
        // 30 to 149 are kept.
        if (newW < newH) {
            offsetY = (newH - 120) / 2;
        } else {
            offsetX = (newW - 120) / 2;
        }

        bmp = Bitmap.createBitmap(bmp, offsetX, offsetY, 120, 120);
        // The task takes over the cropped bitmap and decides whether to recycle it.
        new UploadAvatarTask(this, bmp).execute();
    }

    private void initViews() {
        avatar = (ImageView) findViewById(R.id.avatar);
        screenName = (TextView) findViewById(R.id.screen_name);
        description = (TextView) findViewById(R.id.description);
        TextView email = (TextView) findViewById(R.id.email);

        final LoginUserInfo userInfo = userService.getLoginUserInfo();
        final MobileUser user = userInfo.getUser();
        imageLoader.displayAvatar(user.getImageName(), avatar);
        // A login without email hides the row, which also gives the screen-name row the single
        // background below.
        if (userInfo.getEmail() == null) {
            email.setVisibility(View.GONE);
        } else {
            TextUtil.setAccountInfo(email,
                    StringUtils.defaultString(userInfo.getEmail()), getString(R.string.login_email), false, imageLoader.themeMode());
        }

        // Only screen names beginning with an underscore are clickable and open the screen-name
        // setting; any other name is shown read-only.
        updateScreenNameBackground(user.getScreenName().startsWith("_"), userInfo.getEmail() == null, user.getScreenName());
        TextUtil.setAccountInfo(description,
                StringUtils.defaultString(user.getDescription()), getString(R.string.personal_profile), true, imageLoader.themeMode());
    }

    /**
     * clickable selects the arrow, the listener and the pressable background; single picks the
     * stand-alone rounded background instead of the one drawn below the email row. Each drawable
     * has a day and a night variant chosen by theme mode.
     */
    private void updateScreenNameBackground(boolean clickable, boolean single, final String text) {
        if (clickable) {
            screenName.setCompoundDrawablesWithIntrinsicBounds(0, 0, imageLoader.isDayMode() ? R.drawable.triangle_right : R.drawable.triangle_right_night, 0);
            screenName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Utils.startActivityForResult(BaseAccountSettingActivity.this, R.string.uri_screenname_setting_component, null, R.id.request_code_screen_name_setting_activity);
                }
            });
            if(single) {
                SkinUtil.updateViewBackgroundResource(screenName, R.drawable.round_corner_item_single_bg,
                        R.drawable.round_corner_item_single_bg_night, imageLoader.themeMode());
            } else {
                SkinUtil.updateViewBackgroundResource(screenName, R.drawable.round_corner_item_below_bg,
                        R.drawable.round_corner_item_below_bg_night, imageLoader.themeMode());
            }
        } else {
            screenName.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            screenName.setOnClickListener(null);
            if(single) {
                SkinUtil.updateViewBackgroundResource(screenName, R.drawable.round_corner_item_single_bg_normal,
                        R.drawable.round_corner_item_single_bg_normal_night, imageLoader.themeMode());
            } else {
                SkinUtil.updateViewBackgroundResource(screenName, R.drawable.round_corner_item_below_bg_normal,
                        R.drawable.round_corner_item_below_bg_normal_night, imageLoader.themeMode());
            }
        }
        // Padding is reapplied after the background change, since setting a background resource
        // can replace the view's padding with the drawable's.
        final int padding = getResources().getDimensionPixelOffset(R.dimen.round_corner_bg_item_padding);
        TextUtil.setAccountInfo(screenName, text, getString(R.string.login_name), clickable, imageLoader.themeMode());
        screenName.setPadding(padding,0,padding,0);
    }

    /**
     * The View parameter matches the signature that a layout onClick attribute needs.
     */
    public void changeAvatar(final View view) {
        chooseAvatarMenu.show();
    }

    public void changeUserProfile(final View view) {
        // On OK the description row is refreshed in onActivityResult.
        Utils.startActivityForResult(this, R.string.uri_profile_setting_component, null, R.id.request_code_profile_setting_activity);
    }

    /**
     * Encodes the cropped bitmap as PNG and posts it as a multipart upload. The bitmap is recycled
     * in onFinally unless the avatar view shows it.
     */
    private class UploadAvatarTask extends ProgressAsyncTask<Boolean> {
        /**
         * Set to null once the avatar view holds it, which tells onFinally not to recycle it.
         */
        private Bitmap bmp;

        protected UploadAvatarTask(final Context context, final Bitmap bmp) {
            super(context);
            this.bmp = bmp;
        }

        @Override
        public Boolean call() throws Exception {
            final ByteArrayOutputStream bos = new ByteArrayOutputStream();
            final byte[] data;
            try {
                // PNG is lossless, so the quality argument 0 has no effect; a false return becomes
                // an IOException.
                if (!bmp.compress(CompressFormat.PNG, 0, bos)) {
                    throw new IOException("Compress avatar image fail.");
                }
                data = bos.toByteArray();
            } finally {
                bos.close();
            }
            // Posts the PNG bytes to setting/pic as avatar.png with type image/png and reads a
            // Boolean from the response.
            return httpHelper.multipartPost("setting/pic", data, "avatar.png", "image/png", Boolean.class, "success");
        }

        @Override
        protected void onSuccess(final Boolean result) throws Exception {
            // Any result other than TRUE, including null, is turned into an IOException.
            if (Boolean.TRUE.equals(result)) {
                // The ImageView keeps bmp, so onFinally must not recycle it.
                avatar.setImageBitmap(bmp);
                bmp = null;
                updateProfile = true;
            } else {
                throw new IOException("Update load avatar fail.");
            }
        }

        @Override
        protected void processOwnException(final Exception e) throws RuntimeException {
            // Every failure shows the same upload toast; the exception detail is not shown.
            contextToast.show(R.string.toast_upload_avatar_fail, Toast.LENGTH_SHORT);
        }

        @Override
        protected void onFinally() throws RuntimeException {
            // Super runs first, then the bitmap is freed if it was not handed to the avatar view.
            super.onFinally();
            if (bmp != null) {
                bmp.recycle();
            }
        }
    }


    @Override
    public void updateSkins(ThemeMode themeMode) {
        // Sets night-variant backgrounds, arrows and text colors on the fixed rows directly by
        // resource id; the themeMode argument is not read here.
        findViewById(R.id.container).setBackgroundResource(R.color.color_6);
        SkinUtil.updateViewBackgroundResource(findViewById(R.id.layout_item_avatar),
                R.drawable.round_corner_item_single_bg_night);
        SkinUtil.updateViewBackgroundResource(findViewById(R.id.email),
                R.drawable.round_corner_item_above_bg_normal_night);
        SkinUtil.updateViewBackgroundResource(description,
                R.drawable.round_corner_item_single_bg_night);
        ((TextView)findViewById(R.id.change_avatar)).setTextColor(getResources().getColor(R.color.color_4));
        ((TextView)findViewById(R.id.email)).setTextColor(getResources().getColor(R.color.color_4));
        screenName.setTextColor(getResources().getColor(R.color.color_4));
        ((TextView)findViewById(R.id.change_avatar)).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.triangle_right_night, 0);
        description.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.triangle_right_night, 0);

    }

}
