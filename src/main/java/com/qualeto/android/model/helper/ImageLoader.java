/*
 * Loads images from URLs into ImageViews through one injected AQuery, with a resource bitmap
 * preset as placeholder that stays when a download returns no bitmap. Nickname methods build an
 * avatar URL first, and a null name or URL sets the placeholder straight away without a request.
 * Round and round-corner variants mask each downloaded bitmap with one shared Paint and keep the
 * masked result per URL. Because the AQuery and Paint are shared fields, selecting a view and
 * starting its request must happen together.
 */
package com.qualeto.android.model.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Xfermode;
import android.util.LruCache;
import android.util.SparseArray;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.qualeto.android.commons.R;
import com.qualeto.android.model.domain.ThemeMode;

@Singleton
public class ImageLoader {
	public static final int BIGGEST_THUMBNAIL_WIDTH = 640;
	private SparseArray<Bitmap> defaultImagesCache;
	private AQuery aq;
	private PorterDuffXfermode mode;
	private Paint paint;
	private LruCache<String, Bitmap> roundImagesCache;
	private LruCache<String, Bitmap> roundCornerImagesCache;
	/**
	 * Built once per class load from the server helper, so every avatar URL shares this prefix.
	 */
	private static final String AVATAR_URL_PREFIX = HttpHelper.pointAtServer("http://static.photos.example/profile_images/");

	@Inject
	public ImageLoader(AQuery aq) {
		this.aq = aq;
		// These limits are static on the AQuery callback classes, so they hold for every AQuery
		// use in the process, not just this loader; the max pixel limit works out to 320 * 640 *
		// 640 = 131,072,000.
		AjaxCallback.setNetworkLimit(3);
		BitmapAjaxCallback.setIconCacheLimit(50);
		BitmapAjaxCallback.setCacheLimit(320);
		BitmapAjaxCallback.setPixelLimit(400 * 1024);
		BitmapAjaxCallback.setMaxPixelLimit(320 * BIGGEST_THUMBNAIL_WIDTH
				* BIGGEST_THUMBNAIL_WIDTH);
		// Holds decoded placeholder bitmaps keyed by drawable resource id for the life of this
		// singleton.
		defaultImagesCache = new SparseArray<Bitmap>();
		// SRC_IN keeps source pixels only where the destination already has coverage, which is
		// what turns the drawn shape into a mask.
		mode = new PorterDuffXfermode(PorterDuff.Mode.SRC_IN);
	}

	public void displayAvatar(String nickName, ImageView iv, boolean isBigLogo) {
		int defaultImgId = isDayMode(iv) ? R.drawable.default_user_avatar
				: R.drawable.default_user_avatar_night;
		if (nickName == null) {
			iv.setImageResource(defaultImgId);
		} else {
			load(getAvatarUrl(nickName, isBigLogo), iv, null, defaultImgId);
		}
	}

	public void displayAvatar(String nickName, ImageView iv) {
		displayAvatar(nickName, iv, false);
	}

	public void displayRoundAvatarByName(String nickName, ImageView iv,
			boolean isBigLogo) {
		displayRoundAvatarByUrl(getAvatarUrl(nickName, isBigLogo), iv);
	}

	public void displayRoundAvatarByUrl(String url, ImageView iv) {
		int defaultImgId = isDayMode(iv) ? R.drawable.default_round_avatar
				: R.drawable.default_round_avatar_night;
		if (url == null) {
			iv.setImageResource(defaultImgId);
		} else {
			createRoundImage(url, iv, defaultImgId);
		}
	}

	public void displayRoundAvatarByName(String nickName, ImageView iv) {
		displayRoundAvatarByName(nickName, iv, false);
	}

