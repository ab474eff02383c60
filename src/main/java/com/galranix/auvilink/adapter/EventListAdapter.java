/*
 * Backs a list of camera events, where each row shows the event time, a title and text chosen by
 * event type, an optional thumbnail, a replay button and, in delete mode, a checkbox. The event
 * list and the selected-positions list come from the caller and are held by reference. Tapping a
 * thumbnail opens EventImageActivity with that image's path. Tapping replay opens
 * VideoReplayActivity straight away for device type "1", and for other types only when DeviceState
 * reports the device with state 1. Checkbox changes are passed to the hosting EventListActivity,
 * so the context must be that activity.
 */
package com.galranix.auvilink.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galranix.auvilink.activity.EventImageActivity;
import com.galranix.auvilink.activity.EventListActivity;
import com.galranix.auvilink.activity.VideoReplayActivity;
import com.galranix.auvilink.bean.DeviceState;
import com.galranix.auvilink.bean.HttpEventListBean;
import com.galranix.auvilink.network.BufferOut;
import com.galranix.auvilink.network.CameraManager;
import com.galranix.auvilink.network.ImageDrawerManager;
import com.galranix.auvilink.utils.ImageLoaderUtils;
import com.galranix.auvilink.utils.ToastUtils;
import com.galranix.auvilink.vscam.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import p2ptran.sdk.p2ptransdk;

public class EventListAdapter extends BaseAdapter {
    /**
     * Cast to Activity and to EventListActivity inside the click and check listeners, so it must
     * be an EventListActivity.
     */
    private Context mContext;
    /**
     * Positions chosen for deletion, owned and filled by the caller; this adapter only reads it to
     * restore each checkbox.
     */
    private ArrayList<Integer> mSelectedItems;
    private String mDeviceUid;
    private String mDeviceType;
    private boolean isDeleteMode = false;
    /**
     * Last device state seen on a replay click. It keeps its value between clicks and starts at 0,
     * which is handled as offline.
     */
    private int deviceState;

    private List<HttpEventListBean> eventList;

    /**
     * Event type codes returned by getEvent_type; they pick each row's title, text and whether a
     * thumbnail shows.
     */
    private static final int DOORBELL_BUTTON_CALL = 1;
    private static final int BAT_CAPACITY = 2;
    private static final int MOTION_DETECTION = 3;
    private static final int PIR_TRIGER = 4;
    private static final int VOICE_DETECTION = 5;

    public EventListAdapter(Context context, List<HttpEventListBean> eventList, String deviceid, String deviceType, ArrayList<Integer> mSelectedItems) {
        this.mContext = context;
        this.eventList = eventList;
        mDeviceUid = deviceid;
        mDeviceType = deviceType;
        this.mSelectedItems = mSelectedItems;
    }

    /**
     * Clears the shared list in place, so the caller's list empties too. No change is notified, so
     * the caller must call notifyDataSetChanged.
     */
    public void clearList() {
        eventList.clear();
    }

    /**
     * Swaps in the new list by reference without notifying the view.
     */
    public void setList(List<HttpEventListBean> eventList) {
        this.eventList = eventList;
    }

    /**
     * Appends a page of events and refreshes the list; does nothing while the list is null.
     */
    public void addData(List<HttpEventListBean> addData) {
        if (eventList != null) {
            eventList.addAll(addData);
            notifyDataSetChanged();
        }
    }

    public int getCount() {
        return eventList.size();
    }

    public Object getItem(int position) {
        return eventList.get(position);
    }

    /**
     * Ids are plain positions, so they shift when earlier items are removed.
     */
    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder = null;
        // Views are inflated once and cached in a Holder tag. A recycled row keeps whatever its
        // last binding set unless this method overwrites it.
        if (convertView == null) {
            holder = new Holder();
            convertView = LayoutInflater.from(mContext).inflate(
                    R.layout.event_list_item, parent, false);
            holder.event_tittle = (TextView) convertView.findViewById(R.id.event_tittle);
            holder.event_content = (TextView) convertView.findViewById(R.id.event_content);
            holder.event_time = (TextView) convertView.findViewById(R.id.event_time);
            holder.tv_replay = (TextView) convertView.findViewById(R.id.tv_replay);
            holder.mToggleButton = (CheckBox) convertView.findViewById(R.id.toggle_button);
            holder.img_icon = (ImageView) convertView.findViewById(R.id.img_icon);
            holder.ll_event = (RelativeLayout) convertView.findViewById(R.id.ll_event);
            holder.img_event1 = (ImageView) convertView.findViewById(R.id.img_event1);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }

