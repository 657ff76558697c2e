/*
 * Gathers static helpers that share little state beyond the cached TLS context. Validators for IP,
 * port, version, owner and action strings reject bad input by throwing IllegalArgumentException
 * with a message meant for the user, and describeError maps connection exceptions to similar
 * messages. createTlsContext builds a TLSv1.3 SSLContext once, keeps it in tlsContext and records
 * in usingConscrypt which provider served it. Bit helpers work on 64-bit words and 16-byte blocks,
 * readAllBytes with concatChunks drains a stream into one array, and validateGraph rejects
 * duplicate providers and dependency cycles. closeSafely, unwrapFailure and runSuspend rethrow
 * checked throwables undeclared through sneakyThrow.
 */
package com.melleria.adb;

import adb.AdbException;
import adbclient.AdbKeyManager;
import adbclient.AdbTrustManager;
import adbclient.AuthRejectedException;

import result.ResultFailure;

import tasks.CoroutineDefaults;
import tasks.TaskContext;
import tasks.TaskContextElement;
import tasks.TaskContextKey;
import tasks.TaskContinuation;

import intrinsics.JavaClassHolder;
import intrinsics.KotlinIntrinsics;
import intrinsics.TypeChecks;

import jobs.DebugFlags;
import jobs.DispatchFailure;
import jobs.FailedCompletion;
import jobs.JobStates;

import scopes.ScopedTask;
import scopes.StackTraces;

import frames.StackFrame;

import suspension.SuspendMarker;

import functions.BiBlock;

import reflect.KotlinTypeRef;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.datastore.preferences.protobuf.InvalidProtocolBufferException;

import app.boardsync.LimitedInputStream;
import app.setup.AdbCredentials;
import app.ui.UiHelper;

import components.ComponentDefinition;
import components.ComponentNode;
import components.Dependency;
import components.DependencyCycleException;
import components.DependencyKey;
import components.InterfaceKeys;

import prefs.PreferenceKey;

import java.io.Closeable;
import java.io.IOException;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.X509TrustManager;

import org.conscrypt.OpenSSLProvider;

/**
 * Shared helpers of the board setup tool: input checks, TLS setup for ADB,
 * user-facing error texts and small runtime utilities.
 */
public abstract class AdbSupport {
    /**
     * Cache filled by createTlsContext; once it is non-null it is returned as is, so the first
     * call's credentials are the ones in use.
     */
    public static SSLContext tlsContext = null;
    /**
     * True when the bundled provider was loaded and false when the platform's TLSv1.3 is used; it
     * only has meaning after createTlsContext succeeds.
     */
    public static boolean usingConscrypt = false;
    public static Context appContext;
    public static Boolean tlsAvailable = null;

    /**
     * Reads until read returns -1 into a chain of growing chunks and joins them once at the end,
     * so no array is copied at each growth step. Chunk sizes run 128, 512, 2048, 8192, 16384,
     * 32768 and so on, and each chunk is filled completely before the next one is made.
     */
    public static byte[] readAllBytes(LimitedInputStream input) throws IOException {
        int MAX_BUFFER_SIZE = Integer.MAX_VALUE - 8;
        int DEFAULT_BUFFER_SIZE = 8192;
        ArrayDeque<byte[]> buffer = new ArrayDeque<>(20);
        // Start with a small buffer and grow each successive buffer
        int capacity = Math.min(DEFAULT_BUFFER_SIZE, Math.max(128, Integer.highestOneBit(0) * 2));
        int len = 0;
        while (len < MAX_BUFFER_SIZE) {
            // Caps the last chunk so that the total never passes MAX_BUFFER_SIZE.
            int blocksize = Math.min(capacity, MAX_BUFFER_SIZE - len);
            byte[] bytes = new byte[blocksize];
            buffer.add(bytes);
            int n = 0;
            // read may return fewer bytes than asked, so the chunk is refilled until it is full; a
            // partly filled last chunk is trimmed by concatChunks using len.
            while (n < blocksize) {
                int count = input.read(bytes, n, blocksize - n);
                if (count == -1) {
                    return concatChunks(buffer, len);
                }
                n += count;
                len += count;
            }
            // Quadruple small buffers, double larger ones, saturating on overflow
            long next = (long) capacity * (capacity < 4096 ? 4 : 2);
            if (next > Integer.MAX_VALUE) {
                capacity = Integer.MAX_VALUE;
            } else if (next < Integer.MIN_VALUE) {
                capacity = Integer.MIN_VALUE;
            } else {
                capacity = (int) next;
            }
        }
        // The outer loop only ends once len reaches MAX_BUFFER_SIZE, so one more byte means the
        // data can't fit in a Java array.
        if (input.read() != -1) {
            throw new OutOfMemoryError("input is too large to fit in a byte array");
        }
        return concatChunks(buffer, MAX_BUFFER_SIZE);
    }

