/*
 * Inspects the top activity of the most recent running task to tell whether a given package or
 * activity class is in front, and turns a push-notification intent into a JpushBean. The two
 * foreground checks share the same lookup, log what they found and differ only in comparing the
 * package name or the full class name. The push handler reads a JSON string from the intent
 * extras, copies the known keys of its top level and of its nested detail object into the bean,
 * then branches on the bean's type.
 */
package com.galranix.auvilink.utils;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.galranix.auvilink.bean.JpushBean;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * 
* 类描述：	获取当前activity 情况
 */
public class ActivityUtil {
    
    /**
     * 判断指定包名应用进程是否位于前台 activity 是否显示在前台
     * 
     * @param context
     * @param pkgName
     * @return
     */
    public static boolean isAppForeground(Context context, String pkgName) {
        
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ComponentName cn =
                am.getRunningTasks(1).get(0).topActivity;
        LogUtils.d("Debug", "pkg:" + cn.getPackageName());
        LogUtils.d("Debug", "" + cn.getClassName());
        // Only the found package name is trimmed; pkgName is compared exactly as passed in.
        return pkgName.equals(cn.getPackageName().trim());
    }

    /**
     * 判断组件是否位于包名应用进程中的前台,Activtiy是否处于栈顶
     * 
     * @param context
     * @param className
     * @return
     */
    public static boolean isActivityForeground(Context context, String className) {
        
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ComponentName cn =
                am.getRunningTasks(1).get(0).topActivity;
        LogUtils.d("Debug", "pkg:" + cn.getPackageName());
        LogUtils.d("Debug", "" + cn.getClassName());
        LogUtils.d("Debug", "className:" + className);
        // The comparison uses the fully qualified class name, so className must include its
        // package, as in a.b.MainActivity rather than MainActivity.
        return className.equals(cn.getClassName().trim());
    }
    
    public static void checkPlayActivity(Context context) {
    }
    
    
    /**
     * 处理接收到的推送消息 类型 跳转处理
     * 
     * @param context
     * @param data
     */
    public static void handlePushMessage(Context context, Intent data) {
        
        Bundle bundle = data.getExtras();
        if (bundle != null) {
            
            String extras = bundle.getString("cn.jpush.android.EXTRA");
            // A null parse result ends handling here, before any bean is built.
            JSONObject jo = JSON.parseObject(extras);
            if (jo == null) {
                return;
            }
            
            JpushBean jpushBean = new JpushBean();
            // Each key is copied only when present, so absent fields keep the bean's defaults and
            // the type check below sees null when type is missing.
            if (jo.containsKey("type")) {
                jpushBean.setType(jo.getString("type"));
            }
            if (jo.containsKey("detail")) {
                JSONObject detailObj = jo.getJSONObject("detail");
                if (detailObj.containsKey(""))
                    jpushBean.setK(detailObj.getString(""));
                if (detailObj.containsKey("channelId"))
                    jpushBean.setChannelId(detailObj.getString("channelId"));
                if (detailObj.containsKey("mediaId"))
                    jpushBean.setMediaId(detailObj.getString("mediaId"));
                if (detailObj.containsKey("playUrl")) {
                    String url;
                    try {
                        // Percent-encoding is undone, so a value such as a%2Fb becomes a/b; if the
                        // charset were rejected, the exception is printed and playUrl stays unset.
                        url = URLDecoder.decode(detailObj.getString("playUrl"), "utf-8");
                        jpushBean.setPlayUrl(url);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
            }


            // The null test comes first so that equals is never called on a missing type.
            if (jpushBean.getType() == null) {
            } else if (jpushBean.getType().equals("1")) {
            } else if (jpushBean.getType().equals("2")) {
            } else if (jpushBean.getType().equals("3")) {
            }
            
        }
        
    }
    
}
