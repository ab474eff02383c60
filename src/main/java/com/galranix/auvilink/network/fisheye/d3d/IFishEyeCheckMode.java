/*
 * Declares one callback that receives an integer fisheye mode value.
 */
package com.galranix.auvilink.network.fisheye.d3d;

public interface IFishEyeCheckMode {
    void checkFishEyeMode(int mode);
}
