/*
 * Lists Wi-Fi scan results by SSID, one text row each, and reuses row views through a Holder tag.
 */
package com.galranix.auvilink.adapter;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galranix.auvilink.vscam.R;

import java.util.List;

public class GuideWifiListAdapter extends BaseAdapter{

    private Context mContext;
    //Wi-Fi 扫描结果列表
    private List<ScanResult> scanList;
    /**
     * Replaces the list reference without notifying. getCount reads scanList directly, so a list
     * must be set before the adapter is shown.
     */
    public void setWifiList(List<ScanResult> scanList){
        this.scanList = scanList;
    }
    public GuideWifiListAdapter(Context mContext){
        this.mContext = mContext;
        this.scanList = scanList;
    }

    @Override
    public int getCount() {
        return scanList.size();
    }

    @Override
    public ScanResult getItem(int position) {
        return scanList.get(position);

    }

    @Override
    public long getItemId(int position) {
        return position;

    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        Holder holder = null;
        if (convertView == null){
            holder = new Holder();
            // Inflated with no parent, so the item's root layout attributes are not applied.
            convertView = LayoutInflater.from(mContext).inflate(R.layout.wifi_list_item,null);
            holder.textWifi = (TextView) convertView.findViewById(R.id.text_wifi);
            convertView.setTag(holder);
        }else {
            holder = (Holder) convertView.getTag();
        }
        // Only the SSID is shown, so scan results that share an SSID appear as separate rows with
        // the same text.
        holder.textWifi.setText(scanList.get(position).SSID);
        return convertView;

    }
    private static class Holder{
        private TextView textWifi;
    }

}