    /**
     * Joins queued chunks into one array of exactly maxLen bytes in queue order, removing each
     * chunk it uses. Example: len 300 with chunks of 128 and 512 copies the first chunk into a
     * 300-byte array, then 172 bytes of the second at index 128. When maxLen is below the first
     * chunk's length, the copy truncates, offset goes negative and the loop is skipped; len 0
     * yields an empty array.
     */
    public static byte[] concatChunks(ArrayDeque<byte[]> queue, int maxLen) {
        if (queue.isEmpty()) {
            return new byte[0];
        }
        byte[] firstBuffer = queue.remove();
        // A single chunk of exactly the right size is returned without copying.
        if (firstBuffer.length == maxLen) {
            return firstBuffer;
        }
        byte[] result = Arrays.copyOf(firstBuffer, maxLen);
        int offset = result.length - firstBuffer.length;
        // Precondition: the queue holds at least maxLen bytes in total, or remove throws
        // NoSuchElementException.
        while (offset > 0) {
            byte[] buffer = queue.remove();
            int copy = Math.min(offset, buffer.length);
            System.arraycopy(buffer, 0, result, result.length - offset, copy);
            offset -= copy;
        }
        return result;
    }

    /**
     * XORs the 16 bytes in[offset..offset+15] into out[0..15] in place, four bytes per step; in
     * needs at least offset+16 bytes and out at least 16.
     */
    public static void xorBlock(int offset, byte[] out, byte[] in) {
        for (int i = 0; i < 16; i += 4) {
            out[i] ^= in[offset + i];
            out[i + 1] ^= in[offset + i + 1];
            out[i + 2] ^= in[offset + i + 2];
            out[i + 3] ^= in[offset + i + 3];
        }
    }

    /**
     * Wraps the throwable as a failed result after the intrinsic check has rejected a null
     * argument.
     */
    public static final ResultFailure toFailure(Throwable throwable) {
        KotlinIntrinsics.checkNotNullParameter(throwable, "exception");
        return new ResultFailure(throwable);
    }

    /**
     * Same as xorBlock with offset 0: a[0..15] ^= b[0..15], and b is left unchanged.
     */
    public static void xorBlocks(byte[] a, byte[] b) {
        for (int i = 0; i < 16; i += 4) {
            a[i] ^= b[i];
            a[i + 1] ^= b[i + 1];
            a[i + 2] ^= b[i + 2];
            a[i + 3] ^= b[i + 3];
        }
    }

    /**
     * Only the first count slots are checked, so later nulls pass; the message names the first
     * null index, e.g. "at index 2".
     */
    public static void requireNonNullElements(Object[] elements, int count) {
        for (int index = 0; index < count; index++) {
            if (elements[index] == null) {
                throw new NullPointerException("at index " + index);
            }
        }
    }

