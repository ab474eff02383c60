package com.galranix.auvilink.activity;

import com.galranix.auvilink.vscam.R;

/**
 * The doorbell live/talk screen: MirrorActivity is this player. Started with "deviceInfo"; with
 * "isOpenMac" true (answering a ring) the microphone is opened once the live view runs.
 */
public class BellCallPlayActivity extends MirrorActivity {

    private boolean isMacPending;

    @Override
    public void dealLogicBeforeInitView() {
        super.dealLogicBeforeInitView();
        isMacPending = getIntent().getBooleanExtra("isOpenMac", false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (isMacPending) {
            isMacPending = false;
            onClickEvent(findViewById(R.id.img_mac0));
        }
    }
}
