package com.meltedor.distancemeter.area;

import android.app.Activity;
import android.widget.ImageButton;

import java.util.TimerTask;
import java.util.concurrent.Callable;

// this schedule runs code in gui-thread at intervals
// to change image background and show shot animation
class ShotTask extends TimerTask {
    final ImageButton button;
    final Callable callable; //custom logic to run after
    final Activity activity;
    final MeasureFragment fragment;
    ShotTask(MeasureFragment parent, Activity activity, ImageButton button, Callable callable){
        super();

        this.fragment = parent;
        this.activity = activity;
        this.button=button;
        this.callable=callable;

    }
    /**
     * The Timer's background thread runs this, so each frame is posted to the UI thread. Nothing
     * runs if no activity was available when scheduling.
     */
    public void run() {
        if (activity != null) {
            activity.runOnUiThread(new ShotFrameRunnable(this));
        }
    }
}
