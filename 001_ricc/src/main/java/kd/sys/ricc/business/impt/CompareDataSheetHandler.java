/*
 * Reads an import sheet row by row and rebuilds each record as nested maps keyed by column index.
 * Row 0 gives the title columns, row 2 gives each column's field name, and rows from 4 on carry
 * data, with columns resolved against the entity's metadata. A data row whose first filled column
 * is a title column continues the last record in rowList by appending entry or subentry lines to
 * it. Any other data row starts a new record. The caller's maps and list are filled in place, so
 * rows 0 and 2 must be handled before the data rows.
 */
package kd.sys.ricc.business.impt;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.impt.SheetHandler;
import kd.bos.util.CollectionUtils;

import org.apache.commons.lang.StringUtils;

public class CompareDataSheetHandler extends SheetHandler {

    /**
     * Maps each column index to its field name from sheet row 2. buildProp, buildParentProp and
     * buildRowIndex resolve columns through it.
     */
    private final Map<Integer, String> fieldsMap;

    /**
     * Maps each column index to its title text from row 0. A column is a title column, where an
     * entry or subentry line starts, only if it has a key here, and column 0 is never treated as
     * one.
     */
    private final Map<Integer, String> titleMap;

    /**
     * Holds one map per record, from column index to cell value, where entry columns hold lists of
     * line maps. Continuation rows edit the last element, so the order of adds matters.
     */
    private final List<Map<Integer, Object>> rowList;

    private final String entityNumber;

    public CompareDataSheetHandler(Map<Integer, String> fieldsMap, Map<Integer, String> titleMap,
        List<Map<Integer, Object>> rowList, String entityNumber) {
        setReadOriginalNum(true);
        this.fieldsMap = fieldsMap;
        this.titleMap = titleMap;
        this.rowList = rowList;
        this.entityNumber = entityNumber;
    }

    @Override
    public void handleRow(ParsedRow row) {
        // Rows 1 and 3 are ignored, and empty rows from 4 on are skipped.
        if (row.getRowNum() == 0) {
            titleMap.putAll(row.getData());
        }
        if (row.getRowNum() == 2) {
            fieldsMap.putAll(row.getData());
        }
        if (row.getRowNum() >= 4 && !row.isEmpty()) {
            dealRowData(row, rowList, titleMap, fieldsMap, entityNumber);
        }

    }

