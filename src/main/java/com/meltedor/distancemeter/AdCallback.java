/*
 * Base callback run after an interstitial attempt; subclasses override call and read adShown.
 */
package com.meltedor.distancemeter;

import java.util.concurrent.Callable;

public class AdCallback implements Callable<Void> {
    public boolean adShown;

    @Override
    public Void call() {
        throw new NullPointerException();
    }
}
