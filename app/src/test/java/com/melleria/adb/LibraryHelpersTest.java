/*
 * Checks static helpers of AdbSupport and UiHelper, one area per test, under Robolectric, which
 * supplies a real Parcel, NotificationManager and application Context. Some routines also exist in
 * BouncyCastle, namely the GCM multiply and the bit spread. For those, the helper's output is
 * compared word for word with the library's on the same input. The other tests pin exact results
 * and messages, so a change of wording or order in the helpers shows up here.
 */
package com.melleria.adb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Parcel;

import org.robolectric.RuntimeEnvironment;

import app.boardsync.LimitedInputStream;
import app.ui.UiHelper;

import components.ComponentDefinition;
import components.Dependency;
import components.DependencyCycleException;
import components.InterfaceKeys;

import functions.BiBlock;

import java.io.ByteArrayInputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;

import jobs.FailedCompletion;

import library.ComponentImpl;

import org.bouncycastle.crypto.modes.gcm.GCMUtil;
import org.bouncycastle.math.raw.Interleave;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import prefs.PreferenceKey;
import prefs.Preferences;

import scopes.ScopedTask;

import tasks.CoroutineDefaults;
import tasks.TaskContext;
import tasks.TaskContextElement;
import tasks.TaskContextKey;

import transport.TransportComponent;

@RunWith(RobolectricTestRunner.class)
public class LibraryHelpersTest {
    /**
     * Builds a definition that provides one interface and requires each class in needs, passing
     * type through unchanged. With no needs it has no dependencies.
     */
    static ComponentDefinition component(Class provides, int type, Class... needs) {
        Set dependencies = new HashSet();
        for (Class need : needs) dependencies.add(Dependency.required(need));
        return new ComponentDefinition(null, Collections.singleton(InterfaceKeys.of(provides)), dependencies, type, 1, null, new HashSet());
    }

    @Test public void componentGraphCheck() {
        // This graph passes because the second definition's only need, library.ComponentImpl, is
        // what the UiHelper component provides, as the message checked below names.
        ArrayList<ComponentDefinition> good = new ArrayList<>(Arrays.asList(
                UiHelper.createComponent("adb", "1.0"), component(String.class, 0, ComponentImpl.class)));
        AdbSupport.validateGraph(good);

        ArrayList<ComponentDefinition> twice = new ArrayList<>(Arrays.asList(
                UiHelper.createComponent("adb", "1.0"), UiHelper.createComponent("other", "2.0")));
        assertEquals("Multiple components provide library.ComponentImpl.",
                assertThrows(IllegalArgumentException.class, () -> AdbSupport.validateGraph(twice)).getMessage());

        // String needs Integer and Integer needs String, which is the smallest cycle. Only the
        // prefix and one member are checked, so the order in which the cycle is reported may
        // change.
        ArrayList<ComponentDefinition> cycle = new ArrayList<>(Arrays.asList(
                component(String.class, 0, Integer.class), component(Integer.class, 0, String.class)));
        String message = assertThrows(DependencyCycleException.class, () -> AdbSupport.validateGraph(cycle)).getMessage();
        assertTrue(message, message.startsWith("Dependency cycle detected: [") && message.contains("java.lang.String"));
    }

    @Test public void gcmHelpers() {
        Random random = new Random(7);
        long[] x = {random.nextLong(), random.nextLong()};
        long[] y = {random.nextLong(), random.nextLong()};
        // Both multiplications work in place on their first argument, so the expected value needs
        // its own copy of x.
        long[] expected = x.clone();
        GCMUtil.multiply(expected, y);
        AdbSupport.gfMultiply128(x, y);
        assertArrayEquals(expected, x);

        byte[] out = new byte[16];
        byte[] in = new byte[20];
        for (int i = 0; i < 20; i++) in[i] = (byte) i;
        // out starts as zeros, so the XOR copies in[4..19]. out[0] is in[4] = 4 and out[15] is
        // in[19] = 19, which shows the offset applies to the input.
        AdbSupport.xorBlock(4, out, in);
        assertEquals(4, out[0]);
        assertEquals(19, out[15]);

        long value = 0x0123456789abcdefL;
        // Three words with offset 1 check that both routines write only from index 1 on; index 0
        // must stay zero in each.
        long[] spread = new long[3];
        long[] reference = new long[3];
        AdbSupport.spreadBits(value, spread, 1);
        Interleave.expand64To128Rev(value, reference, 1);
        assertArrayEquals(reference, spread);
    }

    @Test public void readAllBytesJoinsChunksUpToTheLimit() throws Exception {
        byte[] data = new byte[10000];
        new Random(3).nextBytes(data);
        // The limit of 9000 cuts the 10000 random bytes, so readAllBytes must stop at the stream's
        // end and return exactly the first 9000.
        byte[] read = AdbSupport.readAllBytes(new LimitedInputStream(new ByteArrayInputStream(data), 9000));
        assertArrayEquals(Arrays.copyOf(data, 9000), read);

        // Chunks of 128 and 512 cut to 300 take all 128 bytes of the first and 172 of the second.
        // So joined[299] is the second chunk's byte 171, which is set to 9.
        ArrayDeque<byte[]> chunks = new ArrayDeque<>(Arrays.asList(new byte[128], new byte[512]));
        chunks.getLast()[171] = 9;
        byte[] joined = AdbSupport.concatChunks(chunks, 300);
        assertEquals(300, joined.length);
        assertEquals(9, joined[299]);
    }

