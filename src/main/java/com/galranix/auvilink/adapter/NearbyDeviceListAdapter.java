/*
 * getView reuses recycled rows through a Holder kept in the row's tag, so the child views are
 * looked up only when a row is first inflated. Items are read straight from the list the caller
 * passed in.
 */
package com.galranix.auvilink.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galranix.auvilink.bean.NearbyDeviceBean;
import com.galranix.auvilink.vscam.R;

import java.util.List;

/**
 * Cameras found by the LAN scan: one row a camera, its UID and IP. The caller's list is kept by
 * reference; it appends to it and calls notifyDataSetChanged.
 */
public class NearbyDeviceListAdapter extends BaseAdapter {

    private Context mContext;
    private List<NearbyDeviceBean> deviceBeans;

    public NearbyDeviceListAdapter(Context context, List<NearbyDeviceBean> deviceBeans) {
        this.mContext = context;
        this.deviceBeans = deviceBeans;
    }

    @Override
    public int getCount() {
        // The list must not be null; after the caller changes it and notifies, the new count is
        // picked up.
        return deviceBeans.size();
    }

    @Override
    public NearbyDeviceBean getItem(int position) {
        return deviceBeans.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids do not follow an item when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder;
        if (convertView == null) {
            holder = new Holder();
            convertView = LayoutInflater.from(mContext).inflate(R.layout.nearby_device_item, parent, false);
            holder.tvUid = (TextView) convertView.findViewById(R.id.tv_nearby_uid);
            holder.tvIp = (TextView) convertView.findViewById(R.id.tv_nearby_ip);
            convertView.setTag(holder);
        } else {
            // A recycled row carries a Holder, because every row this adapter inflates is tagged
            // with one.
            holder = (Holder) convertView.getTag();
        }
        NearbyDeviceBean bean = deviceBeans.get(position);
        holder.tvUid.setText(bean.getDeviceUid());
        holder.tvIp.setText(bean.getDeviceIp());
        return convertView;
    }

    private static class Holder {
        private TextView tvUid;
        private TextView tvIp;
    }
}
