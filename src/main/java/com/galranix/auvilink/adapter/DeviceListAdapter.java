/*
 * List adapter for the device screen: it holds DeviceInfo entries, picks a two-column grid or a
 * single-column list, and sends taps to the settings, event list or playback screens. The Context
 * given to the constructor is cast to DeviceListActivity whenever the column count changes or
 * settings open, so the adapter must be created from that activity. setDeviceList, AddDevice and
 * DeleteDevie call checkIsGrid, which switches to the grid once there are more than two devices
 * and refreshes the view. getView builds a fresh row each time and stores its Holder as the view's
 * tag. updateView later reads that tag back to patch one part of a row (status icon, thumbnail,
 * viewer count or event badge) without rebuilding it.
 */
package com.galranix.auvilink.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galranix.auvilink.activity.BellCallPlayActivity;
import com.galranix.auvilink.activity.DeviceListActivity;
import com.galranix.auvilink.activity.EventListActivity;
import com.galranix.auvilink.activity.VideoFEPlayActivity;
import com.galranix.auvilink.activity.VideoPlayActivity;
import com.galranix.auvilink.bean.DeviceInfo;
import com.galranix.auvilink.bean.MyFishEyeConfigResult;
import com.galranix.auvilink.network.CameraItem;
import com.galranix.auvilink.network.CameraManager;
import com.galranix.auvilink.network.ImageDrawerManager;
import com.galranix.auvilink.spfs.SharedPrefHelper;
import com.galranix.auvilink.utils.ByteUtils;
import com.galranix.auvilink.utils.ImageLoaderUtil;
import com.galranix.auvilink.utils.ToastUtils;
import com.galranix.auvilink.vscam.R;

import java.util.ArrayList;
import java.util.List;

public class DeviceListAdapter extends BaseAdapter {
    private LayoutInflater mInflater;
    private Context mContext;
    /**
     * True when more than two devices are held; it selects the row layout and decides whether
     * titles and UUIDs are shortened.
     */
    private boolean isGridItem = false;
    /**
     * Backing list; setDeviceList stores the caller's list object itself rather than a copy, so
     * later changes made through either reference affect the other.
     */
    private List<DeviceInfo> m_lstDevice = new ArrayList<DeviceInfo>();
    private SharedPrefHelper spfs;

    public DeviceListAdapter(Context context) {
        mContext = context;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        spfs = SharedPrefHelper.getInstance(mContext);
    }

    public void setDeviceList(List<DeviceInfo> lst) {
        m_lstDevice = lst;
        checkIsGrid();
    }

    // 根据数据来决定item的显示样式
    private void checkIsGrid(){
        // Example: three devices give a two-column grid of grid items; one or two devices give a
        // single column of list items.
        if(m_lstDevice.size()>2){
            isGridItem = true;
            ((DeviceListActivity)mContext).setListNumColumns(2);
        }else{
            isGridItem = false;
            ((DeviceListActivity)mContext).setListNumColumns(1);
        }
        notifyDataSetChanged();
    }

    public int AddDevice(String kUUID, String strUID, String strCameraName, int status, int clientType,
                         String deviceType ,String devicePsw,boolean isShare ,String shareBy) {

        // A UUID that is already present (matched case-insensitively by FindDevice) is ignored,
        // and 0 is returned in both cases, so callers cannot tell whether the device was added.
        if (FindDevice(kUUID) == -1) {
            DeviceInfo device = new DeviceInfo();
            device.strCameraName = strCameraName;
            device.strUUID = kUUID;
            device.strUUID = kUUID;
            device.status = status;
            device.clientType = clientType;
            device.deviceType = deviceType;
            device.devicePsw = devicePsw;
            device.isShare = isShare;
            device.shareBy = shareBy;
            m_lstDevice.add(device);
            checkIsGrid();
            notifyDataSetChanged();
        }
        return 0;
    }

    /**
     * Removes the first entry matching the UUID, if any, and re-evaluates the layout; the return
     * value is 0 in both cases.
     */
    public int DeleteDevie(String strUUID) {
        int pos = FindDevice(strUUID);
        if (pos != -1) {
            m_lstDevice.remove(pos);
            checkIsGrid();
        }
        return 0;
    }

    public void removeAllDevice(){
        // Removes from the end backwards so the indexes of the remaining entries stay valid; the
        // grid flag and the displayed view are left as they were.
        for(int i=m_lstDevice.size()-1;i>=0;i--){
            m_lstDevice.remove(i);
        }
    }

