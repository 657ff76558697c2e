/*
 * Computes the SPAKE2 exchange with plain BigInteger arithmetic on twisted Edwards points mod P.
 * generateMessage must run first: it picks the random scalar, hashes the password, and keeps both
 * along with its own message. processMessage then uses that state to strip the peer's mask and
 * hash the transcript. The static helpers do the curve work: add and multiply for points, encode
 * and decode for the 32-byte compressed form, and littleEndian for reading bytes as a scalar.
 */
package adb;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

/**
 * SPAKE2 over the Ed25519 group as ADB pairing runs it: the client (alice) masks with M, the board
 * (bob) with N, and the key is SHA-512 of the length-prefixed transcript. Points are affine (x, y).
 */
public final class Spake2 {
    static final BigInteger P = BigInteger.ONE.shiftLeft(255).subtract(BigInteger.valueOf(19));
    /**
     * D is -121665 / 121666 mod P, the curve's d.
     */
    static final BigInteger D = BigInteger.valueOf(-121665).multiply(BigInteger.valueOf(121666).modInverse(P)).mod(P);
    /**
     * Scalars below are reduced mod L. L is 5 mod 8, which the multiple-of-8 step in
     * generateMessage relies on.
     */
    static final BigInteger L = BigInteger.ONE.shiftLeft(252).add(new BigInteger("27742317777372353535851937790883648493"));
    /**
     * 2^((P-1)/4) mod P squares to -1, which decode uses to correct a square root.
     */
    static final BigInteger SQRT_M1 = BigInteger.TWO.modPow(P.subtract(BigInteger.ONE).shiftRight(2), P);
    /**
     * BASE is the point with y = 4/5 and even x, built by encoding y and then decoding it.
     */
    static final BigInteger[] BASE = decode(encodeY(BigInteger.valueOf(4).multiply(BigInteger.valueOf(5).modInverse(P)).mod(P)));
    static final BigInteger[] M = hashToPoint("edwards25519 point generation seed (M)");
    static final BigInteger[] N = hashToPoint("edwards25519 point generation seed (N)");

    public final boolean alice;
    private final byte[] myName;
    private final byte[] theirName;
    /**
     * Set by generateMessage and read by processMessage; calling processMessage first fails on the
     * null fields.
     */
    private BigInteger privateScalar;
    private BigInteger passwordScalar;
    private byte[] passwordHash;
    private byte[] myMessage;

    public Spake2(boolean alice, byte[] myName, byte[] theirName) {
        this.alice = alice;
        this.myName = myName;
        this.theirName = theirName;
    }

    public byte[] generateMessage(byte[] password) throws NoSuchAlgorithmException {
        byte[] random = new byte[64];
        new SecureRandom().nextBytes(random);
        // Multiples of 8 clear any small-order part of the peer's point.
        privateScalar = littleEndian(random).mod(L).shiftLeft(3);
        passwordHash = MessageDigest.getInstance("SHA-512").digest(password);
        BigInteger w = littleEndian(passwordHash).mod(L);
        // Adds L, 2L and 4L as bits 0, 1 and 2 are found set, which makes w a multiple of 8 with
        // the same value mod L. For example, w = 3 mod 8 becomes 3 + 5 = 8 after adding L, since L
        // is 5 mod 8.
        for (int bit = 0; bit < 3; bit++) {
            if (w.testBit(bit)) w = w.add(L.shiftLeft(bit));
        }
        passwordScalar = w;
        // The message is x·BASE + w·M for alice (w·N for bob), in the 32-byte compressed form.
        myMessage = encode(add(multiply(BASE, privateScalar), multiply(alice ? M : N, passwordScalar)));
        return myMessage;
    }

    /** The 64-byte shared key; a message that is not a point fails. */
    public byte[] processMessage(byte[] theirMessage) throws NoSuchAlgorithmException {
        BigInteger[] mask = multiply(alice ? N : M, passwordScalar);
        // Negating x negates an Edwards point, so this subtracts the peer's mask and leaves the
        // peer's x·BASE.
        BigInteger[] unmasked = add(decode(theirMessage), new BigInteger[]{P.subtract(mask[0]).mod(P), mask[1]});
        // Both sides reach the same product of the two private scalars times BASE here when the
        // passwords match.
        byte[] shared = encode(multiply(unmasked, privateScalar));
        MessageDigest transcript = MessageDigest.getInstance("SHA-512");
        // Alice's parts always come first, so both sides hash the same sequence.
        for (byte[] part : alice ? new byte[][]{myName, theirName, myMessage, theirMessage}
                : new byte[][]{theirName, myName, theirMessage, myMessage}) {
            withLength(transcript, part);
        }
        withLength(transcript, shared);
        withLength(transcript, passwordHash);
        return transcript.digest();
    }

