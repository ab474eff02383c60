/*
 * Shows the server's event list for one device. The list supports pull-to-refresh, paging when the
 * user scrolls to the bottom, and an edit mode for deleting chosen events or all of them. On start
 * it clears the device's stored event count and asks for the device record. It then takes the P2P
 * server IP from that reply and uses it to fetch page 1 of the events. Network replies arrive on
 * listeners and are passed through mHandler to the UI steps, so mPushServerIp, mList and the
 * adapter stay null until that chain has run. A deletion sends the chosen events' create times
 * joined by commas, and on success drops those rows locally before leaving edit mode.
 */
package com.galranix.auvilink.activity;

import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;
import com.galranix.auvilink.adapter.EventListAdapter;
import com.galranix.auvilink.bean.DeviceInfo;
import com.galranix.auvilink.bean.EventNumBean;
import com.galranix.auvilink.bean.HttpDeviceBean;
import com.galranix.auvilink.bean.HttpEventListBean;
import com.galranix.auvilink.bean.HttpEventListResponse;
import com.galranix.auvilink.bean.NormalResponse;
import com.galranix.auvilink.bean.SingleHttpDeviceResponse;
import com.galranix.auvilink.mynetwork.HttpRequestAsyncTask;
import com.galranix.auvilink.mynetwork.RequestMaker;
import com.galranix.auvilink.spfs.SharedPrefHelper;
import com.galranix.auvilink.utils.ToastUtils;
import com.galranix.auvilink.vscam.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Acts as its own refresh and scroll listener. A swipe reloads page 1, and stopping on the last
 * row asks for the page held in pageNo.
 */
