/*
 * Encodes chars written to it as UTF-8 bytes directly on the wrapped stream, without a lock. Every
 * write and append variant feeds single chars to write(int), which holds a high surrogate until
 * the next char decides between one four-byte code point and separate sequences; writeCharUtf8
 * does the byte layout. flush and close emit any held surrogate first so it is not lost.
 */
package com.inet.lib.io;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;

/**
 * UTF-8 encoder that is optimized for performance with a large output stream.
 *
 */
public class UTF8StreamWriter extends Writer {

    private final OutputStream output;

    /**
     * High surrogate waiting for its low partner; zero means none.
     */
    private int surrogate;

    /**
     * The same as <code>new OutputStreamWriter(output, StandardCharsets.UTF_8)</code>, but without atomic locks for
     * better performance in cases with high contention.
     *
     * @param output the output stream
     */
    public UTF8StreamWriter(OutputStream output) {
        this.output = output;
    }

    /**
     * Picks one to four bytes by code point range; for example 0x1F600 becomes F0 9F 98 80.
     */
    private void writeCharUtf8(int c) throws IOException {
        if (c < 0x80) {
            output.write(c);
        } else if (c < 0x800) {
            output.write(0xC0 | c >> 6);
            output.write(0x80 | c & 0x3F);
        } else if (c < 0x10000) {
            output.write(0xE0 | c >> 12);
            output.write(0x80 | (c >> 6) & 0x3F);
            output.write(0x80 | c & 0x3F);
        } else {
            output.write(0xF0 | (c >> 18) & 0x07);
            output.write(0x80 | (c >> 12) & 0x3F);
            output.write(0x80 | (c >> 6) & 0x3F);
            output.write(0x80 | c & 0x3F);
        }
    }

    @Override
    public void write(int c) throws IOException {
        if (this.surrogate != 0) {
            if (Character.isLowSurrogate((char)c)) {
                // Joins the pair, e.g. 0xD83D then 0xDE00 gives (0x200 | 0x3D << 10) + 0x10000 =
                // 0x1F600.
                c = ((c & 0x03FF) | ((surrogate & 0x03FF) << 10)) + 0x10000;
            } else {
                // An unpaired high surrogate is written alone as a three-byte sequence before the
                // current char.
                writeCharUtf8(surrogate);
            }
            this.surrogate = 0;
            writeCharUtf8(c);
        } else if (Character.isHighSurrogate((char)c)) {
            this.surrogate = c;
        } else {
            writeCharUtf8((char)c);
        }
    }

    @Override
    public void write(char[] cbuf, int start, int length) throws IOException {
        int end = start + length;
        for (int i = start; i < end; i++) {
            write(cbuf[i]);
        }
    }

    @Override
    public void write(String str, int start, int length) throws IOException {
        int end = start + length;
        for (int i = start; i < end; i++) {
            write(str.charAt(i));
        }
    }

    @Override
    public Writer append(CharSequence csq) throws IOException {
        if (csq == null) {
            // A null sequence is written as the four letters null, as Writer.append specifies.
            write("null");
        } else {
            append(csq, 0, csq.length());
        }
        return this;
    }

    @Override
    public Writer append(CharSequence csq, int start, int end) throws IOException {
        if (csq == null) {
            write("null");
        } else {
            for (int i = start; i < end; i++) {
                write(csq.charAt(i));
            }
        }
        return this;
    }

    @Override
    public void flush() throws IOException {
        // The held surrogate must go out before the underlying flush or it would stay in this
        // writer.
        flushSurrogate();
        output.flush();
    }

    /**
     * Flushes only a pending surrogate to the inside stream.
     *
     * @throws IOException if anything was wrong with the output stream
     */
    public void flushSurrogate() throws IOException {
        if (surrogate != 0) {
            writeCharUtf8(surrogate);
            surrogate = 0;
        }
    }

    @Override
    public void close() throws IOException {
        flushSurrogate();
        output.close();
    }
}
