/*
 * Rebuilds a parsed spreadsheet row by row into a streaming SXSSF workbook so that a copied bill
 * can be imported again. handleRow creates each sheet on its first row and sends the row on:
 * "sheet1" gets styled data cells, the hidden dropdown-items sheet gets plain strings, and any
 * other sheet gets styled values. On the data sheet, row 2 holds field names, and these decide
 * which columns are blanked, which are filled with the current user's id, number or name, which
 * are required on modify and which are self-dependent. Row 3 is the styled title row, kept for
 * comments, and every later row is rewritten. handleDataValidation and handleSheetComments then
 * copy list validations and title-row comments into the sheets already built.
 */
package kd.sys.ricc.business.impt;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.plugin.impt.ImportHelper;
import kd.bos.impt.SheetHandler;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.sys.ricc.common.enums.SelfDependenceEnum;
import kd.sys.ricc.common.util.StringUtils;

import org.apache.commons.lang3.math.NumberUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Comment;
import org.apache.poi.ss.usermodel.DataValidation;
import org.apache.poi.ss.usermodel.DataValidationConstraint;
import org.apache.poi.ss.usermodel.DataValidationHelper;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.util.CellAddress;
import org.apache.poi.ss.util.CellRangeAddressList;
import org.apache.poi.xssf.model.CommentsTable;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFDrawing;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFClientAnchor;
import org.apache.poi.xssf.usermodel.XSSFComment;
import org.apache.poi.xssf.usermodel.XSSFDataValidation;

/**
 * 复制单据导出时逐行写入工作簿，并清空或填充指定列的值
 */
public class BillCoverSheetHandler extends SheetHandler {
    private static final String KEY_COLOR = "color";  // 字体颜色
    /**
     * Zero-based index of the title row: grey, width-sizing and red for a leading "*"; comments
     * are copied only onto this row.
     */
    private static final int FIELDTITLE_ROW_INDEX = 3;
    /**
     * Zero-based row holding field names such as "creator.number"; the column sets below are
     * filled from it, so it must be handled before the title row and before any data row.
     */
    private static final int FIELDNAME_ROW_INDEX = 2;
    private static final int HEAD_ROW_INDEX = 0;
    private static final int FIRSTDATA_ROW_INDEX = 4;
    private static final String DATA_SHEET_NAME = "sheet1";
    private static final String DROPDOWN_ITEMS_SHEET_NAME = "dropdown_items_sheet";
    private static final Log log = LogFactory.getLog(BillCoverSheetHandler.class);
    /**
     * Largest zero-based column index in an xlsx sheet; caps the last column of a validation
     * range.
     */
    private static final int MAX_COL_COUNT = 16383;
    private final List<String> coverProps; //创建信息属性集合，复制时需要清空值
    /**
     * Filled once from the field-name row and read for every data row; because it lives on the
     * instance, rows are expected in ascending order.
     */
    private final Set<Integer> needCoverCols = new HashSet<>(16);  // 复制时需要清空值的列
    private final String entityNumber;
    /**
     * Sheets already created, keyed by parsed sheet name; a missing name means handleRow creates
     * the sheet.
     */
    private final Map<String, SXSSFSheet> sheets = new HashMap<>(16);
        /**
         * Style cache keyed by format, background, color and alignment, so each distinct
         * combination creates one CellStyle and one Font.
         */
        private final Map<String, CellStyle> styles = new HashMap<>(16);
    /**
     * Title row of each data sheet, kept so that handleSheetComments can attach comments to its
     * cells.
     */
    private final Map<String, SXSSFRow> nameRows = new HashMap<>(16);
    private SXSSFWorkbook book;
    /**
     * Both flags are set only when a new sheet is created, so all rows of one sheet must arrive
     * before the next sheet starts.
     */
    private boolean isDropdownItemsSheet = false;  // 下拉值域
    private boolean isDataSheet = false;  // 数据所在的sheet
    private ParsedRow currentParsedRow;
    private List<String> conditionMustFields;
    /**
     * 当前用户填充属性
     */
    private List<String> coverUserFields;
    /**
     * 需填充用户id的列集合
     */
    private Set<Integer> coverUserIdCols = new HashSet<>(16);
    /**
     * 需填充用户code的列集合
     */
    private Set<Integer> coverUserNumCols = new HashSet<>(16);
    /**
     * 需填充用户名称的列集合
     */
    private Set<Integer> coverUserNameCols = new HashSet<>(16);
    /**
     * 修改必填列
     */
    private Set<Integer> modifyMustCols = new HashSet<>(16);
    private Set<Integer> selfDependenceCols = new HashSet<>(16);
    private String currUserId;
    private String curUserNum;
    private String curUserName;
    private List<String> selfPropFields;
    /**
     * Column whose field name equals the entity's self-dependence target; stays null when no
     * column matches, and that turns off self-dependence blanking.
     */
    private Integer selfTargetCol;

