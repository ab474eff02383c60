/*
 * Wraps the caller's adapter so that each row becomes a SwipeRow: the adapter's view fills the
 * row, and a horizontal strip of buttons, built from a SwipeMenu that the creator fills, is laid
 * out past the row's right edge. A sideways drag scrolls the row left by up to the strip's width.
 * On release the row snaps fully open or shut, and the open row is kept in mOpenRow so that
 * closeMenu or a touch on another row can shut it. Tapping a button reports the row's position and
 * the button's index. Rows made while no creator is set get an empty menu and keep it when they
 * are reused.
 */
package com.galranix.auvilink.swipemenulistview;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.WrapperListAdapter;

/**
 * A ListView whose rows slide left when swiped, revealing the buttons the menu creator made for
 * them; tapping a button tells the OnMenuItemClickListener which row and which button.
 */
public class SwipeMenuListView extends ListView {

	public interface OnMenuItemClickListener {
		boolean onMenuItemClick(int position, SwipeMenu menu, int index);
	}

	public interface OnSwipeListener {
		void onSwipeStart(int position);

		void onSwipeEnd(int position);
	}

	private SwipeMenuCreator mMenuCreator;
	private OnMenuItemClickListener mOnMenuItemClickListener;
	private OnSwipeListener mOnSwipeListener;
	private SwipeRow mOpenRow;

	public SwipeMenuListView(Context context) {
		super(context);
	}

	public SwipeMenuListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SwipeMenuListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setMenuCreator(SwipeMenuCreator menuCreator) {
		mMenuCreator = menuCreator;
	}

