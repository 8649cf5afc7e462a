/*
 * Computes lowercase hex MD5 digests of strings and uses them for two license checks. md5Hex
 * resets the state, then update buffers input bytes and runs processBlock on each full 64-byte
 * block. finish then pads the message, appends the bit count and encodes the four state words into
 * digest. The hash fields belong to the instance and are reused by each call, so md5Hex and
 * computeSerial are synchronized. verifySerial matches part of a computed serial against a given
 * one and records a system property, and checkLicense only compares system properties with a
 * machine code, throwing IllegalStateException when they disagree.
 */
package com.lanbeno.util.support;

public class LicenseChecker
{
    /**
     * finish passes this table to update with padLen, so only the first padLen bytes are read, and
     * padLen is at most 64.
     */
    private final static byte[] padding = new byte[]
    {
    (byte) 0x80, 0, 0, 0, 0, 0, 0, 0,
    0, 0, 0, 0, 0, 0, 0, 0,
    0, 0, 0, 0, 0, 0, 0, 0,
    0, 0, 0, 0, 0, 0, 0, 0,
    0, 0, 0, 0, 0, 0, 0, 0,
    0, 0, 0, 0, 0, 0, 0, 0,
    0, 0, 0, 0, 0, 0, 0, 0,
    0, 0, 0, 0, 0, 0, 0, 0
    };

    // state (ABCD)
    private long[] state = new long[4];

    // number of bits, modulo 2^64 (lsb first)
    private long[] count = new long[2];

    // input buffer
    private byte[] buffer = new byte[64];

    // calculated digest
    private String hexDigest;

    /**
     * Filled by finish with the four state words, least significant byte first, and turned by
     * md5Hex into 32 hex characters.
     */
    private byte[] digest = new byte[16];

    /**
     * reset must run first because state and count keep their values from the previous call. A
     * null input throws NullPointerException.
     */
    protected synchronized String md5Hex(String input)
    {
        reset();
        update(input.getBytes(), input.length());
        finish();
        hexDigest = "";
        for (int i = 0; i < 16; i++)
        {
            hexDigest += byteToHex(digest[i]);
        }
        return hexDigest;
    }

    protected LicenseChecker()
    {
        reset();
    }

    /**
     * Only the count and state are reset, not buffer: the count alone decides how many buffered
     * bytes are valid, so stale buffer bytes are never read.
     */
    private void reset()
    {
        count[0] = 0L;
        count[1] = 0L;

        // initialize magic constants.
        state[0] = 0x67452301L;
        state[1] = 0xefcdab89L;
        state[2] = 0x98badcfeL;
        state[3] = 0x10325476L;
    }

    /**
     * For each bit, takes c where b has a 1 and d where b has a 0.
     */
    private long roundF(long b, long c, long d)
    {
        return (b & c) | (~b & d);
    }

    /**
     * For each bit, takes b where d has a 1 and c where d has a 0.
     */
    private long roundG(long b, long c, long d)
    {
        return (b & d) | (c & ~d);
    }

    /**
     * Bitwise parity of the three inputs.
     */
    private long roundH(long b, long c, long d)
    {
        return b ^ c ^ d;
    }

    /**
     * Because these work on longs, ~ also sets bits above bit 31; the transform methods drop those
     * bits when they cast to int before rotating.
     */
    private long roundI(long b, long c, long d)
    {
        return c ^ (b | ~d);
    }

    /**
     * Adds the round value, message word and constant to a, rotates the low 32 bits left by s
     * through int casts, then adds b. Example: with s = 7, the int 0x80000000 becomes 0x00000040.
     * Bits above bit 31 may remain in the long result, but later int casts and encodeLongs read
     * only bits 0 to 31.
     */
    private long transformF(long a, long b, long c, long d, long x, long s, long ac)
    {
        a += roundF(b, c, d) + x + ac;
        a = ((int) a << (int) s) | ((int) a >>> (int) (32 - s));
        a += b;
        return a;
    }

    /**
     * Same steps as transformF, using roundG.
     */
    private long transformG(long a, long b, long c, long d, long x, long s, long ac)
    {
        a += roundG(b, c, d) + x + ac;
        a = ((int) a << (int) s) | ((int) a >>> (int) (32 - s));
        a += b;
        return a;
    }

