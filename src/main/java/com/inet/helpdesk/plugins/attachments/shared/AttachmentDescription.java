package com.inet.helpdesk.plugins.attachments.shared;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Describes one attachment. ticketId and stepId form the name prefix "ticketId_ReaIDstepId_",
 * which setPrefixedNameWithExtension parses back.
 */
public class AttachmentDescription implements Cloneable{
    // wo liegen die Daten
    private String serverFilePath;
    // Dateinamen speichern
    private String fileDisplayName;
    // Dateigroesse
    private long filesize;

    private String fileExtension = "";

    private Integer ticketId;
    /**
     * -1 means no step and null means no ticket; either one drops its part of the prefix.
     */
    private Integer stepId = -1;

    private AttachmentContent data;

    private long lastModified = System.currentTimeMillis();

    /**
     * Get the prefixed name with extension.
     *
     * @return the name with prefix and extension
     */
    public String getPrefixedNameWithExtension() {
        StringBuilder sb = new StringBuilder();
        // A ticketId of 0 or less is left out. With ticketId 12, stepId 3 and the name "a.txt" the
        // result is "12_ReaID3_a.txt". With stepId -1 it is "12_a.txt", without a ticket it is
        // "_ReaID3_a.txt", and with neither it is "a.txt".
        if (ticketId != null && ticketId >= 1) {
            sb.append(ticketId);
        }
        // stepId is unboxed here and must not be null.
        if (stepId >= 0) {
            sb.append("_ReaID");
            sb.append(stepId);
            sb.append("_");
        } else if (sb.length() > 0) {
            sb.append("_");
        }
        sb.append(getFileName());
        return sb.toString();
    }

    /**
     * Set the prefixed name with extension.
     *
     * @param prefixedNameWithExtension the name with prefix and extension
     */
    public void setPrefixedNameWithExtension(String prefixedNameWithExtension) {
        // The Name with prefix is built in the following way: "ticketId_ReaIDstepId_filename"
        // so first find out whether a prefix exists by checking the filename pattern.
        if (prefixedNameWithExtension.matches("\\d+_ReaID\\d+_.*")) {
            // A ticketId and stepId exist so match this.
            Matcher matcher = Pattern.compile("(\\d+)_ReaID(\\d+)_.*").matcher(prefixedNameWithExtension);
            // find() must run before group(); it succeeds because matches() already passed. The
            // checks go from the longest prefix down, because "\\d+_.*" also matches
            // "12_ReaID3_a.txt".
            matcher.find();
            try {
                // Fails when the digits exceed the int range, for example
                // "99999999999_ReaID1_a.txt".
                ticketId = Integer.valueOf(matcher.group(1));
                stepId = Integer.valueOf(matcher.group(2));
            } catch (NumberFormatException nfe) {
                // This should never happen but if it does drop the ticket id and log the error.
                nfe.printStackTrace();
                ticketId = null;
                stepId = -1;
            }
            // Now get the filename by looking for the second '_'.
            fileDisplayName = prefixedNameWithExtension.substring(prefixedNameWithExtension.indexOf("_", prefixedNameWithExtension.indexOf("_") + 1) + 1);
        } else if (prefixedNameWithExtension.matches("_ReaID\\d+_.*")) {
            // Only a stepId exists so match this.
            Matcher matcher = Pattern.compile("_ReaID(\\d+)_.*").matcher(prefixedNameWithExtension);
            // ticketId keeps its previous value in this branch.
            matcher.find();
            try {
                stepId = Integer.valueOf(matcher.group(1));
            } catch (NumberFormatException nfe) {
                // This should never happen but if it does drop the ticket id and log the error.
                nfe.printStackTrace();
                ticketId = null;
                stepId = -1;
            }
            // Now get the filename by looking for the second '_'.
            fileDisplayName = prefixedNameWithExtension.substring(prefixedNameWithExtension.indexOf("_", prefixedNameWithExtension.indexOf("_") + 1) + 1);
        } else if (prefixedNameWithExtension.matches("\\d+_.*")) {
            // Only a ticketId exists so match this.
            Matcher matcher = Pattern.compile("(\\d+)_.*").matcher(prefixedNameWithExtension);
            matcher.find();
            try {
                // Reset before parsing, so stepId stays -1 even when the ticketId cannot be
                // parsed.
                stepId = -1;
                ticketId = Integer.valueOf(matcher.group(1));
            } catch (NumberFormatException nfe) {
                // This should never happen but if it does drop the ticket id and log the error.
                nfe.printStackTrace();
                ticketId = null;
            }
            // Now get the filename by looking for the first '_'.
            fileDisplayName = prefixedNameWithExtension.substring(prefixedNameWithExtension.indexOf("_") + 1);
        } else {
            // No prefix exists so just set the filename.
            fileDisplayName = prefixedNameWithExtension;
        }
        // get extension
        int i = prefixedNameWithExtension.lastIndexOf('.');
        // The extension comes from the full string and includes the dot: "12_a.TXT" gives ".txt".
        // Without a dot the previous extension is kept. In the no prefix branch ticketId and
        // stepId are left unchanged.
        if (i > -1) {
            fileExtension = prefixedNameWithExtension.substring(i).toLowerCase();
        }
    }

    /**
     * Set the filename. Without prefix like: <nr>_ReaID<nr>_filename.
     *
     * @param name the name of the file
     */
    public void setFileName(String name) {
        fileDisplayName = name;
    }

    /**
     * Get the filename. Without prefix like: <nr>_ReaID<nr>_filename.
     *
     * @return the name of the filename without (tickedId or stepId)
     */
    public String getFileName() {
        return fileDisplayName;
    }

    /**
     * @return the filesize
     */
    public long getFilesize() {
        return filesize;
    }