    private static void withLength(MessageDigest digest, byte[] data) {
        // Each part is preceded by its length as an 8-byte little-endian integer.
        digest.update(ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(data.length).array());
        digest.update(data);
    }

    static BigInteger littleEndian(byte[] bytes) {
        // The extra leading zero byte keeps the BigInteger non-negative; e.g. {0x01, 0x02} becomes
        // 0x0201.
        byte[] reversed = new byte[bytes.length + 1];
        for (int i = 0; i < bytes.length; i++) reversed[bytes.length - i] = bytes[i];
        return new BigInteger(reversed);
    }

    static BigInteger[] add(BigInteger[] a, BigInteger[] b) {
        BigInteger xx = a[0].multiply(b[0]).mod(P);
        BigInteger yy = a[1].multiply(b[1]).mod(P);
        BigInteger dxy = D.multiply(xx).multiply(yy).mod(P);
        // Complete twisted Edwards addition with a = -1: x3 = (x1y2 + y1x2)/(1 + d·x1x2y1y2) and
        // y3 = (y1y2 + x1x2)/(1 - d·x1x2y1y2). The same formula doubles, as multiply relies on.
        BigInteger x = a[0].multiply(b[1]).add(a[1].multiply(b[0])).multiply(BigInteger.ONE.add(dxy).modInverse(P)).mod(P);
        BigInteger y = yy.add(xx).multiply(BigInteger.ONE.subtract(dxy).mod(P).modInverse(P)).mod(P);
        return new BigInteger[]{x, y};
    }

    static BigInteger[] multiply(BigInteger[] point, BigInteger scalar) {
        // Starts from the identity (0, 1) and doubles and adds from the top bit down; a zero
        // scalar gives the identity.
        BigInteger[] result = {BigInteger.ZERO, BigInteger.ONE};
        for (int i = scalar.bitLength() - 1; i >= 0; i--) {
            result = add(result, result);
            if (scalar.testBit(i)) result = add(result, point);
        }
        return result;
    }

    static byte[] encodeY(BigInteger y) {
        byte[] out = new byte[32];
        byte[] big = y.toByteArray();
        // Reverses the low 32 big-endian bytes into little-endian order; any sign byte that
        // toByteArray adds beyond 32 bytes is dropped.
        for (int i = 0; i < 32 && i < big.length; i++) out[i] = big[big.length - 1 - i];
        return out;
    }

    static byte[] encode(BigInteger[] point) {
        byte[] out = encodeY(point[1]);
        // The sign of x goes in the top bit of the last byte, which a y below P never uses.
        if (point[0].testBit(0)) out[31] |= (byte) 0x80;
        return out;
    }

    /** Decodes a compressed point; bytes that are not a point of the curve throw. */
    static BigInteger[] decode(byte[] encoded) {
        if (encoded.length != 32) throw new IllegalArgumentException("SPAKE2 message galat hai");
        // Bit 255 is the x sign and is cleared before y is used.
        BigInteger y = littleEndian(encoded).clearBit(255);
        BigInteger yy = y.multiply(y).mod(P);
        // u = (y^2 - 1)/(d·y^2 + 1), which must equal x^2 for a point on the curve.
        BigInteger u = yy.subtract(BigInteger.ONE).multiply(D.multiply(yy).add(BigInteger.ONE).modInverse(P)).mod(P);
        // The candidate root is u^((P+3)/8). If its square is -u, multiplying by SQRT_M1 corrects
        // it; if neither works, u has no root and the bytes are refused.
        BigInteger x = u.modPow(P.add(BigInteger.valueOf(3)).shiftRight(3), P);
        if (!x.multiply(x).subtract(u).mod(P).equals(BigInteger.ZERO)) x = x.multiply(SQRT_M1).mod(P);
        if (!x.multiply(x).subtract(u).mod(P).equals(BigInteger.ZERO)) throw new IllegalArgumentException("SPAKE2 message galat hai");
        // Picks the root whose low bit matches the sign bit.
        if (x.testBit(0) != ((encoded[31] & 0x80) != 0)) x = P.subtract(x).mod(P);
        return new BigInteger[]{x, y};
    }

    /** M and N: the first SHA-256 chain value of the seed that decodes as a point. */
    static BigInteger[] hashToPoint(String seed) {
        try {
            byte[] value = MessageDigest.getInstance("SHA-256").digest(seed.getBytes(StandardCharsets.US_ASCII));
            while (true) {
                try {
                    return decode(value);
                } catch (IllegalArgumentException notAPoint) {
                    // Rehashes the previous digest each time the bytes do not decode as a point.
                    value = MessageDigest.getInstance("SHA-256").digest(value);
                }
            }
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
