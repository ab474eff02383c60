/*
 * Empty activity that only calls the superclass onCreate and sets no layout.
 */
package com.galranix.auvilink.activity;

import android.app.Activity;
import android.os.Bundle;

public class TestImageActivity extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
}
