/*
 * Callback interface whose single method receives a SwipeMenu to build.
 */
package com.galranix.auvilink.swipemenulistview;

public interface SwipeMenuCreator {

	public abstract void create(SwipeMenu swipemenu);

}
