/*
 * Static helpers shared across the app's screens: view visibility and animation, lazy list
 * mapping, image sizing and URL building, relative time text, login redirects, intent building and
 * article sharing. Most methods are independent, but several chain: the two share entry points
 * both build a capped digest from the article's HTML body, image URLs go through one builder, and
 * both thumbnail policy methods read the same preference-and-network rule. The one piece of
 * mutable static state is a StringBuilder reused by calcDisplayTime and emptied before each
 * return.
 */
package com.qualeto.android.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXWebpageObject;
import com.qualeto.android.commons.R;
import com.qualeto.android.controller.RemoveArticleItemAnimationEndCallback;
import com.qualeto.android.model.domain.ArticleInfo;
import com.qualeto.android.model.domain.ImageDisplayPolicy;
import com.qualeto.android.model.domain.ImageLoadMode;
import com.qualeto.android.model.domain.ImageOperator;
import com.qualeto.android.model.helper.FileHelper;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.model.helper.NetworkHelper;
import com.qualeto.android.model.helper.PreferencesHelper;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.URISyntaxException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.AbstractList;
import java.util.AbstractSequentialList;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.RandomAccess;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class Utils {
    private static final Logger logger = new Logger(Utils.class);

    public static final String DEFAULT_IMAGE = "images/default.png";
    /**
     * Root shared by getItemImageUrl and getMaxWidthImageUrl; the image id, an operator code and
     * optional size parameters are appended to it.
     */
    private static final String IMAGE_URL_PREFIX = HttpHelper.pointAtServer("http://www.newsapp.example/app/mobile/image/");

    private static final long ONE_MINUTE = 60;
    private static final long ONE_HOUR = 60 * 60;
    private static final long ONE_DAY = 24 * ONE_HOUR;
    private static final long ONE_MONTH = 30 * ONE_DAY;
    /**
     * A month is fixed at 30 days and a year at 12 such months (360 days), so calcDisplayTime
     * buckets are approximate calendar units.
     */
    private static final long ONE_YEAR = 12 * ONE_MONTH;
    /**
     * The pattern expects height before width in exactly this attribute layout, followed by the
     * qualeto-image class. DOTALL lets the lazy ".+?" reach a src on a later line.
     */
    private static final Pattern QUALETO_IMAGE_NODE = Pattern.compile("style=\"height:(\\d+)px;width:(\\d+)px\" class=\"qualeto-image\".+?src=\"(.+?)\"",
            Pattern.DOTALL);

    /**
     * Created lazily on the first calcDisplayTime call and cleared at the end of each call, so
     * every call starts from an empty builder.
     */
    private static StringBuilder reusableBuilder;

    /**
     * Start the animation and set the given visibility after animation finished.
     */
    public static void startAnimation(final View view, Animation animation, final int visibilityOnEnd) {
        // setAnimationListener replaces any listener already on the animation. Visibility changes
        // only when the animation ends, so the view keeps its current visibility while it plays.
        animation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                view.setVisibility(visibilityOnEnd);
            }
        });
        view.startAnimation(animation);
    }

    public static void startRemoveArticleItemAnimation(final View view, Animation animation, int articleItemIndex,
            final RemoveArticleItemAnimationEndCallback callback) {
        // The index is stored on the callback before the animation starts, so the callback knows
        // which item to remove when onAnimationEnd fires.
        callback.setArticleItemIndex(articleItemIndex);
        animation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                callback.onAnimationEnd();
            }
        });
        view.startAnimation(animation);
    }

    public static void setVisibility(View view, int visibility) {
        // Skips the setter when nothing would change.
        if (view.getVisibility() != visibility) {
            view.setVisibility(visibility);
        }
    }

    /**
     * try to disable the over scroll mode
     */
    public static void disableOverScroll(View view) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            try {
                Method m = View.class.getMethod("setOverScrollMode", int.class);
                // OVER_SCROLL_NEVER is a static field, so the view passed to getInt is ignored.
                // Both the method and the constant are looked up by reflection, and any failure is
                // logged rather than thrown.
                int OVER_SCROLL_NEVER = ListView.class.getField("OVER_SCROLL_NEVER").getInt(view);
                m.invoke(view, OVER_SCROLL_NEVER);
            } catch (Exception e) {
                logger.w("Error when call 'setOverScrollMode(int)' on the " + view.getClass().getName(), e);
            }
        }
    }

    public static SpannableString createIconPrefixSpan(String text, Drawable drawable) {
        // The "#" at index 1 is a placeholder the ImageSpan covers (span range 1 to 2); the spaces
        // on each side pad the icon from the edge and from the text.
        SpannableString ss = new SpannableString(" # " + text);
        // ImageSpan draws using the drawable's bounds, so they are set to its intrinsic size
        // first; otherwise the icon may draw at zero size.
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        ImageSpan imageSpan = new ImageSpan(drawable);
        ss.setSpan(imageSpan, 1, 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return ss;
    }

    public static int getDisplayLength(CharSequence cs) {
        double length = 0;
        for (int i = 0; i < cs.length(); i++) {
            // ASCII characters count as half a unit and all others as one, then the total is
            // floored. Example: "ab中" is 0.5 + 0.5 + 1 = 2, and "abc" is 1.5, which becomes 1.
            length += (cs.charAt(i) < 128) ? 0.5 : 1;
        }
        return (int) Math.floor(length);
    }

    /**
     * Returns {@code true} if this collection contains no elements, considering {@code null}
     * collection also empty: it returns {@code collection == null || collection.isEmpty()}
     * 
     * @param collection
     *            a collection
     * @return {@code true} if this collection contains no elements
     */
    public static <E> boolean isEmpty(Collection<E> collection) {
        return collection == null || collection.isEmpty();
    }

    public static interface Transformer<E, T> {
        T transform(E element);
    }

    /**
     * Returns a read-only view, not a copy: each element is transformed on every access and never
     * cached, and later changes to the source list show through. A null list gives null.
     */
    public static <E, T> List<T> transformList(List<E> list, Transformer<E, T> transformer) {
        if (list == null) {
            return null;
        }
        // RandomAccess sources get an index-based view so get(i) stays a direct lookup; other
        // lists get an iterator-based view so traversal does not repeat indexed walks.
        if (list instanceof RandomAccess) {
            return new RandomAccessList<E, T>(list, transformer);
        }
        else {
            return new SequentialList<E, T>(list, transformer);
        }
    }

    private static class RandomAccessList<E, T> extends AbstractList<T> {

        private List<E> list;

        private Transformer<E, T> transformer;

        public RandomAccessList(List<E> list, Transformer<E, T> transformer) {
            this.list = list;
            this.transformer = transformer;
        }

        @Override
        public T get(int index) {
            return transformer.transform(list.get(index));
        }

        @Override
        public int size() {
            return list.size();
        }
    }

    private static class SequentialList<E, T> extends AbstractSequentialList<T> {

        private List<E> list;

        private Transformer<E, T> transformer;

        public SequentialList(List<E> list, Transformer<E, T> transformer) {
            this.list = list;
            this.transformer = transformer;
        }

        @Override
        public int size() {
            return list.size();
        }

        @Override
        public ListIterator<T> listIterator(final int index) {
            // Wraps the source iterator at the same start index and transforms each element as it
            // is returned in either direction; add, set and remove throw.
            return new ListIterator<T>() {

                ListIterator<E> listIterator = list.listIterator(index);

                @Override
                public void add(T object) {
                    throw new UnsupportedOperationException();
                }

                @Override
                public boolean hasNext() {
                    return listIterator.hasNext();
                }

                @Override
                public boolean hasPrevious() {
                    return listIterator.hasPrevious();
                }

                @Override
                public T next() {
                    return transformer.transform(listIterator.next());
                }

                @Override
                public int nextIndex() {
                    return listIterator.nextIndex();
                }

                @Override
                public T previous() {
                    return transformer.transform(listIterator.previous());
                }

                @Override
                public int previousIndex() {
                    return listIterator.previousIndex();
                }

                @Override
                public void remove() {
                    throw new UnsupportedOperationException();
                }

                @Override
                public void set(T object) {
                    throw new UnsupportedOperationException();
                }
            };
        }
    }

    public static boolean isBitOn(int number, int bits) {
        // True when any of the given bits is set, not all of them. Example: number 6 (110) with
        // bits 5 (101) gives 4, so true.
        return (number & bits) != 0;
    }

    public static double round(double d, int numberOfDigitalRetained) {
        // Scales, rounds half up to a whole number, and scales back. Example: round(3.14159, 2)
        // gives 314.159, then 314, then 3.14.
        double times = Math.pow(10, numberOfDigitalRetained);
        return (double) Math.round(d * times) / times;
    }

    public static String getMD5Hex(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        else {
            MessageDigest digest;
            try {
                digest = MessageDigest.getInstance("MD5");
            } catch (NoSuchAlgorithmException e) {
                // MD5 is a required algorithm on the platform, so this is wrapped as unchecked
                // instead of making callers handle it.
                throw new RuntimeException(e);
            }
            // The digest is read as a positive number and printed in base 16, so leading zero
            // digits are dropped and the string can be shorter than 32 characters.
            return new BigInteger(1, digest.digest(bytes)).toString(16);
        }
    }

    public static String getMD5Hex(String str) {
        // getBytes() uses the platform default charset, so non-ASCII input hashes according to
        // that charset.
        return str == null ? null : getMD5Hex(str.getBytes());
    }

    private static int getGalleryImageWidth(int screenWidth) {
        // Rounds the screen width up to the next bucket: 320, 480, 540, 640, 720, 800 or 1080.
        // Example: 600 gives 640, and anything above 800 gives 1080.
        if (screenWidth > 320) {
            if (screenWidth > 480) {
                if (screenWidth > 540) {
                    if (screenWidth > 640) {
                        if (screenWidth > 720) {
                            if (screenWidth > 800) {
                                return 1080;
                            }
                            return 800;
                        }
                        return 720;
                    }
                    return 640;
                }
                return 540;
            }
            return 480;
        }
        return 320;
    }

    public static List<String> createGalleryImageUrls(List<String> imageIds, String itemId, int screenWidth) {
        List<String> bigImagesUrls = new ArrayList<String>();
        int imageWidth = getGalleryImageWidth(screenWidth);
        for (String imageId : imageIds) {
            // Every image gets the same bucketed width and a height of 0, so getItemImageUrl adds
            // only the width parameter.
            bigImagesUrls.add(getItemImageUrl(imageId, ImageOperator.THUMBNAIL_MAX_WIDTH, itemId, imageWidth, 0));
        }
        return bigImagesUrls;
    }

    public static int getBigThumbnailWidth(int screenWidth) {
        int thumbnailWidth = 480;
        // Widths up to 480 map to 320, 481 to 800 map to 480, and above 800 to 640.
        if (screenWidth <= 480) {
            thumbnailWidth = 320;
        }
        else if (screenWidth > 800) {
            thumbnailWidth = 640;
        }
        return thumbnailWidth;
    }

    public static String convertImageSize(String origContent, DisplayMetrics displayMetrics) {
        // Converts the screen width to the text-scaled units the web view uses. Example: 1080
        // pixels at scaledDensity 3 gives 360.
        int webViewContentWidth = (int) (displayMetrics.widthPixels / displayMetrics.scaledDensity);
        final Matcher m = QUALETO_IMAGE_NODE.matcher(origContent);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            int height = Integer.valueOf(m.group(1));
            int width = Integer.valueOf(m.group(2));
            StringBuilder builder = new StringBuilder();
            // Rewrites each match in place: height is scaled to keep the aspect ratio, width
            // becomes the content width, and src becomes DEFAULT_IMAGE. Text between the groups is
            // copied unchanged. Example: height 300 and width 600 at content width 360 give height
            // 180 and width 360. A width of 0 in the markup throws ArithmeticException.
            builder.append(origContent.substring(m.start(0), m.start(1))).append(height * webViewContentWidth / width)
                    .append(origContent.substring(m.end(1), m.start(2))).append(webViewContentWidth)
                    .append(origContent.substring(m.end(2), m.start(3))).append(DEFAULT_IMAGE)
                    .append(origContent.substring(m.end(3), m.end()));
            // quoteReplacement stops "$" or "\" in the rebuilt text from being read as group
            // references by appendReplacement.
            m.appendReplacement(sb, Matcher.quoteReplacement(builder.toString()));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    public static String getDisplayName(String screenName) {
        // A null screen name is replaced with a fixed placeholder name; an empty string is
        // returned unchanged.
        return screenName == null ? "匿名用户" : screenName;
    }

    public static boolean isIntentAvailable(Context context, Intent intent) {
        final PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> list = packageManager.queryIntentActivities(intent,
                PackageManager.MATCH_DEFAULT_ONLY);
        // MATCH_DEFAULT_ONLY counts only activities that accept the default category, which is
        // what a plain startActivity with this intent would resolve to.
        return list.size() > 0;
    }

    public static void startActionSend(Context context, String itemId, String subject, String shareContent) {
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareContent);
        shareIntent.setType("text/plain");
        // Always shows a chooser with a localized title instead of opening a default handler;
        // itemId is not put in the intent.
        context.startActivity(Intent.createChooser(shareIntent, context.getResources().getText(R.string.share)));
    }

    /**
     * Expects options filled by a bounds-only decode, so outWidth and outHeight hold the raw size.
     */
    public static int sampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int width = options.outWidth;
        final int height = options.outHeight;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while ((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth) {
                // Doubles the factor while half the image, divided by it, still exceeds both
                // requested sides. Example: 4000x3000 with request 1000x750 has halves 2000x1500;
                // 2000 > 1000 and 1500 > 750 gives 2, then 1000 > 1000 fails, so the result is 2.
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    public static int getImageExifRotatingDegree(String imagePath) {
        try {
            ExifInterface exif = new ExifInterface(imagePath);
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            // Only the three pure rotation tags map to degrees; flipped, transposed and normal
            // orientations all fall through to 0, as does a read error.
            switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return 90;
            case ExifInterface.ORIENTATION_ROTATE_180:
                return 180;
            case ExifInterface.ORIENTATION_ROTATE_270:
                return 270;
            default:
                break;
            }
        } catch (IOException e) {
            logger.e("Read image orientation error");
        }
        return 0;
    }

    public static Bitmap rotateBitmap(Bitmap b, int degrees) {
        if (degrees != 0 && b != null) {
            Matrix m = new Matrix();
            // Rotates about the bitmap's centre. createBitmap sizes the output to the rotated
            // bounds, so a 90 or 270 degree turn swaps width and height.
            m.setRotate(degrees, b.getWidth() / 2, b.getHeight() / 2);
            try {
                Bitmap b2 = Bitmap.createBitmap(
                        b, 0, 0, b.getWidth(), b.getHeight(), m, true);
                // createBitmap can return the same instance, so the source is recycled only when a
                // new bitmap was made; callers must not use the passed bitmap after a successful
                // rotation.
                if (b != b2) {
                    b.recycle();
                    b = b2;
                }
            } catch (OutOfMemoryError e) {
                // On out-of-memory the unrotated bitmap is returned still valid, because it is
                // recycled only after the new one exists.
                logger.e("We have no memory to rotate. Return the original bitmap.");
            }
        }
        return b;
    }

    public static boolean shouldAutoLoadImage(PreferencesHelper prefHelper, NetworkHelper networkHelper) {
        // ALL_NETWORK is the default when the preference is unset. Any mode other than ONLY_WIFI
        // or ALL_NETWORK disables auto-loading.
        ImageLoadMode imageLoadMode = prefHelper.get(ImageLoadMode.class, R.id.image_load_mode,
                ImageLoadMode.ALL_NETWORK);
        if (imageLoadMode == ImageLoadMode.ONLY_WIFI) {
            return networkHelper.isWifiConnected();
        }
        else if (imageLoadMode == ImageLoadMode.ALL_NETWORK) {
            return networkHelper.isConnected();
        }

        return false;
    }

    /**
     * return ImageDisplayPolicy depending on network and user config
     */
    public static ImageDisplayPolicy getLoadThumbnailPolicy(PreferencesHelper prefHelper, NetworkHelper networkHelper) {
        // Offline always gives SHOW_ON_LOADED, whatever the preference says; SHOW or HIDDEN is
        // decided only while connected.
        if (!networkHelper.isConnected()) {
            return ImageDisplayPolicy.SHOW_ON_LOADED;
        }
        else if (Utils.shouldAutoLoadImage(prefHelper, networkHelper)) {
            return ImageDisplayPolicy.SHOW;
        }
        else {
            return ImageDisplayPolicy.HIDDEN;
        }
    }

    /**
     * return ImageDisplayPolicy depending on network and user config
     */
    public static ImageDisplayPolicy getLoadBigThumbnailPolicy(PreferencesHelper prefHelper,
            NetworkHelper networkHelper) {
        // Unlike the thumbnail policy, there is no offline case: when auto-loading is off or there
        // is no matching network, only cached big images are shown.
        if (Utils.shouldAutoLoadImage(prefHelper, networkHelper)) {
            return ImageDisplayPolicy.SHOW;
        }
        else {
            return ImageDisplayPolicy.SHOW_CACHE_ONLY;
        }
    }

    public static Date now() {
        return Calendar.getInstance().getTime();
    }

    public static String calcDisplayTime(Date t) {
        if (reusableBuilder == null) {
            reusableBuilder = new StringBuilder();
        }
        // Elapsed whole seconds since t; a time in the future is clamped to 0 so it shows as zero
        // seconds.
        long time = (System.currentTimeMillis() - t.getTime()) / 1000;
        if (time < 0) {
            time = 0;
        }

        // Picks the largest unit the elapsed time reaches and appends the truncated count with
        // that unit's suffix. Example: 90000 seconds is at least ONE_DAY (86400) but under
        // ONE_MONTH, so the count is 1 in the day unit.
        if (time < ONE_MINUTE) {
            reusableBuilder.append(time);
            reusableBuilder.append("秒");
        }
        else if (time < ONE_HOUR) {
            reusableBuilder.append(time / ONE_MINUTE);
            reusableBuilder.append("分钟");
        }
        else if (time < ONE_DAY) {
            reusableBuilder.append(time / ONE_HOUR);
            reusableBuilder.append("小时");
        }
        else if (time < ONE_MONTH) {
            reusableBuilder.append(time / ONE_DAY);
            reusableBuilder.append("天");
        }
        else if (time < ONE_YEAR) {
            reusableBuilder.append(time / ONE_MONTH);
            reusableBuilder.append("月");
        }
        else {
            reusableBuilder.append(time / ONE_YEAR);
            reusableBuilder.append("年");
        }
        // Every branch shares this trailing suffix, which marks the value as time ago.
        reusableBuilder.append("前");
        String result = reusableBuilder.toString();
        // Emptied after copying so the shared builder does not carry text into the next call.
        reusableBuilder.delete(0, reusableBuilder.length());
        return result;
    }

    public static String getFormatedDate(Date date) {
        // A new formatter is built on each call, giving month-day hour:minute with no year.
        return new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA).format(date);
    }

    public static void setViewNum(TextView view, int num) {
        // Zero or negative counts hide the view, and setViewText then leaves the old text in
        // place.
        setViewText(view, String.valueOf(num), num > 0 ? View.VISIBLE : View.GONE);
    }

    public static void setVisibilityByCount(View view, int count) {
        view.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
    }

    public static void setViewText(TextView view, String text, int visibility) {
        setVisibility(view, visibility);
        // Text is set only for VISIBLE, so INVISIBLE and GONE both keep the previous text.
        if (visibility == View.VISIBLE) {
            view.setText(text);
        }
    }

    public static boolean isComplete(float percentage) {
        // True within 0.01 of 100 and also for any value above 100.
        return 100 - percentage < 0.01;
    }

    public static int getPercentage(float percentage) {
        // Values close to 100 snap to 100; all others are truncated, so 99.9 gives 99 while 99.995
        // gives 100.
        return isComplete(percentage) ? 100 : (int) percentage;
    }

    public static boolean isValidDeviceId(String deviceId) {
        if (StringUtils.isBlank(deviceId)) {
            return false;
        }
        // matches() must cover the whole id, so one character outside the class rejects it; blank
        // ids are rejected before the regex runs.
        return deviceId.matches("[\\p{Alnum}-#]+");
    }

    /**
     * Returns true when the caller must stop: it opens the login component and finishes the
     * calling activity. Compare verifyLogin, which redirects but leaves the caller running.
     */
    public static boolean shouldBlock(Activity activity, boolean isLogin) {
        if (!isLogin) {
            startActivity(activity, R.string.uri_login_component, null);
            activity.finish();
            return true;
        }
        return false;
    }

    public static boolean verifyLogin(Activity activity, boolean isLogin) {
        if (!isLogin) {
            // Opens the login redirect screen when logged out and returns the login flag
            // unchanged, so callers can gate an action on it.
            startActivity(activity, R.string.uri_login_redirect, null);
        }
        return isLogin;
    }

    public static void reLogin(Context context) {
        // Only an Activity context opens the login screen; other contexts get just the toast
        // below.
        if (context instanceof Activity) {
            Intent intent;
            try {
                intent = Intent.parseUri(context.getString(R.string.uri_login_component), 0);
                intent.setAction(null);
            } catch (URISyntaxException e) {
                throw new RuntimeException(e);
            }
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            // Skips starting the login screen when its class is already the top activity of the
            // front task, so a second copy is not stacked.
            if (!(intent.getComponent().getClassName().equals(am.getRunningTasks(1).get(0).topActivity.getClassName()))) {
                context.startActivity(intent);
            }
        }
        ContextToast.show(context, R.string.toast_relogin_require, Toast.LENGTH_SHORT);
    }

    public static void startActivity(Context context, int uriId, Bundle extras) {
        Intent intent = createIntent(context, uriId, extras);
        context.startActivity(intent);
    }

    public static void startActivityForResult(Activity activity, int uriId, Bundle extras, int requestCode) {
        Intent intent = createIntent(activity, uriId, extras);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * The target is stored as an intent URI in a string resource. Extras are added after parsing,
     * and the parsed action is cleared so resolution relies on the other parsed fields.
     */
    public static Intent createIntent(Context context, int uriId, Bundle extras) {
        Intent intent;
        try {
            intent = Intent.parseUri(context.getString(uriId), 0);
            if (extras != null) {
                intent.putExtras(extras);
            }
            intent.setAction(null);
        } catch (URISyntaxException e) {
            // A malformed resource URI is a build-time error, so it is rethrown as unchecked.
            throw new RuntimeException(e);
        }
        return intent;
    }

    public static Bundle getExtras(Bundle savedInstanceState, Activity activity) {
        // A non-null saved state takes priority, so after recreation the saved bundle is used in
        // place of the launch extras.
        return savedInstanceState == null ? activity.getIntent().getExtras() :
                savedInstanceState;
    }
    
    public static Bundle getExtras(Bundle savedInstanceState, Fragment fragment) {
        return savedInstanceState == null ? fragment.getArguments() :
                savedInstanceState;
    }

    public static void shutdownGracefully(ExecutorService executorService, String name) {
        // shutdownNow interrupts running tasks and discards queued ones; the call then waits up to
        // 10 seconds and only logs on timeout.
        executorService.shutdownNow();
        try {
            if (!executorService.awaitTermination(10, TimeUnit.SECONDS)) {
                logger.e("Timeout waiting for " + name + " to shut down");
            }
        } catch (InterruptedException e) {
            // The thread's interrupted flag is restored, so the caller still sees the interrupt.
            logger.w("Retry shutdown " + name + " due to interrupted");
            executorService.shutdownNow();
            Thread.currentThread().interrupt();
        }
    }

    public static void shareToWeixin(Context context, int scene, String weixinAppId, ArticleInfo articleInfo,
            String fullContent, String imageId) {
        IWXAPI api = WXAPIFactory.createWXAPI(context, weixinAppId, true);
        api.registerApp(weixinAppId);
        // Checks run in order: nothing is sent when the app is missing, and the timeline scene
        // also requires API support.
        if (!api.isWXAppInstalled()) {
            ContextToast.show(context, R.string.tosat_weixin_not_installed, Toast.LENGTH_SHORT);
        }
        else if (scene == SendMessageToWX.Req.WXSceneTimeline && !api.isWXAppSupportAPI()) {
            ContextToast.show(context, R.string.tosat_weixin_version_not_support, Toast.LENGTH_SHORT);
        }
        else {

            Bitmap image = null;
            if (imageId != null) {
                File imgCache = FileHelper.getImageCacheFile(context,
                        getItemImageUrl(imageId, ImageOperator.MOBILE_BIG, articleInfo.getItemId(), 0, 0));
                if (imgCache != null) {
                    BitmapFactory.Options opts = new BitmapFactory.Options();
                    // The cached image is decoded at half resolution for a smaller share
                    // thumbnail; without a cache file, or if decoding fails, the message goes
                    // without one.
                    opts.inSampleSize = 2;
                    image = BitmapFactory.decodeFile(imgCache.getPath(), opts);
                }
            }

            WXWebpageObject media = new WXWebpageObject();
            media.webpageUrl = "http://www.newsapp.example/item/" + articleInfo.getItemId();

            WXMediaMessage msg = new WXMediaMessage();
            msg.title = articleInfo.getTitle();
            msg.mediaObject = media;
            // The description is the plain text of the article body element, capped at a budget of
            // 280 units by createDigest.
            msg.description = createDigest(
                    extractArticleContent(fullContent),
                    articleInfo.getItemId(), 280).toString();
            if (image != null) {
                msg.setThumbImage(image);
            }

            SendMessageToWX.Req req = new SendMessageToWX.Req();
            req.scene = scene;
            // The current time in milliseconds serves as the request's transaction id.
            req.transaction = String.valueOf(System.currentTimeMillis());
            req.message = msg;
            api.sendReq(req);
        }
    }

    private static StringBuilder createDigest(String content, String itemId, int length) {
        int toBeLength = 0;
        StringBuilder digest = new StringBuilder();
        for (int i = 0; i < content.length(); i++) {
            char c = content.charAt(i);
            // ASCII characters cost 1 and others 2 against the length budget; the loop stops at
            // the first character that would go over it. Example: budget 5 on "ab中cd" keeps "ab中c"
            // (1+1+2+1) and stops at "d".
            toBeLength += (c < 128) ? 1 : 2;
            if (toBeLength > length) {
                break;
            }
            digest.append(c);
        }
        // The ellipsis is added only when characters were cut, and it is not counted against the
        // budget.
        if (content.length() > digest.length()) {
            digest.append("...");
        }
        return digest;
    }

    private static String extractArticleContent(String fullContent) {
        Document document = Jsoup.parse(fullContent);
        Element contentElement = document.getElementById(Constants.ARTICLE_CONTENT_ELEMENT_ID);
        // Missing body element gives an empty string, so the digest is empty too.
        return contentElement == null ? "" : contentElement.text();
    }

    public static String createShareContent(int length, String fullContent, ArticleInfo articleInfo) {
        String link = "http://www.newsapp.example/item/" + articleInfo.getItemId();
        // The 4 reserves room for the space before the link and the three-character ellipsis
        // createDigest may add. Example: length 140 with a 40-character link leaves 96 budget
        // units.
        final int availableLength = length - link.length() - 4;
        StringBuilder common = createDigest(
                "【" + articleInfo.getTitle() + "】" + extractArticleContent(fullContent),
                articleInfo.getItemId(), availableLength);
        return common.append(" ").append(link).toString();
    }

    public static boolean isServiceForeground(Context context, String className) {
        boolean isRunning = false;
        final int maxNumOfServices = 30;
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Only the first 30 running services returned are checked; a service past that limit reads
        // as not foreground.
        List<RunningServiceInfo> serviceInfos = manager.getRunningServices(maxNumOfServices);
        for (RunningServiceInfo serviceInfo : serviceInfos) {
            if (serviceInfo.foreground && serviceInfo.service.getClassName().equals(className)) {
                isRunning = true;
                break;
            }
        }
        return isRunning;
    }

    public static String getItemImageUrl(String imageId, ImageOperator operator, String itemId, int width, int height) {
        StringBuilder builder = new StringBuilder(100);
        builder.append(IMAGE_URL_PREFIX).append(imageId).append(".").append(operator.getOpcode());
        // Height is added only after a width, so a height with width 0 is ignored. Example: id
        // "a1", width 480, height 320, item "42" gives the prefix plus "a1.", the opcode,
        // "_480,320?i=42".
        if (width != 0) {
            builder.append("_").append(width);
            if (height != 0) {
                builder.append(",").append(height);
            }
        }
        if (itemId != null) {
            builder.append("?i=").append(itemId);
        }
        return builder.toString();
    }

    public static String getMaxWidthImageUrl(String imageId, int screenWidth) {
        StringBuilder builder = new StringBuilder(100);
        builder.append(IMAGE_URL_PREFIX).append(imageId).append(".").append(ImageOperator.THUMBNAIL_MAX_WIDTH.getOpcode());
        // Same shape as getItemImageUrl with the max-width operator and the bucketed gallery
        // width, but with no height or item parameter.
        builder.append("_").append(getGalleryImageWidth(screenWidth));
        return builder.toString();
    }

    public static String getFormatedNum(long num) {
        // Below 10000 the number is shown as is; up to 99999 it is shown in thousands, truncated
        // (12345 gives "12k"); from 100000 on it shows "99k+".
        return num < 10000 ? String.valueOf(num) : num < 100000 ? num / 1000 + "k" : "99k+";
    }

}
