package com.inet.lib.io;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.LinkedList;

/**
 * Fast implementation of a ByteArrayOutputStream that does no locking and uses an array of chunks if the size limit is
 * reached. If the full size is smaller than <code>Integer.MAX_VALUE</code> <code>size()</code> can be called.
 *
 */
public class FastByteArrayOutputStream extends OutputStream {

    /**
     * Full chunks in write order. buffer is the current partial chunk with index bytes used, and
     * size counts only the full chunks.
     */
    private LinkedList<byte[]> buffers;

    private byte[] buffer;

    private int index;

    private int size;

    /**
     * Creates a new generator and sets the initial buffer size to 8192 bytes.
     */
    public FastByteArrayOutputStream() {
        this(8192);
    }

    /**
     * Sets the size of the output buffer.
     *
     * @param size the initial buffer size
     */
    public FastByteArrayOutputStream(int size) {
        // A negative size throws NegativeArraySizeException. A size of 0 works because addBuffer
        // grows the buffer to at least the needed size.
        this.buffer = new byte[size];
    }

    /**
     * The number of bytes in this buffer. If the value is equal <code>Integer.MAX_VALUE</code> fit into integer is
     * probably not true.
     *
     * @return the number of bytes in this buffer.
     */
    public int size() {
        // The result is an int, so a total beyond Integer.MAX_VALUE does not fit.
        return size + index;
    }

    @Override
    public void close() {
    }

    /**
     * Fills a byte array with the content of the contained chunks.
     *
     * @return result of the generation
     */
    public byte[] toByteArray() {
        // Chunks in buffers are always completely filled, so each one is copied whole.
        byte[] data = new byte[size()];
        int i = 0;
        if (buffers != null) {
            for (byte[] buf : buffers) {
                System.arraycopy(buf, 0, data, i, buf.length);
                i += buf.length;
            }
        }
        System.arraycopy(buffer, 0, data, i, index);
        return data;
    }

    /**
     * Converts the content of this buffer to a string. The platform default charset is used.
     *
     * @return the content of this buffer as a String
     */
    @Override
    public String toString() {
        // The platform default charset is used, so results can differ between machines.
        return new String(toByteArray());
    }

    /**
     * Convert a Buffer into a String. Notice that this can be a very slow operation.
     *
     * @param charset the charset
     * @return the String
     */
    public String toString(Charset charset) {
        return new String(toByteArray(), charset);
    }

    /**
     * Writes a byte to the buffer.
     *
     * @param b byte to write
     */
    @Override
    public void write(int b) {
        // A new chunk is added only when the current one is completely full.
        if (index == buffer.length) {
            addBuffer(1);
        }
        buffer[index++] = (byte)b;
    }

    /**
     * Writes all bytes from the chunk to the buffer.
     *
     * @param b an array for binary data
     */
    @Override
    public void write(byte b[]) {
        write(b, 0, b.length);
    }

    /**
     * Write to the buffer.
     *
     * @param b binary data
     * @param start position inside the chunk to read from
     * @param length number of bytes that should be written inside this buffer.
     */
    @Override
    public void write(byte b[], int start, int length) {
        if (start < 0 || start + length > b.length || length < 0) {
            throw new IndexOutOfBoundsException();
        }
        int count = length;
        int filled = 0;
        byte[] tempBuffer = buffer;
        int bufferLength = tempBuffer.length;
        // Fast path: everything fits into the current chunk.
        if (index + count > bufferLength) {
            do {
                // The current chunk is filled up first and replaced only when full. This keeps
                // every chunk in buffers full, which toByteArray and writeTo rely on.
                if (index == bufferLength) {
                    // The remaining count is passed so the rest fits into one new chunk. With 8000
                    // of 8192 bytes used, writing 20000 fills 192, then a chunk of max(16384,
                    // 19808) = 19808 takes the rest.
                    addBuffer(count);
                    bufferLength = buffer.length;
                    tempBuffer = buffer;
                }
                int avail = bufferLength - index;
                if (count < avail) {
                    avail = count;
                }
                System.arraycopy(b, start + filled, tempBuffer, index, avail);
                filled += avail;
                count -= avail;
                index += avail;
            } while (count > 0);
        } else {
            System.arraycopy(b, start, tempBuffer, index, count);
            index += count;
        }
    }

    /**
     * Writes the complete buffers content to the specified output stream argument, as if by calling the output stream's
     * write method using <code>out.write(buf, 0, index)</code>.
     *
     * @param out the output stream to which to write the data.
     * @exception IOException if an I/O error occurs.
     */
    public void writeTo(OutputStream out) throws IOException {
        if (buffers != null) {
            for (byte[] buf : buffers) {
                out.write(buf, 0, buf.length);
            }
        }
        out.write(buffer, 0, index);
    }

    /**
     * Adds a new buffer. If not enough space to place a given need add more to the new buffer.
     *
     * @param need the minimal size of the new buffer
     */
    protected void addBuffer(int need) {
        if (buffers == null) {
            buffers = new LinkedList<>();
        }
        buffers.addLast(buffer);
        size += buffer.length;
        // Chunk sizes double, for example 8192, then 16384, then 32768, unless a larger single
        // write needs more.
        int newSize = buffer.length << 1;
        if (newSize < need) {
            newSize = need;
        }
        buffer = new byte[newSize];
        index = 0;
    }

    /**
     * Resets this buffer in order to use it again.
     */
    public void reset() {
        // The current, largest chunk is kept for reuse and earlier chunks are dropped. Old bytes
        // are not cleared.
        index = 0;
        size = 0;
        this.buffers = null;
    }

}
