// Stand-in for the host platform's class: receives the rows of a workbook that ExcelReader reads, sheet by sheet.
package kd.bos.impt;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONObject;

public abstract class SheetHandler {
    private boolean interrupt;
    private boolean readOriginalNum;
    private final ColHolder colHolder = new ColHolder();

    /** One row: the texts of its filled cells and their styles (fmt, align), by column. */
    public abstract void handleRow(ParsedRow row);

    /** The list validations of all sheets, after the rows. */
    public void handleDataValidation(Set<CellValidation> cellValidations) {
    }

    public boolean isInterrupt() {
        return interrupt;
    }

    /** When set, the reader stops before the next row. */
    public void setInterrupt(boolean interrupt) {
        this.interrupt = interrupt;
    }

    public boolean isReadOriginalNum() {
        return readOriginalNum;
    }

    /** When set, numeric cells are read as their plain number instead of their formatted text. */
    public void setReadOriginalNum(boolean readOriginalNum) {
        this.readOriginalNum = readOriginalNum;
    }

    public ColHolder getColHolder() {
        return colHolder;
    }

    /** The columns of the sheet being read: colWidth in characters, by column. */
    public static class ColHolder {
        private final Map<Integer, Map<String, Object>> colProperty = new HashMap<>();

        public Map<Integer, Map<String, Object>> getColProperty() {
            return colProperty;
        }
    }

    public static class ParsedRow {
        private final String sheetName;
        private final int rowNum;
        private final Map<Integer, String> data;
        private final Map<Integer, JSONObject> styles;

        public ParsedRow(String sheetName, int rowNum, Map<Integer, String> data, Map<Integer, JSONObject> styles) {
            this.sheetName = sheetName;
            this.rowNum = rowNum;
            this.data = data;
            this.styles = styles;
        }

        public String getSheetName() {
            return sheetName;
        }

        public int getRowNum() {
            return rowNum;
        }

        public Map<Integer, String> getData() {
            return data;
        }

        public Map<Integer, JSONObject> getStyles() {
            return styles;
        }

        public boolean isEmpty() {
            return data.isEmpty();
        }
    }

    /** A list validation: its formula and its range, such as "B5:B20 D5". */
    public static class CellValidation {
        private final String sheetName;
        private final String validation;
        private final String range;

        public CellValidation(String sheetName, String validation, String range) {
            this.sheetName = sheetName;
            this.validation = validation;
            this.range = range;
        }

        public String getSheetName() {
            return sheetName;
        }

        public String getValidation() {
            return validation;
        }

        public String getRange() {
            return range;
        }
    }
}
