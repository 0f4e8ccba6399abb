/*
 * Callbacks that the result and info dialogs make into the fragment that opened them.
 */
package com.meltedor.distancemeter.dialogs;

public interface DialogListener {

    void onResultOk();

    void onInfoOk();

    void onGetHeight();

    void onTakeAgain();
}
