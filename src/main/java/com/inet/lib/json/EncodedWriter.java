package com.inet.lib.json;

import com.inet.lib.io.UTF8StreamWriter;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;

/**
 * A writer that encodes the data so that it can be read with {@link EncodedReader}.
 */
public class EncodedWriter extends Writer {

  private final Writer output;
  // last written character, starts with the seed
  private int xor = EncodedReader.START_XOR;
  // buffer for the old format, null if the old format is not used
  private StringBuilder oldWriter;

  /**
   * Create an instance of this class
   *
   * @param writer the writer to write the encrypted string
   */
  public EncodedWriter( Writer writer ) {
    this.output = writer;
  }

  /**
   * Create an instance of this class
   *
   * @param outputStream the output stream to write the encrypted string
   */
  public EncodedWriter( OutputStream outputStream ) {
    this( new UTF8StreamWriter( outputStream ) );
  }

  /**
   * Create an instance of this class that use the old encryption by request.
   *
   * @param outputStream the output stream to write the encrypted string
   * @param legacyAction true use the old slow encoding
   */
  public EncodedWriter( OutputStream outputStream, boolean legacyAction ) {
    this( outputStream );
    if( legacyAction ) {
      oldWriter = new StringBuilder();
    }
  }

  /**
   * Write a single characters. This method will block until the characters are available, an I/O error occurs.
   *
   * @param  c        character to write or return an integer to write
   * @throws IOException If an I/O error occurs
   */
  @Override
  public void write( int c ) throws IOException {
    if( oldWriter != null ) {
      oldWriter.append( (char)c );
    } else {
      output.write( xor ^ c );
      xor = c & 0xff;
    }
  }

  /**
   * Write a portion of an array of characters.
   *
   * @param  cbuf                      Array of characters
   * @param  off                       Offset from which to start writing characters
   * @param  len                       Number of characters to write
   * @throws IOException               If an I/O error occurs
   */
  @Override
  public void write( char[] cbuf, int off, int len ) throws IOException {
    if( oldWriter != null ) {
      oldWriter.append( cbuf, off, len );
    } else {
      for( int i = 0; i < len; i++ ) {
        write( cbuf[off + i] );
      }
    }
  }

  /**
   * Flush the stream. Must be called otherwise data will be lost.
   *
   * @throws IOException If an I/O error occurs
   */
  @Override
  public void flush() throws IOException {
    if( oldWriter != null ) {
      int i = oldWriter.length() - 1;
      while( i >= 0 ) {
        output.write( (char)(oldWriter.charAt( i ) + 1) );
        i--;
      }
    }
    output.flush();
  }

  /**
   * Flushes and closes the stream.
   */
  @Override
  public void close() throws IOException {
    flush();
    output.close();
  }
}
