/*
 * Lazily creates one process-wide ComponentBuilder and hands it out, locking on the singleton so
 * that concurrent first calls share a single builder.
 */
package com.melleria.adb;

import android.content.Context;

public final class ComponentHolder {
    public static final ComponentHolder instance = new ComponentHolder();
    public ComponentBuilder builder = null;

    public static ComponentBuilder getInstance(Context context) {
        synchronized (instance) {
            // Only the first caller's context is stored; later callers get that builder whatever
            // context they pass.
            if (instance.builder == null) {
                // Prefer the application context so no activity is kept alive
                Context safeContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;

                ComponentBuilder builder = new ComponentBuilder();
                builder.context = safeContext;
                instance.builder = builder;
            }
            return instance.builder;
        }
    }
}
