/*
 * Holds one backed-up file as a serializable value: its raw bytes together with the path, instance
 * name and node name it came from.
 */
package oracle.upgrade.autoupgrade.utils.rollback.pojos;

import java.io.Serializable;

/**
 * The content of a file saved before a change, with where it stood.
 */
public class BackupUnit implements Serializable {

    /**
     * A fixed version id, so saved units can be read back as long as the field layout stays the
     * same.
     */
    private static final long serialVersionUID = 1L;

    private final byte[] fileContent;
    private final String originalFileLocation;
    private final String instanceName;
    private final String nodeName;

    public BackupUnit(byte[] fileContent, String originalFileLocation, String instanceName, String nodeName) {
        // The array is stored by reference and not copied, so the caller and every getFileContent
        // reader share it.
        this.fileContent = fileContent;
        this.originalFileLocation = originalFileLocation;
        this.instanceName = instanceName;
        this.nodeName = nodeName;
    }

    public byte[] getFileContent() {
        return fileContent;
    }

    public String getOriginalFileLocation() {
        return originalFileLocation;
    }

    public String getNodeName() {
        return nodeName;
    }

    @Override
    public String toString() {
        // Reports the content as its byte count rather than the bytes, so fileContent must be
        // non-null here.
        return "BackupUnit[" + originalFileLocation + ", " + instanceName + ", " + nodeName + ", "
                + fileContent.length + " bytes]";
    }
}