    /**
     * Same steps as transformF, using roundH.
     */
    private long transformH(long a, long b, long c, long d, long x, long s, long ac)
    {
        a += roundH(b, c, d) + x + ac;
        a = ((int) a << (int) s) | ((int) a >>> (int) (32 - s));
        a += b;
        return a;
    }

    /**
     * Same steps as transformF, using roundI.
     */
    private long transformI(long a, long b, long c, long d, long x, long s, long ac)
    {
        a += roundI(b, c, d) + x + ac;
        a = ((int) a << (int) s) | ((int) a >>> (int) (32 - s));
        a += b;
        return a;
    }

    /**
     * index is the number of bytes already in buffer: count holds bits, so >>> 3 gives bytes and &
     * 0x3F keeps them modulo 64. Example: index 6 and len 100 give partLen 58. The buffer is
     * filled with 58 bytes and processed, no further full block fits, and the last 42 bytes are
     * stored at buffer offset 0.
     */
    private void update(byte[] input, int len)
    {
        byte[] block = new byte[64];
        int index = (int)(count[0] >>> 3) & 0x3F;
        // Adds len in bits to the low counter; if the sum comes out smaller than what was added,
        // it wrapped and one is carried into count[1].
        if ((count[0] += (len << 3)) < (len << 3))
        {
            count[1]++;
        }
        // len >>> 29 is the part of len * 8 above 32 bits, so it adds 0 for any len below 2^29.
        count[1] += (len >>> 29);

        int partLen = 64 - index;
        int i = 0;
        if (len >= partLen)
        {
            copyBytes(buffer, input, index, 0, partLen);
            processBlock(buffer);
            for (i = partLen; i + 63 < len; i += 64)
            {
                copyBytes(block, input, 0, i, 64);
                processBlock(block);
            }
            index = 0;
        }
        // When len is smaller than partLen, i is still 0 and the whole input is appended at index.
        copyBytes(buffer, input, index, i, len - i);
    }

    /**
     * Pads the message so its length is 56 modulo 64, then appends the 8-byte bit count, which
     * completes a final block for processBlock.
     */
    private void finish()
    {
        byte[] bits = new byte[8];
        // The bit count is captured before padding, because the update calls below add to count.
        encodeLongs(bits, count, 8);

        int index = (int) (count[0] >>> 3) & 0x3f;
        // Example: index 10 gives padLen 46, which reaches 56. Index 60 gives padLen 60, which
        // reaches 120 and wraps a full block, ending at 56 of the next one.
        int padLen = (index < 56) ? (56 - index) : (120 - index);
        update(padding, padLen);
        update(bits, 8);
        // After the 8 length bytes the buffer has been filled and processed, so state holds the
        // final values.
        encodeLongs(digest, state, 16);
    }

    private void copyBytes(byte[] dest, byte[] src, int destpos, int srcpos, int len)
    {
        for (int i = 0; i < len; i++)
        {
            dest[destpos + i] = src[srcpos + i];
        }
    }