    /**
     * Default constructor
     *
     * @param book 工作簿
     * @param coverProps  创建信息属性集合，复制时需要清空值
     * @param conditionMustFields 修改必填列
     * @param coverUserFields 当前用户填充属性
     * @param entityNumber  单据number
     */
    public BillCoverSheetHandler(SXSSFWorkbook book, List<String> coverProps, List<String> conditionMustFields, List<String> coverUserFields,
                                 List<String> selfPropFields, String entityNumber) {
        this.book = book;
        this.coverProps = coverProps;
        this.entityNumber = entityNumber;
        this.conditionMustFields = conditionMustFields;
        this.coverUserFields = coverUserFields;
        this.selfPropFields=selfPropFields;
        //当前用户
        DynamicObject curUser = BusinessDataServiceHelper.loadSingle(
                "bos_user",
                "id,number,name",
                new QFilter("id", "=", RequestContext.get().getCurrUserId()).toArray());
        currUserId = curUser.getString("id");
        curUserNum = curUser.getString("number");
        curUserName = curUser.getString("name");

        // Passes false to the base handler's interrupt flag.
        super.setInterrupt(false);
    }

    /**
     * Receives notification of the start of a Row.
     *
     * @param row The row information
     */
    @Override
    public void handleRow(ParsedRow row) {
        // The first row seen for a sheet name creates the sheet and sets the data and dropdown
        // flags used in the branch below.
        SXSSFSheet sheet = sheets.get(row.getSheetName());
        if (sheet == null) {
            sheet = initSheet(row.getSheetName());
        }
        this.currentParsedRow = row;
        int currRowNum = currentParsedRow.getRowNum();
        if (isDataSheet) {
            // Cells are written first; coverBillCreateInfo then works on the cells just created
            // for the same row.
            handleDataSheet(sheet, currRowNum);
            coverBillCreateInfo(sheet, currRowNum);
        } else if (isDropdownItemsSheet) {
            handleDropdownSheet(sheet, currRowNum);
        } else {
            handleOtherSheet(sheet, currRowNum);
        }
    }

    /**
     * initialize the coverSheet
     */
    private SXSSFSheet initSheet(String sheetName) {
        if (book == null) {
            // Streaming workbook that keeps a window of 3000 rows in memory.
            book = new SXSSFWorkbook(3000);
        }
        SXSSFSheet sheet = book.createSheet(sheetName);

        // Only the first sheet created gets a wide first column (10000 units of 1/256 character).
        if (sheets.isEmpty()) {
            sheet.setColumnWidth(0, 10000);
        }

        isDropdownItemsSheet = DROPDOWN_ITEMS_SHEET_NAME.equals(sheetName);

        if (isDropdownItemsSheet) {
            // The dropdown-items sheet is hidden so users see only the lists it feeds.
            int sheetIndex = book.getSheetIndex(DROPDOWN_ITEMS_SHEET_NAME);
            sheet.getWorkbook().setSheetHidden(sheetIndex, true);
        }

        isDataSheet = DATA_SHEET_NAME.equals(sheetName);
        sheets.put(sheetName, sheet);

        return sheet;
    }

