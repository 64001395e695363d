/*
 * Decodes UTF-8 bytes from a wrapped stream into Java chars one byte sequence at a time, with no
 * lock around reads. The public read methods go through read(), which drops a leading byte order
 * mark once, then read0(), which turns one to four bytes into a char. A four-byte code point comes
 * back as a surrogate pair over two calls, with the second half held in a field.
 */
package com.inet.lib.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.UTFDataFormatException;

/**
 * UTF-8 decoder that is optimized for performance with a large input stream.
 *
 */
public class UTF8StreamReader extends Reader {

    private final InputStream input;

    /**
     * Pending low surrogate from a four-byte sequence; zero means none is waiting.
     */
    private int surrogate;

    /**
     * Stays true until the first char is read, so the mark check happens only at stream start.
     */
    private boolean scanBOM = true;

    /**
     * The same as <code>new InputStreamReader(input, StandardCharsets.UTF_8)</code>, but without atomic locoks for
     * better performance in cases with high contention.
     *
     * @param input the input stream
     */
    public UTF8StreamReader(InputStream input) {
        this.input = input;
    }

    @Override
    public int read(char[] cbuf, int start, int length) throws IOException {
        int end = start + length;
        for (int i = start; i < end; i++) {
            int c = read();
            if (c < 0) {
                // Returns the chars gathered so far, or -1 only when the stream ended before any
                // char.
                return i > start ? i - start : -1;
            }
            cbuf[i] = (char)c;
        }
        return length;
    }

    @Override
    public int read() throws IOException {
        if (scanBOM) {
            scanBOM = false;
            int c = read0();
            if (c != 0xfeff) {
                return c;
            }
        }
        return read0();
    }

    private int read0() throws IOException {
        if (surrogate != 0) {
            int sur = surrogate;
            surrogate = 0;
            return sur;
        }
        int c = input.read();
        if (c < 0) {
            return -1;
        }
        // The top four bits of the lead byte pick the sequence length; values 8 to 11 are
        // continuation bytes and fall through to the exception below. For example C3 A9 gives
        // (0x03 << 6) | 0x29 = 0xE9.
        switch (c >> 4) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
                /* 0xxxxxxx */
                return c;
            case 12:
            case 13:
                /* 110x xxxx 10xx xxxx */
                int char2 = readContinuationByte();
                return (char)(((c & 0x1F) << 6) | ((char2 & 0x3F) << 0));
            case 14:
                /* 1110 xxxx 10xx xxxx 10xx xxxx */
                int char2b = readContinuationByte();
                int char3 = readContinuationByte();
                return (char)(((c & 0x0F) << 12) | ((char2b & 0x3F) << 6) | ((char3 & 0x3F) << 0));
            case 15:
                if ((c & 0x08) != 0) {
                    throw new UTFDataFormatException("malformed input around byte " + c);
                }
                /* 11110xxx 10xxxxxx 10xxxxxx 10xxxxxx */
                c = (c & 0x07) << 18;
                c |= (readContinuationByte() & 0x3f) << 12;
                c |= (readContinuationByte() & 0x3f) << 6;
                c |= (readContinuationByte() & 0x3f) << 0;

                // For F0 9F 98 80, c is 0x1F600 and becomes 0xF600, giving high 0xD83D now and low
                // 0xDE00 on the next call.
                c -= 0x10000;

                surrogate = (char)(0xDC00 | (c & 0x3FF));

                return (char)(0xD800 | (c >> 10));
        }
        throw new UTFDataFormatException("malformed input around byte " + c);
    }

    private int readContinuationByte() throws IOException, UTFDataFormatException {
        int c = input.read();
        // At end of stream read() gives -1, whose masked bits are 0xC0, so a truncated sequence
        // also throws.
        if ((c & 0xC0) != 0x80) {
            throw new UTFDataFormatException("malformed input around byte " + c);
        }
        return c;
    }

    @Override
    public void close() throws IOException {
        input.close();
    }

    @Override
    public boolean ready() throws IOException {
        return input.available() > 0;
    }
}
