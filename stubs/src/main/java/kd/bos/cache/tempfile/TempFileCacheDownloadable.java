// Stand-in for the host platform's class: a file of the temp-file cache, as its download gives it.
package kd.bos.cache.tempfile;

import java.io.InputStream;

public class TempFileCacheDownloadable {
    private TempFileCacheDownloadable() {
    }

    /** A cached file: its name and content. */
    public static class Content {
        private final String filename;
        private final InputStream inputStream;

        public Content(String filename, InputStream inputStream) {
            this.filename = filename;
            this.inputStream = inputStream;
        }

        public String getFilename() {
            return filename;
        }

        public InputStream getInputStream() {
            return inputStream;
        }
    }
}