    // Checks that every interface has one provider (unless it is a set) and that there are no dependency cycles.
    public static void validateGraph(ArrayList<ComponentDefinition> components) {
        // Keys pair an interface with a set flag, so a set provider and a single provider of the
        // same interface fall under different keys and don't clash.
        Map<DependencyKey, Set<ComponentNode>> keyToDefinitions = new HashMap<>(components.size());
        // Part 1: Build the graph, one node at a time.
        for (ComponentDefinition component : components) {
            ComponentNode node = new ComponentNode(component);
            for (InterfaceKeys iface : component.providedInterfaces) {
                // Any non-zero type marks the component as contributing to a set, which lets
                // several providers share the key.
                boolean isSet = component.type != 0;
                DependencyKey key = new DependencyKey(iface, isSet);
                if (!keyToDefinitions.containsKey(key)) {
                    keyToDefinitions.put(key, new HashSet<>());
                }
                Set<ComponentNode> nodes = keyToDefinitions.get(key);
                // For a non-set key, a second provider fails here, and the exception names the
                // interface.
                if (!nodes.isEmpty() && !isSet) {
                    throw new IllegalArgumentException(
                            "Multiple components provide " + iface + ".");
                }
                nodes.add(node);
            }

        }
        // Part 2: Link each node with the providers of its directly injected dependencies.
        for (Set<ComponentNode> nodes : keyToDefinitions.values()) {
            for (ComponentNode node : nodes) {
                for (Dependency dep : node.component.dependencies) {
                    if (dep.injection == 0) { // direct injection only
                        boolean isSet = dep.type == 2; // set dependency
                        Set<ComponentNode> dependencies = keyToDefinitions.get(new DependencyKey(dep.anInterface, isSet));
                        // A dependency that has no provider is skipped, so this check doesn't
                        // report it.
                        if (dependencies == null) {
                            continue;
                        }
                        // Edges are stored in both directions: dependencies for walking down, and
                        // dependents for counting incoming edges.
                        for (ComponentNode child : dependencies) {
                            node.dependencies.add(child);
                            child.dependents.add(node);
                        }
                    }
                }
            }
        }
        // Part 3: Validate that there are no reference cycles.
        int visited = 0;
        // Kahn-style peeling: nodes that nobody depends on are removed one at a time, and each
        // removal drops one incoming edge from each of that node's dependencies. A cycle keeps its
        // nodes' dependents non-empty, so they are never visited. A node that provides several
        // interfaces sits in several sets but is counted once here.
        HashSet<ComponentNode> allNodes = new HashSet<>();
        for (Set<ComponentNode> nodes : keyToDefinitions.values()) {
            allNodes.addAll(nodes);
        }
        HashSet<ComponentNode> roots = new HashSet<>();
        for (ComponentNode node : allNodes) {
            if (node.dependents.isEmpty()) {
                roots.add(node);
            }
        }
        while (!roots.isEmpty()) {
            ComponentNode root = roots.iterator().next();
            roots.remove(root);
            visited++;

            for (ComponentNode child : root.dependencies) {
                // Removing the edge here is what lets the report below find cycle members by the
                // dependents they still have.
                child.dependents.remove(root);
                if (child.dependents.isEmpty()) {
                    roots.add(child);
                }
            }
        }
        if (visited == components.size()) {
            return;
        }
        List<ComponentDefinition> cycleComponents = new ArrayList<>();
        for (ComponentNode node : allNodes) {
            // Nodes that still have both an incoming and an outgoing edge are reported. If A
            // depends on B and B on A, neither is ever a root, visited stays 0, and both are
            // listed.
            if (!node.dependents.isEmpty() && !node.dependencies.isEmpty()) {
                cycleComponents.add(node.component);
            }
        }
        throw new DependencyCycleException("Dependency cycle detected: " + Arrays.toString(cycleComponents.toArray()));
    }

