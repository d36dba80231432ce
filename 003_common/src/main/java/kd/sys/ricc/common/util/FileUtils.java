/*
 * Local file and stream helpers: write text or a JSON map to disk, read a stream whole, pack files
 * into a zip in one of two ways, upload a stream to the file service, and move a local file into
 * the temporary file cache to get a download URL. One zip path goes through the platform zip
 * library for a single file or folder. The other walks a directory with the JDK ZipOutputStream
 * and writes GBK entry names. The methods share no state and can be called in any order. Failures
 * surface as IOException, UncheckedIOException or RiccBizException, depending on the method.
 */
package kd.sys.ricc.common.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.zip.ZipFile;
import kd.bos.zip.model.ZipParameters;
import kd.sys.ricc.exception.RiccBizException;

/**
 * 文件工具类
 */
public class FileUtils {

    /**
     * Throws even when reached through reflection, so no instance can exist.
     */
    private FileUtils() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * Only wraps the path in a File object; nothing is created on disk.
     */
    public static File createFile(String path) {
        return new File(path);
    }

    /**
     * 把字符串以 UTF-8 写入文件，目录不存在时创建
     */
    public static void writeStr2File(String path, String content) throws IOException {
        File file = createFile(path);
        // A bare name such as "out.txt" has no parent, so no directory is created and the file is
        // written relative to the working directory.
        if (file.getParentFile() != null) {
            Files.createDirectories(file.getParentFile().toPath());
        }
        // Files.write with no options creates the file or truncates an existing one before
        // writing.
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * 读出流的全部内容为 UTF-8 文本，不关闭流（可为压缩包中的一项）
     */
    public static String inputStreamToString(InputStream inputStream) {
        return new String(inputStreamToByte(inputStream), StandardCharsets.UTF_8);
    }

    /**
     * 读出流的全部内容，不关闭流（可为压缩包中的一项）
     */
    public static byte[] inputStreamToByte(InputStream inputStream) {
        try {
            // Reads until end of stream, so the whole content is held in memory at once.
            return inputStream.readAllBytes();
        } catch (IOException e) {
            // Wrapping keeps callers free of a checked exception.
            throw new UncheckedIOException(e);
        }
    }

    /**
     * 路径或地址的最后一段，如 "a/b/c.xlsx" 为 "c.xlsx"
     */
    public static String getFileNameFromPath(String path) {
        // Backslashes become slashes first, so "a\\b/c.xlsx" also gives "c.xlsx". With no slash,
        // lastIndexOf is -1 and the whole string comes back; a trailing slash gives "".
        String name = path.replace('\\', '/');
        return name.substring(name.lastIndexOf('/') + 1);
    }

    public static void checkAndCreateDir(String dir) {
        // The boolean result of mkdirs is not checked; an existing directory is left as it is.
        createFile(dir).mkdirs();
    }

    /**
     * 把 map 以 json 写入文件
     */
    public static void writeMap2File(String path, Map<String, Object> map) throws IOException {
        // Going through writeStr2File means the JSON is written as UTF-8 and missing parent
        // directories are created.
        writeStr2File(path, JSON.toJSONString(map));
    }

    /**
     * 把文件或目录（目录下的全部文件，includeRootFolder 时放在目录名下）加入压缩包
     */
    public static void addFileToZipFile(File file, ZipFile zipFile, String zipName, boolean includeRootFolder,
                                        ZipParameters zipParameters) {
        // The flag is set on the caller's parameters object, so it stays set for later uses of
        // that object.
        zipParameters.setIncludeRootFolder(includeRootFolder);
        try {
            if (file.isDirectory()) {
                zipFile.addFolder(file, zipParameters);
            } else {
                zipFile.addFile(file, zipParameters);
            }
        } catch (IOException e) {
            // zipName is used only in the localized message; the IOException is kept as the cause.
            throw new RiccBizException(String.format(ResManager.loadKDString("文件%1$s加入压缩包%2$s失败。", "FileUtils_0",
                    "sys-ricc-common"), file.getName(), zipName), e);
        }
    }

    /**
     * 把目录下的全部文件压缩为该目录下的 zip，名称取 fileName 去掉扩展名，文件名按 GBK 编码
     *
     * @return zip 的路径
     */
    public static String dirToZip(String dir, String fileName) throws IOException {
        Path root = Paths.get(dir);
        // Only the last extension is dropped, so "report.tar.gz" gives "report.tar.zip"; a name
        // without a dot is used whole.
        String baseName = fileName.contains(".") ? fileName.substring(0, fileName.lastIndexOf('.')) : fileName;
        // The zip lives inside the directory it packs, so the walk excludes it by path, which
        // keeps a zip left by an earlier run out of the new one.
        Path zip = root.resolve(baseName + ".zip");
        List<Path> files;
        // The list is collected and the walk stream closed before the zip is opened, so the file
        // being written is never walked.
        try (Stream<Path> walk = Files.walk(root)) {
            files = walk.filter(p -> Files.isRegularFile(p) && !p.equals(zip)).collect(Collectors.toList());
        }
        // newOutputStream truncates an existing zip of the same name, and entry names are encoded
        // as GBK.
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip), Charset.forName("GBK"))) {
            for (Path file : files) {
                // Entry names are relative with forward slashes, e.g. dir/sub/a.txt becomes
                // "sub/a.txt". Only regular files are listed, so empty directories get no entry.
                out.putNextEntry(new ZipEntry(root.relativize(file).toString().replace(File.separatorChar, '/')));
                Files.copy(file, out);
                out.closeEntry();
            }
        }
        return zip.toString();
    }

    /**
     * 把文件上传到文件服务器 /租户/数据中心/应用/实体/日期/ 下，返回文件地址
     */
    public static String upload2FileService(String fileName, String entityNumber, String appId, FileService fileService,
                                            InputStream inputStream) {
        RequestContext context = RequestContext.get();
        // The leading "" makes the path start with "/". The yyyyMMdd day folder and a random UUID
        // folder keep uploads of the same name apart.
        String path = String.join("/", "", context.getTenantId(), context.getAccountId(), appId, entityNumber,
                new SimpleDateFormat("yyyyMMdd").format(new Date()), UUID.randomUUID().toString(), fileName);
        return fileService.upload(new FileItem(fileName, path, inputStream));
    }
    /**
     * 新的本地临时目录
     */
    public static String generateLocalPath() {
        // Each call gives a new UUID folder under the JVM temp directory, but the folder is not
        // created here.
        return System.getProperty("java.io.tmpdir") + File.separator + "ricc" + File.separator + java.util.UUID.randomUUID();
    }

    /**
     * 本地文件放入临时文件缓存，返回其下载地址
     *
     * @param timeout 有效秒数，不大于 0 时为两小时
     */
    public static String getTempUrlFormLocalFile(String path, int timeout) {
        try {
            // The whole file is read into memory before it is cached.
            byte[] data = Files.readAllBytes(createFile(path).toPath());
            return kd.bos.cache.CacheFactory.getCommonCacheFactory().getTempFileCache()
                    .saveAsUrl(getFileNameFromPath(path), data, timeout > 0 ? timeout : 7200);
        } catch (IOException e) {
            // The message of the IOException is reused, and the exception itself is kept as the
            // cause.
            throw new kd.sys.ricc.exception.RiccBizException(e.getMessage(), e);
        }
    }

    /**
     * 临时文件地址对应的文件内容
     */
    public static kd.bos.cache.tempfile.TempFileCacheDownloadable.Content getCacheContentFromTempUrl(String url) {
        InputStream inputStream = kd.bos.cache.CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url);
        // The content's name is the text after the last '=' in the URL, e.g. "x?name=a.txt" gives
        // "a.txt"; with no '=', the whole URL is used.
        return new kd.bos.cache.tempfile.TempFileCacheDownloadable.Content(url.substring(url.lastIndexOf('=') + 1), inputStream);
    }

    public static void inputStreamToOutputStream(InputStream inputStream, java.io.OutputStream outputStream) throws IOException {
        // Copies until end of stream; neither stream is closed here.
        inputStream.transferTo(outputStream);
    }
}
