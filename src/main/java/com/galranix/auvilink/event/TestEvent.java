package com.galranix.auvilink.event;

import android.os.Bundle;

/**
 * The one EventBus event of the app: an action string and an optional Bundle of extras.
 */
public class TestEvent {
    private final String _string;
    private Bundle _bundle;

    public TestEvent(String action) {
        _string = action;
    }

    public String get_string() {
        return _string;
    }

    public Bundle get_bundle() {
        return _bundle;
    }

    public void set_bundle(Bundle bundle) {
        _bundle = bundle;
    }
}