    /**
     * 处理数据行
     *
     * @param sheet      单page
     * @param currRowNum 当前row num
     */
    private void handleDataSheet(SXSSFSheet sheet, int currRowNum) {
        // Reuses the row if it already exists, so repeated calls for one row number write into the
        // same row.
        SXSSFRow curRow = getRow(sheet, currRowNum);
        //set the values of the cell
        for (Map.Entry<Integer, String> entry : currentParsedRow.getData().entrySet()) {
            JSONObject styleObj = currentParsedRow.getStyles().get(entry.getKey());
            int cellIndex = entry.getKey();
            SXSSFCell cell = curRow.createCell(cellIndex);
            String value = entry.getValue();
            if (currRowNum == FIELDTITLE_ROW_INDEX) {  // 字段描述模板样式
                // Title cells get a grey fill; this changes the parsed style object, so the style
                // cache key includes the new background.
                styleObj.put("bg", IndexedColors.GREY_25_PERCENT.getIndex());
                // The "*" mark is removed from required-on-modify columns; modifyMustCols was
                // filled from row 2, which was processed earlier.
                if (this.modifyMustCols.contains(cellIndex) && value.startsWith("*")) {
                    value = value.replaceFirst("\\*", "");
                }
                // Any "*" still left marks a required column and turns it red, e.g. "*Name" in a
                // plain column stays red, while "*Name" in a modify-required column becomes
                // "Name".
                if (value.startsWith("*")) {
                    styleObj.put(KEY_COLOR, IndexedColors.RED.getIndex());
                }
                Map<String, Object> colProperty = getColHolder().getColProperty().get(cellIndex);
                double colWidth = 0;
                // The width hint comes from the column holder; a missing or unparsable value
                // passes 0 to calcColumnWidth.
                if (colProperty != null && NumberUtils.isParsable(String.valueOf(colProperty.get("colWidth")))) {
                    colWidth = Double.parseDouble(String.valueOf(colProperty.get("colWidth")));
                }
                sheet.setColumnWidth(cellIndex, ImportHelper.calcColumnWidth(value, 0, colWidth));
            }

            setCellVal(cell, value, styleObj);
        }
    }

    /**
     * 填充创建信息
     *
     * @param sheet      page
     * @param currRowNum 当前行
     */
    private void coverBillCreateInfo(SXSSFSheet sheet, int currRowNum) {
        //loadNeedCoverColIndexes and set value
        SXSSFRow sxssfRow = getRow(sheet, currRowNum);
        // Rows after the title row are data rows and get blanked or filled; the title row itself
        // is only remembered for comments.
        if (currRowNum > FIELDTITLE_ROW_INDEX) {
            cover(sxssfRow);
        } else if (currRowNum == FIELDTITLE_ROW_INDEX) {
            nameRows.put(sheet.getSheetName(), sxssfRow);
        }

        // The field-name row has just been written, so its cells can be read back to build the
        // column sets.
        if (currRowNum == FIELDNAME_ROW_INDEX) {
            loadNeedCoverColIndexes(sxssfRow);
        }
    }