    /**
     * Linear scan that compares case-insensitively and skips entries with an empty UUID; returns
     * the index of the first match, or -1. kUUID itself must not be null.
     */
    public int FindDevice(String kUUID) {
        String strIDTemp;
        int nCnt = m_lstDevice.size();
        for (int i = 0; i < nCnt; i++) {
            strIDTemp = this.m_lstDevice.get(i).strUUID;
            if (TextUtils.isEmpty(strIDTemp))
                continue;
            if (kUUID.equalsIgnoreCase(strIDTemp)) {
                return i;
            }
        }
        return -1;
    }

    public String getDeviceID(int index){
        DeviceInfo d = m_lstDevice.get(index);
        return d.strUUID;
    }

    @Override
    public int getCount() {
        // 防空指针异常
        return m_lstDevice != null ? m_lstDevice.size() : 0;
    }

    @Override
    public DeviceInfo getItem(int position) {
        return m_lstDevice.get(position);
    }

    @Override
    public long getItemId(int position) {
       // The position doubles as the id, so an item's id changes when entries before it are added
       // or removed.
       return position;
    }

    @SuppressLint("NewApi")
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A new Holder and view are inflated on every call and convertView is not used, so a
        // recycled row from the other layout can never be shown in the wrong style after the grid
        // flag changes.
        Holder holder = new Holder();
        View view ;
        if(isGridItem){
            view = mInflater.inflate(R.layout.device_live_grid_item, parent, false);
        }else{
            view = mInflater.inflate(R.layout.device_list_item, parent, false);
        }

        holder.title = (TextView) view.findViewById(R.id.title);
        holder.info = (TextView) view.findViewById(R.id.info);
        holder.more = (ImageView) view.findViewById(R.id.more);
        holder.state = (ImageView) view.findViewById(R.id.img_device_state);
        holder.state_text = (ImageView) view.findViewById(R.id.img_device_state_text);
        holder.ll_device_state = (LinearLayout) view.findViewById(R.id.ll_device_state);
        holder.img_default = (ImageView) view.findViewById(R.id.img_default);
        holder.img_share = (TextView) view.findViewById(R.id.img_share);
        holder.event_tips_num = (TextView) view.findViewById(R.id.event_tips_num);
        holder.img_small_tip = (ImageView) view.findViewById(R.id.img_small_tip);
        holder.img_event = (ImageView) view.findViewById(R.id.img_event);
        holder.onlinesNum = (TextView) view.findViewById(R.id.online_nums);

        // The Holder is stored as the tag so updateView can reach this row's views later.
        view.setTag(holder);

        // 设置数据
        DeviceInfo deviceInfo = m_lstDevice.get(position);
        if(deviceInfo != null){
            if(deviceInfo.isShare){
                holder.img_share.setVisibility(View.VISIBLE);
                String shareTittle = mContext.getResources().getString(R.string.shared_from) + deviceInfo.shareBy + mContext.getResources().getString(R.string.share1);
                // 如果是grid 显示大小则需要进行处理防止过长显示不完整
                if(shareTittle.length()>8&&isGridItem){
                    holder.title.setText(shareTittle.substring(0,6)+"..."+mContext.getResources().getString(R.string.share1));
                }else{
                    holder.title.setText(shareTittle);
                }
            }else{
                holder.img_share.setVisibility(View.GONE);
                holder.title.setText(deviceInfo.strCameraName);
            }
            // Device type "1" hides the viewer count; the same type opens the bell-call screen on
            // tap and gets the bell icon in updateView.
            if(deviceInfo.deviceType.equals("1")){
                holder.onlinesNum.setVisibility(View.GONE);
            }else{
                holder.onlinesNum.setVisibility(View.VISIBLE);
            }
            // grid 显示模式下只显示uuid的首尾部分
            if (isGridItem){
                String uuId = deviceInfo.strUUID;
                // Grid mode shows only the first and last four characters with **** between them;
                // for example ABCDEFGH1234 becomes ABCD****1234.
                holder.info.setText(uuId.substring(0,4) + "****" + uuId.substring(uuId.length()-4,uuId.length()));
            }else{
                holder.info.setText(deviceInfo.strUUID);
            }

        }else {
            //隐藏分享设备的标记为了复用布局做的处理
            holder.img_share.setVisibility(View.GONE);
        }


        // When logged out, the event button and both badges are hidden; otherwise their visibility
        // comes from the inflated layout and later updateView calls.
        if (!spfs.getIsLogin()) {
            holder.img_event.setVisibility(View.GONE);
            holder.event_tips_num.setVisibility(View.GONE);
            holder.img_small_tip.setVisibility(View.GONE);
        }

        // Each clickable view carries the row's DeviceInfo as its tag, so the listeners read the
        // item from the clicked view rather than from a captured position.
        holder.more.setTag(deviceInfo);
        holder.img_event.setTag(deviceInfo);
        holder.ll_device_state.setTag(deviceInfo);

