/*
 * Receives the scroll direction codes and single taps that GestureListener forwards.
 */
package com.galranix.auvilink.network;

public interface IGestureInterface {
	public void onScroll(int controlType);
	public void onSingleDown();
}
