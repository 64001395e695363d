package com.inet.lib.json;

import com.inet.lib.io.UTF8StreamWriter;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;

/**
 * Wrapper for an {@link EncodedReader} and the corresponding output stream. The underlying writer is not created
 * unless it is used.
 */
public class LazyEncodedWriter extends Writer {

    private OutputStream out;

    private EncodedReader reader;

    private Writer writer;

    /**
     * A new Writer
     * 
     * @param reader the reader
     * @param out the {@link OutputStream} to write to
     */
    public LazyEncodedWriter( EncodedReader reader, OutputStream out ) {
        this.reader = reader;
        this.out = out;
    }

    /**
     * Initialize writer
     * 
     */
    private Writer getOut() {
        if( writer == null ) {
            // The encoding is chosen once, at the first call, from the reader's state at that
            // moment. Later changes to the reader have no effect.
            writer = reader.isOldDecoding() ? new UTF8StreamWriter( out ) : new EncodedWriter( out );
        }
        return writer;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void write( int v ) throws IOException {
        getOut().write( v );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void write( char[] input ) throws IOException {
        getOut().write( input );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void write( char[] input, int offset, int len ) throws IOException {
        getOut().write( input, offset, len );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void write( String str ) throws IOException {
        getOut().write( str );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void write( String str, int off, int len ) throws IOException {
        getOut().write( str, off, len );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Writer append( CharSequence v ) throws IOException {
        return getOut().append( v );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Writer append( CharSequence v, int off, int len ) throws IOException {
        return getOut().append( v, off, len );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Writer append( char v ) throws IOException {
        return getOut().append( v );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void flush() throws IOException {
        getOut().flush();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void close() throws IOException {
        // Closing an unused instance still creates the underlying writer first. The same holds for
        // flush().
        getOut().close();
    }

}
