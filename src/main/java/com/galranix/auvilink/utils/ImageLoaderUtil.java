package com.galranix.auvilink.utils;

import android.net.Uri;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.StringSignature;
import com.galranix.auvilink.vscam.R;

import java.io.File;

/**
 * The image loading calls of the lists, players and the doorbell screen, on top of ImageLoaderUtils.
 */
public class ImageLoaderUtil extends ImageLoaderUtils {

    /**
     * As ImageLoaderUtils.displayImg, but a device's last frame (LastBmp/<uid>) and a player's last
     * screenshot are rewritten under the same name, so a local file is cached by its time of change.
     */
    public static void displayImg(String imgUrl, ImageView imageView) {
        String path = Uri.parse(imgUrl).getPath();
        long modified = path == null ? 0 : new File(path).lastModified();
        Glide.with(imageView.getContext())
                .load(imgUrl)
                .signature(new StringSignature(String.valueOf(modified)))
                .centerCrop()
                .crossFade()
                .placeholder(R.drawable.video_list_bg)
                .error(R.drawable.video_list_bg)
                .into(imageView);
    }

    /** The last screenshot of a player, from a "file://" uri. */
    public static void displayCapture(String imgUrl, ImageView imageView) {
        displayImg(imgUrl, imageView);
    }

    /** The snapshot of a doorbell event, from the event list's URL. */
    public static void displayBellImg(String imgUrl, ImageView imageView) {
        displayEventListImg(imageView.getContext(), imgUrl, imageView);
    }
}
