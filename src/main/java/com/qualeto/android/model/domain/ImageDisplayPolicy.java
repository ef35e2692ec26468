/*
 * Decides how an item's image view is shown, given an ImageLoader and an image URL that may be
 * null; each constant supplies its own updateImage. HIDDEN always hides the view. SHOW_CACHE_ONLY
 * and SHOW show it and load an image only when a URL is given, and hide it otherwise.
 */
package com.qualeto.android.model.domain;

import android.view.View;
import android.widget.ImageView;

import com.qualeto.android.model.helper.FileHelper;
import com.qualeto.android.model.helper.ImageLoader;
import com.qualeto.android.util.Utils;

import java.io.File;

public enum ImageDisplayPolicy {
    HIDDEN {
        @Override
        public void updateImage(ImageLoader imageLoader, ImageView imageView, String imageUrl) {
            Utils.setVisibility(imageView, View.GONE);
        }
    },
    SHOW_ON_LOADED {
        @Override
        public void updateImage(ImageLoader imageLoader, ImageView imageView, String imageUrl) {
            // The view is hidden before the load starts and nothing in this method shows it again;
            // null and 0 go as the loader's last two arguments.
            Utils.setVisibility(imageView, View.GONE);
            if (imageUrl != null){
                imageLoader.displayImage(imageUrl, imageView, null, 0);
            }
        }
    },
    SHOW_CACHE_ONLY {
        @Override
        public void updateImage(ImageLoader imageLoader, ImageView imageView, String imageUrl) {
            if (imageUrl != null){
                Utils.setVisibility(imageView, View.VISIBLE);
                // The cache path is derived from the URL whether or not that file exists yet, so
                // the loader gets a local path instead of the remote URL.
                File imageCacheFile = FileHelper.getImageCacheFile(imageView.getContext(), imageUrl);
                imageLoader.displayItemImage(imageCacheFile.getAbsolutePath(), imageView);
            } else{
                Utils.setVisibility(imageView, View.GONE);
            }
        }
    },
    SHOW {
        @Override
        public void updateImage(ImageLoader imageLoader, ImageView imageView, String imageUrl) {
            if (imageUrl != null){
                Utils.setVisibility(imageView, View.VISIBLE);
                imageLoader.displayItemImage(imageUrl, imageView);
            } else{
                Utils.setVisibility(imageView, View.GONE);
            }
        }
    };

    public abstract void updateImage(ImageLoader imageLoader, ImageView imageView, String imageUrl);

}
