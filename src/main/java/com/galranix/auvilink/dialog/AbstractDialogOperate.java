package com.galranix.auvilink.dialog;

/**
 * What a dialog's two buttons do.
 */
public abstract class AbstractDialogOperate {

    public abstract void executeCancelOperate();

    public abstract void executeConfirmOperate();
}