public class EventListActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener,
        AbsListView.OnScrollListener {
    /**
     * Message codes for mHandler: the device IP has arrived, a full event list has arrived, or the
     * delete payload is ready from the worker thread.
     */
    private final static int MSG_GET_SELECT_EVENT = 0;
    private final static int MSG_GET_EVENT_LIST = 1;
    private final static int MSG_DELETE_EVENT = 2;
    private TextView common_header_right;
    private ListView eventList;
    private DeviceInfo mDeviceInfo; //设备信息实例

    /**
     * Positions in mList of the rows ticked for deletion. It is handed to the adapter, kept free
     * of duplicates by setCheckedId and selectAll, and cleared when edit mode toggles or
     * select-all is turned off.
     */
    private ArrayList<Integer> mSelectedItems = new ArrayList<Integer>();
    private RelativeLayout ll_delete;
    private TextView tv_checked_all;
    private boolean isCheckedAll = false;
    private EventListAdapter adapter;
    private String deviceId;
    /**
     * True while edit mode is on. It blocks scroll paging, and swipe refresh is disabled alongside
     * it.
     */
    boolean isChecked = false;


    /**
     * P2P server IP from the device record. It is null until MSG_GET_SELECT_EVENT is handled, and
     * a refresh does nothing while it is null.
     */
    private String mPushServerIp;
    private HttpDeviceBean httpDeviceBean;
    private String mDeviceType;
    private SharedPrefHelper spfs;
    /**
     * Events from the last full load, set only by MSG_GET_EVENT_LIST. Selection positions index
     * into this list.
     */
    private List<HttpEventListBean> mList;
    /**
     * Next page to ask for when paging. It becomes 2 after the first load, is reset to 2 by a
     * refresh, and rises by one after each load-more that returns rows.
     */
    private int pageNo = 1;
    private DbUtils eventDb;
    /**
     * While this is true, requests show a progress dialog and each reply bumps pageNo. Refresh and
     * scroll loading set it to false before they request.
     */
    private boolean isFirstRequest = true;
    /**
     * Guard so that only one event list request runs at a time. It is cleared at the end of every
     * reply.
     */
    private boolean isRequsting;
    /**
     * Tells the running request's reply whether to append to the adapter or replace the whole
     * list.
     */
    private boolean isLoadMore;
    private SwipeRefreshLayout mSrl_event;
    @Override
    public void setContentLayout() {
        setContentView(R.layout.activity_check_event);
        // The device arrives either as a serialized DeviceInfo or, failing that, as a plain
        // deviceId extra. In the first case its event count is set to zero.
        mDeviceInfo = (DeviceInfo) getIntent().getSerializableExtra("deviceInfo");
        if (mDeviceInfo!=null) {
            mDeviceInfo.setEventNums(0);
            deviceId = mDeviceInfo.getStrUUID();
        }else {
            deviceId = getIntent().getStringExtra("deviceId");
        }
     
    }

    public EventListActivity getInstance(){
        return this;
    }

    @Override
    public void dealLogicBeforeInitView() {
        spfs = SharedPrefHelper.getInstance(this);
        try {
            // Deletes this device's EventNumBean rows from the eventNum database. A DbException is
            // only printed, so the screen still opens.
            DbUtils db = DbUtils.create(this, "eventNum");
            db.configAllowTransaction(true);
            db.configDebug(false);
            db.delete(EventNumBean.class, WhereBuilder.b("deviceId", "==", deviceId));
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void initView() {
        initHeader(1, getResources().getString(R.string.check_event), 0);
        common_header_right = (TextView) findViewById(R.id.common_header_right);
        ll_delete = (RelativeLayout) findViewById(R.id.ll_delete);
        tv_checked_all = (TextView) findViewById(R.id.tv_checked_all);
        TextView tv_delete_all = (TextView) findViewById(R.id.tv_delete_all);
        TextView tv_delete = (TextView) findViewById(R.id.tv_delete);
        common_header_right.setOnClickListener(this);
        tv_checked_all.setOnClickListener(this);
        tv_delete_all.setOnClickListener(this);
        tv_delete.setOnClickListener(this);
        eventList = (ListView) findViewById(R.id.list_check_event);
        eventList.setOnScrollListener(this);
        mSrl_event = (SwipeRefreshLayout) findViewById(R.id.srl_event);
        mSrl_event.setOnRefreshListener(this);
        mSrl_event.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color
                .holo_green_light, android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
    }

    @Override
    public void dealLogicAfterInitView() {

        // With no device ID nothing is requested and the list stays empty.
        if (!TextUtils.isEmpty(deviceId)) {
            requestSingleDevice(deviceId);
        }
    }

    private void requestSingleDevice(String deviceId){
    	HttpRequestAsyncTask hat = new HttpRequestAsyncTask(this);
    	hat.execute(RequestMaker.getInstance().getSingleDeviceInfo(this, deviceId, spfs.getUserId(), spfs.getPassword()));
    	hat.setOnCompleteListener(onCompleteListener);
    }


    private void initList(String pushserverIp) {
        if (!TextUtils.isEmpty(deviceId)) {
            // Always asks for page 1. The reply will move pageNo to 2, because isFirstRequest is
            // still true at this point.
            requestEventList("phone", "http://" + pushserverIp + "/ipc", spfs.getUserId(), spfs.getPassword(), deviceId, 1);

        }
    }

    private void showEventList(List<HttpEventListBean> list) {

        // Each full load builds a new adapter over the list and hands it mSelectedItems. An empty
        // or null list only shows a toast and keeps the old adapter. httpDeviceBean is already set
        // here, because this path starts from its reply.
        if (list != null && list.size() > 0) {
            mDeviceType = httpDeviceBean.getDeviceType();
            adapter = new EventListAdapter(this, list, deviceId, mDeviceType, mSelectedItems);
            eventList.setAdapter(adapter);
        } else {
            ToastUtils.show(this, getResources().getString(R.string.device_none_event));
        }
    }

    private void requestEventList(String terminal_type,String serverUrl,String user_id,String user_password,String deviceId,int pageNo){
        // A call made while a request is running is dropped, not queued.
        if (!isRequsting) {
            isRequsting = true;
            HttpRequestAsyncTask hat = new HttpRequestAsyncTask(this);
            hat.execute(RequestMaker.getInstance().getEventList(this, serverUrl, "event_list",
                    terminal_type, user_id, user_password, deviceId, pageNo, 15));
            hat.setOnCompleteListener(onEventCompleteListener);
            // The progress dialog appears only while isFirstRequest is true; refresh and paging
            // show none.
            if (isFirstRequest){
                showProgressDialog();
            }
        }
    }
    
    private HttpRequestAsyncTask.OnCompleteListener<SingleHttpDeviceResponse>
			onCompleteListener =
			new HttpRequestAsyncTask.OnCompleteListener<SingleHttpDeviceResponse>() {
				@Override
				public void onComplete(SingleHttpDeviceResponse result, String resultString) {
					// A null result means the request failed, and an error code shows the server's
					// errinfo. A reply without a device ID or IP ends the chain silently and
					// leaves the list empty.
					if (result!= null) {
						if (result.errcode==0) {
							httpDeviceBean = result.deviceBean;
							if (httpDeviceBean != null && !TextUtils.isEmpty(httpDeviceBean.getDevice_id())) {
								String pushserverIp = httpDeviceBean.getP2pserver_ip();
								if (pushserverIp!=null) {
									Message msg = mHandler.obtainMessage();
									msg.what = MSG_GET_SELECT_EVENT;
									msg.obj = pushserverIp;
									mHandler.sendMessage(msg);
								}
							}
						}else {
							ToastUtils.show(EventListActivity.this, result.errinfo);
						}
					}else {
						ToastUtils.show(EventListActivity.this,getResources().getString(R.string.net_error));
					}
				}
			};

    private HttpRequestAsyncTask.OnCompleteListener<HttpEventListResponse> onEventCompleteListener =
            new HttpRequestAsyncTask.OnCompleteListener<HttpEventListResponse>() {
                @Override
                public void onComplete(HttpEventListResponse result, String resultString) {
                    if (result != null) {
                        if (result.errcode == 0) {
                            List<HttpEventListBean> eventListBeans = result.eventListBeans;
                            // eventListBeans is read without a null check, so a success reply must
                            // carry a list.
                            if (eventListBeans.size() > 0) {
                                // Only a load-more that returns rows advances pageNo. With an
                                // adapter it appends; otherwise the list is replaced through
                                // mHandler. Example: the first load sets pageNo to 2, and a later
                                // scroll fetches page 2 and sets it to 3.
                                if (isLoadMore){
                                    pageNo++;
                                }
                                if (isLoadMore && adapter != null){
                                    adapter.addData(eventListBeans);
                                }else {
                                    Message msg = mHandler.obtainMessage();
                                    msg.what = MSG_GET_EVENT_LIST;
                                    msg.obj = eventListBeans;
                                    mHandler.sendMessage(msg);
                                }
                            } else {
                                // An empty reply means different things here: during paging there
                                // is nothing more, while on a full load the device has no events.
                                if (isLoadMore){
                                    ToastUtils.show(EventListActivity.this,
                                            (String)getText(R.string.event_not_more));
                                }else {
                                    ToastUtils.show(EventListActivity.this, getResources()
                                            .getString(R.string.device_none_event));
                                }
                            }
                            isRequsting = false;
                        } else {
                            ToastUtils.show(EventListActivity.this, result.errinfo);
                        }
                    } else {
                        ToastUtils.show(EventListActivity.this, getResources()
                                .getString(R.string.net_error));
                    }
                    // Every reply while isFirstRequest is true bumps pageNo and closes the dialog,
                    // whether it succeeded or failed.
                    if (isFirstRequest){
                        pageNo++;
                        dismissProgressDialog();

                    }
                    // Reset on every path, so error replies also release the guard and stop the
                    // refresh spinner.
                    isRequsting = false;
                    mSrl_event.setRefreshing(false);
                }
            };
    @Override
    public void onClickEvent(View view) {
        switch (view.getId()) {
            case R.id.common_header_left:
                finish();
                break;
            // The header's right button switches edit mode on and off.
            case R.id.common_header_right:
                initCommonRight();
                break;
            case R.id.tv_checked_all:
                selectAll();
                break;
            case R.id.tv_delete_all:
               deleteAllEvent();
                break;
            case R.id.tv_delete:
                delEvents();
                break;
        }
    }

    /**
     * Deletes every event of the device on the server, passing mPushServerIp as it is. The reply
     * goes to delAllEventCompleteListener.
     */
    private void deleteAllEvent(){
        showProgressDialog((String)getText(R.string.deleting));
        HttpRequestAsyncTask hat = new HttpRequestAsyncTask(this);
        hat.execute(RequestMaker.getInstance().deleteAllEvent(this,mPushServerIp,spfs.getUserId(), spfs.getPassword(),deviceId));
        hat.setOnCompleteListener(delAllEventCompleteListener);
    }
    private HttpRequestAsyncTask.OnCompleteListener<NormalResponse> delAllEventCompleteListener = new
            HttpRequestAsyncTask.OnCompleteListener<NormalResponse>() {
        @Override
        public void onComplete(NormalResponse result, String resultString) {
            if (result != null) {
                if (result.errcode == 0) {
                    // mList is cleared in place; the adapter is refreshed afterwards in
                    // dealUiAfterDelete.
                    mList.clear();
                } else {
                    ToastUtils.showToast(getApplicationContext(), result.errinfo);
                }
            } else {
                ToastUtils.show(EventListActivity.this, getResources().getString(R.string.net_error));

            }
            // The edit UI is reset after success and failure alike.
            dealUiAfterDelete();
        }
    };

    /**
     * Leaves edit mode: it restores the header label, hides the delete bar, turns swipe refresh
     * back on and clears the select-all state. It dereferences adapter.
     */
    private void dealUiAfterDelete() {
        common_header_right.setText(getResources().getString(R.string.compile));
        ll_delete.setVisibility(View.GONE);
        adapter.isDelete(false);
        isChecked = false;
        mSrl_event.setEnabled(true);
        isCheckedAll = false;
        adapter.notifyDataSetChanged();
        tv_checked_all.setText(getResources().getString(R.string.check_all));
        dismissProgressDialog();
    }

    private void initCommonRight() {
        // Edit mode can be toggled only when events are loaded. Swipe refresh is turned off while
        // editing, so the list is not reloaded under a selection.
        boolean hasEvents = adapter != null && mList != null && mList.size() > 0;
        if (hasEvents) {
            isChecked = !isChecked;
            mSrl_event.setEnabled(!isChecked);
        }
        if (adapter != null) {
            if (mList!=null) {
                if (mList.size() > 0) {
                    if (isChecked) {
                        common_header_right.setText(getResources().getString(R.string.cancel));
                        ll_delete.setVisibility(View.VISIBLE);
                        adapter.isDelete(isChecked);
                    } else {
                        common_header_right.setText(getResources().getString(R.string.compile));
                        ll_delete.setVisibility(View.GONE);
                        adapter.isDelete(isChecked);
                    }
                    adapter.notifyDataSetChanged();
                } else {

                    ToastUtils.show(this, getResources().getString(R.string.device_none_event));
                }
            }
            // Any toggle drops the current selection and resets the select-all label, so each edit
            // session starts with nothing ticked.
            if (mSelectedItems != null && mSelectedItems.size() > 0) {
                mSelectedItems.clear();
                tv_checked_all.setText(getResources().getString(R.string.check_all));
                isCheckedAll = false;
            }
        }
    }

    /**
     * Flips select-all. Turning it on adds each index from 0 to mList.size()-1 that is not already
     * present; turning it off empties the selection. Example: with 3 events and row 1 ticked, the
     * list becomes [1, 0, 2].
     */
    private void selectAll() {
        isCheckedAll = !isCheckedAll;
        if (isCheckedAll) {
            for (int i = 0; i < mList.size(); i++) {
                if (!mSelectedItems.contains(i)) {
                    mSelectedItems.add(Integer.valueOf(i));
                }
            }
            tv_checked_all.setText(getResources().getString(R.string.dis_check_all));
        } else {
            mSelectedItems.clear();
            tv_checked_all.setText(getResources().getString(R.string.check_all));
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Adds a row position once; a duplicate is ignored, so each create time is sent only once.
     */
    public void setCheckedId(int pos) {
        if (!mSelectedItems.contains(pos)) {
            mSelectedItems.add(pos);
        }
    }

    /**
     * Removes a position by value. get(i) unboxes to int, so == compares values, and remove(i)
     * uses the index overload. Because setCheckedId keeps positions unique, at most one entry
     * matches.
     */
    public void delCheckedId(int pos) {
        if (mSelectedItems.contains(pos)) {
            for (int i = 0; i < mSelectedItems.size(); i++) {
                if (mSelectedItems.get(i) == pos) {
                    mSelectedItems.remove(i);
                }
            }

        }
    }

    private void delEvents() {
        // An empty selection only shows a warning; otherwise the payload is built on a worker
        // thread.
        if (mSelectedItems != null && mSelectedItems.size() <= 0) {
            ToastUtils.showToast(getApplicationContext(), (String)getText(R.string.warm_delete_check));
            return;
        }else {
        	  showProgressDialog((String)getText(R.string.deleting));
        	  
        	  new Thread(){
        		  @Override
        		  public void run() {
        			  super.run();
        			  try {
						// Waits one second before building the payload, with the progress dialog
						// already showing. An interrupt is printed and the work goes on.
						sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
        			  //将选中的事件的crtTime去除,用逗号相隔
              	    StringBuilder builder = new StringBuilder();
                      for (int i = 0;i<mSelectedItems.size();i++) {
                          HttpEventListBean eventListBean = mList.get(mSelectedItems.get(i));
                          String create_time = eventListBean.getCreate_time();
                          builder.append(create_time).append(",");
                      }
                      String createTimes = builder.toString();
                      // Drops the trailing comma. Example: times t1 and t2 give "t1,t2," and then
                      // "t1,t2".
                      createTimes = createTimes.substring(0,createTimes.lastIndexOf(","));
                      // Hands the string back to the main thread, where mHandler starts the
                      // network call.
                      mHandler.sendMessage(mHandler.obtainMessage(MSG_DELETE_EVENT,createTimes));
        		  }
        	  }.start();
        	
        }
    }

    private void requestDeleteEvent(String device_times){
    	
        HttpRequestAsyncTask hat = new HttpRequestAsyncTask(this);
        hat.execute(RequestMaker.getInstance().deleteEvent(this,mPushServerIp,
                spfs.getUserId(), spfs.getPassword(),deviceId,device_times));
        hat.setOnCompleteListener(delEventCompleteListener);
    }
    private HttpRequestAsyncTask.OnCompleteListener<NormalResponse> delEventCompleteListener = new
            HttpRequestAsyncTask.OnCompleteListener<NormalResponse>() {
        @Override
        public void onComplete(NormalResponse result, String resultString) {
            if (result != null) {
                if (result.errcode == 0) {
                    // Local rows are removed only on success; the edit UI is reset either way.
                    removeLocalData();
                } else {
                    ToastUtils.showToast(getApplicationContext(), result.errinfo);
                }
            } else {
                ToastUtils.show(EventListActivity.this, getResources().getString(R.string.net_error));

            }
            dealUiAfterDelete();
        }
    };


	/**
	 * Removes the selected rows from mList and their positions from mSelectedItems. Positions are
	 * looked up in a copy because removing from mList shifts later indexes. Example: with list [A,
	 * B, C] and selection [0, 2], A matches copy[0] and is removed, B matches nothing, and C
	 * matches copy[2] and is removed, leaving [B] and an empty selection.
	 */
	private void removeLocalData() {
   
		Iterator<HttpEventListBean> iterator = mList.iterator();
		/*备份一份集合，按选中的下标找出要移除的元素*/
		ArrayList<HttpEventListBean> copyList = new ArrayList<>();
		copyList.addAll(mList);
		while (iterator.hasNext()) {
			HttpEventListBean eventListBean =  iterator.next();
			Iterator<Integer> selectIterator = mSelectedItems.iterator();
			while (selectIterator.hasNext()) {
				int position = selectIterator.next().intValue();
				if (eventListBean.equals(copyList.get(position))){
					iterator.remove();
					selectIterator.remove();
				}
			}
		}
		copyList.clear();
	}

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops any messages still queued when the activity is destroyed.
        mHandler.removeCallbacksAndMessages(null);
    }


    /**
     * Reloads page 1 and replaces the list. pageNo is set to 2, so the next scroll asks for page
     * 2.
     */
    @Override
    public void onRefresh() {
        isFirstRequest = false;
        isLoadMore = false;
        pageNo = 2;
        if (mPushServerIp!=null) {
        	requestEventList("phone", "http://" + mPushServerIp + "/ipc", spfs.getUserId(), spfs
                .getPassword(), deviceId,1);
		}
    }


    //记录ListView底部是否加载的Item是否显示完全
    private boolean isEnd = false;
    @Override
    public void onScrollStateChanged(AbsListView absListView, int scrollState) {
        // Paging is off in edit mode. Otherwise it starts when scrolling stops with the last row
        // shown, asking for pageNo and appending the result.
        if (!isChecked){
            if (isEnd&& scrollState == SCROLL_STATE_IDLE){
                isFirstRequest = false;
                isLoadMore = true;
                requestEventList("phone", "http://" + mPushServerIp + "/ipc", spfs.getUserId(),
                        spfs.getPassword(), deviceId,pageNo);
            }
        }
    }

    @Override
    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount,
                         int totalItemCount) {
        // True when the last visible row is the final item; onScrollStateChanged reads this flag.
        isEnd = absListView.getLastVisiblePosition() == (totalItemCount-1);
    }

    /**
     * Runs each network step on the main thread. MSG_GET_SELECT_EVENT stores the IP and loads page
     * 1, MSG_GET_EVENT_LIST puts in the new list and adapter, and MSG_DELETE_EVENT sends the
     * delete request.
     */
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                case MSG_GET_SELECT_EVENT:
                    mPushServerIp = (String) message.obj;
                if (mPushServerIp!=null) {
                	initList(mPushServerIp);
                 }
                    break;
                case MSG_GET_EVENT_LIST:
                    mList = (List<HttpEventListBean>) message.obj;
                    showEventList(mList);
                    break;
                case MSG_DELETE_EVENT:
                	// Drops any other delete payloads still queued, so several quick taps send
                	// only this one.
                	mHandler.removeMessages(MSG_DELETE_EVENT);
                	 String createTimes = (String)message.obj;
                	requestDeleteEvent(createTimes);
                	break;
                default:
                    break;
            }
        }
    };
}
