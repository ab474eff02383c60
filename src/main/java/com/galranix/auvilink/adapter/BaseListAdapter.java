package com.galranix.auvilink.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

/**
 * Base of the list adapters: keeps the context and an inflater for the rows.
 */
public abstract class BaseListAdapter extends BaseAdapter {
	protected Context mContext;
	protected LayoutInflater mInflater;

	public BaseListAdapter(Context context) {
		mContext = context;
		mInflater = LayoutInflater.from(context);
	}
}
