/*
 * Exercises ExcelDataPacketImpl, with JsonDataPacketImpl and the parse helpers alongside, on a
 * bill whose records have an entry, an attachment field, a picture and an attachment panel. center
 * builds a data center and its config item, bills saves R1 and R2 with their files, export selects
 * them in a list view and writes a packet, and importFile uploads a packet and imports it under an
 * item. The tests cover key matching, attachment and picture restoring, must-fill rules, rights,
 * parsing into compare rows, preview and packet-type compare plans against a target center.
 */
package kd.sys.ricc.business.datapacket.core.impl.impt;

import static kd.sys.ricc.TestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipFile;

import com.alibaba.fastjson.JSON;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.host.FormHost;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.sys.ricc.TestData;
import kd.sys.ricc.business.configitem.ConfigItemHelper;
import kd.sys.ricc.business.datapacket.core.impl.json.JsonDataPacketImpl;
import kd.sys.ricc.business.datapacket.core.model.SdpInputParams;
import kd.sys.ricc.business.datapacket.core.model.SdpOutputParams;

/** Excel packets of a bill with an entry, an attachment field, a picture and an attachment panel. */
public class ExcelDataPacketImplTest {
    /**
     * The bill form number that every packet, item and record here uses.
     */
    public static final String BILL = "ricc_testbill";
    /**
     * JUnit creates a new test instance for each test method, so each test starts with its own
     * plugin.
     */
    private final ExcelDataPacketImpl plugin = new ExcelDataPacketImpl();

    /** A data center with the bill's config item: key field billno, remark must-fill only on condition. */
    public static DynamicObject center(boolean admin, boolean transferAttach) {
        // Account and user are set before any save so the entity, page and item belong to them;
        // with admin false the user cannot import, which the last xlsx import check relies on.
        TestData.account(0L);
        TestData.user(admin);
        DynamicObject entity = save("bos_entityobject", "id", BILL, "number", BILL, "name", "测试单据");
        DynamicObject page = save("bos_formmeta", "id", BILL, "number", BILL, "modeltype", "BillFormModel", "basedatafield", entity);
        // keyfields, attachmentfield and conditionmustfield are comma-wrapped lists. The
        // #attachmentpanel entry brings the bill's attachment panel into the packet, and
        // istransferattach decides whether export and import carry attachment files.
        return save("ricc_configitems", "number", "CI", "name", "测试单据", "page", page, "importtype", "excel",
            "keyfields", ",billno,", "istransferattach", transferAttach, "attachmentfield", ",attach,pic,#attachmentpanel,",
            "conditionmustfield", ",remark,");
    }

    static String upload(String name) throws IOException {
        // The file's content is its own name, and the upload URL is returned; later tests read a
        // restored attachment and compare its content to that name.
        Path file = Path.of(TestData.tempDir(), name);
        Files.writeString(file, name);
        return TestData.upload(file.toString());
    }

    /** R1 with two entry rows, an attached file, a picture and a panel file; R2 without remark. */
    static DynamicObject[] bills() throws IOException {
        DynamicObject file = save("bd_attachment", "name", "a.txt", "url", upload("a.txt"), "size", 5L, "type", "txt");
        // The picture goes to the image service as two bytes, and the path it returns is what the
        // pic field stores.
        String pic = FileServiceFactory.getImageFileService().upload(new FileItem("p.png", "/t/a/20240101/p.png",
            new ByteArrayInputStream(new byte[] {1, 2})));
        DynamicObject r1 = BusinessDataServiceHelper.newDynamicObject(BILL);
        r1.set("billno", "R1");
        r1.set("remark", "x");
        r1.set("pic", pic);
        // The attachment field is a collection whose rows point at bd_attachment records through
        // fbasedataid.
        r1.getDynamicObjectCollection("attach").addNew().set("fbasedataid", file);
        r1.getDynamicObjectCollection("entryentity").addNew().set("qty", 1);
        r1.getDynamicObjectCollection("entryentity").addNew().set("qty", 2);
        SaveServiceHelper.save(new DynamicObject[] {r1});
        Map<String, Object> panelFile = new HashMap<>(Map.of("name", "b.txt", "url", upload("b.txt"), "type", "txt", "size", 5));
        // Panel files are uploaded after the save because the upload needs R1's primary key.
        AttachmentServiceHelper.upload(BILL, r1.getPkValue(), "attachmentpanel", List.of(panelFile));
        // R2 has no remark, no files and a single entry row with qty 3, and the parse test later
        // reads that qty back.
        DynamicObject r2 = BusinessDataServiceHelper.newDynamicObject(BILL);
        r2.set("billno", "R2");
        r2.getDynamicObjectCollection("entryentity").addNew().set("qty", 3);
        SaveServiceHelper.save(new DynamicObject[] {r2});
        return new DynamicObject[] {r1, r2};
    }

