/*
 * Lists shared devices, each row showing its 1-based number and the device's ref name, with row
 * views cached in a Holder on the row's tag. The list given to the constructor is kept by
 * reference, so the caller's later changes show once the adapter is notified.
 */
package com.galranix.auvilink.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galranix.auvilink.bean.SharedDevice;
import com.galranix.auvilink.vscam.R;

import java.util.List;

public class SharedListAdapter extends BaseListAdapter{
    List<SharedDevice> sharedDevices;
    private  Context context;
	public SharedListAdapter(Context context,List<SharedDevice> sharedDevices) {
      super(context);
      this.context=context;
      this.sharedDevices=sharedDevices;
	}

	@Override
	public int getCount() {
		return sharedDevices.size();
	}

	@Override
	public SharedDevice getItem(int position) {
		return sharedDevices.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder = null;
		if (convertView == null) {
			holder = new Holder();
			convertView = LayoutInflater.from(context).inflate(R.layout.share_list_item, null);
			holder.shared_pos = (TextView) convertView.findViewById(R.id.shared_pos);
			holder.shared_name = (TextView) convertView.findViewById(R.id.shared_name);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		// position is 0-based, so the first row shows 1. The empty-string concatenation turns the
		// sum into text for setText.
		holder.shared_pos.setText(position+1+"");
	    holder.shared_name.setText(sharedDevices.get(position).getRef_name());
		return convertView;
	}

	private static class Holder {

		private TextView shared_pos;
		private TextView shared_name;
		
	}

}
