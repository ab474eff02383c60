/*
 * The path array and the start index are read before the views are built. An adapter inflates one
 * page per path, tags it with that path and makes the activity its click listener. onClickEvent
 * reads the tag back and hands only paths ending in .mp4 to an outside player. The page indicator
 * is refreshed from the page-change listener, and set directly once after the opening page is
 * chosen.
 */
package com.galranix.auvilink.activity;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.galranix.auvilink.utils.ImageLoaderUtils;
import com.galranix.auvilink.vscam.R;
import com.galranix.auvilink.widget.CustomViewPager;

import java.io.File;

/**
 * The album's pictures and recordings full screen, one a page: extras "image_urls" (the paths,
 * in album order) and "image_index" (the page to open). A recording's page opens it in a player.
 */
public class ImagePagerActivity extends BaseActivity {

    public static final String EXTRA_IMAGE_URLS = "image_urls";
    public static final String EXTRA_IMAGE_INDEX = "image_index";

    private String[] urls;
    private int pagerPosition;
    private CustomViewPager mPager;
    private TextView indicator;

    @Override
    public void setContentLayout() {
        setContentView(R.layout.activity_image_pager);
    }

    @Override
    public void dealLogicBeforeInitView() {
        urls = getIntent().getStringArrayExtra(EXTRA_IMAGE_URLS);
        // A missing extra becomes an empty array, so the pager has no pages and the indicator is
        // given 1 and 0.
        if (urls == null) {
            urls = new String[0];
        }
        pagerPosition = getIntent().getIntExtra(EXTRA_IMAGE_INDEX, 0);
    }

    @Override
    public void initView() {
        mPager = (CustomViewPager) findViewById(R.id.pager);
        indicator = (TextView) findViewById(R.id.indicator);
        mPager.setAdapter(new ImagePagerAdapter());
        mPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showIndicator(position);
            }
        });
    }

    @Override
    public void dealLogicAfterInitView() {
        mPager.setCurrentItem(pagerPosition);
        // The item is read back rather than using pagerPosition, because setCurrentItem clamps an
        // out-of-range index and no page-change event may fire for the opening page.
        showIndicator(mPager.getCurrentItem());
    }

    private void showIndicator(int position) {
        // Positions are zero-based, so the third of five pages passes 3 and 5 to the format.
        indicator.setText(getString(R.string.viewpager_indicator, position + 1, urls.length));
    }

    @Override
    public void onClickEvent(View view) {
        String path = (String) view.getTag();
        if (path != null && path.endsWith(".mp4")) {
            // A FileProvider content URI is passed instead of a file path, and the read flag lets
            // the chosen player open it.
            Uri uri = FileProvider.getUriForFile(this, "com.galranix.auvilink.vscam.fileProvider", new File(path));
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, "video/mp4");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(intent, getString(R.string.photo_album)));
        }
    }

    private class ImagePagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return urls.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View page = LayoutInflater.from(ImagePagerActivity.this).inflate(R.layout.item_image_pager, container, false);
            ImageView image = (ImageView) page.findViewById(R.id.image);
            ImageView playLogo = (ImageView) page.findViewById(R.id.iv_play_logo);
            ImageLoaderUtils.displayImg(urls[position], image);
            // The badge and onClickEvent test the same .mp4 suffix, so only recordings react to a
            // tap.
            playLogo.setVisibility(urls[position].endsWith(".mp4") ? View.VISIBLE : View.GONE);
            page.setTag(urls[position]);
            page.setOnClickListener(ImagePagerActivity.this);
            container.addView(page);
            return page;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }
}