    /** Selects the records in the bill's list and adds them to a packet. */
    SdpOutputParams export(DynamicObject item, Object templateId, DynamicObject... rows) {
        // A list page of the bill is opened and the rows are selected in it, because the export
        // receives that page through pageId.
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_list");
        parameter.setBillFormId(BILL);
        kd.bos.host.FormView list = FormHost.open(parameter);
        list.select(TestData.rows((Object[]) rows).getPrimaryKeyValues());
        SdpInputParams in = new SdpInputParams();
        in.setSelectRows(TestData.rows((Object[]) rows));
        in.setLocalPath(TestData.tempDir());
        in.getParam().put("entityname", "测试单据");
        in.getParam().put("entitynumber", BILL);
        in.getParam().put("pageId", list.getPageId());
        // templateId is passed as text; an id of no saved template makes the export fail with the
        // missing-template message.
        in.getParam().put("importtemplateid", String.valueOf(templateId));
        // guideId is the item looked up by its id with packet type 1.
        in.getParam().put("guideId", ConfigItemHelper.queryGuideById(item.getPkValue(), "1"));
        return plugin.exportPacket(in);
    }

    SdpOutputParams importFile(DynamicObject item, String path) {
        SdpInputParams in = new SdpInputParams();
        // The local file is uploaded first; the import reads it by URL and takes its name from
        // fileName.
        in.getParam().put("fileUrl", TestData.upload(path));
        in.getParam().put("fileName", Path.of(path).getFileName().toString());
        in.getParam().put("billFormId", BILL);
        in.getParam().put("packetType", "1");
        // The item is reloaded from storage so the import sees its saved settings, such as a
        // cleared conditionmustfield.
        in.getParam().put("guideInfo", BusinessDataServiceHelper.loadSingle(item.getPkValue(), "ricc_configitems"));
        return plugin.importPacket(in);
    }

    /** The packet of R1 and R2 exported from the item's data center. */
    public String exported(DynamicObject item) throws IOException {
        // Each export saves a new template record so the template check passes.
        SdpOutputParams out = export(item, save("bos_importtemplate", "number", "T1").getPkValue(), bills());
        assertTrue(out.isSuccess(), out.getErrorStr());
        return out.getExportFilePath();
    }

    public static DynamicObject bill(String billno) {
        return BusinessDataServiceHelper.loadSingle(BILL, new QFilter("billno", "=", billno).toArray());
    }

    @Test
    void exportWritesTheSelectedRecordsAndTheirAttachmentsIntoAZip() throws IOException {
        DynamicObject item = center(true, true);
        DynamicObject[] bills = bills();
        SdpOutputParams out = export(item, save("bos_importtemplate", "number", "T1").getPkValue(), bills);
        assertTrue(out.isSuccess(), out.getErrorStr());
        // The selected info names both bill numbers.
        assertTrue(out.getSelectedInfo().contains("R1") && out.getSelectedInfo().contains("R2"));
        try (ZipFile zip = new ZipFile(out.getExportFilePath())) {
            // Attachment files sit in the zip as attach/ followed by the file id, an underscore
            // and the name, next to a json ending in _attach.json and the xlsx.
            long fileId = bills[0].getDynamicObjectCollection("attach").get(0).getDynamicObject("fbasedataid").getLong("id");
            assertTrue(zip.getEntry("attach/" + fileId + "_a.txt") != null);
            assertTrue(zip.stream().anyMatch(e -> e.getName().endsWith("_attach.json")));
            assertTrue(zip.stream().anyMatch(e -> e.getName().endsWith(".xlsx")));
        }
        // Template id 1 matches no saved template, so the export answers the message that the
        // template was deleted or never configured.
        assertEquals("导入导出模板已被删除或尚未配置，请进入基础配置中心重新配置模板", export(item, 1L, bills).getErrorStr());
    }

