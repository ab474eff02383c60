/*
 * Backs the live-device list or grid. Callers pass in HttpDeviceBean lists and side maps
 * (thumbnail paths, viewer counts, refresh flags). getView copies each bean into a DeviceInfo,
 * draws its name, id, thumbnail and status button, and wires that button to open a player screen.
 * setDeviceList switches the host DeviceLiveListActivity between one and two columns, so the
 * adapter's Context has to be that activity. The side maps and flags are read on every getView, so
 * they take effect only at the next bind.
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
import android.widget.TextView;

import com.lidroid.xutils.DbUtils;
import com.galranix.auvilink.activity.BellCallPlayActivity;
import com.galranix.auvilink.activity.DeviceListActivity;
import com.galranix.auvilink.activity.DeviceLiveListActivity;
import com.galranix.auvilink.activity.VideoFEPlayActivity;
import com.galranix.auvilink.activity.VideoPlayActivity;
import com.galranix.auvilink.bean.DeviceInfo;
import com.galranix.auvilink.bean.HttpDeviceBean;
import com.galranix.auvilink.bean.MyFishEyeConfigResult;
import com.galranix.auvilink.network.CameraItem;
import com.galranix.auvilink.network.CameraManager;
import com.galranix.auvilink.network.ImageDrawerManager;
import com.galranix.auvilink.spfs.SharedPrefHelper;
import com.galranix.auvilink.utils.ByteUtils;
import com.galranix.auvilink.utils.ImageLoaderUtil;
import com.galranix.auvilink.utils.LogUtils;
import com.galranix.auvilink.utils.ToastUtils;
import com.galranix.auvilink.vscam.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class LiveDeviceListAdapter extends BaseAdapter {

        private Context mContext;
        private LayoutInflater mInflater;
        /**
         * True when more than two devices are listed; getView then uses the "2" variants of the
         * status drawables meant for the two-column grid.
         */
        private boolean isGridItem=false;
        private List<HttpDeviceBean> m_lstDevice=new ArrayList<HttpDeviceBean>();
        private DbUtils db;
        private Map<String,String> dbBmpMap;//数据库存的最后一张图片的的地址的map
        /**
         * While true, getView leaves the thumbnail and the viewer count exactly as the recycled
         * row last showed them.
         */
        private boolean isRefresh=false;//下拉刷新的标识
        /**
         * Only when true, and not refreshing, does getView reload each thumbnail from dbBmpMap or
         * reset it to the placeholder.
         */
        private boolean isRefreshBmp=false;
        private SharedPrefHelper spfs;//SharedPrefrences辅助类
        private Map<String,Integer> eventNumMap;//消息数量map
        private Map<String,String> onlineMap;//在线人数
        public LiveDeviceListAdapter(Context context){
            super();
            mContext = context;
            mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            spfs=SharedPrefHelper.getInstance(mContext);
            // Opens the xUtils database named lastimg for this context.
            db = DbUtils.create(context, "lastimg");
        }
        public void setBmpList(Map<String,String> dbBmps){
            dbBmpMap=dbBmps;
        }

        public void setDeviceList(List<HttpDeviceBean> lst){
            // Keeps the caller's list object itself, so DeleteDevie and removeAllDevice later
            // change that same list.
            m_lstDevice = lst;
            checkIsGrid();
        }
        /**
         * Picks the layout from the device count: 3 or more devices give two columns, 0 to 2 give
         * one, so 2 devices means 1 column. It then refreshes so rows redraw with the matching
         * drawable variants.
         */
        private void checkIsGrid(){
            if(m_lstDevice.size()>2){
                isGridItem=true;
                ((DeviceLiveListActivity) (mContext)).setListNumColumns(2);
            }else{
                isGridItem=false;
                ((DeviceLiveListActivity) (mContext)).setListNumColumns(1);
            }
            notifyDataSetChanged();
        }
        /**
         * Sets the status of the first device whose id matches strUID, ignoring case. An unknown
         * id is ignored, the result is 0 either way, and nClientType is not read. Nothing is
         * redrawn here, so the caller has to notify the adapter to show the new status.
         */
        public int SetDeviceStatus(String strUID,int nStatus,int nClientType){
            int nPos = FindDevice(strUID);
            if(nPos != -1){
                HttpDeviceBean d = m_lstDevice.get(nPos);
                d.setStatus(nStatus);
            }
            return 0;
        }
        /*
         * 消息数量map
         */
        public void setEventNumMap(Map<String,Integer> eventNumMap){
            this.eventNumMap=eventNumMap;
        }
        public void setOnlineNumsMap(Map<String,String> onlinesMap){
            this.onlineMap=onlinesMap;
        }
        /*
         * 下拉刷新状态
         */
        public void setIsRefreshState(boolean isRefresh){
            this.isRefresh=isRefresh;
        }
        /*
         * 是否要刷新缩略图
         */
        public void setIsRefreshBmp(boolean isrefreshBmp){
            this.isRefreshBmp=isrefreshBmp;
        }

        /**
         * Removes the first device matching strUID. It returns 0 whether or not one was found and
         * does not refresh the views.
         */
        public int DeleteDevie(String strUID){
            int nPos = FindDevice(strUID);
            if(nPos != -1){
                m_lstDevice.remove(nPos);
            }
            return 0;
        }

    /**
     * Empties the shared list in place without notifying the view.
     */
    public void removeAllDevice(){
        m_lstDevice.clear();
    }

    /**
     * Linear search that skips devices with an empty id and returns the index of the first
     * case-insensitive match, or -1. strUID must be non-null because equalsIgnoreCase is called on
     * it.
     */
    public int FindDevice(String strUID){
            int nSize = m_lstDevice.size();
            for(int i=0;i<nSize;++i){
                String strIDTemp = m_lstDevice.get(i).getDevice_id();
                if(!TextUtils.isEmpty(strIDTemp) &&strUID.equalsIgnoreCase(strIDTemp)){
                    return i;
                }
            }
            return -1;
        }
        /**
         * A position outside the list throws IndexOutOfBoundsException from List.get.
         */
        public String getDeviceID(int nPos){
            HttpDeviceBean device=m_lstDevice.get(nPos);
            return device.getDevice_id();
        }

        @Override
        public int getCount() {
            return m_lstDevice.size();
        }

        @Override
        public HttpDeviceBean getItem(int position) {
            return m_lstDevice.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position is used as the id, so ids shift when devices are removed.
            return position;
        }
    /**
     * Row views are cached on the convertView tag so recycled rows skip findViewById; getView
     * never assigns img.
     */
    public class Holder{
        public ImageView img;//最大的图片现在没有用
        public ImageView state;//状态（是否在线）
        public TextView title;//名字
        public TextView info;//UUID
        public TextView onlinesNum;//在线人数
        public ImageView img_default;//默认显示的最后一次图片
        public ImageView img_small_tip;//callview里边的摇铃提示
    }
    @Override
    @SuppressLint("NewApi")
    public View getView(int position, View convertView, ViewGroup parent) {
    	Holder holder;
        // Views are inflated and looked up only for a new row; a recycled row reuses the Holder
        // stored in its tag.
        if (convertView==null){
        holder = new Holder();
        convertView = mInflater.inflate(R.layout.device_live_list_item,null);
        holder.title = (TextView) convertView.findViewById(R.id.title);
        holder.info = (TextView) convertView.findViewById(R.id.info);
        holder.state = (ImageView) convertView.findViewById(R.id.img_device_state);
        holder.img_default=(ImageView)convertView.findViewById(R.id.img_default);
        holder.img_small_tip=(ImageView)convertView.findViewById(R.id.img_small_tip);
        holder.onlinesNum=(TextView)convertView.findViewById(R.id.online_nums);
        convertView.setTag(holder);
        }else{
            holder = (Holder) convertView.getTag();
        }
       
        HttpDeviceBean device=m_lstDevice.get(position);//数据库的device封装类
        // A fresh DeviceInfo is built on every bind and stored as the state view's tag, so a click
        // always acts on the device bound to that row most recently.
        DeviceInfo deviceInfo = new DeviceInfo();//自定义的封装对象
        deviceInfo.setDeviceType(device.getDevice_pass());
        deviceInfo.setDeviceType(device.getDeviceType());
        deviceInfo.setShare(false);
        deviceInfo.setShareBy("");
        deviceInfo.setStrUUID(device.getDevice_id());
        deviceInfo.setStrCameraName(device.getDevice_name());
        deviceInfo.setLastBmp("");
        deviceInfo.setStatus(device.getStatus());
        if(holder!=null){
        // During pull-to-refresh both the thumbnail and the viewer-count text are skipped; outside
        // it, the count is set only when onlineMap has an entry for this id.
        if(!isRefresh){
          if(isRefreshBmp){
            // Uses the stored file path when this id has a non-empty one, otherwise the
            // video_list_bg placeholder, and stretches either to the view.
            if(dbBmpMap!=null&&!TextUtils.isEmpty(dbBmpMap.get(deviceInfo.getStrUUID()))){
                LogUtils.d("savebmp"," dbBmpMap.size():"+dbBmpMap.size()+"   deviceInfo.strUID:"+deviceInfo.getStrUUID()+"  position:"+position);
                ImageLoaderUtil.displayImg("file://" + dbBmpMap.get(deviceInfo.getStrUUID()), holder.img_default);
                LogUtils.d("savebmp", dbBmpMap.get(deviceInfo.getStrUUID()));
            }else{
                holder.img_default.setImageResource(R.drawable.video_list_bg);
            }
              holder.img_default.setScaleType(ImageView.ScaleType.FIT_XY);
            }
            //设置在线人数
            if(onlineMap!=null&&onlineMap.get(deviceInfo.getStrUUID())!=null)
            holder.onlinesNum.setText(mContext.getResources().getString(R.string.viewer1)+"\n"+onlineMap.get(deviceInfo.getStrUUID()));
        }
        holder.info.setText(deviceInfo.getStrUUID()); 
        holder.title.setText(deviceInfo.getStrCameraName());
        holder.state.setTag(deviceInfo); 
        // Status 1 shows the play drawable, 0 the unconnected one and 2 the error-password one,
        // each with a "2" grid variant. Any other status leaves the previous background and
        // visibility of the recycled view.
        if(deviceInfo.getStatus()==1){
        	if (isGridItem) {
            holder.state.setBackgroundResource(R.drawable.selector_play2);
        	} else {
        		holder.state.setBackgroundResource(R.drawable.selector_play);
			}
            holder.state.setVisibility(View.VISIBLE);
        }else if(deviceInfo.getStatus()==0){
        	if (isGridItem) {
                holder.state.setBackgroundResource(R.drawable.selector_unconnect2);
        	} else {
        		holder.state.setBackgroundResource(R.drawable.selector_unconnect);
			}
            holder.state.setVisibility(View.VISIBLE);
        }else if(deviceInfo.getStatus()==2){
        	if (isGridItem) {
                holder.state.setBackgroundResource(R.drawable.selector_errorpsw2);
        	} else {
        		holder.state.setBackgroundResource(R.drawable.selector_errorpsw);
        	}
            holder.state.setVisibility(View.VISIBLE);
        }
        // A new listener is attached on each bind; it reads the DeviceInfo back from the clicked
        // view's tag rather than from this row's local variables.
        holder.state.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DeviceInfo deviceInfo = (DeviceInfo) v.getTag();
                if (deviceInfo != null) {
                    if (deviceInfo.isShare) {
                        deviceInfo.setStrCameraName(mContext.getResources().getString(R.string.shared_from) +deviceInfo.shareBy+ mContext.getResources().getString(R.string.share1));
                    } else {
                        deviceInfo.setStrCameraName(deviceInfo.strCameraName);
                    }
                    // deviceType "1" always opens BellCallPlayActivity, whatever the status;
                    // deviceType must be non-null since equals is called on it.
                    if (deviceInfo.deviceType.equals("1")) {
                        Intent intent = new Intent(mContext,
                                BellCallPlayActivity.class);
                        intent.putExtra("deviceInfo",
                                deviceInfo);
                        mContext.startActivity(intent);
                    } else {
                        if (deviceInfo.status == 1) {
                            // For an online camera, looks up its CameraItem and registers the id
                            // with ImageDrawerManager before choosing which player to open.
                            CameraItem item = CameraManager.getCameraItem(deviceInfo.getStrUUID());
                            byte[] functions = ByteUtils.getFunctionBytes(item.getFunctions());
                            ImageDrawerManager.Instant().AddCameraID(0, deviceInfo.strUUID);
                            MyFishEyeConfigResult result = item.myFishEyeConfigResult;// 鱼眼配置
                            // The 720p flag holds only when the function bytes exist and byte
                            // index 11 equals 1. Without it VideoPlayActivity opens; with it the
                            // fish-eye config decides.
                            boolean support_video_720p = functions != null&& functions[11] == 1;
                            if (!support_video_720p) {
                                Intent intent = new Intent(mContext,VideoPlayActivity.class);
                                intent.putExtra("deviceInfo", deviceInfo);
                                mContext.startActivity(intent);
                            } else if (result!= null) {
                                // Types 0x01 and 0x02 open VideoFEPlayActivity with the type
                                // passed as displayType. Any other type, or no config at all,
                                // sends a new config request and shows a tip, and nothing opens on
                                // this click.
                                if (result.type == 0x01 || result.type == 0x02) {
                                    Intent intent = new Intent(mContext,VideoFEPlayActivity.class);
                                    intent.putExtra("deviceInfo", deviceInfo);
                                    intent.putExtra("displayType",(int) result.type);
                                    mContext.startActivity(intent);
                                } else {// 配置类型未知，重新请求
                                    item.sendSearchFishConfiger();
                                    ToastUtils.showToast(
                                            mContext,
                                            mContext.getResources()
                                                    .getString(R.string.tip_request_fish_config));
                                }
                            } else {// 没有配置，请求配置
                                item.sendSearchFishConfiger();
                                ToastUtils.showToast(
                                        mContext,
                                        mContext.getResources()
                                                .getString(R.string.tip_request_fish_config));
                            }
                        } else if (deviceInfo.status == 0) {
                            // Status 0 only shows the Offline toast. Status 2 casts the context to
                            // DeviceListActivity and calls OnSetting with the device and the
                            // child_device_psw layout.
                            ToastUtils.showToast(
                                    mContext,
                                    mContext.getResources().getString(R.string.Offline));
                        } else if (deviceInfo.status == 2) {
                            ((DeviceListActivity) (mContext))
                                    .OnSetting(deviceInfo, R.layout.child_device_psw);

                        }
                    }
                }

            }
        });
        }
        return convertView;
    }
}
