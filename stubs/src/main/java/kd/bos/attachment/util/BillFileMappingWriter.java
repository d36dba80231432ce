// Stand-in for the host platform's class: records which files belong to bills.
package kd.bos.attachment.util;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class BillFileMappingWriter {
    public static final Set<String> MAPPED = ConcurrentHashMap.newKeySet();

    private BillFileMappingWriter() {
    }

    public static void syncWriteFileBillMapping(String url) {
        MAPPED.add(url);
    }
}
