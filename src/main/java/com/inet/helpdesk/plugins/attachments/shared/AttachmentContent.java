package com.inet.helpdesk.plugins.attachments.shared;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * Represents the content of an attachment.
 */
public class AttachmentContent {

    /**
     * Changed only through setState. DELIVERED makes isFileData return false and, in
     * AttachmentDescription, ends the pending state.
     */
    public static enum STATE {
        INITIAL, EXECUTING, DELIVERED, FAILED
    }

    private final String fileName; // The file name.
    private STATE currentState = STATE.INITIAL;
    private final File file; // The file that contains the data.
    private final byte[] data; // The memory representation of the data.

    private final long lastModified;
    private final long fileSize;

    /**
     * Create an attachment content object containing the data from a file.
     *
     * @param file the file
     */
    public AttachmentContent(File file) {
        // Name, time and size are read once here, so later changes to the file do not show in the
        // getters. The file must not be null.
        this.file = file;
        this.fileName = file.getName();
        this.lastModified = file.lastModified();
        this.fileSize = file.length();
        this.data = null;
    }

    /**
     * Create an attachment content object from data in memory.
     *
     * @param fileName the file name
     * @param data     the data
     */
    public AttachmentContent(String fileName, byte[] data) {
        // The array is stored as given, so the caller's later writes show through. A null array
        // throws here. The time of creation is used as the last modified time.
        this.fileName = fileName;
        this.data = data;
        this.lastModified = System.currentTimeMillis();
        this.fileSize = data.length;
        this.file = null;
    }

    /**
     * Get the binary data of this attachment.
     *
     * @return the binary data of this attachment
     * @throws IOException when the stored file could not be read.
     */
    public byte[] getData() throws IOException {
        // Memory data wins. File data is read again on every call.
        if (data != null) {
            return data;
        } else {
            FileInputStream fis = new FileInputStream(file);
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream(Math.max(fis.available(), 32));
                byte[] buffer = new byte[8192];
                int n;
                while ((n = fis.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
                return out.toByteArray();
            } finally {
                fis.close();
            }
        }
    }

    /**
     * Test if this content contains data
     *
     * @return true if this content knows how to provide data.
     */
    public boolean hasData() {
        if (data != null) {
            return true;
        }
        // Needs a readable file, while isContentAccessible only needs a regular file, so the two
        // checks can differ.
        if (file != null && file.canRead()) {
            return true;
        }
        return false;
    }

    /**
     * Get the time when the original data has been created/changed.
     *
     * @return the time when the original data has been created/changed.
     */
    public long getLastModified() {
        return lastModified;
    }

    /**
     * Get the file name.
     *
     * @return the file name.
     */
    public String getFileName() {
        return fileName;
    }

    /**
     * Test if this content is file based (not memory based).
     *
     * @return true when this is file base and not in the delivered state
     */
    public boolean isFileData() {
        // File based content no longer counts as file data once it is DELIVERED, although getFile
        // still returns the file.
        return file != null && !(currentState == STATE.DELIVERED);
    }

    /**
     * Get the file that contains the content data.
     *
     * @return the file that contains the content data or null when file is not set.
     */
    public File getFile() {
        return file;
    }

    /**
     * Get the information of this content is accessible.
     *
     * @return true when there is a memory data array or accessible file name.
     */
    public boolean isContentAccessible() {
        if (data != null) {
            return true;
        }
        if (file != null && file.isFile()) {
            return true;
        }
        return false;
    }

    /**
     * Get the size of the file.
     *
     * @return the size of the file or 0.
     */
    public long getFileSize() {
        return fileSize;
    }

    /**
     * Get the state. Is used to implementation specifically handling in server and web component.
     *
     * @return the state.
     */
    public STATE getState() {
        return currentState;
    }

    /**
     * Set a new state.
     *
     * @param next the new state
     */
    public void setState(STATE next) {
        currentState = next;
    }

    @Override
    public boolean equals(Object obj) {
        // Two memory contents of equal length are compared byte by byte. Two file contents are
        // compared by file. A memory content never equals a file content, and memory contents of
        // different lengths are not equal.
        if (obj instanceof AttachmentContent && obj != null) {
            if (obj == this) {
                return true;
            }
            AttachmentContent otherContent = (AttachmentContent)obj;
            if (data != null && otherContent.data != null && data.length == otherContent.data.length) {
                for (int i = 0; i < data.length; i++) {
                    if (data[i] != otherContent.data[i]) {
                        return false;
                    }
                }
                return true;
            }
            if (file != null && otherContent.file != null) {
                return file.equals(otherContent.file);
            }
        }
        return false;
    }

    @Override
    public int hashCode() {
        return data != null ? Arrays.hashCode(data) : file.hashCode();
    }

}
