/*
 * Animates the shutter button by stepping its background through drawables on a Timer, posting
 * each step to the UI thread, then showing a final frame and calling back.
 */
package com.meltedor.distancemeter.dm;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;

import androidx.appcompat.widget.p_2;

import com.meltedor.distancemeter.R;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;

/**
 * Shutter button with animation
 *
 */
public class ShutterButton extends p_2 {

	/**
	 * Shared animation position: reset by startAnimation, advanced once per UI-thread tick.
	 */
	public int frameIndex = 0;

	public ShutterButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		Log.v("dmlog", "ShutterButton 2");
		setSoundEffectsEnabled(false);
		setBackgroundResource(R.drawable.shutter1);
	}

	public final void startAnimation(final Activity activity,
			final Callable<Void> callbackWhenFinished) {

		final int[] frames = new int[] { R.drawable.shutter2,
				R.drawable.shutter3, R.drawable.shutter4 };

		// Tick trace: indexes 0 to 2 show shutter2 to shutter4; at index 3 the timer is cancelled,
		// shutter5 is shown and the callback runs.
		frameIndex = 0;

		final Timer timer = new Timer();
		final ShutterButton button = this;

		// Define a new Anonymous TimerTask
		TimerTask animTask = new TimerTask() {
			@Override
			public void run() {
				if (activity != null) {
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// After the last frame: stop the timer, show the final frame and notify
							if (frameIndex == frames.length) {
								timer.cancel();
								button.setBackgroundResource(R.drawable.shutter5);
								try {
									callbackWhenFinished.call();
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
							if (frameIndex < frames.length)
								button.setBackgroundResource(frames[frameIndex]);
							frameIndex++;
						}
					});
				}
			}
		};

		// First tick after 30 ms, then every 45 ms, so the final frame lands near 165 ms.
		timer.schedule(animTask, 30, 45);
	}

}