    /**
     * Set the file size.
     *
     * @param filesize the file size.
     */
    public void setFilesize(long filesize) {
        this.filesize = filesize;
    }

    /**
     * @return the server file path
     */
    public String getFilePath() {
        return serverFilePath;
    }

    /**
     * Filename beinhaltet einen vollstaendig encodierten Pfad.
     *
     * @return Pfad zum Anhang beginnend mit "/".
     */
    public String getFilePathEncoded() {
        try {
            String uriString = new URI("http", "localhost", getFilePath(), null).toASCIIString();
            return uriString.substring(uriString.indexOf("localhost") + "localhost".length());
        } catch (URISyntaxException e) {
            // should not happen
        }
        return getFilePath();
    }

    /**
     * Filename beinhaltet einen vollstaendig encodierten Pfad.
     *
     * @return Pfad zum Anhang beginnend mit "/".
     */
    public String getRESTfulFilePath() {
        try {
            String uriString;
            // With ticketId 12, stepId 3 and the name "a b.txt" the result is
            // "/Attachments/12/3/a%20b.txt". A stepId of -1 or null leaves out the step segment.
            if (ticketId != null && ticketId > 0) {
                int sId = -1;
                if (stepId != null) {
                    sId = stepId;
                }
                uriString = new URI("http", "localhost", "/Attachments/" + ticketId + "/" + ((sId >= 0) ? sId + "/" : "") + getFileName(), null).toASCIIString();
            } else {
                uriString = new URI("http", "localhost", getFilePath(), null).toASCIIString();
            }
            return uriString.substring(uriString.indexOf("localhost") + "localhost".length());
        } catch (URISyntaxException e) {
            // should not happen
        }
        return getFilePath();
    }

    /**
     * @param path the path to set
     */
    public void setFilePath(String path) {
        serverFilePath = path;
    }

    /**
     * @return the id
     */
    public Integer getTicketId() {
        return ticketId;
    }

    /**
     * @return the stepId
     */
    public Integer getStepId() {
        return stepId;
    }

    /**
     * @param stepId the stepId to set
     */
    public void setStepId(Integer stepId) {
        this.stepId = stepId;
    }

    /**
     * @param id the id to set
     */
    public void setTicketId(Integer id) {
        ticketId = id;
    }

    /**
     * get the last modified time of the data content.
     *
     * @return the last modified time.
     */
    public long getLastModified() {
        return lastModified;
    }

    /**
     * set the last modified time of the data content.
     *
     * @param lastModified the last modified time.
     */
    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }

    /**
     * Get the prefixed name without extension.
     *
     * @return the name with prefix and without extension
     */
    public String getPrefixedNameWithoutExtension() {
        String fileName = getPrefixedNameWithExtension();
        int pos = fileName.lastIndexOf('.');
        if (pos > -1) {
            return fileName.substring(0, pos);
        } else {
            return fileName;
        }
    }

    /**
     * @return the fileExtension
     */
    public String getFileExtension() {
        return fileExtension;
    }

    /**
     * @param fileExtension the fileExtension to set
     */
    public void setFileExtension(String fileExtension) {
        this.fileExtension = fileExtension;
    }

    @Override
    public String toString() {
        return getPrefixedNameWithExtension();
    }

    /**
     * get the attachment data content.
     *
     * @return Data
     */
    public AttachmentContent getData() {
        return data;
    }

    /**
     * Set the attachment data content.
     *
     * @param data the attachment data
     */
    public void setData(AttachmentContent data) {
        this.data = data;
    }

    /**
     * Clone this description; the data content is shared with the clone.
     *
     * @return the new cloned instance
     */
    @Override
    public AttachmentDescription clone() {
        // Shallow copy: the clone shares the same AttachmentContent, so changing its state affects
        // both.
        AttachmentDescription clone = new AttachmentDescription();
        clone.serverFilePath = serverFilePath;
        clone.fileExtension = fileExtension;
        clone.data = data;
        clone.filesize = filesize;
        clone.fileDisplayName = fileDisplayName;
        clone.ticketId = ticketId;
        clone.stepId = stepId;
        clone.lastModified = lastModified;
        return clone;
    }

    @Override
    public int hashCode() {
        // Uses the server path first and then the name, both of which equals compares.
        if (serverFilePath != null) {
            return serverFilePath.hashCode();
        }
        if (fileDisplayName != null) {
            return fileDisplayName.hashCode();
        }
        return super.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        // Compares only path, name, ticketId and stepId. Size, extension, content and time are
        // ignored.
        if (!(obj instanceof AttachmentDescription)) {
            return false;
        }
        AttachmentDescription anderesBild = (AttachmentDescription)obj;
        if (serverFilePath != null ? !serverFilePath.equals(anderesBild.serverFilePath) : anderesBild.serverFilePath != null) {
            return false;
        }
        if (fileDisplayName != null ? !fileDisplayName.equals(anderesBild.fileDisplayName) : anderesBild.fileDisplayName != null) {
            return false;
        }
        if (ticketId != null ? !ticketId.equals(anderesBild.ticketId) : anderesBild.ticketId != null) {
            return false;
        }
        if (stepId != null ? !stepId.equals(anderesBild.stepId) : anderesBild.stepId != null) {
            return false;
        }
        return true;
    }

    /**
     * Get information if a content is assigned and not delivered.
     *
     * @return true when a content is assigned and not delivered.
     */
    public boolean hasPendingContent() {
        // Pending means content is assigned, not yet DELIVERED, and still has data.
        if (data == null) {
            return false;
        }
        // test if pending
        boolean delivered = data.getState() == AttachmentContent.STATE.DELIVERED;
        return !delivered && data.hasData();
    }
}