        String createDate = eventList.get(position).getCreate_time();
        holder.event_time.setText(createDate);
        String file_path1 = eventList.get(position).getFile_path1();
        // One-element list handed to the image screen; it is built per row so the click listener
        // captures this row's path.
        final ArrayList<String> paths = new ArrayList<>();
        paths.clear();
        paths.add(file_path1);
        int event_type = eventList.get(position).getEvent_type();
        // Visitor and PIR events show the first file as a thumbnail, while battery, motion and
        // voice events hide it. A type outside 1 to 5 sets none of the title, content or image, so
        // those keep the recycled row's values.
        switch (event_type) {
            case DOORBELL_BUTTON_CALL: {
                holder.img_event1.setVisibility(View.VISIBLE);
                ImageLoaderUtils.displayEventListImg(mContext, file_path1, holder.img_event1);
                holder.event_tittle.setText(mContext.getResources().getString(R.string.visitor));
                holder.event_content.setText(mContext.getResources().getString(R.string.visitor_content));
                break;
            }
            case BAT_CAPACITY: {
                holder.img_event1.setVisibility(View.GONE);
                // Example: a parameter of 15 shows the battery warning text followed by "15%".
                holder.event_content.setText(mContext.getText(R.string.battery_warning) + eventList.get(position).getEvent_parameter() + "%");
                holder.event_tittle.setText(mContext.getResources().getString(R.string.text_battery));
                break;
            }
            case MOTION_DETECTION: {
                holder.img_event1.setVisibility(View.GONE);
                holder.event_content.setText(mContext.getResources().getString(R.string.movesenser_content));
                holder.event_tittle.setText(mContext.getResources().getString(R.string.tv_move_senser));
                break;
            }
            case PIR_TRIGER: {
                holder.img_event1.setVisibility(View.VISIBLE);
                ImageLoaderUtils.displayEventListImg(mContext, file_path1, holder.img_event1);
                holder.event_content.setText(mContext.getResources().getString(R.string.bodysensity_content));
                holder.event_tittle.setText(mContext.getResources().getString(R.string.tv_body_senser));
                break;
            }
            case VOICE_DETECTION: {
                holder.img_event1.setVisibility(View.GONE);
                holder.event_content.setText(mContext.getResources().getString(R.string.voicesensity_content));
                holder.event_tittle.setText(mContext.getResources().getString(R.string.voice_senser));
                break;
            }
        }

