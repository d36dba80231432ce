/*
 * Accumulates per-file import outcomes into running counts and a text report. Callers call add
 * once per file, then read isSuccess, getTotal, getFailed and getReport.
 */
package kd.sys.ricc.business.impt;

/**
 * Excel 导入结果（没有导入任何文件时为失败）：导入的数据条数、失败条数，以及每个有失败的文件的报告“【文件名】：信息”
 */
public class ExcelImportResult {
    private int files;
    private int total;
    private int failed;
    private final StringBuilder report = new StringBuilder();

    /**
     * 记入一个文件的导入结果，msg 不为空时写入报告
     */
    public void add(String fileName, int fileTotal, int fileFailed, String msg) {
        files++;
        total += fileTotal;
        failed += fileFailed;
        if (msg != null && !msg.isEmpty()) {
            report.append('【').append(fileName).append("】：").append(msg).append('\n');
        }
    }

    public boolean isSuccess() {
        // With zero files the result is a failure. A report line also fails it when no rows
        // failed, e.g. add("a.xlsx", 10, 0, "warn").
        return files > 0 && failed == 0 && report.length() == 0;
    }

    public String getReport() {
        return report.toString();
    }

    public int getTotal() {
        return total;
    }

    public int getFailed() {
        return failed;
    }
}
