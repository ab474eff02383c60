package com.galranix.auvilink.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.galranix.auvilink.vscam.R;

/**
 * Asks whether to upgrade the camera's firmware to the new version found. Cancel and OK hand
 * over to the operate; the caller closes the dialog itself.
 */
public class FirmwareUpgradeDialog extends Dialog implements View.OnClickListener {

    private AbstractDialogOperate mOperate;

    public FirmwareUpgradeDialog(Context context, AbstractDialogOperate operate) {
        super(context);
        mOperate = operate;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_firmware_upgrade);
        setCanceledOnTouchOutside(false);
        findViewById(R.id.firmware_upgrade_cancel).setOnClickListener(this);
        findViewById(R.id.firmware_upgrade_confirm).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.firmware_upgrade_cancel) {
            mOperate.executeCancelOperate();
        } else {
            mOperate.executeConfirmOperate();
        }
    }
}
