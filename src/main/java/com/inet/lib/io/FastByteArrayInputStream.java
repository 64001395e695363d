package com.inet.lib.io;

import java.io.InputStream;

/**
 * Fast implementation of a ByteArrayInputStream that uses references to the original buffer instead of lock operations.
 *
 */
public class FastByteArrayInputStream extends InputStream {

    /**
     * Buffer that uses used for reading.
     */
    protected byte buf[];

    /**
     * The current buffer pos.
     */
    protected int pos;

    /**
     * The first buffer index not used.
     */
    protected int count;

    /**
     * An operation mark that states the default flow pos. Set to the streams created pos.
     */
    protected int mark = 0;

    /**
     * Constructs a new {@link FastByteArrayInputStream} object, reading the contents of the given byte array without
     * offset.
     *
     * @param buf The input buffer.
     */
    public FastByteArrayInputStream(byte buf[]) {
        // A null array throws NullPointerException here.
        this(buf, 0, buf.length);
    }

    /**
     * Constructs a new {@link FastByteArrayInputStream} object, reading the contents of the given byte array starting
     * from the given pos to an extend of up the given length.
     *
     * @param buf The input array.
     * @param pos The starting pos.
     * @param length The number of bytes.
     */
    public FastByteArrayInputStream(byte buf[], int pos, int length) {
        // The array is shared, not copied, so later changes to it are visible to the reader.
        this.buf = buf;
        this.pos = pos;
        // The end is clamped to the array length. With a 10-byte buffer, pos 4 and length 100,
        // count is 10 and 6 bytes are readable.
        count = Math.min(pos + length, buf.length);
        // The mark starts at the given offset, so reset() without mark() returns there and not to
        // 0.
        this.mark = pos;
    }

    /**
     * Read the next byte.
     *
     * @return the byte or <code>-1</code> if the end of the stream was reached.
     */
    @Override
    public int read() {
        // Masking maps a signed byte into 0..255, so -1 can only mean end of stream. The byte 0xFF
        // yields 255.
        return (pos < count) ? (buf[pos++] & 0xff) : -1;
    }

    /**
     * Reads a partial or full block of bytes.
     *
     * @param dst the array for storing the block of data, may not be <code>null</code>
     * @param offset start index for the filling process
     * @param length the number of bytes to read
     * @return the number of bytes read, or -1 if the end of the stream has been reached.
     */
    @Override
    public int read(byte dst[], int offset, int length) {
        // Comparing against dst.length - offset avoids int overflow of offset + length. A null dst
        // throws NullPointerException.
        if (offset < 0 || length < 0 || length > dst.length - offset) {
            throw new IndexOutOfBoundsException();
        }

        // The end check comes before the length check, so a zero-length read returns -1 at the end
        // and 0 otherwise.
        if (pos >= count) {
            return -1;
        }

        int avail = count - pos;
        if (length > avail) {
            length = avail;
        }
        if (length <= 0) {
            return 0;
        }
        System.arraycopy(buf, pos, dst, offset, length);
        pos += length;
        return length;
    }

    /**
     * Skips up to the given number of bytes. Negative values skip nothing.
     *
     * @param n the number of bytes to skip
     * @return the number of bytes skipped
     */
    @Override
    public long skip(long n) {
        // n is clamped to the range 0 to remaining. With 5 bytes left, n=8 skips 5 and n=-3 skips
        // 0.
        long k = count - pos;
        if (n < k) {
            k = n < 0 ? 0 : n;
        }

        pos += k;
        return k;
    }

    /**
     * The number of bytes available to read.
     *
     * @return number of bytes that can be read.
     */
    @Override
    public int available() {
        return count - pos;
    }

    /**
     * Marks are supported.
     *
     * @return always true
     */
    @Override
    public boolean markSupported() {
        return true;
    }

    /**
     * Sets the streams mark to the current pos.
     *
     * @param readAheadLimit ignored
     */
    @Override
    public void mark(int readAheadLimit) {
        // The limit can be ignored because the whole buffer stays readable.
        mark = pos;
    }

    /**
     * Reset pos to the streams default mark
     */
    @Override
    public void reset() {
        pos = mark;
    }

    /**
     * Nothing to close in this implementation
     */
    @Override
    public void close() {
    }
}
