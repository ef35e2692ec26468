/*
 * Reads a title, image URLs, descriptions and a start index from the extras or the saved state,
 * and finishes at once when there are no URLs. A ViewPager over ImagePagerAdapter makes one
 * ImageView per page and starts a LoadImageTask for it. Each task stays in loadImageTasks until it
 * finishes, and any left are cancelled in onDestroy. Page changes store the index and refresh the
 * counter and caption, and clickOnSave works on the cached file of the current page.
 */
package com.qualeto.android.controller.activity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.inject.Inject;
import com.qualeto.android.commons.R;
import com.qualeto.android.controller.task.SaveImageTask;
import com.qualeto.android.model.helper.FileHelper;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.util.ContextToast;
import com.qualeto.android.util.Logger;
import com.qualeto.android.util.Utils;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import roboguice.util.SafeAsyncTask;

/**
 * The images of an article, one per page, starting at the tapped one. Each image is downloaded
 * into the image cache when it is not there yet; the shown one can be saved to the device's
 * pictures (SaveImageTask) together with its description.
 */
public class GalleryActivity extends TrackedRoboActivity {
    private static final Logger logger = new Logger(GalleryActivity.class);
    private static final String EXTRA_TITLE = "title";
    private static final String EXTRA_IMAGE_URLS = "imageUrls";
    private static final String EXTRA_DESCRIPTIONS = "descriptions";
    private static final String EXTRA_INDEX = "index";

    @Inject
    private HttpHelper httpHelper;
    @Inject
    private DisplayMetrics displayMetrics;
    @Inject
    private ContextToast contextToast;

    private String title;
    private ArrayList<String> imageUrls;
    private ArrayList<String> descriptions;
    /**
     * The page on screen, kept in step by the page listener and saved across recreation.
     */
    private int index;

    private ViewPager pager;
    private TextView indexView;
    private TextView descriptionView;
    /**
     * Tasks that were started and have not yet finished; onFinally removes each one.
     */
    private final List<LoadImageTask> loadImageTasks = new ArrayList<LoadImageTask>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery);

        Bundle extras = getExtras(savedInstanceState);
        title = extras.getString(EXTRA_TITLE);
        imageUrls = extras.getStringArrayList(EXTRA_IMAGE_URLS);
        descriptions = extras.getStringArrayList(EXTRA_DESCRIPTIONS);
        index = extras.getInt(EXTRA_INDEX);
        // Returns before the pager is set up, as every page and the counter need at least one URL.
        if (imageUrls == null || imageUrls.isEmpty()) {
            finish();
            return;
        }
        // Descriptions are optional; an empty list makes every caption fall back to the title.
        if (descriptions == null) {
            descriptions = new ArrayList<String>();
        }

        pager = (ViewPager) findViewById(R.id.gallery_pager);
        indexView = (TextView) findViewById(R.id.gallery_index);
        descriptionView = (TextView) findViewById(R.id.gallery_description);
        pager.setAdapter(new ImagePagerAdapter());
        pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                index = position;
                showIndex();
            }
        });
        // A passed or saved index past the end is clamped to the last image, e.g. 7 with five URLs
        // becomes 4.
        index = Math.min(index, imageUrls.size() - 1);
        pager.setCurrentItem(index);
        // Called directly so the start page gets its counter and caption too.
        showIndex();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString(EXTRA_TITLE, title);
        outState.putStringArrayList(EXTRA_IMAGE_URLS, imageUrls);
        outState.putStringArrayList(EXTRA_DESCRIPTIONS, descriptions);
        outState.putInt(EXTRA_INDEX, index);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        for (LoadImageTask task : loadImageTasks) {
            try {
                // cancel(true) may interrupt a running download; the catch lets the loop go on to
                // the remaining tasks.
                task.cancel(true);
            } catch (UnsupportedOperationException e) {
                // never executed
            }
        }
        super.onDestroy();
    }

    public void clickOnBack(View view) {
        finish();
    }

    /**
     * Only an image that has finished downloading can be saved.
     */
    public void clickOnSave(View view) {
        File cacheImage = FileHelper.getImageCacheFile(this, imageUrls.get(index));
        // A null file or a file not yet written both mean the image has not been downloaded.
        if (cacheImage == null || !cacheImage.exists()) {
            contextToast.show(R.string.toast_img_not_loaded, Toast.LENGTH_SHORT);
        } else {
            // The description goes along as "" when the image has none.
            new SaveImageTask(this).execute(cacheImage, getDescription(index));
        }
    }

    private void showIndex() {
        // The counter is one-based: the first of five images passes 1 and 5 to the gallery_index
        // string.
        indexView.setText(getString(R.string.gallery_index, index + 1, imageUrls.size()));
        String description = getDescription(index);
        // An image without a description shows the title instead, when one was given.
        descriptionView.setText(description.length() == 0 && title != null ? title : description);
    }

    private String getDescription(int position) {
        // There may be fewer descriptions than URLs; a missing or null entry reads as "".
        String description = position < descriptions.size() ? descriptions.get(position) : null;
        return description == null ? "" : description;
    }

    private class ImagePagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return imageUrls.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page's key object is its own ImageView, the one instantiateItem returns.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ImageView imageView = new ImageView(GalleryActivity.this);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            imageView.setImageResource(R.drawable.gallery_image_loading);
            container.addView(imageView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            // A new task runs each time the pager builds a page, also when it rebuilds one it
            // dropped; the cache check in call avoids a second download once the file exists.
            LoadImageTask task = new LoadImageTask(imageUrls.get(position), imageView);
            loadImageTasks.add(task);
            task.execute();
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removing the view does not stop its task, which still finishes or is cancelled in
            // onDestroy.
            container.removeView((View) object);
        }
    }

    /**
     * Downloads one image into the image cache, when missing, and decodes it at about screen size.
     */
    private class LoadImageTask extends SafeAsyncTask<Bitmap> {
        private final String url;
        private final ImageView imageView;

        LoadImageTask(String url, ImageView imageView) {
            this.url = url;
            this.imageView = imageView;
        }

        @Override
        public Bitmap call() throws Exception {
            File image = FileHelper.getImageCacheFile(GalleryActivity.this, url);
            // Only a URL not yet cached is downloaded; later loads read the file.
            if (!image.exists()) {
                FileHelper.copyToFile(httpHelper.open(new URL(url)), image, 0, 10000);
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first pass reads only the image's width and height, without allocating pixels.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(image.getAbsolutePath(), options);
            // Utils.sampleSize derives the downscale factor from those bounds and the screen's
            // width and height in pixels.
            options.inSampleSize = Utils.sampleSize(options, displayMetrics.widthPixels, displayMetrics.heightPixels);
            options.inJustDecodeBounds = false;
            // The second pass decodes the pixels; a file that BitmapFactory cannot read yields
            // null.
            return BitmapFactory.decodeFile(image.getAbsolutePath(), options);
        }

        @Override
        protected void onSuccess(Bitmap bitmap) throws Exception {
            // A null bitmap means an undecodable file and gets the failure image.
            if (bitmap == null) {
                imageView.setImageResource(R.drawable.gallery_image_failed);
            } else {
                imageView.setImageBitmap(bitmap);
            }
        }

        @Override
        protected void onException(Exception e) throws RuntimeException {
            // Download and decode errors replace the placeholder with the failure image.
            logger.w("Fail to load gallery image: " + url, e);
            imageView.setImageResource(R.drawable.gallery_image_failed);
        }

        @Override
        protected void onFinally() throws RuntimeException {
            // Runs after success or failure, so the list keeps only the tasks still running.
            loadImageTasks.remove(this);
        }
    }
}