	public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
		mOnMenuItemClickListener = listener;
	}

	public void setOnSwipeListener(OnSwipeListener listener) {
		mOnSwipeListener = listener;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// The new adapter's rows all start closed, so no row is recorded as open.
		mOpenRow = null;
		// Wrapping lets every row be a SwipeRow, while counts, ids, view types and observers still
		// come from the caller's adapter; a null adapter clears the list.
		super.setAdapter(adapter == null ? null : new MenuAdapter(adapter));
	}

	/** Slides the open row back. */
	public void closeMenu() {
		if (mOpenRow != null) {
			mOpenRow.scrollTo(0, 0);
			mOpenRow = null;
		}
	}

	private class MenuAdapter implements WrapperListAdapter {
		private final ListAdapter mAdapter;

		MenuAdapter(ListAdapter adapter) {
			mAdapter = adapter;
		}

		@Override
		public ListAdapter getWrappedAdapter() {
			return mAdapter;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			SwipeRow row;
			// A recycled row keeps the menu it was built with; only its content is refreshed, and
			// the caller's adapter gets the old content view to reuse.
			if (convertView instanceof SwipeRow) {
				row = (SwipeRow) convertView;
				View content = mAdapter.getView(position, row.mContent, parent);
				row.setContent(content);
			} else {
				// Only a new row asks the creator for buttons. With no creator the menu is empty,
				// mMenuWidth is 0, and the row cannot scroll open.
				SwipeMenu menu = new SwipeMenu(getContext());
				if (mMenuCreator != null) {
					mMenuCreator.create(menu);
				}
				row = new SwipeRow(getContext(), menu);
				row.setContent(mAdapter.getView(position, null, parent));
			}
			// The position is stored for the button-click and swipe callbacks, and the scroll
			// reset makes a recycled row that was open show up closed.
			row.mPosition = position;
			row.scrollTo(0, 0);
			return row;
		}

		@Override
		public boolean areAllItemsEnabled() {
			return mAdapter.areAllItemsEnabled();
		}

		@Override
		public boolean isEnabled(int position) {
			return mAdapter.isEnabled(position);
		}

		@Override
		public void registerDataSetObserver(DataSetObserver observer) {
			mAdapter.registerDataSetObserver(observer);
		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
			mAdapter.unregisterDataSetObserver(observer);
		}

		@Override
		public int getCount() {
			return mAdapter.getCount();
		}

		@Override
		public Object getItem(int position) {
			return mAdapter.getItem(position);
		}

		@Override
		public long getItemId(int position) {
			return mAdapter.getItemId(position);
		}

		@Override
		public boolean hasStableIds() {
			return mAdapter.hasStableIds();
		}

		@Override
		public int getItemViewType(int position) {
			return mAdapter.getItemViewType(position);
		}

		@Override
		public int getViewTypeCount() {
			return mAdapter.getViewTypeCount();
		}

		@Override
		public boolean isEmpty() {
			return mAdapter.isEmpty();
		}
	}

	/** A row: the adapter's view, with the menu laid out just past its right edge. */
	private class SwipeRow extends FrameLayout {
		private final SwipeMenu mMenu;
		private final LinearLayout mMenuView;
		private final int mMenuWidth;
		private final int mTouchSlop;
		private View mContent;
		private int mPosition;
		private float mDownX, mDownY;
		private int mStartScroll;
		private boolean mSwiping;

		SwipeRow(Context context, SwipeMenu menu) {
			super(context);
			mMenu = menu;
			// Touch slop is how far a finger may move before the move counts as a drag; track uses
			// it to tell a swipe from a tap.
			mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
			mMenuView = new LinearLayout(context);
			mMenuView.setOrientation(LinearLayout.HORIZONTAL);
			// The items' widths are summed, so mMenuWidth is both the strip's width and the
			// farthest the row can scroll; items of 120 and 90 px give 210.
			int width = 0;
			for (int i = 0; i < menu.getMenuItems().size(); i++) {
				final int index = i;
				SwipeMenuItem item = menu.getMenuItems().get(i);
				LinearLayout button = new LinearLayout(context);
				button.setGravity(Gravity.CENTER);
				button.setBackground(item.getBackground());
				button.setContentDescription("swipe menu item " + i);
				if (item.getIcon() != 0) {
					ImageView icon = new ImageView(context);
					icon.setImageResource(item.getIcon());
					button.addView(icon);
				}
				button.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// A listener that returns true keeps the row open; with no listener, or on
						// false, the open row slides back.
						boolean keepOpen = mOnMenuItemClickListener != null
								&& mOnMenuItemClickListener.onMenuItemClick(mPosition, mMenu, index);
						if (!keepOpen) {
							closeMenu();
						}
					}
				});
				mMenuView.addView(button, new LinearLayout.LayoutParams(item.getWidth(),
						LinearLayout.LayoutParams.MATCH_PARENT));
				width += item.getWidth();
			}
			mMenuWidth = width;
			addView(mMenuView);
		}

		void setContent(View content) {
			if (content != mContent) {
				// Only the content view is swapped; the menu strip added in the constructor stays
				// in place.
				if (mContent != null) {
					removeView(mContent);
				}
				mContent = content;
				addView(content, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			}
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			measureChild(mContent, widthMeasureSpec, heightMeasureSpec);
			int w = MeasureSpec.getSize(widthMeasureSpec);
			// The row takes the width it is offered and the content's height, and the strip is
			// measured to exactly mMenuWidth by that height, so the buttons fill the row's height.
			int h = mContent.getMeasuredHeight();
			mMenuView.measure(MeasureSpec.makeMeasureSpec(mMenuWidth, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
			setMeasuredDimension(w, h);
		}

		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b) {
			int w = r - l;
			mContent.layout(0, 0, w, mContent.getMeasuredHeight());
			// The strip starts at x = w, outside the visible area, so it shows only as the row
			// scrolls left: a 1080 px row with a 210 px menu puts it at 1080 to 1290, fully shown
			// at scrollX 210.
			mMenuView.layout(w, 0, w + mMenuWidth, mContent.getMeasuredHeight());
		}

		@Override
		public boolean onInterceptTouchEvent(MotionEvent ev) {
			track(ev);
			// Once track sees a sideways drag, the row takes the rest of the gesture away from its
			// children.
			return mSwiping;
		}

		@Override
		public boolean onTouchEvent(MotionEvent ev) {
			// The flag is read before track runs because track clears mSwiping on ACTION_UP; a
			// gesture that never swiped then counts as a tap.
			boolean swiping = mSwiping;
			track(ev);
			if (!swiping && ev.getActionMasked() == MotionEvent.ACTION_UP) {
				// a tap without a swipe is the list's item click, as on a plain ListView row
				int position = getPositionForView(this);
				performItemClick(this, position, getItemIdAtPosition(position));
			}
			// Returning true keeps the gesture's later events coming to this row.
			return true;
		}

		private void track(MotionEvent ev) {
			switch (ev.getActionMasked()) {
				case MotionEvent.ACTION_DOWN:
					mDownX = ev.getX();
					mDownY = ev.getY();
					mSwiping = false;
					// A new touch on a different row shuts the row that was open.
					if (mOpenRow != null && mOpenRow != this) {
						closeMenu();
					}
					break;
				case MotionEvent.ACTION_MOVE:
					float dx = ev.getX() - mDownX;
					// A drag starts only after the finger passes the slop and moves more sideways
					// than vertically, so vertical scrolling still goes to the ListView.
					if (!mSwiping && Math.abs(dx) > mTouchSlop
							&& Math.abs(dx) > Math.abs(ev.getY() - mDownY)) {
						mSwiping = true;
						mStartScroll = getScrollX();
						// Keeps the ListView from taking the rest of this gesture as a list
						// scroll.
						getParent().requestDisallowInterceptTouchEvent(true);
						if (mOnSwipeListener != null) {
							mOnSwipeListener.onSwipeStart(mPosition);
						}
					}
					if (mSwiping) {
						// Dragging left (negative dx) raises scrollX from where the drag began,
						// clamped to 0 to mMenuWidth: with start 0, dx -50 gives 50 and dx +30
						// gives 0.
						int x = (int) (mStartScroll - dx);
						scrollTo(Math.max(0, Math.min(mMenuWidth, x)), 0);
					}
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					if (mSwiping) {
						mSwiping = false;
						// The row snaps open past the halfway point: with a 210 px menu, scrollX
						// 106 opens it fully and 105 shuts it.
						if (getScrollX() > mMenuWidth / 2) {
							scrollTo(mMenuWidth, 0);
							mOpenRow = this;
						} else {
							scrollTo(0, 0);
							if (mOpenRow == this) {
								mOpenRow = null;
							}
						}
						if (mOnSwipeListener != null) {
							mOnSwipeListener.onSwipeEnd(mPosition);
						}
					}
					break;
			}
		}
	}
}