    /**
     * 加载需要清空的列
     *
     * @param fieldNameRow 字段名称 行
     */
    private void loadNeedCoverColIndexes(Row fieldNameRow) {
        for (Cell cell : fieldNameRow) {
            int colIndex = cell.getColumnIndex();
            String fieldName = cell.getStringCellValue();
            // A dotted name such as "creator.number" is judged by its first part "creator"; the
            // last part "number" picks which user value to fill.
            if (fieldName.contains(".")) {
                String[] fieldNameSplits = fieldName.split("\\.");
                // Splitting an all-dot name like "." gives an empty array, and this guard skips
                // it.
                if (fieldNameSplits.length > 0) {
                    markNeedCoverCol(coverProps, colIndex, fieldNameSplits[0]);
                    markNeedCoverUserCol(colIndex, fieldNameSplits[0], fieldNameSplits[fieldNameSplits.length - 1]);
                    markModifyMustCol(colIndex, fieldNameSplits[0]);
                    markSelfDependenceCol(colIndex, fieldNameSplits[0]);
                }
            } else {
                // Plain names are only checked for blanking and required-on-modify; user filling
                // and self-dependence need a dotted name.
                markNeedCoverCol(coverProps, colIndex, fieldName);
                markModifyMustCol(colIndex, fieldName);
            }
            // The target is compared with the full field name, including any suffix; if several
            // columns match, the last one wins.
            String targetProp = SelfDependenceEnum.getTargetPropByEntityName(entityNumber);
            if(StringUtils.equals(targetProp,fieldName)){
                selfTargetCol=colIndex;
            }
         }
     }


    /**
     * 标记复制时需要置空的列
     *
     * @param coverProps   字段名称集合
     * @param colIndex     列号
     * @param colFieldName 当前单元格 字段名
     */
    private void markNeedCoverCol(List<String> coverProps, int colIndex, String colFieldName) {
        // Exact, case-sensitive match; duplicate entries only add the same index again, and the
        // set ignores the repeat.
        for (String coverProp : coverProps) {
            if (colFieldName.equals(coverProp)) {
                needCoverCols.add(colIndex);
            }
        }
    }
    /**
     * 标记需填充用户列集合
     *
     * @param colIndex      列号
     * @param fieldName     字段名
     * @param fieldProperty 字段属性（id、number、name）
     */
    private void markNeedCoverUserCol(int colIndex, String fieldName, String fieldProperty) {
        // Only the suffixes id, number and name are mapped; any other suffix on a user field is
        // ignored.
        if (this.coverUserFields.contains(fieldName)) {
            if (StringUtils.equals("id", fieldProperty)) {
                this.coverUserIdCols.add(colIndex);
            } else if (StringUtils.equals("number", fieldProperty)) {
                this.coverUserNumCols.add(colIndex);
            } else if (StringUtils.equals("name", fieldProperty)) {
                this.coverUserNameCols.add(colIndex);
            }
        }
    }
    /**
     * 标记修改时必填列
     *
     * @param colIndex     列号
     * @param colFieldName 当前单元格 字段名
     */
    private void markModifyMustCol(int colIndex, String colFieldName) {
        for (String conditionMustField : conditionMustFields) {
            if (colFieldName.equals(conditionMustField)) {
                modifyMustCols.add(colIndex);
            }
        }
    }
    /**
     * Marks columns whose dotted field prefix is in selfPropFields; cover blanks them when they
     * equal the target column's value.
     */
    private void markSelfDependenceCol(int colIndex, String colFieldName) {
        for (String selfPropField : selfPropFields) {
            if (colFieldName.equals(selfPropField)) {
                selfDependenceCols.add(colIndex);
            }
        }
    }

    /**
     * 下拉列表指向隐藏sheet数据
     *
     * @param sheet      page
     * @param currRowNum 当前行号
     */
    private void handleDropdownSheet(SXSSFSheet sheet, int currRowNum) {
        // Dropdown values are written as unstyled strings, so the hidden list sheet keeps raw
        // text.
        for (Map.Entry<Integer, String> entry : currentParsedRow.getData().entrySet()) {
            SXSSFCell cell = getRow(sheet, currRowNum).createCell(entry.getKey());
            cell.setCellType(CellType.STRING);
            cell.setCellValue(entry.getValue());
        }
    }

    /**
     * SheetName 基础资料名称
     * 处理其他sheet页 书写值
     * 用于加载select下拉列表的内容
     *
     * @param sheet      page
     * @param currRowNum 当前行号
     */
    private void handleOtherSheet(SXSSFSheet sheet, int currRowNum) {
        //处理其他sheet页
        //用于加载select下拉列表的内容
        for (Map.Entry<Integer, String> entry : currentParsedRow.getData().entrySet()) {
            Integer key = entry.getKey();
            JSONObject styleObj = currentParsedRow.getStyles().get(key);
            // Unlike the dropdown sheet, these cells keep their parsed style and number format.
            SXSSFCell cell = getRow(sheet, currRowNum).createCell(key);
            String value = entry.getValue();
            setCellVal(cell, value, styleObj);
        }
    }

