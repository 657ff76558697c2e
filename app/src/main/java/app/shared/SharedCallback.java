/*
 * MessageSink that writes every message to the Android log under one tag; kind is stored but never
 * read.
 */
package app.shared;

import android.util.Log;

import app.setup.MessageSink;

/** A message sink for work whose progress is not shown: kind 17 only logs it. */
public final class SharedCallback implements MessageSink {
    public final int kind;

    public SharedCallback(int kind) {
        this.kind = kind;
    }

    @Override public void accept(String message) {
        Log.i("ObsarelSetup", message);
    }
}
