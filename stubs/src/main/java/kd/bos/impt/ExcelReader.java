// Stand-in for the host platform's class: reads an xlsx workbook with POI and hands each row to a SheetHandler.
package kd.bos.impt;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSONObject;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.DataValidation;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class ExcelReader {
    private final DataFormatter formatter = new DataFormatter();

    /** Reads every sheet in order; the stream is read to its end but not closed. */
    public void read(InputStream in, SheetHandler handler) throws IOException {
        Set<SheetHandler.CellValidation> validations = new LinkedHashSet<>();
        InputStream unclosed = new FilterInputStream(in) {
            @Override
            public void close() {
                // the caller's stream, such as an entry of a zip, stays open
            }
        };
        try (XSSFWorkbook book = new XSSFWorkbook(unclosed)) {
            for (Sheet sheet : book) {
                handler.getColHolder().getColProperty().clear();
                for (Row row : sheet) {
                    if (handler.isInterrupt()) {
                        return;
                    }
                    handler.handleRow(parse(sheet, row, handler));
                }
                for (DataValidation validation : sheet.getDataValidations()) {
                    String formula = validation.getValidationConstraint().getFormula1();
                    if (formula != null) {
                        String range = java.util.Arrays.stream(validation.getRegions().getCellRangeAddresses())
                            .map(CellRangeAddress::formatAsString).collect(Collectors.joining(" "));
                        validations.add(new SheetHandler.CellValidation(sheet.getSheetName(), formula, range));
                    }
                }
            }
        }
        if (!validations.isEmpty()) {
            handler.handleDataValidation(validations);
        }
    }

    private SheetHandler.ParsedRow parse(Sheet sheet, Row row, SheetHandler handler) {
        Map<Integer, String> data = new TreeMap<>();
        Map<Integer, JSONObject> styles = new HashMap<>();
        for (Cell cell : row) {
            int col = cell.getColumnIndex();
            handler.getColHolder().getColProperty().computeIfAbsent(col, c -> new HashMap<>())
                .put("colWidth", sheet.getColumnWidth(col) / 256.0);
            boolean numeric = cell.getCellType() == CellType.NUMERIC;
            String text = numeric && handler.isReadOriginalNum()
                ? BigDecimal.valueOf(cell.getNumericCellValue()).stripTrailingZeros().toPlainString()
                : formatter.formatCellValue(cell);
            if (text.isEmpty()) {
                continue;
            }
            JSONObject style = new JSONObject();
            style.put("align", cell.getCellStyle().getAlignment().name().toLowerCase());
            String fmt = cell.getCellStyle().getDataFormatString();
            if (numeric && fmt != null && !"General".equals(fmt)) {
                style.put("fmt", fmt);
            }
            data.put(col, text);
            styles.put(col, style);
        }
        return new SheetHandler.ParsedRow(sheet.getSheetName(), row.getRowNum(), data, styles);
    }
}
