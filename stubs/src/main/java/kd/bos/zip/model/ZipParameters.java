// Stand-in for the host platform's class: how files are added to a zip.
package kd.bos.zip.model;

public class ZipParameters {
    private boolean includeRootFolder = true;

    public boolean isIncludeRootFolder() {
        return includeRootFolder;
    }

    public void setIncludeRootFolder(boolean includeRootFolder) {
        this.includeRootFolder = includeRootFolder;
    }
}
