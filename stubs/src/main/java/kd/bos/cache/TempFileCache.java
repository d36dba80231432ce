// Stand-in for the host platform's class: files kept for a while under a url, in memory.
package kd.bos.cache;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class TempFileCache {
    private final Map<String, Object[]> files = new ConcurrentHashMap<>();

    /** Keeps the bytes for timeout seconds; the url names the file. */
    public String saveAsUrl(String name, byte[] data, int timeout) {
        String url = "tempfile/download.do?id=" + UUID.randomUUID() + "&name=" + name;
        files.put(url, new Object[] {data, System.currentTimeMillis() + timeout * 1000L});
        return url;
    }

    /** The file under the url, or null when there is none or it has expired. */
    public InputStream getInputStream(String url) {
        Object[] file = files.get(url);
        if (file == null || (long) file[1] < System.currentTimeMillis()) {
            files.remove(url);
            return null;
        }
        return new ByteArrayInputStream((byte[]) file[0]);
    }
}