    /**
     * 处理下拉列表
     *
     * @param cellValidations cellValidations
     */
    @Override
    public void handleDataValidation(Set<CellValidation> cellValidations) {
        //ex:Sheet1!A1 A1 B2 C5:E6 A5:E10 $B$8:$E$9
        for (CellValidation validation : cellValidations) {
            // Looks up sheets built by handleRow, so validations must be handled after all rows.
            SXSSFSheet sheet = sheets.get(validation.getSheetName());
            DataValidationHelper helper = sheet.getDataValidationHelper();

            String refValidation = validation.getValidation();
            // A null validation is skipped, and so is a formula that points at a broken reference
            // on the dropdown-items sheet.
            if (refValidation != null && !refValidation.endsWith(DROPDOWN_ITEMS_SHEET_NAME + "!#REF!")) {
                // Range text such as "B3 D4:F4" is split on spaces into separate areas, and each
                // area is split on ":".
                String[] rangeStrs = validation.getRange().toUpperCase().split(" ");
                if (rangeStrs.length > 0) {
                    for (String rg : rangeStrs) {
                        List<Integer> ranges = splitRange(rg.split(":"));
                        int rangeSize = ranges.size();
                        CellRangeAddressList addressList = null;
                        // A -1 means a part failed to parse, e.g. "$B$8" gives [-1], and the whole
                        // area is skipped.
                        if (!ranges.contains(-1)) {
                            // "B3" gives [1,3] and becomes rows 2 to 2, column 1, since rows go
                            // from one-based to zero-based.
                            if (rangeSize == 2) {  // 单个单元格，如 B3
                                addressList = new CellRangeAddressList(ranges.get(1) - 1, ranges.get(1) - 1, ranges.get(0), Math.min(MAX_COL_COUNT, ranges.get(0)));
                            } else if (rangeSize == 4) {  // 区域，如 D4:F4
                                // "D4:F4" gives [3,4,5,4] and becomes rows 3 to 3, columns 3 to 5;
                                // any other size, e.g. from a partial parse, leaves addressList
                                // null.
                                addressList = new CellRangeAddressList(ranges.get(1) - 1, ranges.get(3) - 1, ranges.get(0), Math.min(MAX_COL_COUNT, ranges.get(2)));
                            }
                            if (addressList != null) {
                                DataValidationConstraint constraint = helper.createFormulaListConstraint(validation.getValidation());
                                DataValidation dataValidation = helper.createValidation(constraint, addressList);
                                // The drop-down flag is set differently depending on which
                                // validation class the helper returns.
                                if (dataValidation instanceof XSSFDataValidation) {
                                    dataValidation.setSuppressDropDownArrow(true);
                                    dataValidation.setShowErrorBox(true);
                                } else {
                                    dataValidation.setSuppressDropDownArrow(false);
                                }
                                sheet.addValidationData(dataValidation);
                            }
                        }
                    }
                }
            }
        }
    }


