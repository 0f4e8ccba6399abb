/*
 * Runs on the UI thread for each tick of a shot animation and advances the fragment's shotIndex:
 * it shows four frames, requests the photo after the second and ends the animation after the
 * fourth.
 */
package com.meltedor.distancemeter.area;

import com.meltedor.distancemeter.R;

class ShotFrameRunnable implements Runnable {
    final ShotTask shotTask;
    ShotFrameRunnable(ShotTask shotTask){this.shotTask=shotTask;}
    @Override
    public void run() {
        // The guard keeps frames posted before the timer was cancelled from reading past the four
        // drawables.
        if (shotTask.fragment.shotIndex < 4) // only 4 drawable exists
            shotTask.button.setBackgroundResource(shotTask.fragment.shotDrawables[shotTask.fragment.shotIndex]);

        shotTask.fragment.shotIndex++;

        // stop when all 4 images sets
        if (shotTask.fragment.shotIndex == 4) {
            shotTask.fragment.shotTimer.cancel();

            shotTask.button.setBackgroundResource(R.drawable.disabled);
            try {
                shotTask.callable.call();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        //work once and call capture
        if (shotTask.fragment.shotIndex == 2) {
            shotTask.fragment.cameraController.takePicture(shotTask.fragment.photoCallback);
        }
    }
}
