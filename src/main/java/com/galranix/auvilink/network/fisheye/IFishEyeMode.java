/*
 * Callback contract receiving a mode number together with a model ID string.
 */
package com.galranix.auvilink.network.fisheye;

public interface IFishEyeMode {
    void changeFishEyeMode(int mode,String fishModelID);
}
