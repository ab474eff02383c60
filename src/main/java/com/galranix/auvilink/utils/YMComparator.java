/*
 * Sorts PhotoInfo items by getStrName in descending string order, comparing rhs against lhs.
 */
package com.galranix.auvilink.utils;

import com.galranix.auvilink.bean.PhotoInfo;

import java.util.Comparator;

public class YMComparator implements Comparator<PhotoInfo> {

    @Override
    public int compare(PhotoInfo lhs, PhotoInfo rhs) {
        //按名称倒序排序
        return rhs.getStrName().compareTo(lhs.getStrName());
    }
}