    /**
     * Each operand is split into four lanes holding the bits whose index is 0, 1, 2 or 3 mod 4.
     * Result lane i XORs the lane products whose index sum is i mod 4 (e.g. lane 1 is x0y1, x1y0,
     * x2y3, x3y2), and masking keeps only that lane's bits, which gives the low 64 bits of the
     * carryless product.
     */
    public static long carrylessMultiply(long x, long y) {
        long x0 = x & 0x1111111111111111L, x1 = x & 0x2222222222222222L;
        long x2 = x & 0x4444444444444444L, x3 = x & 0x8888888888888888L;
        long y0 = y & 0x1111111111111111L, y1 = y & 0x2222222222222222L;
        long y2 = y & 0x4444444444444444L, y3 = y & 0x8888888888888888L;
        return ((x0 * y0) ^ (x1 * y3) ^ (x2 * y2) ^ (x3 * y1)) & 0x1111111111111111L
                | ((x0 * y1) ^ (x1 * y0) ^ (x2 * y3) ^ (x3 * y2)) & 0x2222222222222222L
                | ((x0 * y2) ^ (x1 * y1) ^ (x2 * y0) ^ (x3 * y3)) & 0x4444444444444444L
                | ((x0 * y3) ^ (x1 * y2) ^ (x2 * y1) ^ (x3 * y0)) & 0x8888888888888888L;
    }

    // Multiplies x by y in GF(2^128) and stores the product in x.
    public static void gfMultiply128(long[] x, long[] y) {
        // Each array holds one 128-bit element as two longs; only x is overwritten, and y is only
        // read.
        long x0 = x[0], x1 = x[1],
                y0 = y[0], y1 = y[1];

        // Bit-reversed copies of the inputs.
        long x0r = Long.reverse(x0);
        long x1r = Long.reverse(x1);
        long y0r = Long.reverse(y0);
        long y1r = Long.reverse(y1);

        // One level of Karatsuba: low, high and middle carryless products.
        long z0h = Long.reverse(carrylessMultiply(x0r, y0r));
        // For a 64-bit product P, z0h is P >>> 63, taken from the reversed operands, and z0l is P
        // shifted left by one, so together they form the 128-bit value P << 1; the other pairs are
        // built the same way.
        long z0l = carrylessMultiply(x0, y0) << 1;
        long z2h = Long.reverse(carrylessMultiply(x1r, y1r));
        long z2 = carrylessMultiply(x1, y1);
        long z2l = z2 << 1;
        // Karatsuba middle term: (x0^x1)(y0^y1) holds the low and high products as well, and
        // XORing z0 and z2 pieces into z1l and x[1] removes them, which saves a fourth multiply.
        long z1h = Long.reverse(carrylessMultiply(x0r ^ x1r, y0r ^ y1r));
        long z1l = carrylessMultiply(x0 ^ x1, y0 ^ y1) << 1 ^ (z2h ^ z0l ^ z2l) ^ (z2 << 63 ^ z2 << 58);

        // Reduce the double-width product back to 128 bits.
        x[0] = z0h ^ (z1l >>> 2 ^ (z1l >>> 1 ^ z1l) ^ z1l >>> 7);
        // The shift amounts 1, 2 and 7, with their 64-bit complements 63, 62 and 57, correspond to
        // the x, x^2 and x^7 terms of x^128 + x^7 + x^2 + x + 1, by which the upper half is folded
        // back onto the lower.
        x[1] = z1l << 57 ^ (z1l << 63 ^ z1l << 62)
                ^ (z1h ^ (z0l ^ z0h ^ z2h) ^ (z2l ^ z2l >>> 1 ^ z2l >>> 2 ^ z2l >>> 7));
    }

