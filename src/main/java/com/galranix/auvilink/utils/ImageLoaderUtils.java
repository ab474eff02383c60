/*
 * Displays images in ImageViews through Glide and fetches cached image files. The display methods
 * share the video_list_bg drawable as both placeholder and error image. The event-list method is
 * the exception: it sets only img_event_default, for errors. The rotated, circular and sdcard
 * variants reuse the same chain with a transform, a custom bitmap target, or a path rewritten into
 * a file URI before calling displayImg.
 */
package com.galranix.auvilink.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.text.TextUtils;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.FutureTarget;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.galranix.auvilink.vscam.R;

import java.io.File;
import java.util.concurrent.ExecutionException;

public class ImageLoaderUtils {

    /**
     * 显示图片
     *
     * @param imgUrl
     * @param imageView
     */
    public static void displayImg(String imgUrl, ImageView imageView) {
        // The request takes its Context from the view itself; centerCrop fills the view and
        // crossFade fades from the placeholder to the loaded image.
        Glide.with(imageView.getContext())
                .load(imgUrl)
                .centerCrop()
                .crossFade()
                .placeholder(R.drawable.video_list_bg)
                .error(R.drawable.video_list_bg)
                .into(imageView);
    }

    /**
     * 显示旋转后的图片
     *
     * @param imgUrl
     * @param imageView
     * @param rotation
     */
    public static void displayImg(String imgUrl, final ImageView imageView, int rotation) {
        // RotateTransformation is built with the view's Context and the given rotation value and
        // applied to the loaded image.
        Glide.with(imageView.getContext())
                .load(imgUrl)
                .centerCrop()
                .crossFade()
                .transform(new RotateTransformation(imageView.getContext(), rotation))
                .placeholder(R.drawable.video_list_bg)
                .error(R.drawable.video_list_bg)
                .into(imageView);
    }

    /**
     * 显示带圆角的图片
     *
     * @param imgUrl
     * @param imageView
     */
    public static void displayRoundImage(String imgUrl, final ImageView imageView) {
        final Context context = imageView.getContext();

        // asBitmap() makes the request decode to a Bitmap, which the BitmapImageViewTarget below
        // then receives in setResource.
        Glide.with(context)
                .load(imgUrl).asBitmap()
                .centerCrop()
                .placeholder(R.drawable.video_list_bg)
                .error(R.drawable.video_list_bg)
                .into(new BitmapImageViewTarget(imageView) {
                    // Wraps the loaded bitmap in a RoundedBitmapDrawable instead of setting it
                    // directly; the circle flag is set so it is drawn round.
                    @Override
                    protected void setResource(Bitmap resource) {
                        RoundedBitmapDrawable circularBitmapDrawable =
                                RoundedBitmapDrawableFactory.create(context.getResources(), resource);
                        circularBitmapDrawable.setCircular(true);
                        imageView.setImageDrawable(circularBitmapDrawable);
                    }
                });
    }

    /**
     * 显示Sdcard里的图片
     *
     * @param localPath
     * @param imageView
     */
    public static void displaySdcardImg(String localPath, ImageView imageView) {
        String imgUri = "";
        if (!TextUtils.isEmpty(localPath)) {
            if (!localPath.contains("file:/")) {
                imgUri = "file://" + localPath;
            } else {
                imgUri = localPath;
            }
            displayImg(imgUri, imageView);
        }
    }

    /**
     * 显示事件列表图片
     *
     * @param context
     * @param imageUrl
     * @param imageView
     */
    public static void displayEventListImg(Context context, String imageUrl, ImageView imageView) {
        // Uses the caller's Context rather than the view's; DiskCacheStrategy.SOURCE keeps the
        // downloaded original on disk.
        Glide.with(context)
                .load(imageUrl)
                .centerCrop()
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                .crossFade()
                .error(R.drawable.img_event_default)
                .into(imageView);
    }

    /**
     * 从缓存中得到图片文件
     * @param context
     * @param imageUrl
     */
    public static File getBitmapFromCache(Context context, String imageUrl) throws ExecutionException, InterruptedException {
        // Integer.MIN_VALUE for both sizes requests the original size, and get() blocks until the
        // file is in Glide's disk cache, so call this off the UI thread; a failed load throws
        // ExecutionException.
        FutureTarget<File> future = Glide.with(context)
                .load(imageUrl)
                .downloadOnly(Integer.MIN_VALUE, Integer.MIN_VALUE);
        File cacheFile = future.get();
        return cacheFile;
    }
}
