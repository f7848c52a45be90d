/*
 * Holds one group of files for a zip: the absolute file list from ZipUtils.getTreeFiles, the path
 * prefix handed to ZipUtils.cleanPath, and the cleaned paths that result. addToWrapper fills all
 * three in one call, so path2BeRemoved and cleanedUpPaths stay null until it runs. The two
 * optional directory names use the empty string for "not set", and the isNew checks test for it.
 */
package oracle.commonx.config.links.ziplinks;

import java.util.LinkedList;
import java.util.List;

import oracle.commonx.helpers.ZipUtils;

public class ZipWrapper {
    private List<String> absoluteListOfFiles;
    private String path2BeRemoved;
    private List<String> cleanedUpPaths;
    private String nameDatapatchDir;
    private String nameRootDir;

    /**
     * Calls equals on the field, so setting the name to null makes this check throw; the same
     * holds for isNewRootDir.
     */
    public boolean isNewDatapatchDir() {
        return !this.nameDatapatchDir.equals("");
    }

    public String getNameDatapatchDir() {
        return this.nameDatapatchDir;
    }

    public void setNameDatapatchDir(String nameDatapatchDir) {
        this.nameDatapatchDir = nameDatapatchDir;
    }

    public ZipWrapper() {
        this.absoluteListOfFiles = new LinkedList<>();
        this.nameDatapatchDir = "";
        this.nameRootDir = "";
    }

    public List<String> getCleanedUpPaths() {
        return this.cleanedUpPaths;
    }

    private void setCleanedUpPaths(List<String> cleanedUpPaths) {
        this.cleanedUpPaths = cleanedUpPaths;
    }

    public List<String> getAbsoluteListOfFiles() {
        return this.absoluteListOfFiles;
    }

    private void setAbsoluteListOfFiles(List<String> absoluteListOfFiles) {
        this.absoluteListOfFiles = absoluteListOfFiles;
    }

    public String getPath2BeRemoved() {
        return this.path2BeRemoved;
    }

    public void setPath2BeRemoved(String path2BeRemoved) {
        this.path2BeRemoved = path2BeRemoved;
    }

    public boolean isNewRootDir() {
        return !this.nameRootDir.equals("");
    }

    public String getNameRootDir() {
        return this.nameRootDir;
    }

    public void setNameRootDir(String drPath) {
        this.nameRootDir = drPath;
    }

    /**
     * Replaces the list created in the constructor; the file list must be set before setWrapper,
     * because the cleaning step reads it.
     */
    public void addToWrapper(String originalFile, String choppedOffFile) {
        this.setAbsoluteListOfFiles(ZipUtils.getTreeFiles(originalFile));
        this.setWrapper(choppedOffFile);
    }

    private void setWrapper(String choppedOffFile) {
        this.setPath2BeRemoved(choppedOffFile);
        List<String> listCleanedPaths = ZipUtils.cleanPath(this.getAbsoluteListOfFiles(), this.getPath2BeRemoved());
        this.setCleanedUpPaths(listCleanedPaths);
    }
}