    private static void dealRowData(ParsedRow row, List<Map<Integer, Object>> rowList, Map<Integer, String> titleMap,
        Map<Integer, String> fieldsMap, String entityNumber) {
        // Works on a copy so the parsed row stays unchanged. Columns are removed from this copy,
        // or wrapped in it, as they move into entry maps.
        Map<Integer, Object> data = new HashMap<>(row.getData());
        // While no record exists yet, a row always starts a new record, even if it begins in a
        // title column.
        if (CollectionUtils.isNotEmpty(rowList)) {
            Set<Integer> keys = row.getData().keySet();
            List<Integer> sortedKeys = keys.stream().sorted().collect(Collectors.toList());
            List<Integer> entryKeys =
                keys.stream().filter(key -> titleMap.containsKey(key) && key != 0).sorted().collect(Collectors.toList());
            // The lowest filled column decides what kind of row this is. Starting in a nonzero
            // title column means the row holds only entry or subentry lines of the previous
            // record, so nothing is added to rowList.
            Integer firstKey = sortedKeys.toArray(new Integer[0])[0];
            if (titleMap.containsKey(firstKey) && firstKey != 0) {
                MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
                // Since firstKey is itself in entryKeys, the loop runs from firstKey to the last
                // filled column. Empty columns inside that range are still visited. With a known
                // field they store null in a line map, and an empty entry title column still
                // appends a new line.
                for (int i = Math.min(entryKeys.get(0), sortedKeys.get(sortedKeys.size() - 1));
                    i <= Math.max(entryKeys.get(0), sortedKeys.get(sortedKeys.size() - 1)); i++) {
                    // A column in this range without a field name in row 2 is looked up as "null",
                    // finds no field and is dropped.
                    IDataEntityProperty prop = dataEntityType.findProperty(String.valueOf(fieldsMap.get(i)));
                    if (prop == null && fieldsMap.containsKey(i)) {
                        String field = fieldsMap.get(i);
                        if (field.contains(".")) {
                            prop = dataEntityType.findProperty(field.substring(0, field.lastIndexOf('.')));
                        } else if (field.endsWith("_id")) {
                            prop = dataEntityType.findProperty(field.substring(0, field.lastIndexOf('_')));
                        }
                    }
                    if (prop == null) {
                        // 找不到字段
                        data.remove(i);
                    } else {
                        // Every write in this branch lands in the last record, so these lines
                        // attach to the record begun by the nearest earlier new-record row.
                        Map<Integer, Object> rowMap = rowList.get(rowList.size() - 1);
                        if (titleMap.containsKey(i)) {
                            // 新增分录行
                            if (prop instanceof SubEntryProp) {
                                // 拿到分录对象
                                IDataEntityProperty parentProp = buildParentProp(dataEntityType, fieldsMap, i);
                                // A title column whose field resolves to a subentry starts a
                                // subentry line. The parent entry's column gives rowIndex, and the
                                // line is appended under key i of that entry's newest line, with
                                // the list created on first use.
                                Integer rowIndex = buildRowIndex(fieldsMap, parentProp);
                                List<Map<Integer, Object>> entryRowList = (List<Map<Integer, Object>>)rowMap.get(rowIndex);
                                // 重大问题，可能出现分录为空，
                                Map<Integer, Object> entryMap = entryRowList.get(entryRowList.size() - 1);
                                Map<Integer, Object> subEntryMap = new HashMap<>();
                                subEntryMap.put(i, data.remove(i));
                                if (entryMap.containsKey(i)) {
                                    List<Map<Integer, Object>> subEntryList =
                                        (List<Map<Integer, Object>>)entryMap.get(i);
                                    subEntryList.add(subEntryMap);
                                } else {
                                    entryMap.put(i, new ArrayList<>(Collections.singletonList(subEntryMap)));
                                }
                            } else {
                                // For an entry title column, the record already keeps that entry's
                                // lines as a list under the same key i, built by dealEntryRow, and
                                // a new line map is appended to it.
                                List<Map<Integer, Object>> entryList = (List<Map<Integer, Object>>)rowMap.get(i);
                                Map<Integer, Object> entryMap = new HashMap<>();
                                entryMap.put(i, data.remove(i));
                                entryList.add(entryMap);
                            }
                        } else {
                            // 对应的分录行
                            // 对于分录
                            IDataEntityProperty property = buildParentProp(dataEntityType, fieldsMap, i);
                            // A plain column goes into the newest line of its parent, where
                            // buildRowIndex finds the column whose field names the parent. If the
                            // parent is itself a subentry, the entry above it is found the same
                            // way to reach the newest subentry line.
                            Integer rowIndex = buildRowIndex(fieldsMap, property);
                            Map<Integer, Object> lastData = rowList.get(rowList.size() - 1);
                            if (property instanceof SubEntryProp) {
                                IDataEntityProperty entryProperty =
                                    buildParentProp(dataEntityType, fieldsMap, rowIndex);
                                Integer entryRowIndex = buildRowIndex(fieldsMap, entryProperty);
                                List<Map<Integer, Object>> entryList =
                                    (List<Map<Integer, Object>>)lastData.get(entryRowIndex);
                                Map<Integer, Object> entryMap = entryList.get(entryList.size() - 1);
                                List<Map<Integer, Object>> subEntryList =
                                    (List<Map<Integer, Object>>)entryMap.get(rowIndex);
                                Map<Integer, Object> subEntryMap = subEntryList.get(subEntryList.size() - 1);
                                subEntryMap.put(i, data.remove(i));
                            } else {
                                List<Map<Integer, Object>> entryList =
                                    (List<Map<Integer, Object>>)lastData.get(rowIndex);
                                Map<Integer, Object> entryMap = entryList.get(entryList.size() - 1);
                                entryMap.put(i, data.remove(i));
                            }
                            data.remove(i);
                        }
                    }
                }
            } else {
                // 处理分录
                dealEntryRow(entryKeys, sortedKeys, data, titleMap, fieldsMap, entityNumber);
                // 处理正常列
                rowList.add(data);
            }
        } else {
            Set<Integer> keys = row.getData().keySet();
            List<Integer> sortedKeys = keys.stream().sorted().collect(Collectors.toList());
            List<Integer> entryKeys =
                keys.stream().filter(key -> titleMap.containsKey(key) && key != 0).sorted().collect(Collectors.toList());
            // 处理分录
            dealEntryRow(entryKeys, sortedKeys, data, titleMap, fieldsMap, entityNumber);
            // 处理正常列
            rowList.add(data);
        }
    }

