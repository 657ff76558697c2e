package androidx.datastore.preferences.protobuf;

import java.io.IOException;

/** Bytes that don't parse as the expected message. */
public class A_2 extends IOException {
    public A_2(String message) {
        super(message);
    }
}
