/*
 * Response that carries version data in a bean created at construction, so the field starts
 * non-null.
 */
package com.galranix.auvilink.bean;

public class VerResponse extends BaseResponse {
    public VersionBean versionBean = new VersionBean();
}