    /**
     * handle sheet comments
     *
     * @param comments 批注
     */
    public void handleSheetComments(Map<String, CommentsTable> comments) {
        if (!comments.isEmpty()) {
            for (Map.Entry<String, CommentsTable> entry : comments.entrySet()) {
                String sheetName = entry.getKey();
                // Comments are matched by sheet name against sheets in this workbook; sheets
                // without a stored title row are skipped.
                SXSSFSheet sheet = this.book.getSheet(sheetName);
                Row row = nameRows.get(entry.getKey());
                if (row == null) {
                    continue;
                }
                SXSSFDrawing drawing = sheet.createDrawingPatriarch();
                CommentsTable commentsTable = entry.getValue();
                Iterator<CellAddress> cellAddresses = commentsTable.getCellAddresses();
                while (cellAddresses.hasNext()) {
                    CellAddress addr = cellAddresses.next();
                    // Comments go only onto cells that exist in the title row; other addresses are
                    // ignored.
                    Cell cell = row.getCell(addr.getColumn());
                    if (cell == null) {
                        continue;
                    }
                    XSSFComment comment = commentsTable.findCellComment(addr);
                    // Only comments anchored on the title row are copied; comments on data rows
                    // are dropped.
                    if (comment.getRow() != FIELDTITLE_ROW_INDEX) {
                        continue;
                    }
                    // The anchor spans two columns and two rows starting at the commented cell.
                    Comment cellComment = drawing.createCellComment(new XSSFClientAnchor(0, 0,
                            0, 0, (short) (comment.getColumn()),
                            FIELDTITLE_ROW_INDEX, (short) comment.getColumn() + 2, FIELDTITLE_ROW_INDEX + 2));
                    cellComment.setString(comment.getString());
                    cell.setCellComment(cellComment);
                }
            }
            // Empties the caller's map, so a second call does not attach the same comments again.
            comments.clear();
        }
    }

    /**
     * 将单元格引用拆分为 [列号, 行号, ...]
     *
     * @param subRanges subRange[单元格]
     */
    private List<Integer> splitRange(String[] subRanges) {
        //example:[d3,c5] [C1,C3] [32] [B17]['-1',143] [-1]
        List<Integer> ranges = new ArrayList<>();
        try {
            for (String subRange : subRanges) {
                // The first character is always taken as part of the letters; the scan then stops
                // at the first character outside 'A'..'Z'.
                int j = 0;
                int k = 1;
                int len = subRange.length();
                for (; k < len; k++) {
                    char c = subRange.charAt(k);
                    if (c < 65 || c > 90) {
                        break;
                    }
                }
                ranges.add(charsToNumber(subRange.substring(j, k)));
                // The rest must be digits; text like "$8" throws, and the catch leaves any values
                // already added in the list.
                ranges.add(Integer.parseInt(subRange.substring(k)));
            }
        } catch (Throwable e) {
            // All parse failures are logged and swallowed; the caller tells bad input apart by the
            // list size or by -1 entries.
            log.error("splitRange 发生异常", e);
        }
        return ranges;
    }

    /**
     * 列字母转换为从 0 开始的列号，非法时返回 -1
     *
     * @param letter 列字母
     * @return 列号
     */
    private int charsToNumber(String letter) {
        if (letter == null || letter.isEmpty()) {
            return -1;
        }
        String upperLetter = letter.toUpperCase();
        if (!upperLetter.matches("[A-Z]+")) {
            return -1;
        }
        long num = 0;
        long base = 1;
        // Reads the column as base 26 from the right, with A=1: "AA" gives 1 + 1*26 = 27, and
        // subtracting 1 gives index 26; "A" gives 0.
        for (int i = upperLetter.length() - 1; i >= 0; i--) {
            char ch = upperLetter.charAt(i);
            num += (ch - 'A' + 1) * base;
            base *= 26;
            // Stops before the cast can overflow int and returns -1, the same result as invalid
            // letters.
            if (num > Integer.MAX_VALUE) {
                return -1;
            }
        }
        return (int) (num - 1);
    }


    private void setCellVal(SXSSFCell cell, String val, JSONObject styleObj) {
        cell.setCellStyle(getCellStyle(styleObj));
        String fmt = styleObj.getString("fmt");
        // Any non-blank format, including an explicit "@", tries a numeric value first: "12.5"
        // with "0.00" is stored as 12.5, while "abc" falls back to text; a missing format always
        // stores text.
        if (StringUtils.isNotBlank(fmt)) {
            try {
                cell.setCellValue(new BigDecimal(val).doubleValue());
            } catch (Throwable e) {
                cell.setCellValue(val);
            }
        } else {
            cell.setCellValue(val);
        }
    }