    /**
     * Decodes the block into 16 little-endian words, runs four rounds of 16 steps, and rotates
     * which of a, b, c, d each step updates. The word index, shift and constant on every line are
     * fixed: changing any of them, or their order, changes the digest.
     */
    private void processBlock(byte[] block)
    {
        long a = state[0];
        long b = state[1];
        long c = state[2];
        long d = state[3];
        long[] x = new long[16];

        decodeBytes(x, block, 64);

        a = transformF(a, b, c, d, x[0], 7, 0xd76aa478L);
        d = transformF(d, a, b, c, x[1], 12, 0xe8c7b756L);
        c = transformF(c, d, a, b, x[2], 17, 0x242070dbL);
        b = transformF(b, c, d, a, x[3], 22, 0xc1bdceeeL);
        a = transformF(a, b, c, d, x[4], 7, 0xf57c0fafL);
        d = transformF(d, a, b, c, x[5], 12, 0x4787c62aL);
        c = transformF(c, d, a, b, x[6], 17, 0xa8304613L);
        b = transformF(b, c, d, a, x[7], 22, 0xfd469501L);
        a = transformF(a, b, c, d, x[8], 7, 0x698098d8L);
        d = transformF(d, a, b, c, x[9], 12, 0x8b44f7afL);
        c = transformF(c, d, a, b, x[10], 17, 0xffff5bb1L);
        b = transformF(b, c, d, a, x[11], 22, 0x895cd7beL);
        a = transformF(a, b, c, d, x[12], 7, 0x6b901122L);
        d = transformF(d, a, b, c, x[13], 12, 0xfd987193L);
        c = transformF(c, d, a, b, x[14], 17, 0xa679438eL);
        b = transformF(b, c, d, a, x[15], 22, 0x49b40821L);

        // The second round reads words starting at 1 and stepping by 5 modulo 16.
        a = transformG(a, b, c, d, x[1], 5, 0xf61e2562L);
        d = transformG(d, a, b, c, x[6], 9, 0xc040b340L);
        c = transformG(c, d, a, b, x[11], 14, 0x265e5a51L);
        b = transformG(b, c, d, a, x[0], 20, 0xe9b6c7aaL);
        a = transformG(a, b, c, d, x[5], 5, 0xd62f105dL);
        d = transformG(d, a, b, c, x[10], 9, 0x2441453L);
        c = transformG(c, d, a, b, x[15], 14, 0xd8a1e681L);
        b = transformG(b, c, d, a, x[4], 20, 0xe7d3fbc8L);
        a = transformG(a, b, c, d, x[9], 5, 0x21e1cde6L);
        d = transformG(d, a, b, c, x[14], 9, 0xc33707d6L);
        c = transformG(c, d, a, b, x[3], 14, 0xf4d50d87L);
        b = transformG(b, c, d, a, x[8], 20, 0x455a14edL);
        a = transformG(a, b, c, d, x[13], 5, 0xa9e3e905L);
        d = transformG(d, a, b, c, x[2], 9, 0xfcefa3f8L);
        c = transformG(c, d, a, b, x[7], 14, 0x676f02d9L);
        b = transformG(b, c, d, a, x[12], 20, 0x8d2a4c8aL);

        // The third round reads words starting at 5 and stepping by 3 modulo 16.
        a = transformH(a, b, c, d, x[5], 4, 0xfffa3942L);
        d = transformH(d, a, b, c, x[8], 11, 0x8771f681L);
        c = transformH(c, d, a, b, x[11], 16, 0x6d9d6122L);
        b = transformH(b, c, d, a, x[14], 23, 0xfde5380cL);
        a = transformH(a, b, c, d, x[1], 4, 0xa4beea44L);
        d = transformH(d, a, b, c, x[4], 11, 0x4bdecfa9L);
        c = transformH(c, d, a, b, x[7], 16, 0xf6bb4b60L);
        b = transformH(b, c, d, a, x[10], 23, 0xbebfbc70L);
        a = transformH(a, b, c, d, x[13], 4, 0x289b7ec6L);
        d = transformH(d, a, b, c, x[0], 11, 0xeaa127faL);
        c = transformH(c, d, a, b, x[3], 16, 0xd4ef3085L);
        b = transformH(b, c, d, a, x[6], 23, 0x4881d05L);
        a = transformH(a, b, c, d, x[9], 4, 0xd9d4d039L);
        d = transformH(d, a, b, c, x[12], 11, 0xe6db99e5L);
        c = transformH(c, d, a, b, x[15], 16, 0x1fa27cf8L);
        b = transformH(b, c, d, a, x[2], 23, 0xc4ac5665L);

        // The fourth round reads words starting at 0 and stepping by 7 modulo 16.
        a = transformI(a, b, c, d, x[0], 6, 0xf4292244L);
        d = transformI(d, a, b, c, x[7], 10, 0x432aff97L);
        c = transformI(c, d, a, b, x[14], 15, 0xab9423a7L);
        b = transformI(b, c, d, a, x[5], 21, 0xfc93a039L);
        a = transformI(a, b, c, d, x[12], 6, 0x655b59c3L);
        d = transformI(d, a, b, c, x[3], 10, 0x8f0ccc92L);
        c = transformI(c, d, a, b, x[10], 15, 0xffeff47dL);
        b = transformI(b, c, d, a, x[1], 21, 0x85845dd1L);
        a = transformI(a, b, c, d, x[8], 6, 0x6fa87e4fL);
        d = transformI(d, a, b, c, x[15], 10, 0xfe2ce6e0L);
        c = transformI(c, d, a, b, x[6], 15, 0xa3014314L);
        b = transformI(b, c, d, a, x[13], 21, 0x4e0811a1L);
        a = transformI(a, b, c, d, x[4], 6, 0xf7537e82L);
        d = transformI(d, a, b, c, x[11], 10, 0xbd3af235L);
        c = transformI(c, d, a, b, x[2], 15, 0x2ad7d2bbL);
        b = transformI(b, c, d, a, x[9], 21, 0xeb86d391L);

        // Adding into state instead of replacing it chains each block onto the result of the
        // blocks before it.
        state[0] += a;
        state[1] += b;
        state[2] += c;
        state[3] += d;
    }