        // Set on every bind; while the thumbnail is GONE it receives no taps.
        holder.img_event1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, EventImageActivity.class);
                intent.putExtra("paths", paths);
                intent.putExtra("flag", 1);
                mContext.startActivity(intent);
                ((Activity) mContext).overridePendingTransition(R.anim.start_scale_enter, R.anim.start_scale_exit);
            }
        });
        // A record mode of "0" disables replay, and getRecordmode must not return null or this
        // throws. Only the enabled branch stores the time tag that the replay listener reads.
        if (eventList.get(position).getRecordmode().equals("0")) {
            holder.tv_replay.setClickable(false);
            holder.tv_replay.setEnabled(false);
            holder.tv_replay.setBackgroundResource(R.drawable.event_replay_pressed);
        } else {
            holder.tv_replay.setTag(createDate);
            holder.tv_replay.setEnabled(true);
            holder.tv_replay.setClickable(true);
            holder.tv_replay.setBackgroundResource(R.drawable.selector_event_replay);
        }

        holder.tv_replay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Creation time stored as the tag when replay was enabled; the replay screen
                // receives it as strTime.
                String strTime = (String) v.getTag();
                final DeviceState.DeviceStateResule stateResule = DeviceState.Instant().getResult();
                final Map<String, Integer> stateMap = stateResule.map;
                // Type "1" opens replay without the online check. Other types need the state map
                // to mark this device as 1.
                if (mDeviceType.equals("1")) {
                    Intent i = new Intent(mContext, VideoReplayActivity.class);
                    i.putExtra("strTime", strTime);
                    i.putExtra("deviceId", mDeviceUid);
                    i.putExtra("deviceType", mDeviceType);
                    mContext.startActivity(i);
                } else {
                    // With a null or empty map the field keeps its earlier value; a device missing
                    // from the map resets it to 0.
                    if (stateMap != null && stateMap.size() > 0) {
                        Integer state = stateMap.get(mDeviceUid);
                        deviceState = state != null ? state : 0;
                    }
                    if (deviceState == 1) {
                        // Registers the device with the image drawer in slot 0 before the replay
                        // screen opens.
                        ImageDrawerManager.Instant().AddCameraID(0, mDeviceUid);
                        Intent i = new Intent(mContext, VideoReplayActivity.class);
                        i.putExtra("strTime", strTime);
                        i.putExtra("deviceId", mDeviceUid);
                        i.putExtra("deviceType", mDeviceType);
                        mContext.startActivity(i);
                    } else {
                        ToastUtils.showToast(mContext, mContext.getResources().getString(R.string.Offline));
                    }
                }

            }
        });
        // The position tag is set before setChecked. At that moment a recycled checkbox still
        // carries the listener from its last bind, so setChecked can report this position to the
        // activity as checked or unchecked.
        if (isDeleteMode) {
            holder.mToggleButton.setVisibility(View.VISIBLE);
            holder.mToggleButton.setTag(position);
            holder.img_icon.setVisibility(View.GONE);
            if (isInSelectedDataList(position)) {
                holder.mToggleButton.setChecked(true);
            } else {
                holder.mToggleButton.setChecked(false);
            }
        } else {
            holder.img_icon.setVisibility(View.VISIBLE);
            holder.mToggleButton.setVisibility(View.GONE);
        }

        // Reports each toggle by the tagged position; the cast requires mContext to be an
        // EventListActivity.
        holder.mToggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    ((EventListActivity) mContext).setCheckedId((Integer) buttonView.getTag());
                } else {
                    ((EventListActivity) mContext).delCheckedId((Integer) buttonView.getTag());
                }
            }
        });

        return convertView;
    }

    private void SendSearch(String strCameraID, int year, int month, int day) {
        byte[] strID = new byte[24];
        for (int i = 0; i < strCameraID.length(); i++) {
            strID[i] = (byte) strCameraID.charAt(i);
        }
        int[] TimeBegin = new int[2];
        p2ptransdk.Time2HL(year, month, day, 0, 0, 0, 0, TimeBegin);
        int[] TimeEnd = new int[2];
        p2ptransdk.Time2HL(year, month, day, 23, 59, 59, 999, TimeEnd);

        BufferOut bufferOut = new BufferOut(100);
        bufferOut.SetByteArrayToByteBuffer(strID);
        bufferOut.SetIntToByteBuffer(0);
        bufferOut.SetIntToByteBuffer(TimeBegin[1]);
        bufferOut.SetIntToByteBuffer(TimeBegin[0]);
        bufferOut.SetIntToByteBuffer(TimeEnd[1]);
        bufferOut.SetIntToByteBuffer(TimeEnd[0]);
        CameraManager.SendCameraCMD(strCameraID, 0x7d2, 100, bufferOut.m_pBuffer, bufferOut.m_nPos);
    }

    /**
     * Sets delete mode and returns the new value; rows change only after the caller refreshes the
     * list.
     */
    public boolean isDelete(boolean flag) {
        this.isDeleteMode = flag;
        return isDeleteMode;
    }

    /**
     * 判断当前的Item ID 是否已经加入删除集合里面
     */
    private boolean isInSelectedDataList(int selectedString) {
        // Linear scan over the selected positions. The Integer elements are unboxed for ==, so
        // this compares values, not object identity.
        for (int i = 0; i < mSelectedItems.size(); i++) {
            if (mSelectedItems.get(i) == selectedString) {
                return true;
            }
        }
        return false;

    }

    /**
     * Views of one row, stored as the row's tag so findViewById runs only when a row is first
     * inflated.
     */
    private static class Holder {
        private TextView event_tittle;
        private TextView event_content;
        private TextView event_time;
        private TextView tv_replay;
        private CheckBox mToggleButton;
        private ImageView img_icon;
        private ImageView img_event1;
        private RelativeLayout ll_event;

    }
}