    // Turns a connection failure into a message for the user.
    public static String describeError(Exception ex) {
        // Checks run in this order and the first match wins, so an exception whose type extends an
        // earlier one gets the earlier text; ConnectException and NoRouteToHostException are
        // sibling SocketExceptions, so each keeps its own text.
        if (ex instanceof AdbException) {
            return "Is phone ki ADB identity board par authorized nahi hai. Board ki Pair with pairing code screen se ek baar pair karein. Pairing port aur main connection port alag hain.";
        }
        if (ex instanceof AuthRejectedException) {
            return "Board ne is phone ki authorization reject ki. Current connection port aur trusted-phone pairing check karein.";
        }
        if (ex instanceof ConnectException) {
            return "Is IP:port ne ADB connection accept nahi kiya. Closed/stale port ya debugging service unavailable ho sakti hai. Board ke MAIN Wireless debugging page ka current port lein; saved port guarantee nahi hai.";
        }
        if (ex instanceof NoRouteToHostException) {
            return "Board tak network route nahi mila. Same Wi-Fi, guest-network isolation aur current IP check karein.";
        }
        if (ex instanceof SocketTimeoutException) {
            return "Board ne time par reply nahi diya. Network, current port aur board ke Allow prompt ko check karein.";
        }
        if (ex instanceof SSLException) {
            return "ADB secure connection/TLS handshake fail hua. Current wireless port aur pairing verify karein.";
        }
        if (ex instanceof SecurityException) {
            return "Identity/policy safety check ruka: " + ex.getMessage();
        }
        // The fallback never returns null: an exception without a message yields its simple class
        // name, e.g. "EOFException".
        return ex.getMessage() != null ? ex.getMessage() : ex.getClass().getSimpleName();
    }

    /**
     * Returns one of four fixed strings. Only the first admin=...,DeviceOwner entry is judged, and
     * it counts as ours only when it equals one of two spellings of the same receiver, the short
     * package/.Class form or the fully qualified one. Any other admin gives "other", and output
     * without the pattern gives "unknown".
     */
    public static String classifyDeviceOwner(String output) {
        // The comparison is made after trimming, so surrounding whitespace or a trailing newline
        // still counts as having no owners.
        if (output.trim().equals("no owners")) {
            return "none";
        }
        Matcher match = Pattern.compile(
                "admin=([^,\\s]+),DeviceOwner").matcher(output);
        if (!match.find()) {
            return "unknown";
        }
        String admin = match.group(1);
        return (admin.equals("com.example.tv_block/.MyDeviceAdminReceiver")
                || admin.equals("com.example.tv_block/com.example.tv_block.MyDeviceAdminReceiver"))
                ? "ours" : "other";
    }

    public static void verifyInstalledVersion(String dumpsysOutput) {
        // Both fields must match as whole tokens: \b blocks a longer key that ends in versionName,
        // quoting keeps the dot literal, and (?:\s|$) rejects 1.190 or 1.19.1. Without MULTILINE,
        // $ only matches at the end of input.
        final boolean hasName = dumpsysOutput != null && Pattern.compile(
                        "\\bversionName=" + Pattern.quote("1.19") + "(?:\\s|$)")
                .matcher(dumpsysOutput).find();
        final boolean hasCode = dumpsysOutput != null && Pattern.compile(
                        "\\bversionCode=20(?:\\s|$)")
                .matcher(dumpsysOutput).find();
        // Null output fails both checks and lands here instead of causing a NullPointerException.
        if (!hasName || !hasCode) {
            throw new IllegalArgumentException(
                    "Installed v1.19 version verify nahi hua");
        }
    }

    /**
     * Accepts version codes 7 to 20 inclusive and judges only the first versionCode token found.
     */
    public static void checkVersionCodeRange(String dumpsysOutput) {
        Matcher m = Pattern.compile("\\bversionCode=(\\d+)(?:\\s|$)")
                .matcher(dumpsysOutput);
        if (!m.find()) {
            throw new IllegalArgumentException(
                    "Installed Obsarel version verify nahi hua; setup roka gaya");
        }
        // Digits too long for an int make parseInt throw NumberFormatException, which is an
        // IllegalArgumentException, so callers that catch that type still catch it.
        int code = Integer.parseInt(m.group(1));
        if (code < 7) {
            throw new IllegalArgumentException(
                    "Purane signing key wala board app pehle se installed hai. Naya "
                            + "v1.19 uske upar update nahi hoga. "
                            + "Purane Setup v1.1 aur migration guide ka use karein; yeh tool "
                            + "app ko zabardasti uninstall/reset nahi karega.");
        }
        if (code > 20) {
            throw new IllegalArgumentException(
                    "Board par is tool se naya version hai. Compatible naya setup "
                            + "tool use karein; downgrade roka gaya.");
        }
    }

