package com.inet.lib.json;

import com.inet.lib.io.UTF8StreamReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

/**
 * A reader that decodes data written with the legacy encoding of {@link EncodedWriter}.
 */
public class EncodedReader extends Reader {

  private Reader reader;

  private static final char OLD_DECODING = '~';
  static final char START_XOR = 'G';

  private int xor;
  private boolean init;

  private boolean oldDecoding;

  /**
   * Create an instance of this class
   *
   * @param reader the reader to read the encrypted string
   */
  public EncodedReader( Reader reader ) {
    this.reader = reader;
  }

  /**
   * Create an instance of this class
   *
   * @param inputStream the input stream to read the encrypted string
   */
  public EncodedReader( InputStream inputStream ) {
    this( new UTF8StreamReader( inputStream ) );
  }

  /**
   * Reads a single character. This method will block until a character is available, an I/O error occurs, or the end
   * of the stream is reached.
   *
   * @return The character read, as an integer in the range 0 to 65535 (0x00-0xffff), or -1 if the end of the stream has
   *         been reached
   */
  @Override
  public int read() throws IOException {
    if( !init ) {
      // set init by read
      return super.read();
    }
    if( oldDecoding ) {
      return reader.read();
    }
    int i = reader.read();
    if( i < 0 ) {
      return -1;
    }
    char c = (char)(i ^ xor);
    xor = c & 0xff;
    return c;
  }

  /**
   * Reads characters into a portion of an array. This method will block until some input is available, an I/O error
   * occurs, or the end of the stream is reached.
   *
   * @param  cbuf                     Destination buffer
   * @param  off                      Offset at which to start storing characters
   * @param  len                      Maximum number of characters to read
   * @return                          The number of characters read, or -1 if the end of the stream has been reached
   * @throws IndexOutOfBoundsException If off is negative, or len is negative, or off+len is negative or greater than
   *                                  the
   *                                   length of the given array
   * @throws IOException              If an I/O error occurs
   */
  @Override
  public int read( char[] cbuf, int off, int len ) throws IOException {
    int processed = 0;
    if( !init ) {
      if( len == 0 ) {
        return 0;
      }
      init = true;
      int c = reader.read();
      if( c < 0 ) {
        return -1;
      }
      if( c == '[' || c == '{' ) {
        oldDecoding = true;
        cbuf[off] = (char)c;
        return reader.read( cbuf, off + 1, len - 1 ) + 1;
      }
      if( c == OLD_DECODING ) {
        oldDecoding = true;
        StringBuilder sb = new StringBuilder();
        sb.append( (char)c );
        char[] buffer = new char[1024];
        int l;
        while( (l = reader.read( buffer )) > 0 ) {
          sb.append( buffer, 0, l );
        }
        // reverse the data and shift every character back by one
        char[] buffer2 = new char[sb.length()];
        l = sb.length() - 1;
        int m = 0;
        while( l >= 0 ) {
          buffer2[m] = (char)(sb.charAt( l ) - 1);
          l--;
          m++;
        }
        reader.close();
        reader = new FastStringReader( String.valueOf( buffer2 ) );
      } else {
        oldDecoding = false;
        char xored = (char)(c ^ START_XOR);
        cbuf[off] = xored;
        xor = xored & 0xff;
        processed = 1;
      }
    }
    if( oldDecoding ) {
      return reader.read( cbuf, off, len );
    }
    for( ; processed < len; processed++ ) {
      int i = reader.read();
      if( i < 0 ) {
        return processed == 0 ? -1 : processed;
      }
      char c = (char)(i ^ xor);
      cbuf[off + processed] = c;
      xor = c & 0xff;
    }
    return processed;
  }

  /**
   * Closes the stream and releases any system resources associated with it. Once the stream has been closed, further
   * read(), ready(), mark(), reset(), or skip() invocations will throw an IOException. Closing a previously closed
   * stream has no effect.
   */
  @Override
  public void close() throws IOException {
    reader.close();
  }

  /**
   * Check that the old encoding was used. This can only called after a the first read of this class.
   *
   * @return true the data was encoded with the old method
   * @throws IllegalStateException if the data are not read at least once
   */
  public boolean isOldDecoding() throws IllegalStateException {
    if( !init ) {
      throw new IllegalStateException( "No data read" );
    }
    return oldDecoding;
  }
}
