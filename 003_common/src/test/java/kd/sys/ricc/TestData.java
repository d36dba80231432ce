package kd.sys.ricc;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Test data: a fresh account (data center) per test, records, selected rows and packet files. */
public final class TestData {
    private TestData() {
    }

    /** Works in a new, empty account as the given user. */
    public static void account(long userId) {
        RequestContext.get().setAccountId("test-" + UUID.randomUUID());
        RequestContext.get().setCurrUserId(userId);
    }

    /** Saves a user in the current account and works as that user. */
    public static DynamicObject user(boolean admin) {
        DynamicObject user = save("bos_user", "number", admin ? "admin" : "user", "isadmin", admin);
        RequestContext.get().setCurrUserId(user.getLong("id"));
        return user;
    }

    /** Saves a record of the entity with the given field values (key, value, key, value ...). */
    public static DynamicObject save(String entity, Object... keyValues) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < keyValues.length; i += 2) {
            obj.set((String) keyValues[i], keyValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[] {obj});
        return obj;
    }

    public static ListSelectedRowCollection rows(Object... pks) {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        for (Object pk : pks) {
            rows.add(new ListSelectedRow(pk instanceof DynamicObject ? ((DynamicObject) pk).getPkValue() : pk));
        }
        return rows;
    }

    public static String tempDir() {
        try {
            return Files.createTempDirectory("ricc").toString();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Uploads a local file to the attachment file service and returns its url. */
    public static String upload(String path) {
        try (InputStream in = new FileInputStream(path)) {
            return FileServiceFactory.getAttachmentFileService().upload(new FileItem("packet", "test/" + UUID.randomUUID() + "/" + Path.of(path).getFileName(), in));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Posts a JSON body to the stand-in's web server, in an account as the user with phone 139. */
    public static JSONObject post(String path, String account, Object body) {
        try {
            java.net.HttpURLConnection connection = (java.net.HttpURLConnection) new java.net.URL(kd.bos.host.WebServer.url() + path).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("accountId", account);
            connection.setRequestProperty("user", "139");
            try (java.io.OutputStream out = connection.getOutputStream()) {
                out.write(JSON.toJSONString(body).getBytes("UTF-8"));
            }
            return JSON.parseObject(new String(connection.getInputStream().readAllBytes(), "UTF-8"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The JSON of a packet file. */
    public static JSONObject readJson(String path) {
        try (InputStream in = new FileInputStream(path)) {
            return JSON.parseObject(new String(in.readAllBytes(), "UTF-8"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
