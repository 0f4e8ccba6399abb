/*
 * Button that shows the shutter1 drawable and, on startAnimation, resets frameIndex and schedules
 * a ShutterFrameTask on a new Timer. The task gets three frame drawables, the activity, the timer
 * and the callback, and runs after 30 ms and then every 45 ms.
 */
package com.meltedor.distancemeter.measure;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.f0_2;

import com.meltedor.distancemeter.R;

import java.util.Timer;
import java.util.concurrent.Callable;

import shutter.ShutterFrameTask;

public class ShutterButton extends f0_2 {

    public int frameIndex = 0;

    public final void startAnimation(Activity activity, Callable<?> callback){

        final int[] frames = { R.drawable.shutter2,
                R.drawable.shutter3,
                R.drawable.shutter4 };

        frameIndex = 0;
        // Each call creates its own Timer, which is handed to the task.
        Timer animTimer = new Timer();
        animTimer.schedule(new ShutterFrameTask(this,activity,frames, animTimer,this,callback), 30, 45);

    }

    public ShutterButton(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        // Turns off the platform click sound for this button.
        this.setSoundEffectsEnabled(false);
        this.setBackgroundResource(R.drawable.shutter1);
    }
}