    /**
     * Writes the low 32 bits of each long as four bytes, least significant first; len is a byte
     * count and must be a multiple of 4. Example: 0x12345678 becomes 78 56 34 12.
     */
    private void encodeLongs(byte[] dst, long[] src, int len)
    {
        for (int i = 0, j = 0; i < len; i+=4, j++)
        {
            dst[i] = (byte) (src[j] & 0xff);
            dst[i + 1] = (byte) ((src[j] >>> 8) & 0xff);
            dst[i + 2] = (byte) ((src[j] >>> 16) & 0xff);
            dst[i + 3] = (byte) ((src[j] >>> 24) & 0xff);
        }
    }

    /**
     * The inverse of encodeLongs. Example: bytes 78 56 34 12 become 0x12345678.
     */
    private void decodeBytes(long[] dst, byte[] src, int len)
    {
        for (int i = 0, j = 0; i < len; i+=4, j++)
        {
            dst[j] = toUnsigned(src[i]) |
                (toUnsigned(src[i + 1]) << 8) |
                (toUnsigned(src[i + 2]) << 16) |
                (toUnsigned(src[i + 3]) << 24);
        }
    }

    /**
     * Example: byte -1 becomes 255, so OR-ing the shifted bytes in decodeBytes does not fill the
     * high bits with ones.
     */
    private long toUnsigned(byte b)
    {
        return b < 0 ? b & 0xff : b;
    }


    /**
     * The high nibble is masked after the shift because a negative byte is sign-extended to int
     * first. Example: -1 gives "ff" and 10 gives "0a".
     */
    private String byteToHex(byte b)
    {
        char hex[] = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };
        char[] array = { hex[(b >>> 4) & 0x0F], hex[b & 0x0F] };
        return new String(array);
    }

    /**
     * Concatenates the six fields in order, with a fixed string between the third and fourth, and
     * hashes the result. A null field is appended as "null", and changing the field order changes
     * the serial.
     */
    protected synchronized String computeSerial(String linkManOrCompany, String linkUnit, String linkAddressOrDept,
        String linkTel, String linkEmail, String usungNumberOrPurchaseNumber)
    {
        return md5Hex(
            new StringBuffer()
            .append(linkManOrCompany)
            .append(linkUnit)
            .append(linkAddressOrDept)
            .append("examplevendor")
            .append(linkTel)
            .append(linkEmail)
            .append(usungNumberOrPurchaseNumber)
            .toString());
    }

    /**
     * The given serial has all dashes removed and is compared ignoring case, so dash placement
     * does not matter. A null serial never matches and leads to the exception. On a match,
     * linkManOrCompany is stored in the System.serialNo property.
     */
    public static void verifySerial(String serial, String linkManOrCompany,
        String linkUnit, String linkAddressOrDept,
        String linkTel, String linkEmail, String usungNumberOrPurchaseNumber)
    {
        LicenseChecker kit = new LicenseChecker();
        String calculatedSerial = kit.computeSerial(linkManOrCompany, linkUnit,
            linkAddressOrDept, linkTel, linkEmail, usungNumberOrPurchaseNumber);

        // Skips the first hex character and keeps the next 25 of the 32.
        calculatedSerial = calculatedSerial.substring(1, 26).toUpperCase();
        if (serial != null)
            serial = serial.replace("-", "");

        if (calculatedSerial.equalsIgnoreCase(serial))
        {
            System.setProperty("System.serialNo", linkManOrCompany); //序列号设置
            return;
        }
        throw new IllegalStateException("License invalid.");
    }

    /**
     * Passes only when System.OK is "true" and System.serialNo equals the machine code; otherwise
     * it throws. If System.OK is "true" but System.serialNo is unset, the equals call throws
     * NullPointerException.
     */
    public static void checkLicense(String serial)
    {
        if ("true".equals(System.getProperty("System.OK")))
        {
            if (System.getProperty("System.serialNo").equals(HostInfo.getMachineCode()))
            {
                return;
            }
        }
        throw new IllegalStateException("License invalid.");
    }
}