    @Test
    void xlsxImportMatchesKeyFieldsAndAppliesMustFillColumns() throws IOException {
        String xlsx = exported(center(true, false));
        assertTrue(xlsx.endsWith(".xlsx"));
        DynamicObject item = center(true, false);
        // R2 already exists with remark old, and the import updates that record in place, matched
        // on billno, so its primary key stays; R1 arrives with both entry rows.
        DynamicObject old = save(BILL, "billno", "R2", "remark", "old");
        SdpOutputParams out = importFile(item, xlsx);
        assertTrue(out.isSuccess(), out.getErrorStr());
        assertEquals(2, out.getParam().get("successCount"));
        assertEquals(old.getPkValue(), bill("R2").getPkValue());
        assertEquals(2, bill("R1").getDynamicObjectCollection("entryentity").size());

        // Without the condition-only rule remark is required on every record, and R2, exported
        // without a remark, is the one failure.
        item.set("conditionmustfield", null);
        SaveServiceHelper.save(new DynamicObject[] {item});
        out = importFile(item, xlsx);
        assertEquals(1, out.getParam().get("failedCount"));

        // A text file is refused with the message that it cannot be recognized as an excel file.
        Path txt = Files.writeString(Path.of(TestData.tempDir(), "data.txt"), "x");
        out = importFile(item, txt.toString());
        assertFalse(out.isSuccess());
        assertTrue(out.getErrorStr().contains("无法识别为excel文件"), out.getErrorStr());

        // A non-admin user's import is refused with a message saying the user may lack import
        // rights on the page.
        DynamicObject plain = center(false, false);
        assertTrue(importFile(plain, xlsx).getErrorStr().startsWith("导入失败，可能是用户没有对应页面的导入权限"));
    }

