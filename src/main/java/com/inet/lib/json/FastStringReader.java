package com.inet.lib.json;

import java.io.IOException;
import java.io.Reader;

/**
 * This class is a replacement for java.io.StringReader to avoid synchronize
 */
public class FastStringReader extends Reader {

  private final String str;

  private int idx;

  private final int length;

  /**
   * Create an instance
   *
   * @param str the string to read
   */
  public FastStringReader( String str ) {
    this.str = str;
    this.length = str.length();
  }

  /**
   * Start read in this reader
   *
   * @param outarray write to this array
   * @param start Starting offset
   * @param length max character to read
   * @return the number of read characters or -1 for the end of stream
   */
  @Override
  public int read( char[] outarray, int start, int length ) throws IOException {
    if( this.length <= idx ) {
      return -1;
    }
    int avail = Math.min( this.length - idx, length );
    str.getChars( idx, idx + avail, outarray, start );
    idx += avail;
    return avail;
  }

  /**
   * Read the next character
   *
   * @return the character or -1 for the end of stream
   */
  @Override
  public int read() throws IOException {
    if( this.length <= idx ) {
      return -1;
    }
    return this.str.charAt( idx++ );
  }

  /**
   * Close this reader
   */
  @Override
  public void close() throws IOException {
    idx = this.length;
  }

}
