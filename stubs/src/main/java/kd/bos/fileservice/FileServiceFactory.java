// Stand-in for the host platform's class: file services in the folder the system property kd.host.files names.
package kd.bos.fileservice;

import java.nio.file.Paths;

public class FileServiceFactory {
    private FileServiceFactory() {
    }

    private static FileService service(String name) {
        return new FileService(Paths.get(System.getProperty("kd.host.files", "target/files"), name));
    }

    public static FileService getAttachmentFileService() {
        return service("attachment");
    }

    public static FileService getImageFileService() {
        return service("image");
    }
}