    @Test
    void zipImportBringsAttachmentsAndPictures() throws IOException {
        String zip = exported(center(true, true));
        DynamicObject source = bill("R1");
        // The stored picture is first overwritten with one byte under the same path, so the two
        // bytes read after the import can only come from the packet.
        FileServiceFactory.getImageFileService().upload(new FileItem("p.png", source.getString("pic"), new ByteArrayInputStream(new byte[] {9})));
        DynamicObject item = center(true, true);
        SdpOutputParams out = importFile(item, zip);
        assertTrue(out.isSuccess(), out.getErrorStr());
        DynamicObject r1 = bill("R1");
        // R1 keeps the primary key of the record the packet came from.
        assertEquals(source.getPkValue(), r1.getPkValue());
        // File contents equal their names, as written by upload, so reading a.txt shows that the
        // attachment was restored from the zip.
        DynamicObject file = r1.getDynamicObjectCollection("attach").get(0).getDynamicObject("fbasedataid");
        assertEquals("a.txt", new String(FileServiceFactory.getAttachmentFileService().getInputStream(file.getString("url")).readAllBytes(),
            StandardCharsets.UTF_8));
        assertEquals(2, FileServiceFactory.getImageFileService().getInputStream(r1.getString("pic")).readAllBytes().length);
        assertEquals("b.txt", AttachmentServiceHelper.getAttachments(BILL, new Object[] {r1.getPkValue()}, "attachmentpanel", false)
            .get(r1.getPkValue().toString()).get(0).get("name"));
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> parsed(Map<String, Object> result) {
        assertTrue((Boolean) result.get("success"), String.valueOf(result.get("errMessage")));
        return (Map<String, Object>) result.get("data");
    }

    @Test
    @SuppressWarnings("unchecked")
    void excelAndJsonPacketsParseIntoCompareRows() throws IOException {
        DynamicObject item = center(true, false);
        String xlsx = exported(item);
        Map<String, Object> params = new HashMap<>(Map.of("fileUrl", TestData.upload(xlsx), "itemId", item.getPkValue()));
        // For the same URL and item, the plugin's parse and the demo service's parseStreamData
        // give equal results.
        Map<String, Object> excel = parsed(plugin.parseUrlData(params));
        assertEquals(excel, parsed(new kd.sys.ricc.api.service.DataPacketDemoServiceImpl().parseStreamData(params)));
        assertEquals(",billno,", excel.get("keyFields"));
        List<Map<String, Object>> rows = (List<Map<String, Object>>) excel.get("selectDatas");
        assertEquals(2, rows.size());
        // R1 carries its two entry rows; R2's one qty reads back as a BigDecimal and is compared
        // to 3 by value, so its scale does not matter.
        assertEquals(2, ((List<?>) rows.get(0).get("entryentity")).size());
        List<Map<String, Object>> r2Rows = (List<Map<String, Object>>) rows.get(1).get("entryentity");
        assertEquals(0, BigDecimal.valueOf(3).compareTo((BigDecimal) r2Rows.get(0).get("qty")), String.valueOf(rows.get(1)));

        SdpInputParams in = new SdpInputParams();
        in.setSelectRows(TestData.rows(bill("R1"), bill("R2")));
        in.setLocalPath(TestData.tempDir());
        in.getParam().put("entitynumber", BILL);
        // A json packet of the same two records parses to selectCount 2 and takes keyFields from
        // the item.
        String json = new JsonDataPacketImpl().exportPacket(in).getExportFilePath();
        params.put("fileUrl", TestData.upload(json));
        Map<String, Object> packet = parsed(new JsonDataPacketImpl().parseUrlData(params));
        assertEquals(2, packet.get("selectCount"));
        assertEquals(",billno,", packet.get("keyFields"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void previewMatchesLocalDataAndCompareFindsDifferences() throws IOException {
        DynamicObject item = center(true, false);
        DynamicObject[] bills = bills();
        // The answer parameters of the export, not its file, form the packet that the preview
        // reads.
        Map<String, Object> packet = export(item, save("bos_importtemplate", "number", "T1").getPkValue(), bills).getParam();
        // The center is rebuilt and gets an R2 of its own, and the preview below counts one
        // modified record.
        center(true, false);
        save(BILL, "billno", "R2");
        // custparam is the packet map as JSON, gzipped and then Base64-encoded, and the API call
        // below sends the same value.
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(zipped)) {
            gzip.write(JSON.toJSONString(packet).getBytes(StandardCharsets.UTF_8));
        }
        // With page size 1 the two records make two pages, and page 2 is requested.
        Map<String, Object> preview = plugin.provideData(Map.of("entityNumber", BILL, "custparam",
            Base64.getEncoder().encodeToString(zipped.toByteArray()), "pageSize", 1, "pageIndex", 2));
        assertEquals(2, preview.get("pageTotal"));
        // The open API's preview type hands the same parameters to the plugin class it names and
        // answers the same page total.
        Map<String, Object> viaApi = new HashMap<>(Map.of("bizType", "preview", "preViewPlugin", ExcelDataPacketImpl.class.getName(),
            "entityNumber", BILL, "custparam", Base64.getEncoder().encodeToString(zipped.toByteArray()), "pageSize", 1, "pageIndex", 2));
        String apiData = TestData.post("/kapi/v2/ricc/openApi/dataCompare/getTargetData",
            kd.bos.context.RequestContext.get().getAccountId(), viaApi).getString("data");
        assertEquals(2, JSON.parseObject(apiData).getIntValue("pageTotal"));
        assertEquals(1, preview.get("modifyCount"));

        // The same id and bill number with remark x against remark y give compareResult 1 and a
        // non-empty list of field details.
        Map<String, Object> r1 = new HashMap<>(Map.of("id", 1L, "billno", "R1", "remark", "x"));
        Map<String, Object> changed = new HashMap<>(Map.of("id", 1L, "billno", "R1", "remark", "y"));
        Map<String, Object> result = plugin.compareData(Map.of("entityNumber", BILL, "keyFields", ",billno,",
            "sourceData", List.of(r1), "tarData", List.of(changed), "isIgnore", Map.of()));
        List<Map<String, Object>> rows = (List<Map<String, Object>>) result.get("dataComPareResult");
        assertEquals("1", rows.get(0).get("compareResult"), String.valueOf(rows));
        assertFalse(((List<?>) rows.get(0).get("dataDetailList")).isEmpty());
    }

    @Test
    void packetPlansCompareExcelAndJsonPacketsWithATargetCenter() throws IOException {
        TestData.account(0L);
        String target = kd.bos.context.RequestContext.get().getAccountId();
        // The current account becomes the target: user 139 with a query right on the bill, its
        // form metadata, and one R1 with remark x.
        save("bos_user", "number", "t", "phone", "139", "perms", BILL + ":47150e89000000ac");
        save("bos_formmeta", "id", BILL, "number", BILL);
        save(BILL, "billno", "R1", "remark", "x");

        DynamicObject excel = center(true, false);
        String xlsx = exported(excel);
        // The json item shares the excel item's page and key field, so both sub-packets compare
        // the same bill.
        DynamicObject json = save("ricc_configitems", "number", "CIJ", "name", "测试单据", "page", excel.get("page"), "importtype", "json",
            "keyfields", ",billno,");
        SdpInputParams in = new SdpInputParams();
        in.setSelectRows(TestData.rows(bill("R1"), bill("R2")));
        in.setLocalPath(TestData.tempDir());
        in.getParam().put("entitynumber", BILL);
        String jsonFile = new JsonDataPacketImpl().exportPacket(in).getExportFilePath();
        // The destination account points at this server, is enabled and is marked default.
        save("ricc_destaccount", "number", target, "EVNURL", kd.bos.host.WebServer.url(), "enable", "1", "isdefault", true);
        DynamicObject packet = BusinessDataServiceHelper.newDynamicObject("ricc_datapacket");
        // Each pair is an item and its packet file; each becomes a sub-packet row of type
        // ricc_configitems with entry status 1, packet count 2 and the file attached through
        // bd_attachment.
        for (Object[] sub : new Object[][] {{excel, xlsx}, {json, jsonFile}}) {
            DynamicObject item = (DynamicObject) sub[0];
            // Each item allows compare and uses its own page as rightpage.
            item.set("supportcompare", true);
            item.set("rightpage", item.get("page"));
            SaveServiceHelper.save(new DynamicObject[] {item});
            DynamicObject row = packet.getDynamicObjectCollection("subdatapacket").addNew();
            row.set("bizobject", item);
            row.set("subpackettype", "ricc_configitems");
            row.set("entrystatus", "1");
            row.set("packetnum", 2);
            row.getDynamicObjectCollection("subdatapacketfile").addNew().set("fbasedataid",
                save("bd_attachment", "name", "p", "url", TestData.upload((String) sub[1])));
        }
        SaveServiceHelper.save(new DynamicObject[] {packet});

        kd.bos.host.FormView plan = kd.sys.ricc.formplugin.batchdatacompare.CompareFixture.openPlan(null);
        plan.getModel().setValue("number", "PP");
        plan.getModel().setValue("comparetype", "packet");
        plan.getModel().setValue("datapacket", packet.getPkValue());
        plan.getModel().setValue("targetdatacenteruser", "139");
        plan.getModel().setValue("isignorekey", true);
        plan.getModel().setValue("isignorecreateinfo", true);
        assertTrue(plan.invokeOperation("save").isSuccess());
        // compare answers the report id, and every scheduled task carrying that id as
        // dataCompareRptId is waited for so the report is final before it is read.
        Long rptId = Long.valueOf(plan.invokeOperation("compare").getCustomData().get("rptId"));
        kd.bos.servicehelper.schedule.ScheduleServiceHelper.TASKS.values().stream()
            .filter(t -> rptId.equals(t.getJobInfo().getParams().get("dataCompareRptId")))
            .forEach(t -> kd.bos.servicehelper.schedule.ScheduleServiceHelper.waitFor(t.getId()));
        DynamicObject rpt = BusinessDataServiceHelper.loadSingle(rptId, "ricc_datacompare_rpt");
        // Status C is expected, with the report's error message shown otherwise; each of the two
        // entries counts two packet rows against the target's single R1.
        assertEquals("C", rpt.getString("comparestatus"), rpt.getString("errormessage"));
        for (DynamicObject item : rpt.getDynamicObjectCollection("ricc_plandata_entry")) {
            assertEquals(2, item.getInt("curcount"));
            assertEquals(1, item.getInt("tarcount"));
        }
        assertEquals(2, rpt.getDynamicObjectCollection("ricc_plandata_entry").size());
    }

    /** The xlsx with its sheet changed by edit, saved as a new file of the given name. */
    static String edited(String xlsx, String name, java.util.function.Consumer<org.apache.poi.ss.usermodel.Sheet> edit)
        throws IOException {
        // POI opens the xlsx, edit changes its first sheet, and the whole book is written to the
        // copy while the source file stays as it was.
        Path copy = Path.of(TestData.tempDir(), name);
        try (java.io.InputStream in = Files.newInputStream(Path.of(xlsx));
             org.apache.poi.xssf.usermodel.XSSFWorkbook book = new org.apache.poi.xssf.usermodel.XSSFWorkbook(in);
             java.io.OutputStream out = Files.newOutputStream(copy)) {
            edit.accept(book.getSheetAt(0));
            book.write(out);
        }
        return copy.toString();
    }

    @Test
    void xlsxImportReadsAFieldNameRowWithAnEmptyColumn() throws IOException {
        // Removing the sixth cell of every row leaves an empty column in the field-name row, yet
        // both records still import.
        String xlsx = edited(exported(center(true, false)), "gap.xlsx", sheet -> sheet.forEach(row -> {
            if (row.getCell(5) != null) {
                row.removeCell(row.getCell(5));
            }
        }));
        SdpOutputParams out = importFile(center(true, false), xlsx);
        assertTrue(out.isSuccess(), out.getErrorStr());
        assertEquals(2, out.getParam().get("successCount"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void excelParseRoundsDecimalsReadsIdColumnsAndEachZipEntryOnce() throws IOException {
        DynamicObject item = center(true, false);
        // In the first sheet the fourth column of row index 2 is renamed creator_id and given 7 in
        // row index 4, and the eighth column of that row gets an eleven-decimal value.
        String xlsx = edited(exported(item), "ids.xlsx", sheet -> {
            sheet.getRow(2).getCell(3).setCellValue("creator_id");
            sheet.getRow(4).getCell(3).setCellValue("7");
            sheet.getRow(4).getCell(7).setCellValue("1.00000000005");
        });
        Map<String, Object> params = new HashMap<>(Map.of("fileUrl", TestData.upload(xlsx), "itemId", item.getPkValue()));
        List<Map<String, Object>> rows = (List<Map<String, Object>>) parsed(plugin.parseUrlData(params)).get("selectDatas");
        // A column ending in _id yields a map holding only the id, and 1.00000000005 is rounded to
        // ten decimals as 1.0000000001.
        assertEquals(Map.of("id", "7"), rows.get(0).get("creator"));
        assertEquals(new BigDecimal("1.0000000001"), ((List<Map<String, Object>>) rows.get(0).get("entryentity")).get(0).get("qty"));

        // Two zip entries holding the same xlsx give four records, two per entry, which shows that
        // each entry is parsed once.
        Path zip = Path.of(TestData.tempDir(), "two.zip");
        try (java.util.zip.ZipOutputStream out = new java.util.zip.ZipOutputStream(Files.newOutputStream(zip))) {
            for (String name : new String[] {"a.xlsx", "b.xlsx"}) {
                out.putNextEntry(new java.util.zip.ZipEntry(name));
                out.write(Files.readAllBytes(Path.of(xlsx)));
            }
        }
        params.put("fileUrl", TestData.upload(zip.toString()));
        assertEquals(4, parsed(plugin.parseUrlData(params)).get("selectCount"));
    }

    @Test
    void zipImportKeepsPanelAttachmentsThePacketDoesNotCarry() throws IOException {
        DynamicObject item = center(true, true);
        // Without #attachmentpanel the packet does not carry the panel, and the import leaves R1's
        // single panel file in place.
        item.set("attachmentfield", ",attach,pic,");
        SaveServiceHelper.save(new DynamicObject[] {item});
        String zip = exported(item);
        assertTrue(importFile(item, zip).isSuccess());
        Object r1 = bill("R1").getPkValue();
        assertEquals(1, AttachmentServiceHelper.getAttachments(BILL, new Object[] {r1}, "attachmentpanel", false).get(r1.toString()).size());
    }

    @Test
    void picturesImportWhenARecordHasNoPicturePath() throws IOException {
        center(true, true);
        DynamicObject[] bills = bills();
        // allPictureMap maps each record id to its picture field content. R2 stores no picture
        // path, yet the call leaves an empty error string, and R1's picture is replaced by the
        // packet content, as its changed length shows.
        String json = JSON.toJSONString(Map.of("entityType", BILL, "allPictureMap", Map.of(bills[0].getPkValue().toString(),
            Map.of("pic", "CQ=="), bills[1].getPkValue().toString(), Map.of("pic", "CQ=="))));
        SdpOutputParams out = new SdpOutputParams();
        kd.sys.ricc.business.datapacket.helper.AttachAndPictureTransHelper.importAttContent(
            new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8)), "1_attach.json", out);
        assertEquals("", out.getErrorStr());
        assertEquals(1, FileServiceFactory.getImageFileService().getInputStream(bill("R1").getString("pic")).readAllBytes().length);
    }

    /** A json packet zipped with the attach folder, a file in it and another folder entry. */
    @Test
    void jsonZipParsesOnlyItsPacketEntries() throws IOException {
        DynamicObject item = center(true, false);
        bills();
        SdpInputParams in = new SdpInputParams();
        in.setSelectRows(TestData.rows(bill("R1"), bill("R2")));
        in.setLocalPath(TestData.tempDir());
        in.getParam().put("entitynumber", BILL);
        // The exported json is zipped under data/ next to an attach folder holding one file, plus
        // bare folder entries; only the json is parsed, giving two records.
        Path json = Path.of(new JsonDataPacketImpl().exportPacket(in).getExportFilePath());
        Path zip = Path.of(TestData.tempDir(), "p.zip");
        try (java.util.zip.ZipOutputStream out = new java.util.zip.ZipOutputStream(Files.newOutputStream(zip))) {
            for (String name : new String[] {"data/", "data/" + json.getFileName(), "attach/", "attach/1_a.txt"}) {
                out.putNextEntry(new java.util.zip.ZipEntry(name));
                // Folder entries get no bytes, the attach file gets one letter, and the data entry
                // gets the json.
                out.write(name.endsWith("/") ? new byte[0] : name.startsWith("attach") ? "a".getBytes() : Files.readAllBytes(json));
            }
        }
        Map<String, Object> params = new HashMap<>(Map.of("fileUrl", TestData.upload(zip.toString()), "itemId", item.getPkValue()));
        assertEquals(2, parsed(new JsonDataPacketImpl().parseUrlData(params)).get("selectCount"));
    }

    /** Base data is read anew by each parse, so a renamed user shows its new name. */
    @Test
    @SuppressWarnings("unchecked")
    void jsonParseReadsBaseDataOfItsOwnTime() throws IOException {
        center(true, false);
        DynamicObject user = BusinessDataServiceHelper.loadSingle(kd.bos.context.RequestContext.get().getCurrUserId(), "bos_user");
        DynamicObject item = save("ricc_configitems", "number", "CID", "page", save("bos_formmeta", "id", "ricc_destaccount",
            "number", "ricc_destaccount"));
        // Record 1 keeps its data apart from its base data: bd lists, for each field, the
        // base-data type, its number field, and rows of id and number.
        Path json = Files.writeString(Path.of(TestData.tempDir(), "d.json"), JSON.toJSONString(Map.of("entityType", "ricc_destaccount",
            "1", Map.of("data", Map.of("number", "D1", "authorizeduser", List.of()), "bd", Map.of("authorizeduser", Map.of("type",
            "bos_user", "numberField", "number", "content", List.of(List.of(user.getPkValue(), "admin"))))))));
        String url = TestData.upload(json.toString());
        // The first parse runs before the rename and the second after it; the second must show the
        // new name, so no earlier parse result may be reused.
        kd.sys.ricc.business.impt.JsonResolveHelper.resolveJsonFile(url, (Long) item.getPkValue());
        user.set("name", "renamed");
        SaveServiceHelper.save(new DynamicObject[] {user});
        List<Map<String, Object>> users = (List<Map<String, Object>>) kd.sys.ricc.business.impt.JsonResolveHelper
            .resolveJsonFile(url, (Long) item.getPkValue()).get(0).get("authorizeduser");
        assertEquals("renamed", String.valueOf(users.get(0).get("name")));
    }
}
