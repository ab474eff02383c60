package com.galranix.auvilink.bean;

/**
 * 对象是通用服务器返回实体，不需要获得后续数据
 * 若有后续数据再新建对象，继承BaseResponse即可
 */
public class NormalResponse extends BaseResponse {

}
