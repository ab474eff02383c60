package com.galranix.auvilink.network.fisheye.d3d;

/**
 * One tile of a split GL view: left and top in viewport coordinates (origin bottom-left), width
 * and height in pixels.
 */
public class MyRect {
	public int left;
	public int top;
	public int width;
	public int height;

	public MyRect(int left, int top, int width, int height) {
		this.left = left;
		this.top = top;
		this.width = width;
		this.height = height;
	}

	public boolean IsIn(int x, int y) {
		return x >= left && x < left + width && y >= top && y < top + height;
	}
}
