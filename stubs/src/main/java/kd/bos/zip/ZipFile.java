// Stand-in for the host platform's class: a zip file on disk that files and folders are added to.
package kd.bos.zip;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.zip.model.ZipParameters;

public class ZipFile {
    private final Path path;

    public ZipFile(String path) {
        this.path = Paths.get(path);
    }

    /** Adds the file at the root of the zip, replacing an entry of the same name. */
    public void addFile(File file, ZipParameters parameters) throws IOException {
        add(file.toPath(), file.getName());
    }

    /** Adds the files of the folder, under the folder's name when the parameters include the root folder. */
    public void addFolder(File folder, ZipParameters parameters) throws IOException {
        Path base = parameters.isIncludeRootFolder() ? folder.toPath().getParent() : folder.toPath();
        List<Path> files;
        try (Stream<Path> walk = Files.walk(folder.toPath())) {
            files = walk.filter(Files::isRegularFile).collect(Collectors.toList());
        }
        for (Path file : files) {
            add(file, base.relativize(file).toString().replace(File.separatorChar, '/'));
        }
    }

    private void add(Path file, String name) throws IOException {
        try (FileSystem zip = FileSystems.newFileSystem(path, Map.of("create", String.valueOf(!Files.exists(path))))) {
            Path target = zip.getPath(name);
            if (target.getParent() != null) {
                Files.createDirectories(target.getParent());
            }
            Files.copy(file, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
