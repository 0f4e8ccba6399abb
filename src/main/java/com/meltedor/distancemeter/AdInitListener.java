/*
 * Empty callback passed to MobileAds initialization; it ignores the completion.
 */
package com.meltedor.distancemeter;

public final class AdInitListener implements m2.b_2 {
    @Override
    public void a() {
    }
}
