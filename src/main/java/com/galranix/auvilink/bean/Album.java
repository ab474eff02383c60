/*
 * One entry of the files array below; mNum keeps the count as a String.
 */
package com.galranix.auvilink.bean;

//"files":[
//        {
//        "name":"20181129",
//        "num":36
//        },
//        ]
public class Album {
    public String mCoverUrl;
    public String mName;
    public String mNum;
}
