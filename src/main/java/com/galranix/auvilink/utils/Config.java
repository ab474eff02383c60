package com.galranix.auvilink.utils;

/**
 * 配置信息
 */
public class Config {

	public final static String TERMINAL_TYPE = "1";// 终端类型标识
	/**
	 * The values 1 and 2 named in the trailing comment match BUSI_SCN_FLAG and BUSI_CMCC_FLAG
	 * below.
	 */
	public final static String BUSI_COMID_FLAG_KEY = "comid";// 首页底部按钮跳转界面时的类型标识 1:SCN, 2:CMCC

	public static final int MSG_QALIST_GET_FINISHED = 16;
	public static final String USER_UNQUE_DID = "userUnqueDid";

	// SCN业务标识
	public final static String BUSI_SCN_FLAG = "1";
	// CMCC业务标识
	public final static String BUSI_CMCC_FLAG = "2";
	public final static String IS_SUPPORT = "2";
	// 关注
	public final static String ATTENTION = "attention";
	// 收藏
	public final static String COLLECTION = "collect";
	// 观看记录
	public final static String WATCHINGRECORD = "watchrecord";

	public static final String CHANNEL_TYPE_KEY = "channelType";
	public static final String LIVE_TYPE_KEY = "liveType";

	public static final String HALL_KEY = "hallKey";

	public static final String HOME_URL = "http://m.portal.example/banli/aijia.html";
	public static final String SCN_URL = "";
	public static final String GUMI_MUSIC_URL = "";

	// 返回数据的字段
	public static final String TAG_INFO = "Detail";
	/**
	 * A response carries its outcome under this key, to be compared with TAG_RESULT_SUCCESS or
	 * TAG_RESULT_FAIL.
	 */
	public static final String TAG_STATUS = "result";
	public static final String TAG_ARRAY_DATA = "data";
	public static final String TAG_ARRAY_DATA_TWO = "data2";
	public static final String TAG_RESULT_SUCCESS = "0";
	public static final String TAG_RESULT_FAIL = "1";

	public static final String CURRENT_PAGE = "";
	public static final String ALL_COUNT = "totalRecordNum";

	public static final String HOME_RECOMM_BEAN_KEY = "home_recomm_bean";
	public static final String HOME_BUSI_BEAN_KEY = "scnBusiBeanKey";
	public static final String HOME_UNION_BEAN_KEY = "home_union_bean";
	public static final String BUSI_LIST_KEY = "busi_listbean_key";
	public static final int TYPE_UNION = 2;

	// 默认开机加载的图片
	public static final String USER_ID_PARAMS = "userIdParam";
	public static final String WELCOME_PIC_URL = "pictureUrl";
	public static final String WELCOME_PIC_NAME = "welcomePicture";
	// 首页信息播放提示的时间
	public static final int HOME_ALERT_TIME = 1000 * 60 * 5;
	public static final int BASE_HOME_NOTICE = 200;


	// 获取队列的id
	public static final String SERVER_SORT_ID_KEY = "ServerSortId";

	// 短信内容
	public static final String SMS_BODY_KEY = "sms_body";

	// 提交给当前用户或游客默认关注的频道信息的广播接收器
	public static final String SUBMITCHANNELFAV_RECEIVER = "SUBMITCHANNELFAV_RECEIVER";

	// 拼接完整路径
	public static String appendUrl(String ref) {
		// Null, empty and all-whitespace references give null instead of an address.
		if (ref != null && !"".equals(ref.trim())) {
			if (!ref.startsWith("http://")) {
				return "http://127.0.0.1:3306" + ref;
			}
		} else {
			return null;
		}
		// Complete references come back untouched, without trimming.
		return ref;
	}
	
	

}