	/**
	 * Prefix, then "b" for the big size or "m" otherwise, then the name; for "ann" with isBigLogo
	 * true the URL ends in "bann".
	 */
	private String getAvatarUrl(String nickName, boolean isBigLogo) {
		if (nickName == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(100);
		sb.append(AVATAR_URL_PREFIX);
		sb.append(isBigLogo ? "b" : "m");
		sb.append(nickName);
		return sb.toString();
	}

	public void displayItemImage(String url, ImageView iv) {
		displayImage(url, iv, null,
				isDayMode(iv) ? R.drawable.default_item_picture
						: R.drawable.default_item_picture_night);
	}

	public void displayImage(String url, ImageView iv,
			ProgressBar progressBar, int defaultImgId) {
		if (url == null) {
			iv.setImageResource(defaultImgId);
		} else {
			load(url, iv, progressBar, defaultImgId);
		}
	}

	public void displayRoundCornerAvatar(String nickName, ImageView iv) {
		int defaultImgId = isDayMode(iv) ? R.drawable.default_round_corner_avatar
				: R.drawable.default_round_corner_avatar_night;
		if (nickName == null) {
			iv.setImageResource(defaultImgId);
		} else {
			createRoundCornerImage(getAvatarUrl(nickName, false), iv,
					defaultImgId);
		}
	}

	public void displayRoundCornerImage(String url, ImageView iv) {
		int defaultImgId = isDayMode(iv) ? R.drawable.default_round_corner_img
				: R.drawable.default_round_corner_img_night;
		if (url == null) {
			iv.setImageResource(defaultImgId);
		} else {
			createRoundCornerImage(url, iv, defaultImgId);
		}
	}

	/**
	 * Crops to the shorter side: a 300x200 bitmap gives width 200 and radius 100, so a 200x200
	 * result keeps the top-left 200x200 area drawn at the origin, inside the circle.
	 */
	public Bitmap displayRoundImage(Bitmap bm, ImageView iv) {
		int width = Math.min(bm.getWidth(), bm.getHeight());
		float radius = width / 2.0F;
		Bitmap result = Bitmap.createBitmap(width, width,
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(result);
		// The circle must be drawn first with no transfer mode so the next draw with SRC_IN has
		// coverage to clip against; reversing the order would leave only the circle.
		canvas.drawCircle(radius, radius, radius, getPaint(null));
		canvas.drawBitmap(bm, 0, 0, getPaint(mode));
		iv.setImageBitmap(result);
		return result;
	}

	public Bitmap displayRoundCornerImage(Bitmap bm, ImageView iv) {
		int width = bm.getWidth();
		int height = bm.getHeight();
		Bitmap result = Bitmap.createBitmap(width, height,
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(result);
		RectF rect = new RectF(0, 0, width, height);
		// Corner radius is a fixed 3 pixels in both directions whatever the bitmap size.
		canvas.drawRoundRect(rect, 3, 3, getPaint(null));
		canvas.drawBitmap(bm, 0, 0, getPaint(mode));
		iv.setImageBitmap(result);
		return result;
	}

	/**
	 * The single Paint is created lazily, and its transfer mode is overwritten on every call, so a
	 * caller must use the returned Paint before asking for it again.
	 */
	private Paint getPaint(Xfermode mode) {
		if (paint == null) {
			paint = new Paint();
			paint.setAntiAlias(true);
			paint.setColor(0xff424242);
		}
		paint.setXfermode(mode);
		return paint;
	}

	private void createRoundImage(String url, ImageView iv, int defaultImgId) {
		BitmapAjaxCallback cb = new BitmapPresetAjaxCallback(
				getDefaultImage(defaultImgId)) {
			@Override
			protected void callback(String url, ImageView iv, Bitmap bm,
					AjaxStatus status) {
				// A null bitmap leaves the preset placeholder in place.
				if (bm != null) {
					if (roundImagesCache == null) {
						roundImagesCache = new LruCache<String, Bitmap>(50);
					}
					// Results are keyed by URL, so a URL that was already processed reuses its
					// bitmap instead of allocating a new one. Only the 50 latest used are kept.
					Bitmap result = roundImagesCache.get(url);
					if (result != null) {
						iv.setImageBitmap(result);
					} else {
						result = displayRoundImage(bm, iv);
						roundImagesCache.put(url, result);
					}
				}
			}
		};
		// aq.id selects the view and image starts the request on that same selection, so nothing
		// else may use aq in between.
		aq.id(iv).image(url, true, true, 0, 0, cb);
	}

	private void createRoundCornerImage(String url, ImageView iv,
			int defaultImgId) {
		BitmapAjaxCallback cb = new BitmapPresetAjaxCallback(
				getDefaultImage(defaultImgId)) {
			@Override
			protected void callback(String url, ImageView iv, Bitmap bm,
					AjaxStatus status) {
				if (bm != null) {
					if (roundCornerImagesCache == null) {
						roundCornerImagesCache = new LruCache<String, Bitmap>(50);
					}
					Bitmap result = roundCornerImagesCache.get(url);
					if (result != null) {
						iv.setImageBitmap(result);
					} else {
						result = displayRoundCornerImage(bm, iv);
						roundCornerImagesCache.put(url, result);
					}
				}
			}
		};
		aq.id(iv).image(url, true, true, 0, 0, cb);
	}

	private void load(String url, ImageView iv, ProgressBar progressBar,
			int defaultImgId) {
		// The view selection and optional progress bar must be set on aq before image is called,
		// since image acts on what aq currently holds.
		aq.id(iv);
		if (progressBar != null) {
			aq.progress(progressBar);
		}
		aq.image(url, true, true, 0, 0, new BitmapPresetAjaxCallback(
				getDefaultImage(defaultImgId)));
	}

	private Bitmap getDefaultImage(int defaultImgId) {
		// Zero means no placeholder, so the callback gets a null preset.
		if (defaultImgId == 0) {
			return null;
		} else {
			Bitmap bitmap = defaultImagesCache.get(defaultImgId);
			if (bitmap == null) {
				// Decoding happens only on the first request for an id; later calls reuse the same
				// bitmap object.
				bitmap = BitmapFactory.decodeResource(aq.getContext()
						.getResources(), defaultImgId);
				defaultImagesCache.put(defaultImgId, bitmap);
			}
			return bitmap;
		}
	}

	// Shows a preset bitmap while loading and keeps it when the load fails.
	private static class BitmapPresetAjaxCallback extends BitmapAjaxCallback {
		BitmapPresetAjaxCallback(final Bitmap preset) {
			// Storing the preset at construction means the placeholder is in place before any
			// download result arrives.
			this.preset(preset);
		}

		@Override
		protected boolean cacheAvailable(Context context) {
			// Returning false keeps the AQuery cache lookup from being treated as available for
			// this callback.
			return false;
		}

		@Override
		protected void callback(String url, ImageView iv, Bitmap bm,
				AjaxStatus status) {
			if (bm != null)
				super.callback(url, iv, bm, status);
		}
	}

	/**
	 * Always returns true, so every call site picks the day drawable and the night variants are
	 * never chosen.
	 */
	private boolean isDayMode(ImageView iv) {
		return true;
	}

	@Deprecated
	public boolean isDayMode() {
		return true;
	}

	@Deprecated
	public ThemeMode themeMode() {
		return ThemeMode.DAY;
	}
}