    @Test public void parcelWritersBackPatchTheLength() {
        Parcel parcel = Parcel.obtain();
        UiHelper.writeString(parcel, 7, "board");
        UiHelper.writeString(parcel, 8, null);
        int end = parcel.dataPosition();
        parcel.setDataPosition(0);
        // The first int packs 0xFFFF above field number 7, and the next is the length of what
        // follows these 8 bytes. Since that length equals end - 8, the write of a null string
        // added no bytes.
        assertEquals(0xFFFF0007, parcel.readInt());
        int length = parcel.readInt();
        assertEquals(end - 8, length);
        assertEquals("board", parcel.readString());
        parcel.recycle();
    }

    @Test public void formatAndInterleave() {
        // The first argument fills %s and the extra one is appended after a space, in brackets.
        assertEquals("a1b [2]", UiHelper.format("a%sb", 1, 2));
        Object broken = new Object() {
            @Override public String toString() {
                throw new IllegalStateException();
            }
        };
        // A toString that throws does not escape; the result ends with the exception's class name.
        assertTrue(UiHelper.safeToString(broken).endsWith(" threw java.lang.IllegalStateException>"));
        // Characters alternate, starting with the first string. A second string longer than the
        // first, as in a and xyz, is refused.
        assertEquals("axbyc", UiHelper.interleave("abc", "xy"));
        assertThrows(IllegalArgumentException.class, () -> UiHelper.interleave("a", "xyz"));
    }

    /**
     * Carries only a key, so the tests tell elements apart by identity with assertSame.
     */
    static final class Element implements TaskContextElement {
        final TaskContextKey key;

        Element(TaskContextKey key) {
            this.key = key;
        }

        @Override public TaskContextKey getKey() {
            return key;
        }
    }

    @Test public void contextMerge() {
        TaskContextKey dispatcher = new TaskContextKey() { };
        TaskContextKey name = new TaskContextKey() { };
        Element first = new Element(dispatcher);
        Element replacement = new Element(dispatcher);
        Element label = new Element(name);
        // first and replacement share the dispatcher key and label has the other key. So merging
        // first with label keeps two elements, and merging first with replacement keeps only
        // replacement.
        TaskContext both = AdbSupport.withContext(first, label);
        assertEquals(2, both.fold(0, (BiBlock) (count, element) -> (Integer) count + 1));
        // Removing one of two keys gives back the remaining element itself, not a wrapper holding
        // it. Removing a lone element's key gives EMPTY.
        assertSame(label, both.minusKey(dispatcher));
        assertSame(replacement, AdbSupport.withContext(first, replacement));
        assertSame(CoroutineDefaults.EMPTY, AdbSupport.minusKey(first, dispatcher));
        assertSame(first, AdbSupport.getContextAtKey(first, dispatcher));
        assertNull(AdbSupport.getContextAtKey(first, name));
    }

    @Test public void runSuspendCompletesWithResultOrFailure() {
        ScopedTask scope = new ScopedTask();
        assertEquals("done", AdbSupport.runSuspend(scope, scope, (receiver, task) -> "done"));
        assertEquals("done", scope.state);

        ScopedTask failing = new ScopedTask();
        IllegalStateException error = new IllegalStateException("board");
        // The block's result is both returned and stored as the scope's state. A thrown error
        // comes back as the same object, and the scope records a FailedCompletion instead.
        assertSame(error, assertThrows(IllegalStateException.class,
                () -> AdbSupport.runSuspend(failing, failing, (receiver, task) -> { throw error; })));
        assertTrue(failing.state instanceof FailedCompletion);
    }

    @Test public void preferenceValueOrDefault() {
        Preferences preferences = new Preferences();
        assertEquals("fallback", UiHelper.getValueOrDefault(preferences, AdbSupport.Key("missing"), "fallback"));
        byte[] stored = {1, 2};
        preferences.values.put(AdbSupport.Key("blob"), stored);
        // A stored byte array comes back equal but as another array, so changing the returned
        // value leaves the stored one alone.
        byte[] copy = (byte[]) UiHelper.getValueOrDefault(preferences, AdbSupport.Key("blob"), null);
        assertArrayEquals(stored, copy);
        assertNotSame(stored, copy);
    }

    @Test public void messagingDelegationRunsOnce() {
        Context context = RuntimeEnvironment.getApplication();
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // The first call sets the notification delegate and records
        // proxy_notification_initialized. After the delegate is cleared by hand, a second call
        // leaves it null, so the recorded flag keeps the setup from running twice.
        UiHelper.initMessagingDelegation(context);
        assertEquals("com.google.android.gms", manager.getNotificationDelegate());
        assertTrue(AdbSupport.getMessagingPrefs(context).getBoolean("proxy_notification_initialized", false));
        manager.setNotificationDelegate(null);
        UiHelper.initMessagingDelegation(context);
        assertNull(manager.getNotificationDelegate());
    }

    @Test public void componentBuilderWiresAroundTheContext() {
        // getInstance gives a builder whose context is the application. The built component puts
        // that same context behind contextProvider and shares that provider object with the schema
        // manager provider.
        ComponentBuilder builder = ComponentHolder.getInstance(RuntimeEnvironment.getApplication());
        TransportComponent component = builder.buildComponent();
        assertSame(builder.context, component.contextProvider.value);
        assertSame(component.contextProvider, component.schemaManagerProvider.contextProvider);
        assertTrue(component.runtimeProvider.delegate instanceof transport.RuntimeFactory);

        String message = assertThrows(IllegalStateException.class, () -> new ComponentBuilder().buildComponent()).getMessage();
        assertEquals("android.content.Context must be set", message);
    }
}