        holder.more.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                DeviceInfo deviceInfo = (DeviceInfo) v.getTag();
                if (deviceInfo != null) {
                    ((DeviceListActivity) mContext).OnSetting(deviceInfo,R.layout.check_event_scroll);
                }
            }
        });

        //点击查看事件列表
        holder.img_event.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Resets the event count on the shared DeviceInfo object before opening the event
                // list, so the badge reads zero the next time updateView runs with type 3.
                if (spfs.getIsLogin()) {
                    DeviceInfo deviceInfo = (DeviceInfo) v.getTag();
                    deviceInfo.setEventNums(0);
                    Intent intent = new Intent(mContext, EventListActivity.class);
                    intent.putExtra("deviceInfo", deviceInfo);
                    mContext.startActivity(intent);
                } else {
                    ToastUtils.showToast(mContext, mContext.getResources().getString(R.string.no_permission_checkevent));
                }
            }
        });

        //点击播放视频
        holder.ll_device_state.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DeviceInfo deviceInfo = (DeviceInfo) v.getTag();
                if (deviceInfo != null) {

                    if(deviceInfo.isShare){
                        // Shared devices get the composed "shared from" title as their camera name
                        // before a screen is launched; own devices keep their name.
                        deviceInfo.setStrCameraName(mContext.getResources().getString(R.string.shared_from) + deviceInfo.shareBy + mContext.getResources().getString(R.string.share1));
                    }else{
                        deviceInfo.setStrCameraName(deviceInfo.strCameraName);
                    }

                    // Routing: type "1" opens the bell-call screen whatever the status. Other
                    // types depend on status: 1 starts playback, 0 shows an offline toast, 2 opens
                    // the password dialog, and any other value does nothing.
                    if (deviceInfo.deviceType.equals("1")) {
                        Intent intent = new Intent(mContext, BellCallPlayActivity.class);
                        intent.putExtra("deviceInfo", deviceInfo);
                        mContext.startActivity(intent);
                    } else {
                        //status ==1 is online
                        if (deviceInfo.status == 1) {
                            //判断是否是鱼眼
                            CameraItem item = CameraManager.getCameraItem(deviceInfo.getStrUUID());
                            // If the camera manager holds no item for this UUID, the tap does
                            // nothing.
                            if (item != null) {
                                byte[] cameraFunctions = item.getFunctions();
                                byte[] deviceFunction = ByteUtils.getFunctionBytes(cameraFunctions);

                                // Passes 0 and the UUID to ImageDrawerManager before any of the
                                // branches below run, including those that only send a config
                                // request.
                                ImageDrawerManager.Instant().AddCameraID(0, deviceInfo.strUUID);
                                MyFishEyeConfigResult myFishEyeConfigResult = item.myFishEyeConfigResult;
                                // A value of 1 in byte 11 of the function bytes selects the
                                // fish-eye path. Playback starts there only when the fish-eye
                                // config type is 1 or 2, which is passed on as displayType; with a
                                // missing config or any other type, the config is requested and a
                                // toast is shown instead.
                                if(deviceFunction!= null && deviceFunction[11] == 1){
                                    if(myFishEyeConfigResult != null){
                                        if(myFishEyeConfigResult.type == 1 || myFishEyeConfigResult.type == 2){
                                            Intent intent = new Intent(mContext, VideoFEPlayActivity.class);
                                            intent.putExtra("deviceInfo", deviceInfo);
                                            int displayType = (int) myFishEyeConfigResult.type;
                                            intent.putExtra("displayType", displayType);
                                            mContext.startActivity(intent);
                                        }else{
                                            //发送查询鱼眼配置的命令
                                            item.sendSearchFishConfiger();
                                            ToastUtils.show(mContext, mContext.getResources().getString(R.string.tip_request_fish_config));
                                        }
                                    }else{
                                        //发送查询鱼眼配置的命令
                                        item.sendSearchFishConfiger();
                                        ToastUtils.show(mContext, mContext.getResources().getString(R.string.tip_request_fish_config));
                                    }

                                }
                                else {
                                    Intent intent = new Intent(mContext, VideoPlayActivity.class);
                                    intent.putExtra("deviceInfo", deviceInfo);
                                    mContext.startActivity(intent);
                                }
                            }

                        } else if (deviceInfo.status == 0) {
                            ToastUtils.showToast(mContext, mContext.getResources().getString(R.string.Offline));
                        } else if (deviceInfo.status == 2) {
                            ((DeviceListActivity) mContext).OnSetting(deviceInfo,R.layout.child_device_psw);

                        }
                    }
                }
            }
        });
        return view;
    }

    /**
     * Patches one part of an existing row: type 0 sets the status icon, 1 the thumbnail, 2 the
     * viewer count and 3 the event badge. convertView must come from getView so that its tag is a
     * Holder; a null view is ignored.
     */
    public void updateView(View convertView, int index, int type){
        if(convertView != null){
            DeviceInfo deviceInfo = m_lstDevice.get(index);
             Holder holder = (Holder) convertView.getTag();
             // Looks these views up again on convertView itself instead of relying on the Holder's
             // stored fields.
             holder.img_default = (ImageView) convertView.findViewById(R.id.img_default);
             holder.event_tips_num = (TextView) convertView.findViewById(R.id.event_tips_num);
             holder.onlinesNum = (TextView) convertView.findViewById(R.id.online_nums);
             holder.state = (ImageView) convertView.findViewById(R.id.img_device_state);
            switch (type){
                case 0: //更新设备状态
                      // Status 1, 0 and 2 select the play, disconnected and wrong-password icons,
                      // using the grid variants in grid mode; any other status leaves the icon
                      // unchanged.
                      if(deviceInfo.status == 1){
                          if(isGridItem){
                              holder.state.setBackgroundResource(R.drawable.selector_play2);
                          }else{
                              holder.state.setBackgroundResource(R.drawable.selector_play);
                          }
                          holder.state.setVisibility(View.VISIBLE);
                      }else if(deviceInfo.status == 0){

                          if(isGridItem){
                              holder.state.setBackgroundResource(R.drawable.selector_unconnect2);
                          }else{
                              holder.state.setBackgroundResource(R.drawable.selector_unconnect);
                          }
                          holder.state.setVisibility(View.VISIBLE);
                      }else if(deviceInfo.status == 2){

                          if(isGridItem){
                              holder.state.setBackgroundResource(R.drawable.selector_errorpsw2);
                          }else{
                              holder.state.setBackgroundResource(R.drawable.selector_errorpsw);
                          }
                          holder.state.setVisibility(View.VISIBLE);

                      }
                    break;
                case 1: //更新默认图形
                    if(!TextUtils.isEmpty(deviceInfo.getLastBmp())){
                        // Loads the saved last frame through a file URI built from its path; an
                        // empty path leaves the current image in place.
                        ImageLoaderUtil.displayImg("file://" + deviceInfo.getLastBmp(),holder.img_default);
                    }
                break;
                case 2: //更新观看人数
                    if(!TextUtils.isEmpty(deviceInfo.getOnLineNums())){
                        holder.onlinesNum.setText(mContext.getResources().getString(R.string.viewer)+"\n"+deviceInfo.getOnLineNums());
                    }

                    break;
                case 3://更新事件数量
                    if (deviceInfo.getEventNums() > 0) {
                        // With a positive count but no login, nothing is changed.
                        if (spfs.getIsLogin()) {
                            // Counts below 99 show the number, while 99 or more show only the
                            // small dot; for example 5 shows "5" and 120 shows just the dot.
                            if (deviceInfo.getEventNums() < 99) {
                                holder.event_tips_num.setVisibility(View.VISIBLE);
                                holder.event_tips_num.setText(String.valueOf(deviceInfo.getEventNums()));
                                holder.img_small_tip.setVisibility(View.GONE);
                            } else {
                                holder.event_tips_num.setVisibility(View.GONE);
                                holder.img_small_tip.setVisibility(View.VISIBLE);
                            }
                        }

                    } else {
                        holder.event_tips_num.setVisibility(View.GONE);
                        holder.img_small_tip.setVisibility(View.GONE);
                    }
                    break;
            }

            // Runs after every update type, so a type "1" device ends with the bell icon,
            // replacing any status icon set above.
            if(deviceInfo.deviceType.equals("1"))
            {
                if(isGridItem){
                    holder.state.setBackgroundResource(R.drawable.selector_icon_bell2);
                }else{
                    holder.state.setBackgroundResource(R.drawable.selector_icon_bell);
                }
                holder.state.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Caches one row's views; getView fills it, and updateView reads it back from the row's tag.
     */
    public  class Holder {
        public TextView title; //设备名称
        public TextView info; //设备UUID号
        public ImageView img; //图片
        public ImageView more;
        public ImageView state;//设备状态
        public ImageView state_text;//设备状态
        public LinearLayout ll_device_state;
        public ImageView img_default;
        public TextView img_share;//分享的标记
        public TextView event_tips_num;//事件数量
        public ImageView img_small_tip;//小的提示红点
        public ImageView img_event;//查看事件的按钮
        public TextView onlinesNum; // 观看人数
    }
}
