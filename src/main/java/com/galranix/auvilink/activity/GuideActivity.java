/*
 * Shows a two-page swipeable image guide and then leaves it, either by tapping the second page or
 * by coming to rest on the last page after a drag that never settled. dealLogicBeforeInitView
 * builds the page views, initView finds the pager, and dealLogicAfterInitView attaches an adapter
 * serving those views plus a listener that decides when to leave. On leaving, the stored
 * first-login flag picks the path: if set, it is cleared and LoginActivity opens with this
 * activity's extras forwarded; otherwise the guide just finishes.
 */
package com.galranix.auvilink.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.galranix.auvilink.spfs.SharedPrefHelper;
import com.galranix.auvilink.vscam.R;

import java.util.ArrayList;

public class GuideActivity extends BaseActivity {

	private ViewPager mGuidePager;
	private MyPagerAdapter mAdapter;
	/**
	 * Page views built once and reused by the adapter; their size is the pager's page count, so
	 * the list must be filled before the adapter is set.
	 */
	private ArrayList<View> views;
	private ViewPager.OnPageChangeListener mChangeListener;
	/**
	 * True once the current drag reached the settling state, meaning a page change happened rather
	 * than a drag that went nowhere.
	 */
	private boolean isScrolled;
	private SharedPrefHelper mSharedPrefHelper;
	
	@Override
	public void setContentLayout() {
		setContentView(R.layout.guide_view);
	}
	
	@Override
	public void dealLogicBeforeInitView() {
		mSharedPrefHelper = SharedPrefHelper.getInstance(this);
		views = new ArrayList<View>();
		// Builds exactly two full-size, center-cropped image pages; the labeled break exits once
		// idx reaches 2, and the switch covers only indexes 0 and 1.
		results: {
		for(int idx=0; ; ++idx){
			if( ! (idx<2) ) break results;
			
			ImageView pageImageView = new ImageView(this);
			pageImageView.setLayoutParams(new LinearLayout.LayoutParams(-1,-1));
			pageImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			switch(idx){
			case 0: 
				pageImageView.setImageResource(R.drawable.guide_page_one); 
				break;
			case 1: 
				pageImageView.setImageResource(R.drawable.guide_page_two); 	
				break;
			}
			views.add(pageImageView);
		}
		}
	}

	@Override
	public void initView() {
		mGuidePager = (ViewPager) findViewById(R.id.guide_pager);
	}

	@Override
	public void dealLogicAfterInitView() {
		
		mAdapter = new MyPagerAdapter();
		mGuidePager.setAdapter(mAdapter);
		
		mChangeListener = new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(final int position) {
				// The tap handler is attached only when page 1 becomes selected, so tapping the
				// first page does nothing.
				if (position == 1) {
					views.get(position).setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							if (!mSharedPrefHelper.getFirstLogin()) {
								finish();
							} else {
								Intent intent = new Intent(
										GuideActivity.this, LoginActivity.class);
								mSharedPrefHelper.setFirstLogin(false);
								Bundle bundle = GuideActivity.this.getIntent().getExtras();
								if (bundle != null) {
									intent.putExtras(bundle);
								}
								startActivity(intent);
								finish();
							}
						}
					}) ;
				}
				
			}
			
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}
			
			@Override
			public void onPageScrollStateChanged(int arg0) {
				switch (arg0) {
				case ViewPager.SCROLL_STATE_IDLE:	
					// Example: swiping from page 0 to page 1 goes DRAGGING, SETTLING, IDLE,
					// leaving isScrolled true, so the guide stays; a further drag on page 1 that
					// reaches IDLE without SETTLING leaves isScrolled false and exits.
					if (mGuidePager.getCurrentItem() == mAdapter.getCount() - 1
							&& !isScrolled) {
						if (mSharedPrefHelper.getFirstLogin()) {
							Intent intent = new Intent(
									GuideActivity.this, LoginActivity.class);
							mSharedPrefHelper.setFirstLogin(false);
							Bundle bundle = GuideActivity.this.getIntent().getExtras();
							if (bundle != null) {
								intent.putExtras(bundle);
							}
							startActivity(intent);
							finish();
						} else {
							finish();
						}
					}
					break;
				case ViewPager.SCROLL_STATE_DRAGGING:
					isScrolled = false;

					break;
				case ViewPager.SCROLL_STATE_SETTLING:

					isScrolled = true;

					break;
				}
			}
		};
		mGuidePager.setOnPageChangeListener(mChangeListener );
	}

	@Override
	public void onClickEvent(View view) {
		
	}
		
	
	private class MyPagerAdapter extends PagerAdapter {
		
		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			// The identity check works because instantiateItem returns the page view itself as the
			// key object.
			return arg0 == arg1;
		}

		@Override
		public int getCount() {
			return views.size();
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView(views.get(position));
		}

		/**
		 * Adds the prebuilt view for the position; destroyItem removes that same instance, which
		 * is reused if the page is shown again.
		 */
		@Override
		public Object instantiateItem(View container, int position) {
			((ViewPager) container).addView(views.get(position));
			return views.get(position);
		}
	
	}
}
