/*
 * Round-trips customer records through DataPacketDemoServiceImpl using plain maps. exportPacket
 * writes a packet either to a temp-file URL or as bytes with a file name. importPacket reads bytes
 * back under that name and also accepts a zip holding the json. The same json without a file name
 * is refused, and compareData reports a source row that the target lacks.
 */
package kd.sys.ricc.api.service;

import static kd.sys.ricc.TestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.sys.ricc.TestData;
import kd.sys.ricc.common.util.FileUtils;

/** The data-packet service as other components call it. */
class DataPacketDemoServiceImplTest {
    private final DataPacketDemoServiceImpl service = new DataPacketDemoServiceImpl();

    /**
     * file_transfer_type picks the form of the answer: tempfile returns export_url, while bytes
     * returns byte_arr together with file_name.
     */
    private Map<String, Object> export(String transferType, Object... customers) {
        List<ListSelectedRow> rows = TestData.rows(customers);
        return service.exportPacket(new java.util.HashMap<>(Map.of("entity_number", "bd_customer", "file_transfer_type", transferType,
            "listSelectedRowList", rows)));
    }

    /**
     * Imports into account 0 as an admin user and returns how many customers exist afterwards;
     * code 0 means success, and msg explains any failure.
     */
    private int imported(byte[] packet, String fileName) {
        TestData.account(0L);
        TestData.user(true);
        Map<String, Object> result = service.importPacket(Map.of("file_transfer_type", "bytes", "byte_arr", packet, "file_name", fileName));
        assertEquals(0, result.get("code"), String.valueOf(result.get("msg")));
        return BusinessDataServiceHelper.load("bd_customer", "id", null).length;
    }

    @Test
    void exportsPacketsAsTempFileOrBytesThatImportUnderTheAnsweredNameAndZipsOfThem() throws IOException {
        TestData.account(0L);
        TestData.user(true);
        Object c1 = save("bd_customer", "number", "C1").getPkValue();
        Object c2 = save("bd_customer", "number", "C2").getPkValue();
        Map<String, Object> temp = export("tempfile", c1, c2);
        assertEquals(0, temp.get("code"));
        byte[] json = FileUtils.getCacheContentFromTempUrl((String) temp.get("export_url")).getInputStream().readAllBytes();
        Map<String, Object> bytes = export("bytes", c1, c2);
        // After the two-record packet is imported under the name the export answered, two
        // customers exist.
        assertEquals(2, imported((byte[]) bytes.get("byte_arr"), (String) bytes.get("file_name")));

        // The temp-file json is zipped under a different entry name, and the zip still imports the
        // same two records.
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("a.json"));
            out.write(json);
        }
        assertEquals(2, imported(zip.toByteArray(), "p.zip"));

        // Without file_name the import answers code 1.
        assertEquals(1, service.importPacket(Map.of("file_transfer_type", "bytes", "byte_arr", json)).get("code"));
        // keyFields is wrapped in commas; with C1 present only in the source and nothing in the
        // target, the row's compareResult is 1.
        Map<String, Object> compared = service.compareData(Map.of("entityNumber", "bd_customer", "keyFields", ",number,",
            "sourceData", List.of(Map.of("number", "C1")), "tarData", List.of(), "isIgnore", Map.of()));
        assertEquals("1", ((List<Map<String, Object>>) compared.get("dataComPareResult")).get(0).get("compareResult"));
    }
}
