package com.galranix.auvilink.testing;

import android.widget.Toast;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/**
 * Robolectric's Toast, keeping the text of each show: the app reuses one Toast and only changes
 * its text, so the shown Toast objects alone do not tell what each show said.
 */
@Implements(Toast.class)
public class RecordingToast extends ShadowToast {

    /** Texts shown since AppDriver.screen() last printed them, oldest first. */
    static final List<String> shown = new ArrayList<>();

    @Implementation
    @Override
    protected void show() {
        super.show();
        shown.add(getTextOfLatestToast());
    }
}
