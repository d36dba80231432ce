// Stand-in for the host platform's class: a file server kept in a local folder; a file's url is its path there.
package kd.bos.fileservice;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

public class FileService {
    private final Path root;

    public FileService(Path root) {
        this.root = root;
    }

    private Path file(String url) {
        return root.resolve(url.replace('\\', '/').replaceFirst("^/+", ""));
    }

    public String upload(FileItem item) {
        try {
            Path target = file(item.getPath());
            Files.createDirectories(target.getParent());
            Files.copy(item.getInputStream(), target, StandardCopyOption.REPLACE_EXISTING);
            return item.getPath().replace(File.separatorChar, '/');
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Writes the file to the stream; the tag names the caller in the host's download log. */
    public void download(String url, OutputStream out, String tag) {
        try {
            Files.copy(file(url), out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public InputStream getInputStream(String url) {
        try {
            return Files.newInputStream(file(url));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
