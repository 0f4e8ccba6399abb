/*
 * Callback a fragment implements to receive save requests from SaveScreenshotDialog.
 */
package com.meltedor.distancemeter.dialogs;

public interface SaveScreenshotDialogListener {
    void onSaveRequested();
}
