/*
 * Frame categories a FrameEntity can carry. TYPE_NULL is the value held before any type is set.
 */
package com.galranix.auvilink.decode;

public enum FrameType {
    TYPE_NULL,
    TYPE_PSET,
    TYPE_IDR,
    TYPE_4X,
    TYPE_2X,
    TYPE_0X,
}