    /**
     * get row
     *
     * @param sheet 页
     * @param r     行号
     * @return SXSSFRow
     */
    public SXSSFRow getRow(SXSSFSheet sheet, int r) {
        SXSSFRow row = sheet.getRow(r);
        if (row == null) {
            row = sheet.createRow(r);
        }
        return row;
    }

    /**
     * get the style of the cell
     *
     * @param style 样式信息
     * @return CellStyle
     */
    private CellStyle getCellStyle(JSONObject style) {
        // A missing format defaults to "@" for the style, although setCellVal then treats the
        // value as text.
        String fmt = (String) style.getOrDefault("fmt", "@");
        String align = style.getString("align");
        Short bg = style.getShort("bg");
        Short color = style.getShort(KEY_COLOR);
        // Missing values print as "null" in the key, e.g. "@_-_null_-_null_-_null", so unstyled
        // cells share one cached style.
        String styleStr = String.format("%s_-_%d_-_%d_-_%s", fmt, bg, color, align);
        CellStyle cellStyle = styles.get(styleStr);
        if (cellStyle == null) {
            cellStyle = book.createCellStyle();
            styles.put(styleStr, cellStyle);
            cellStyle.setDataFormat(book.createDataFormat().getFormat(fmt));   // "@" string
            if (bg != null) {
                // A solid fill pattern is needed, or the foreground color is not shown.
                cellStyle.setFillForegroundColor(bg);
                cellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
            }
            if (color != null) {
                Font font = book.createFont();
                font.setColor(color);
                cellStyle.setFont(font);
            }
            cellStyle.setAlignment(getAlignment(align));
        }
        return cellStyle;
    }

    private HorizontalAlignment getAlignment(String align) {
        try {
            // A null or unknown alignment name throws, and the cell falls back to GENERAL.
            return HorizontalAlignment.valueOf(align.toUpperCase());
        } catch (Throwable e) {
            return HorizontalAlignment.GENERAL;
        }
    }

    /**
     * 清空列的值
     *
     * @param curRow 当前行
     */
    private void cover(SXSSFRow curRow) {
        // Only existing cells are blanked; missing cells stay missing.
        for (int col : needCoverCols) {
            Cell cell = curRow.getCell(col);
            if (cell != null) {
                cell.setBlank();
            }
        }
        // Stays null when there is no target column or the row has no cell there.
        String stringCellValue = null;
        if(selfTargetCol!=null){
            Cell tarGetcell = curRow.getCell(this.selfTargetCol);
            log.info("当前行：" +curRow.getRowNum() +"，当前列：" +this.selfTargetCol +"，当前格子："+tarGetcell);
            if(tarGetcell!=null){
                stringCellValue = tarGetcell.getStringCellValue();
            }
        }
        // Blanks each self-dependent cell whose text equals the target cell's text in this row.
        for (Integer selfDependenceCol : this.selfDependenceCols) {
            Cell cell = curRow.getCell(selfDependenceCol);
            if(cell!=null && StringUtils.equals(stringCellValue,cell.getStringCellValue())){
                cell.setBlank();
            }
        }
        // User values are written after all blanking, so a column that is both blanked and
        // user-filled ends up with the user value.
        coverUser(curRow, this.coverUserIdCols, this.currUserId);
        coverUser(curRow, this.coverUserNumCols, this.curUserNum);
        coverUser(curRow, this.coverUserNameCols, this.curUserName);
    }

    /**
     * 填充用户
     *
     * @param curRow   当前行
     * @param cols     需填充的列
     * @param coverVal 填充值
     */
    private void coverUser(SXSSFRow curRow, Set<Integer> cols, String coverVal) {
        // Cells are not created: a user column left empty in the source row stays empty.
        for (int coverCol : cols) {
            Cell cell = curRow.getCell(coverCol);
            if (cell != null) {
                cell.setCellValue(coverVal);
            }
        }
    }
}
