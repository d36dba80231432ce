/*
 * Checks that clicking the clicktest control on the ricc_testplugin form adds exactly one file to
 * the metadata pack directory. It then checks that a direct pack call for pack 0 succeeds, reports
 * seven unreadable ids and writes a real file.
 */
package kd.sys.ricc.business.datapacket.core.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.host.FormHost;

class TestPluginTest {

    private static int packFiles() {
        String[] files = new File(System.getProperty("java.io.tmpdir"), "ricc/metapack").list();
        // A directory that doesn't exist yet counts as zero files, so the first run still works.
        return files == null ? 0 : files.length;
    }

    @Test
    void clickWritesAMetadataPack() throws InterruptedException {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("ricc_testplugin");
        int before = packFiles();
        Thread.sleep(2);
        FormHost.open(parameter).click("clicktest");
        assertEquals(before + 1, packFiles());

        Map<String, Object> result = TestPlugin.testMetaPack(0L);
        assertEquals(true, result.get("success"));
        assertEquals(7, ((List<?>) result.get("notFound")).size());
        assertTrue(new File((String) result.get("filePath")).isFile());
    }
}
