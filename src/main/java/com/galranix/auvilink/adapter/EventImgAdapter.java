/*
 * Each page is an ImageView made on demand and filled by decoding its file at full size with
 * default options. Each page is removed when the pager destroys it.
 */
package com.galranix.auvilink.adapter;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.File;
import java.util.List;

/**
 * Pages of an event's pictures, each read from its downloaded file.
 */
public class EventImgAdapter extends PagerAdapter {
	private Context mContext;
	private List<File> mFiles;

	public EventImgAdapter(Context context, List<File> files) {
		mContext = context;
		mFiles = files;
	}

	@Override
	public int getCount() {
		// A null list gives zero pages, so instantiateItem never indexes into it.
		return mFiles == null ? 0 : mFiles.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		ImageView imageView = new ImageView(mContext);
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		File file = mFiles.get(position);
		// A null entry still gets a blank page, which keeps positions aligned with the list.
		if (file != null) {
			imageView.setImageBitmap(BitmapFactory.decodeFile(file.getAbsolutePath()));
		}
		container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		return imageView;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}
}