    /**
     * Exact, case-sensitive match; the literals are the receivers, so a null action gets this
     * exception rather than a NullPointerException.
     */
    public static void validateResetAction(String action) {
        if (!"status".equals(action)
                && !"disable".equals(action) && !"enable".equals(action)) {
            throw new IllegalArgumentException("Unsupported factory reset policy action");
        }
    }

    /**
     * Sets TLS context, if it isn't already set.
     * @return TLSv1.3 context from the bundled Conscrypt provider if it can be loaded, else from the platform.
     * @throws NoSuchAlgorithmException when TLSv1.3 is missing, or Conscrypt can't be loaded below Android 10
     * @throws KeyManagementException when the context can't be initialised
     */
    public static SSLContext createTlsContext(AdbCredentials credentials)
            throws KeyManagementException, NoSuchAlgorithmException {
        // Later calls return the cached context and never look at their credentials.
        if (tlsContext != null) return tlsContext;
        try {
            // Any failure to load or construct the bundled provider, even an Error such as
            // NoClassDefFoundError, is caught as a Throwable below and leads to the platform path.
            tlsContext = SSLContext.getInstance("TLSv1.3",
                    OpenSSLProvider.class.getDeclaredConstructor().newInstance());
            usingConscrypt = true;
        } catch (NoSuchAlgorithmException tlsContextEx) {
            throw tlsContextEx;
        } catch (Throwable conscryptEx) {
            // Below Android 10 (API 29) the platform path is refused, and tlsContext stays null.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                throw new NoSuchAlgorithmException("TLSv1.3 isn't supported on your platform. Use custom Conscrypt library instead.");
            }
            tlsContext = SSLContext.getInstance("TLSv1.3");
            usingConscrypt = false;
        }
        System.out.println("Using " + (usingConscrypt ? "custom" : "default") + " TLSv1.3 provider...");
        // The key manager presents the given credentials and the trust manager judges the peer's
        // certificate; init runs only on the call that creates the context.
        tlsContext.init(new KeyManager[]{new AdbKeyManager(credentials)}, new X509TrustManager[]{new AdbTrustManager()}, new SecureRandom());
        return tlsContext;
    }

    // Spreads the bits of a over two words, every value bit landing on an odd position.
    public static void spreadBits(long a, long[] b, int offset) {
        long x = UiHelper.deltaSwap(UiHelper.deltaSwap(UiHelper.deltaSwap(UiHelper.deltaSwap(UiHelper.deltaSwap(
                a, 0x00000000FFFF0000L, 16), 0x0000FF000000FF00L, 8), 0x00F000F000F000F0L, 4),
                0x0C0C0C0C0C0C0C0CL, 2), 0x2222222222222222L, 1);
        // 0xAAAA... selects bits 1, 3, 5 ... 63, so b[offset] keeps the odd bits of x in place and
        // b[offset + 1] gets the even bits of x moved up by one; b needs room at offset + 1.
        b[offset] = x & 0xAAAAAAAAAAAAAAAAL;
        b[offset + 1] = (x << 1) & 0xAAAAAAAAAAAAAAAAL;
    }

    /**
     * Closes in the manner of try-with-resources. With a pending cause, a close failure is passed
     * to UiHelper.addSuppressed with that cause and swallowed, so the original stays primary.
     * Without a cause, the close failure propagates, rethrown undeclared. A null closeable does
     * nothing.
     */
    public static final void closeSafely(Closeable closeable, Throwable cause) {
        try {
            if (closeable == null) {
                return;
            }
            if (cause != null) {
                try {
                    closeable.close();
                } catch (Throwable e) {
                    UiHelper.addSuppressed(cause, e);
                }
            } else {
                closeable.close();
            }
        } catch (Throwable undeclared) {
            throw sneakyThrow(undeclared);
        }
    }

    /**
     * Removing the only key a single element holds leaves the empty context; any other key leaves
     * the element unchanged.
     */
    public static TaskContext minusKey(TaskContextElement element, TaskContextKey key) {
        KotlinIntrinsics.checkNotNullParameter(key, "key");
        if (KotlinIntrinsics.areEqual(element.getKey(), key)) {
            return CoroutineDefaults.EMPTY;
        }
        return element;
    }

    /**
     * A single element answers only for its own key and returns null for any other.
     */
    public static TaskContextElement getContextAtKey(TaskContextElement element, TaskContextKey key) {
        KotlinIntrinsics.checkNotNullParameter(key, "key");
        if (!KotlinIntrinsics.areEqual(element.getKey(), key)) {
            return null;
        }
        return element;
    }

    public static TaskContext withContext(TaskContextElement element, TaskContext context) {
        KotlinIntrinsics.checkNotNullParameter(context, "context");
        return UiHelper.mergeContext(element, context);
    }

    /**
     * Type erasure makes the cast to T a no-op, so any throwable, checked or not, leaves here
     * undeclared. The method never returns; its RuntimeException return type only lets callers
     * write throw sneakyThrow(e) to end a branch.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    /**
     * Primitive classes map to their wrappers, e.g. int to Integer.class and void to Void.class,
     * and any other class comes back unchanged. The type must be a JavaClassHolder or the cast
     * throws ClassCastException.
     */
    public static final Class boxedClass(KotlinTypeRef type) {
        KotlinIntrinsics.checkNotNullParameter(type, "<this>");
        Class<?> javaClass = ((JavaClassHolder) type).getJavaClass();
        if (javaClass.isPrimitive()) {
            String name = javaClass.getName();
            switch (name) {
                case "double": javaClass = Double.class; break;
                case "int": javaClass = Integer.class; break;
                case "byte": javaClass = Byte.class; break;
                case "char": javaClass = Character.class; break;
                case "void": javaClass = Void.class; break;
                case "long": javaClass = Long.class; break;
                case "boolean": javaClass = Boolean.class; break;
                case "float": javaClass = Float.class; break;
                case "short": javaClass = Short.class; break;
            }
        }
        return javaClass;
    }

    /**
     * Key and tag behave the same: each returns a new PreferenceKey for the name after a non-null
     * check.
     */
    public static final PreferenceKey Key(String name) {
        KotlinIntrinsics.checkNotNullParameter(name, "name");
        return new PreferenceKey(name);
    }

    public static final PreferenceKey tag(String name) {
        KotlinIntrinsics.checkNotNullParameter(name, "name");
        return new PreferenceKey(name);
    }

    /**
     * Falls back to the given context when it has no application context; MODE_PRIVATE limits the
     * fixed preferences file to this app.
     */
    public static SharedPreferences getMessagingPrefs(Context context) {
        Context target = context.getApplicationContext();
        return (target != null ? target : context)
                .getSharedPreferences("com.google.firebase.messaging", Context.MODE_PRIVATE);
    }

    /**
     * Returns normally for any value that isn't a ResultFailure, null included; for a failure it
     * throws the stored exception, checked or not.
     */
    public static final void unwrapFailure(Object obj) {
        try {
            if (obj instanceof ResultFailure) {
                throw ((ResultFailure) obj).exception;
            }
        } catch (Throwable undeclared) {
            throw sneakyThrow(undeclared);
        }
    }

    public static String validateLocalIp(String input) {
        String ip = input.trim();
        // Limit -1 keeps trailing empty parts, so "1.2.3.4." splits into five parts and fails the
        // count, and "1.2.3." keeps an empty fourth part that fails the pattern.
        String[] parts = ip.split("\\.", -1);
        if (parts.length != 4) {
            throw new IllegalArgumentException("Board ka local IPv4 address likhiye, jaise 192.168.1.26");
        }
        int[] values = new int[4];
        for (int i = 0; i < 4; i++) {
            // The pattern forbids leading zeros and allows at most three digits, so parseInt can't
            // overflow; values 256 to 999 are caught next.
            if (!parts[i].matches("0|[1-9][0-9]{0,2}")) {
                throw new IllegalArgumentException("IP address sahi nahi hai");
            }
            values[i] = Integer.parseInt(parts[i]);
            if (values[i] > 255) {
                throw new IllegalArgumentException("IP address sahi nahi hai");
            }
        }
        boolean private10 = values[0] == 10;
        boolean private172 = values[0] == 172 && values[1] >= 16 && values[1] <= 31;
        boolean private192 = values[0] == 192 && values[1] == 168;
        boolean linkLocal = values[0] == 169 && values[1] == 254;
        if (!private10 && !private172 && !private192 && !linkLocal) {
            throw new IllegalArgumentException("Sirf board ke local network IP se connect karein");
        }
        if (values[3] == 0 || values[3] == 255) {
            throw new IllegalArgumentException("Sirf board ke local network IP se connect karein");
        }
        return ip;
    }

    public static int parsePort(String value) {
        // With at most five digits, parseInt stays within int range; a sign such as "+80" fails
        // here, while "70000" and "0" pass the pattern and fail the range check.
        if (!value.trim().matches("[0-9]{1,5}")) {
            throw new IllegalArgumentException("Port number 1 se 65535 ke beech likhiye");
        }
        int port = Integer.parseInt(value.trim());
        if (port < 1 || port > 65535) {
            throw new IllegalArgumentException("Port number 1 se 65535 ke beech hona chahiye");
        }
        return port;
    }

    public abstract void writeFrame(int offset, int length, byte[] data) throws IOException;

    public abstract String readResponse(int index, int size, byte[] data) throws InvalidProtocolBufferException;

    public abstract int writeChunk(String text, byte[] out, int offset, int length);

    // Runs block right away in the caller's thread and completes scope with its result.
    public static final Object runSuspend(ScopedTask scope, ScopedTask receiver, BiBlock block) {
        // Returns the suspension marker when block suspends or when the scope still waits for
        // children; otherwise it returns the unwrapped final state or throws the failure's cause.
        // A throwable from block other than DispatchFailure becomes the result instead of being
        // thrown at once.
        try {
            TaskContinuation continuation = scope.continuation;
            Object result;
            try {
                TypeChecks.requireFunctionArity(2, block);
                result = block.invoke(receiver, scope);
            } catch (DispatchFailure failure) {
                Throwable cause = failure.originalCause;
                scope.finishWithFailure(new FailedCompletion(cause, false));
                throw DebugFlags.RECOVER_STACK_TRACES && continuation instanceof StackFrame
                        ? StackTraces.recover(cause, (StackFrame) continuation) : cause;
            } catch (Throwable e) {
                result = new FailedCompletion(e, false);
            }
            Object outcome = SuspendMarker.COROUTINE_SUSPENDED;
            // When block returned the marker, nothing completes here and the marker goes back to
            // the caller.
            if (result != outcome) {
                Object state = scope.tryCompleteWith(result);
                // WAITING_CHILDREN leaves outcome as the marker, so the caller treats the scope as
                // still running.
                if (state != JobStates.WAITING_CHILDREN) {
                    scope.onUndispatchedCompletion();
                    if (state instanceof FailedCompletion) {
                        Throwable cause = ((FailedCompletion) state).cause;
                        throw DebugFlags.RECOVER_STACK_TRACES && continuation instanceof StackFrame
                                ? StackTraces.recover(cause, (StackFrame) continuation) : cause;
                    }
                    outcome = JobStates.unwrapState(state);
                }
            }
            return outcome;
        } catch (Throwable undeclared) {
            throw sneakyThrow(undeclared);
        }
    }
}
