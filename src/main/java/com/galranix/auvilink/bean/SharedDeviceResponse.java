/*
 * Response that carries a list of shared devices. The list starts empty, not null.
 */
package com.galranix.auvilink.bean;

import java.util.ArrayList;
import java.util.List;

public class SharedDeviceResponse extends BaseResponse {
    public List<SharedDevice> sharedDevices = new ArrayList<SharedDevice>();
}
