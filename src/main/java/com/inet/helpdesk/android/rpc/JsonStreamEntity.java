package com.inet.helpdesk.android.rpc;

import com.inet.lib.json.EncodedWriter;
import com.inet.lib.json.Json;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Streams the json serialization of an object to an output stream instead
 * of building the entire serialization in memory first.
 * 
 * @see HDMultiPartEntity
 */
public class JsonStreamEntity
{
	private Object data;
	private boolean oldEncoding;

	public JsonStreamEntity(Object data, boolean oldEncoding)
	{
		this.data = data;
		this.oldEncoding = oldEncoding;
	}

	/**
	 * Flushes but does not close the stream, so HDMultiPartEntity can append further parts after
	 * the json.
	 */
	public void writeTo(OutputStream out) throws IOException
	{
		EncodedWriter writer = new EncodedWriter(out, oldEncoding);
		new Json().toJson(data, writer);
		writer.flush();
	}

	public InputStream getContent() throws IOException, IllegalStateException
	{
		return null;
	}

	public long getContentLength()
	{
		// -1 means the length is unknown.
		return -1;
	}

	public boolean isRepeatable()
	{
		return true;
	}

	public boolean isStreaming()
	{
		return true;
	}
}