    private static void dealEntryRow(List<Integer> entryKeys, List<Integer> sortedKeys, Map<Integer, Object> data,
        Map<Integer, String> titleMap, Map<Integer, String> fieldsMap, String entityNumber) {
        // Without title columns among the filled cells, the row is a record with main-entity
        // values only and is left unchanged.
        if (CollectionUtils.isNotEmpty(entryKeys)) {
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
            // The upper bound here is the last filled column.
            for (int i = Math.min(entryKeys.get(0), sortedKeys.get(sortedKeys.size() - 1));
                i <= Math.max(entryKeys.get(0), sortedKeys.get(sortedKeys.size() - 1)); i++) {
                // Columns before the first title column lie outside the loop and stay plain
                // values. Example: titles are at 0 and 3, and the field in column 4 belongs to the
                // entry named by column 3's field. The row {0:a,1:b,3:c,4:d} becomes
                // {0:a,1:b,3:[{3:c,4:d}]}. A later row {3:e,4:f} starts at a title column, so
                // dealRowData appends {3:e,4:f} to that list.
                IDataEntityProperty prop = buildProp(dataEntityType, fieldsMap, i);
                if (prop == null) {
                    // 找不到字段
                    data.remove(i);
                } else {
                    if (titleMap.containsKey(i)) {
                        // 新增分录行
                        if (prop instanceof SubEntryProp) {
                            // 拿到分录对象
                            IDataEntityProperty parentProp = buildParentProp(dataEntityType, fieldsMap, i);
                            Integer rowIndex = buildRowIndex(fieldsMap, parentProp);
                            // The parent entry's column must lie before i and already be turned
                            // into a line list by this loop. Its newest line then receives the new
                            // subentry list.
                            List<Map<Integer, Object>> entryList = (List<Map<Integer, Object>>)data.get(rowIndex);
                            Map<Integer, Object> entryMap = entryList.get(entryList.size() - 1);
                            Map<Integer, Object> subEntryMap = new HashMap<>();
                            subEntryMap.put(i, data.remove(i));
                            entryMap.put(i, new ArrayList<>(Collections.singletonList(subEntryMap)));
                        } else {
                            Map<Integer, Object> entryMap = new HashMap<>();
                            // The title cell's own value becomes the first field of the entry's
                            // first line, and the list replaces the plain value under key i.
                            entryMap.put(i, data.get(i));
                            data.put(i, new ArrayList<>(Collections.singletonList(entryMap)));
                        }
                    } else {
                        // 对应的分录行
                        // 对于分录
                        IDataEntityProperty property = buildParentProp(dataEntityType, fieldsMap, i);
                        Integer rowIndex = buildRowIndex(fieldsMap, property);
                        if (property instanceof SubEntryProp) {
                            IDataEntityProperty entryProperty = buildParentProp(dataEntityType, fieldsMap, rowIndex);
                            Integer entryRowIndex = buildRowIndex(fieldsMap, entryProperty);
                            List<Map<Integer, Object>> entryList = (List<Map<Integer, Object>>)data.get(entryRowIndex);
                            Map<Integer, Object> entryMap = entryList.get(entryList.size() - 1);
                            List<Map<Integer, Object>> subEntryList =
                                (List<Map<Integer, Object>>)entryMap.get(rowIndex);
                            Map<Integer, Object> subEntryMap = subEntryList.get(subEntryList.size() - 1);
                            subEntryMap.put(i, data.remove(i));
                        } else {
                            // The value moves out of the top level into the newest entry line, so
                            // after the loop only main-entity columns stay plain.
                            List<Map<Integer, Object>> entryList = (List<Map<Integer, Object>>)data.get(rowIndex);
                            Map<Integer, Object> entryMap = entryList.get(entryList.size() - 1);
                            entryMap.put(i, data.remove(i));
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the column holding the given property's own field, matching a field name exactly or
     * after cutting the part from its last '.' or a trailing "_id". The first hit in the map's
     * iteration order wins. Null comes back when nothing matches or the property is null.
     */
    private static Integer buildRowIndex(Map<Integer, String> fieldsMap, IDataEntityProperty property) {
        if (property == null) {
            return null;
        }
        for (Map.Entry<Integer, String> entry : fieldsMap.entrySet()) {
            String field = entry.getValue();
            if (StringUtils.equals(property.getName(), field)) {
                return entry.getKey();
            }
            if (field.contains(".")) {
                field = field.substring(0, field.lastIndexOf('.'));
            } else if (field.endsWith("_id")) {
                field = field.substring(0, field.lastIndexOf('_'));
            }
            if (StringUtils.equals(property.getName(), field)) {
                return entry.getKey();
            }
        }
        return null;
    }

    /**
     * Resolves column i the same way as buildProp, then returns the property named by the resolved
     * field's parent, meaning the entry or subentry that contains it. Returns null if the column
     * resolves to nothing.
     */
    private static IDataEntityProperty buildParentProp(MainEntityType dataEntityType, Map<Integer, String> fieldsMap,
        int i) {
        IDataEntityProperty prop = dataEntityType.findProperty(String.valueOf(fieldsMap.get(i)));
        if (prop == null) {
            String field = fieldsMap.get(i);
            if (field.contains(".")) {
                prop = dataEntityType.findProperty(field.substring(0, field.lastIndexOf('.')));
            } else if (field.endsWith("_id")) {
                prop = dataEntityType.findProperty(field.substring(0, field.lastIndexOf('_')));
            }
        }
        if (prop != null) {
            return dataEntityType.findProperty(prop.getParent().getName());
        }
        return null;
    }

    /**
     * Maps column i to a metadata property by trying the exact field name first. For a column that
     * has a field name, it then tries the name before its last '.' (e.g. "material.number" to
     * "material") or the name without a trailing "_id" (e.g. "org_id" to "org"). Returns null when
     * none match.
     */
    private static IDataEntityProperty buildProp(MainEntityType dataEntityType, Map<Integer, String> fieldsMap,
        int i) {
        IDataEntityProperty prop = dataEntityType.findProperty(String.valueOf(fieldsMap.get(i)));
        if (prop == null && fieldsMap.containsKey(i)) {
            String field = fieldsMap.get(i);
            if (field.contains(".")) {
                prop = dataEntityType.findProperty(field.substring(0, field.lastIndexOf('.')));
            } else if (field.endsWith("_id")) {
                prop = dataEntityType.findProperty(field.substring(0, field.lastIndexOf('_')));
            }
        }
        return prop;
    }

}
