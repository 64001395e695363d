/*
 * Holds the content URI, name, size, modification time, optional dimensions and signature flag of
 * an attachment picked on the device, and is serializable so it can be stored or passed along as a
 * value. Equality and hash codes use only name, size, modification time and content URI.
 */
package com.inet.helpdesk.android.attachment;

import java.io.Serializable;

/**
 * An attachment on the device which the user has selected to upload to the
 * server.
 * 
 */
public class SelectedAttachment implements Serializable {

	private static final long serialVersionUID = 1L;

	private String contentUri;

	private long modified;

	private String name;

	/**
	 * Size and both dimensions stay -1 until set.
	 */
	private long size = -1;

	private int sizex = -1;

	private int sizey = -1;

	private boolean signature;

	public void setSignature(boolean signature) {
		this.signature = signature;
	}

	public boolean isSignature() {
		return signature;
	}

	public void setContentUri(String inContentUri) {
		// A null URI throws NullPointerException from toString.
		this.contentUri = inContentUri.toString();
	}

	public void setModified(long modified) {
		this.modified = modified;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public String getContentUri() {
		return contentUri;
	}

	public long getModified() {
		return modified;
	}

	public String getName() {
		return name;
	}

	public long getSize() {
		return size;
	}

	public void setSizex(int sizex) {
		this.sizex = sizex;
	}

	public void setSizey(int sizey) {
		this.sizey = sizey;
	}

	public int getSizex() {
		return sizex;
	}

	public int getSizey() {
		return sizey;
	}
	
	@Override
	public String toString() {
		// Returns the name, so the object displays as its file name, or null when no name was set.
		return getName();
	}
	
	@Override
	public boolean equals(Object o) {
		if (o instanceof SelectedAttachment) {
			SelectedAttachment other = (SelectedAttachment)o;
			boolean same = true;
			same &= other.name == null ? this.name == null : other.name.equals(this.name);
			same &= other.size == this.size;
			same &= other.modified == this.modified;
			same &= other.contentUri == null ? this.contentUri == null : other.contentUri.equals(this.contentUri);
			return same;
		}
		// o is not a SelectedAttachment here, so this identity comparison returns false.
		return super.equals(o);
	}

	@Override
	public int hashCode() {
		int result = name == null ? 0 : name.hashCode();
		// Folds the long into an int: size -1 gives 0xFFFFFFFF00000000, which casts to 0.
		result = 31 * result + (int)(size ^ (size >>> 32));
		result = 31 * result + (int)(modified ^ (modified >>> 32));
		result = 31 * result + (contentUri == null ? 0 : contentUri.hashCode());
		return result;
	}
}
