package com.inet.helpdesk.shared.rpc;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 *
 * LargeContents contains file or byte stream data.
 *
 */
public class LargeContent {

    /**
     * Only name, lastModified and contentType are plain fields. The file and the byte content are
     * transient, so a serializer that honors that modifier leaves them out, and the receiver has
     * to attach the content again.
     */
    private String name;

    private long lastModified;

    private transient File fileReference;

    private transient byte[] memoryContent;

    private LargeContentType contentType;

    private LargeContent() {
        // used by serialization
    }

    /**
     * Creates a LargeContent Object.
     *
     * @param content the in-memory content of the LargeContent.
     */
    public LargeContent(byte[] content) {
        // The array is stored as given, not copied. The name stays null and lastModified stays 0
        // until a setter is called.
        this.memoryContent = content;
    }

    /**
     * Creates a LargeContent Object.
     *
     * @param file the File of the LargeContent.
     */
    public LargeContent(File file) {
        // The file must not be null, because getName is called on it. File.lastModified returns 0
        // for a file that does not exist.
        this.fileReference = file;
        this.name = file.getName();
        this.lastModified = file.lastModified();
    }

    /**
     * Returns the file that is referenced by this LargeContent.
     *
     * @return the file reference or null
     */
    public File getFile() {
        return fileReference;
    }

    /**
     * gets the size of the contents of this File.
     *
     * @return either the size of an in-memory byte array or the length of the
     *         file reference, or -1 if neither is available
     */
    public long getSize() {
        // In-memory content wins over the file when both are set, for example after setFile is
        // called on a byte-array instance. A 10-byte array plus any file gives 10.
        if (memoryContent != null) {
            return memoryContent.length;
        }
        if (fileReference != null) {
            // File.length also returns 0 for a missing file, so 0 does not prove an empty file.
            return fileReference.length();
        }
        return -1;
    }

    /**
     * @return the content behind this LargeContent
     * @throws IOException if no memory and file information are available, or thrown by IO streams or file system
     *             access
     */
    public InputStream getContent() throws IOException {
        // This uses the same precedence as getSize. The caller must close the returned stream. A
        // missing file raises FileNotFoundException here.
        if (memoryContent != null) {
            return new ByteArrayInputStream(memoryContent);
        }
        if (fileReference != null) {
            return new FileInputStream(fileReference);
        }
        // The name may be null here, which shows up as "null" in the message.
        throw new IOException("There is no content in LargeContent object '" + name + "'");
    }

    /**
     * set the filename of the LargeContent.
     *
     * @param name the filename of the LargeContent.
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * gets the filename of the LargeContent.
     *
     * @return the filename of the LargeContent.
     */
    public String getName() {
        return name;
    }

    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }

    /**
     * Returns the time at which the file behind this large content was last modified.
     *
     * @return zero or the time at which the file behind this large content was last modified
     */
    public long getLastModified() {
        return lastModified;
    }

    /**
     * sets the file of the LargeContent.
     *
     * @param fileReference the file of the LargeContent.
     */
    public void setFile(File fileReference) {
        this.fileReference = fileReference;
    }

    /**
     * reads all LargeContents from an object. Supports single large content, arrays of large contents and Lists.
     *
     * @param pObject the object to search for LargeContents
     * @return a List with the found LargeContents, never null
     */
    public static List<LargeContent> getLargeContent(Object pObject) {
        // A new mutable list is returned on every call, and it is empty for null input.
        List<LargeContent> contentList = new ArrayList<>();
        if (pObject == null) {
            return contentList; // no LargeContent attached
        }
        // Only one level of object arrays is unwrapped. Null elements and elements of other types
        // are skipped. A primitive array such as byte[] fails the Object[] cast with
        // ClassCastException.
        if (pObject instanceof LargeContent) {
            contentList.add((LargeContent)pObject);
        } else if (pObject instanceof List) {
            for (Object object : (List)pObject) {
                if (object instanceof LargeContent) {
                    contentList.add((LargeContent)object); // ok...LargeContent in a list
                }
            }
        } else if (pObject.getClass().isArray()) {
            // iterate over objects (that may be arrays of Large Content objects depending on serializer settings)
            // and read the content depending on the type of the embedded objects
            for (Object object : (Object[])pObject) {
                if (object instanceof LargeContent) {
                    contentList.add((LargeContent)object); // ok...LargeContent attached to array
                } else if (object instanceof LargeContent[]) {
                    // Null elements of an inner LargeContent array are added as null entries.
                    for (LargeContent requestContent : (LargeContent[])object) {
                        contentList.add(requestContent); // ok...an array of LargeContent attached to array
                    }
                } else if (object instanceof List) { // an list attached to array...
                    // only take the elements of the list that are a LargeContent
                    for (Object obj : (List)object) {
                        if (obj instanceof LargeContent) {
                            contentList.add((LargeContent)obj);
                        }
                    }
                }
            }
        }
        return contentList;
    }

    public LargeContentType getContentType() {
        // Null maps to Unknown, so this getter never returns null.
        return contentType == null ? LargeContentType.Unknown : contentType;
    }

    public void setContentType(LargeContentType contentType) {
        this.contentType = contentType;
    }

    /**
     * Converts an array of large contents to a list of large contents, keeping the original order.
     * 
     * @param pLargeContent the array to convert
     * @return list with same order as the array
     */
    public static ArrayList<LargeContent> getAttachmentsAsList(LargeContent[] pLargeContent) {
        ArrayList<LargeContent> lcList = new ArrayList<>();
        // Order and null elements are kept. A null array makes Collections.addAll throw
        // NullPointerException.
        Collections.addAll(lcList, pLargeContent);
        return lcList;
    }

    public enum LargeContentType {
                                  EmbeddedImage, Attachment, Signature, Unknown
    }

}
