/*
 * Forwards process lifecycle events to MyApplication, calling onMoveToForeground only for ON_START
 * on the non-onAny pass.
 */
package com.meltedor.distancemeter;

import androidx.lifecycle.GeneratedAdapter;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.MethodCallsLogger;

import java.util.Map;

/**
 * Lifecycle adapter for {@link MyApplication}
 */
public class MyApplication_LifecycleAdapter implements GeneratedAdapter {

    public final com.meltedor.distancemeter.MyApplication app;

    public MyApplication_LifecycleAdapter(com.meltedor.distancemeter.MyApplication app) {
        this.app = app;
    }

    @Override
    public void a(Lifecycle.Event event, boolean onAny, MethodCallsLogger logger) {
        boolean hasLogger = logger != null;
        // The onAny pass returns at once, so each ON_START reaches onMoveToForeground at most once
        // per dispatch.
        if (onAny) {
            return;
        }
        if (event == Lifecycle.Event.ON_START) {
            if (hasLogger) {
                // Records the call and skips it if it was already made for this event
                Map calledMethods = (Map) logger.i;
                Integer previous = (Integer) calledMethods.get("onMoveToForeground");
                // Bit 1 marks onMoveToForeground: a first call finds no entry, mask 0, stores 1
                // and runs; a repeat finds 1 and returns.
                int mask = previous != null ? previous : 0;
                boolean alreadyCalled = (mask & 1) != 0;
                calledMethods.put("onMoveToForeground", mask | 1);
                if (alreadyCalled) {
                    return;
                }
            }
            app.onMoveToForeground();
        }
    }
}
