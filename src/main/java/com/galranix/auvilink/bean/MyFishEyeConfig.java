/*
 * Keeps four shorts (type, x, y and radius) in one shared instance reached through Instant(). All
 * four are written under the instance lock and copied into a new result under it.
 */
package com.galranix.auvilink.bean;

public class MyFishEyeConfig {


    MyFishEyeConfigResult myFishEyeConfigResult = new MyFishEyeConfigResult();
    public static MyFishEyeConfig myFishEyeConfig = new MyFishEyeConfig();
    public static MyFishEyeConfig Instant(){
        return myFishEyeConfig;
    }
    /**
     * Callers holding ints must cast to short, which keeps only the low 16 bits; for example,
     * 40000 becomes -25536.
     */
    public void setResult(short type,short x,short y,short radius)
    {
        synchronized (this){
            myFishEyeConfigResult.type = type;
            myFishEyeConfigResult.x = x;
            myFishEyeConfigResult.y = y;
            myFishEyeConfigResult.radius = radius;
        }
    }

    public MyFishEyeConfigResult getResult() {
        MyFishEyeConfigResult result = new MyFishEyeConfigResult();
        synchronized (this){
            result.type = myFishEyeConfigResult.type;
            result.x = myFishEyeConfigResult.x;
            result.y = myFishEyeConfigResult.y;
            result.radius = myFishEyeConfigResult.radius;
        }
        return result;
    }
}
