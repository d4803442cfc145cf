/*
 * Wraps Glide image loads into ImageViews with fixed option sets, and maps screen density to the
 * size bucket used when asking for images. Each loader builds a new Glide request from the given
 * context, so the load follows that context's lifecycle. The variants differ only in caching,
 * placeholder, target size and crop mode.
 */
package com.veltavex.beatz.util;

import android.content.Context;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.veltavex.beatz.R;

/**
 * Image loading goes through Glide; every load shows R.drawable.thumbnail until the image arrives
 * or when it cannot be loaded, except where a placeholder is passed in.
 */
public class ImageLoader {

    /**
     * The density bucket of the screen ("mdpi", "hdpi", ...), which names the size of the images
     * the server should send.
     */
    public static String getThumbSize(Context context) {
        // Each bucket takes densities up to and including its standard value, so 240 is "hdpi",
        // 400 is "xxhdpi" and anything above 480 is "xxxhdpi".
        int density = context.getResources().getDisplayMetrics().densityDpi;
        if (density <= DisplayMetrics.DENSITY_LOW) {
            return "ldpi";
        } else if (density <= DisplayMetrics.DENSITY_MEDIUM) {
            return "mdpi";
        } else if (density <= DisplayMetrics.DENSITY_HIGH) {
            return "hdpi";
        } else if (density <= DisplayMetrics.DENSITY_XHIGH) {
            return "xhdpi";
        } else if (density <= DisplayMetrics.DENSITY_XXHIGH) {
            return "xxhdpi";
        }
        return "xxxhdpi";
    }

    /**
     * Loads a local file. It is read again every time, since a new picture is saved under the
     * same path.
     */
    public static void loadImage(Context context, ImageView imageView, Uri uri, int placeholderRes) {
        // placeholderRes also serves as the error image, so a failed load leaves the placeholder
        // showing.
        Glide.with(context)
                .load(uri)
                .placeholder(placeholderRes)
                .error(placeholderRes)
                .skipMemoryCache(true)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .centerCrop()
                .into(imageView);
    }

    public static void loadDefaultThumbnail(Context context, ImageView imageView, String url) {
        // With no override, Glide sizes the image to the view.
        Glide.with(context)
                .load(url)
                .placeholder(R.drawable.thumbnail)
                .error(R.drawable.thumbnail)
                .centerCrop()
                .into(imageView);
    }

    /**
     * Keeps the view's current image while loading and shows the default only if loading fails.
     */
    public static void loadImageWithDefault(Context context, ImageView imageView, String url) {
        Glide.with(context)
                .load(url)
                .error(R.drawable.thumbnail)
                .centerCrop()
                .into(imageView);
    }

    /**
     * Loads the image at the given size, cropped to fill it.
     */
    public static void loadThumbnail(Context context, ImageView imageView, String url, int width, int height) {
        // override makes Glide decode at width by height pixels instead of the view's size;
        // centerCrop then fills that box.
        Glide.with(context)
                .load(url)
                .placeholder(R.drawable.thumbnail)
                .error(R.drawable.thumbnail)
                .override(width, height)
                .centerCrop()
                .into(imageView);
    }

    /**
     * Loads the image scaled to fit the given size without cropping, for grid tiles.
     */
    public static void loadResizedThumbnail(Context context, ImageView imageView, String url, int width, int height) {
        // fitCenter keeps the whole image inside the width and height, leaving empty space rather
        // than cropping.
        Glide.with(context)
                .load(url)
                .placeholder(R.drawable.thumbnail)
                .error(R.drawable.thumbnail)
                .override(width, height)
                .fitCenter()
                .into(imageView);
    }
}
