/*
 * Groups three static helpers: a folder name from a path, set equality, and a Universal Image
 * Loader listener that fades an image in only the first time its URI finishes loading.
 */
package com.galranix.auvilink.utils;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class Util {

    /**
     * 根据绝对路径获取文件所在文件夹名
     * @param absolutePath
     * @return
     */
    public static String getDir(String absolutePath) {
        // For "/sdcard/DCIM/a.jpg" the text before the last '/' is "/sdcard/DCIM", and the part
        // after its last '/' is "DCIM"; a path without '/' makes substring(0, -1) throw.
        String temp = absolutePath.substring(0, absolutePath.lastIndexOf('/'));
        String dir = temp.substring(temp.lastIndexOf('/')+1, temp.length());
        return dir;
    }

    public static boolean isSetEqual(Set setOne, Set setTow) {

        if (setOne == null && setTow == null) {
            return true;//都是空null
        }
        if (setOne == null || setTow == null) {
            return false;//其中一个是空null
        }
        if (setOne.size() != setTow.size()) {
            return false;
        }
        // Two empty sets are reported unequal, unlike two null sets.
        if(setOne.size() == 0 || setTow.size() == 0){
            return false;
        }
        boolean isEqual = true;
        Iterator ite1 = setOne.iterator();
        Iterator ite2 = setTow.iterator();
        // Sizes match by this point, so every element of setTow lying in setOne means equal; the
        // loop still runs to the end after a miss.
        while (ite2.hasNext()) {
            if (!setOne.contains(ite2.next())) {
                isEqual = false;
            }
        }
        return isEqual;

    }

    public static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

        /**
         * Static and synchronized, so every listener instance shares one record of URIs already
         * faded in; a URI is recorded when its first 500 ms fade starts.
         */
        static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            if (loadedImage != null) {
                ImageView imageView = (ImageView) view;
                boolean firstDisplay = !displayedImages.contains(imageUri);
                if (firstDisplay) {
                    FadeInBitmapDisplayer.animate(imageView, 500);
                    displayedImages.add(imageUri);
                }
            }
        }
    }
}
