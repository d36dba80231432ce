/*
 * Builds the data set behind the data-reference report in one of two modes chosen by the querytype
 * filter. In dependency mode it lists each entity that references the chosen base data type.
 * Otherwise it loads the chosen referenced records and queries every referencing entity for rows
 * whose reference field holds one of their ids. Each hit becomes a seven-column row, and rows from
 * special-type services are appended after them. getColumns hides the columns of the mode not in
 * use, so the shown columns match the row metadata built in query.
 */
package kd.sys.ricc.report;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Input;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowMetaFactory;
import kd.bos.algo.input.CollectionInput;
import kd.bos.basedataref.BaseDataRefenceKey;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.sys.ricc.business.dataref.BaseDataCheckRefrenceBusiness;
import kd.sys.ricc.business.dataref.IDataRefQueryBusiness;
import kd.sys.ricc.common.enums.DataRefSpecailTypeEnum;
import kd.sys.ricc.common.util.StringUtils;

import org.apache.commons.beanutils.ConvertUtils;

/**
 * @title 数据引用查询报表查询插件
 * @description 数据引用查询报表查询插件
 */
public class DataReferenceRptQuery extends AbstractReportListDataPlugin {
  private static final Log LOG = LogFactory.getLog(DataReferenceRptQuery.class);

  private static final String ENTITY_DEPENDENCY = "2";

  /**
   * Column keys of reference rows, in the order buildCollection fills each Object[]; getColumns
   * also uses this list to hide these columns in dependency mode.
   */
  private static String[] FIELDS = new String[]{"id", "referencednumber", "referencedname", "datatype", "referenceid", "referencenumber", "referencename"};

  /**
   * Column keys of dependency rows: the base entity key, then the referencing entity key, in the
   * order buildDependencyCollection fills them.
   */
  private static String[] DEPENDENCY_FIELDS = new String[]{"basetype", "dependency"};

  private static DataType[] DEPENDENCY_TYPES = new DataType[]{DataType.StringType, DataType.StringType};

  /**
   * Holds one string type for each entry of FIELDS; the two arrays must keep the same length and
   * order.
   */
  private static DataType[] DATA_TYPES = new DataType[]{DataType.StringType, DataType.StringType, DataType.StringType, DataType.StringType, DataType.StringType, DataType.StringType, DataType.StringType};

  @Override
  public DataSet query(ReportQueryParam reportQueryParam, Object o) {
    // The mode is read from the plugin's own query parameter, while the row builders read their
    // filter from the argument.
    String queryType = getQueryParam().getFilter().getString("querytype");
    Collection<Object[]> rows = new ArrayList<>();
    RowMeta rowMeta = new RowMeta(new Field[0]);
    if (StringUtils.equals(ENTITY_DEPENDENCY, queryType)) {
      rows = buildDependencyCollection(reportQueryParam);
      rowMeta = RowMetaFactory.createRowMeta(DEPENDENCY_FIELDS, DEPENDENCY_TYPES);
    } else {
      rows = buildCollection(reportQueryParam);
      rowMeta = RowMetaFactory.createRowMeta(FIELDS, DATA_TYPES);
    }
    // The rows and their matching metadata are wrapped as an in-memory input, which yields the
    // DataSet the report framework reads.
    CollectionInput inputs = new CollectionInput(rowMeta, rows);
    return Algo.create(this.getClass().getName()).createDataSet(new Input[]{inputs});
  }

  private Collection<Object[]> buildCollection(ReportQueryParam reportQueryParam) {
    Collection<Object[]> rows = new ArrayList<>();
    FilterInfo filterInfo = reportQueryParam.getFilter();
    if (filterInfo != null) {
      // The ids arrive as the semicolon-joined string written by the form plugin, e.g. "101;102;",
      // which splits into two ids.
      String referencedDataId = filterInfo.getValue("referenceddataid");
      DynamicObject baseDataType = filterInfo.getValue("basedatatype");
      // 基础资料主键为长整型时转换为Long
      Object[] ids;
      boolean isLongPk = isLongPk(baseDataType.getString("number"));
      // For a long key, ConvertUtils turns the string array into a Long[], so the load and the
      // later "in" filter use numeric ids.
      if (isLongPk) {
        ids = (Long[]) ConvertUtils.convert(referencedDataId.split(";"), Long.class);
      } else {
        ids = referencedDataId.split(";");
      }
      BasedataEntityType dataEntityType = (BasedataEntityType) EntityMetadataCache.getDataEntityType(baseDataType.getString("number"));
      DynamicObject[] dataObjs = BusinessDataServiceHelper.load(ids, dataEntityType);
      // Maps referenced records by primary key; each result row looks up its referenced record
      // here to fill the referenced number and name.
      Map<Object, DynamicObject> objectMap = Arrays.stream(dataObjs)
          .collect(Collectors.toMap(DataEntityBase::getPkValue, p -> p));
      // Each key names a referencing entity and the alias of its column that points at this base
      // data type.
      List<BaseDataRefenceKey> baseDataRefenceKeys = BaseDataCheckRefrenceBusiness.getAllRefKeys(dataEntityType);
      for (BaseDataRefenceKey refrenceKey : baseDataRefenceKeys) {
        // A failure for one referencing entity is logged and that entity is skipped, so the others
        // still add their rows.
        try {
          MainEntityType entityType = EntityMetadataCache.getDataEntityType(refrenceKey.getRefEntityKey());
          // 获取被引用字段
          String key = generateKey(refrenceKey.getRefEntityKey(), refrenceKey.getRefCol());
          String selectKey = null;
          String numberKey;
          String nameKey;
          String idKey = entityType.getPrimaryKey().getName();
          // For base data, the number and name fields fall back to the primary key when the entity
          // declares none, or when the property is missing or has no alias.
          if (entityType instanceof BasedataEntityType) {
            numberKey = ((BasedataEntityType) entityType).getNumberProperty();
            nameKey = ((BasedataEntityType) entityType).getNameProperty();
            IDataEntityProperty property = entityType.findProperty(numberKey);
            if (StringUtils.isBlank(numberKey) ||
                property == null || StringUtils.isBlank(property.getAlias())) {
              numberKey = entityType.getPrimaryKey().getName();
            }
            IDataEntityProperty nameProperty = entityType.findProperty(nameKey);
            if (StringUtils.isBlank(nameKey) ||
                nameProperty == null || StringUtils.isBlank(nameProperty.getAlias())) {
              nameKey = entityType.getPrimaryKey().getName();
            }
            // selectKey lists the primary key, number and name without repeats. With key id,
            // number and name it is "id,number,name". If only the number fell back it is
            // "id,name". If number and name are the same non-key field it is "id,number", and if
            // both fell back it is just "id".
            if (!StringUtils.equals(numberKey, nameKey)) {
              if (!entityType.getPrimaryKey().getName().equals(numberKey)
                  && !entityType.getPrimaryKey().getName().equals(nameKey)) {
                selectKey = entityType.getPrimaryKey().getName() + "," + numberKey + "," + nameKey;
              } else {
                selectKey = numberKey + "," + nameKey;
              }
            } else {
              if (!entityType.getPrimaryKey().getName().equals(numberKey)
                  && !entityType.getPrimaryKey().getName().equals(nameKey)) {
                selectKey = entityType.getPrimaryKey().getName() + "," + numberKey;
              } else {
                selectKey = entityType.getPrimaryKey().getName();

              }
            }

          } else if (entityType instanceof BillEntityType) {
            // Bills use the bill-number field as both number and name; without a usable one, all
            // three keys fall back to the primary key.
            numberKey = ((BillEntityType) entityType).getBillNo();
            nameKey = ((BillEntityType) entityType).getBillNo();
            selectKey = entityType.getPrimaryKey().getName() + "," + numberKey;
            IDataEntityProperty property = entityType.findProperty(numberKey);
            if (StringUtils.isBlank(numberKey) ||
                property == null || StringUtils.isBlank(property.getAlias())) {
              numberKey = entityType.getPrimaryKey().getName();
              nameKey = entityType.getPrimaryKey().getName();
              selectKey = entityType.getPrimaryKey().getName();
            }
          } else {
            // Other entity types leave the keys null, so the check below skips them.
            selectKey = null;
            nameKey = null;
            numberKey = null;
          }
          // Rows are queried only when generateKey found the reference field and all the field
          // names are known.
          if (StringUtils.isNotBlank(key) && StringUtils.isNotBlank(selectKey) &&
              StringUtils.isNotBlank(nameKey) && StringUtils.isNotBlank(numberKey)) {
            List<String> splitKey = new ArrayList<>(Arrays.asList(selectKey.split(",")));
            // The reference field is added to the select list unless it is already there, e.g.
            // "id,number,name" becomes "id,number,name,entry.field".
            if (!splitKey.contains(key)) {
              selectKey = selectKey + "," + key;
            }
            // Finds the referencing entity's rows whose reference field holds one of the chosen
            // ids.
            DynamicObjectCollection objs = QueryServiceHelper.query(refrenceKey.getRefEntityKey(),
                selectKey, new QFilter[]{new QFilter(key, "in", ids)});
            // 组织报表查询行数据
            String finalNumberKey = numberKey;
            String finalNameKey = nameKey;
            // Each hit becomes a row in FIELDS order: the referenced id, the referenced number and
            // name from objectMap, the referencing entity key, then the referencing row's id,
            // number and name.
            objs.forEach(o -> rows.add(new Object[]{
                o.get(key)
                , objectMap.get(o.get(key)).getString(dataEntityType.getNumberProperty())
                , objectMap.get(o.get(key)).getString(dataEntityType.getNameProperty())
                // 业务实体标识
                , refrenceKey.getRefEntityKey()
                // 业务实体id
                , o.getString(idKey)
                // 业务实体编码
                , o.getString(finalNumberKey)
                // 业务实体名称
                , o.getString(finalNameKey)}));
          }
        } catch (Exception e) {
          LOG.error("查询数据异常", e);
        }

      }
      // 补充特殊类型的引用数据
      buildSpecialCollection(baseDataType.getString("number"), referencedDataId.split(";"), objectMap, rows
          , filterInfo.getString("specialtype"));
    }
    return rows;
  }

  /**
   * Lists the entities that reference the chosen base data type, with one row per entity.
   */
  private Collection<Object[]> buildDependencyCollection(ReportQueryParam reportQueryParam) {
    Collection<Object[]> rows = new ArrayList<>();
    FilterInfo filterInfo = reportQueryParam.getFilter();
    if (filterInfo != null) {
      DynamicObject baseDataType = filterInfo.getValue("basedatatype");
      BasedataEntityType dataEntityType = (BasedataEntityType) EntityMetadataCache.getDataEntityType(baseDataType.getString("number"));
      List<BaseDataRefenceKey> baseDataRefenceKeys = BaseDataCheckRefrenceBusiness.getAllRefKeys(dataEntityType);
      // Reference keys are grouped by referencing entity and the first is kept, so an entity that
      // refers through several fields gives only one row; the map built by toMap gives no defined
      // row order.
      baseDataRefenceKeys = new ArrayList<>(
          baseDataRefenceKeys.stream()
              .collect(Collectors.toMap(BaseDataRefenceKey::getRefEntityKey, r -> r, (r1, r2) -> r1))
              .values());
      for (BaseDataRefenceKey baseDataRefenceKey : baseDataRefenceKeys) {
        rows.add(new Object[]{
            baseDataRefenceKey.getBaseEntityKey(),
            baseDataRefenceKey.getRefEntityKey()
        });
      }

    }
    return rows;
  }

  /**
   * Each top-level column is cast to a column group, and each child column that belongs to the
   * other mode is hidden: FIELDS columns in dependency mode, DEPENDENCY_FIELDS columns otherwise.
   */
  @Override
  public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) {
    String queryType = getQueryParam().getFilter().getString("querytype");
    for (AbstractReportColumn reportColumn : columns) {
      ReportColumnGroup columnGroup = (ReportColumnGroup) reportColumn;
      List<AbstractReportColumn> children = columnGroup.getChildren();
      for (AbstractReportColumn column : children) {
        if (StringUtils.equals(ENTITY_DEPENDENCY, queryType)) {
          if (Arrays.asList(FIELDS).contains(((ReportColumn) column).getFieldKey())) {
            ((ReportColumn) column).setHide(true);
          }
        } else {
          if (Arrays.asList(DEPENDENCY_FIELDS).contains(((ReportColumn) column).getFieldKey())) {
            ((ReportColumn) column).setHide(true);
          }
        }
      }
    }
    return columns;
  }

  /**
   * True when the entity's primary key is a long property; this decides whether the id strings are
   * converted before loading.
   */
  private static boolean isLongPk(String entityName) {
    return MetadataServiceHelper.getDataEntityType(entityName).getPrimaryKey() instanceof LongProp;
  }

  /**
   * Resolves a reference column alias to a query field path. A header property gives its own name,
   * an entry property gives its containing type's name and its own name joined by a dot, and a
   * sub-entry property gives three names joined by dots. It returns null when no property has the
   * alias, and buildCollection then skips that entity.
   */
  private String generateKey(String mainEntity, String refAlias) {
    MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(mainEntity);
    Optional<IDataEntityProperty> first = mainEntityType.getProperties().stream()
        .filter(o -> StringUtils.equals(o.getAlias(), refAlias)).findFirst();
    if (first.isPresent()) {
      return first.get().getName();
    }
    // Entries are searched only when no header property matches, and sub-entries only when no
    // entry property matches; the first match at each level wins.
    boolean isExsist = false;
    for (IDataEntityProperty property : mainEntityType.getProperties()) {
      if (!(property instanceof EntryProp)) {
        continue;
      }
      IDataEntityType itemType = ((EntryProp) property).getItemType();
      DataEntityPropertyCollection entryProperties = itemType.getProperties();
      first = entryProperties.stream()
          .filter(s -> StringUtils.equals(s.getAlias(), refAlias)).findFirst();
      if (first.isPresent()) {
        isExsist = true;
        break;
      }
    }
    if (isExsist) {
      return first.get().getParent().getName() + "." + first.get().getName();
    }
    for (IDataEntityProperty property : mainEntityType.getProperties()) {
      if (!(property instanceof EntryProp)) {
        continue;
      }
      IDataEntityType itemType = ((EntryProp) property).getItemType();
      DataEntityPropertyCollection entryProperties = itemType.getProperties();
      for (IDataEntityProperty entryProperty : entryProperties) {
        if (!(entryProperty instanceof SubEntryProp)) {
          continue;
        }
        IDataEntityType type = ((SubEntryProp) entryProperty).getItemType();
        DataEntityPropertyCollection subEntryProperties = type.getProperties();
        first = subEntryProperties.stream()
            .filter(s -> StringUtils.equals(s.getAlias(), refAlias)).findFirst();
        if (first.isPresent()) {
          isExsist = true;
          break;
        }
      }
      if (isExsist) {
        break;
      }
    }

    if (isExsist && first.isPresent()) {
      return first.get().getParent().getParent().getName() + "." + first.get().getParent().getName() + "."
          + first.get().getName();
    }
    return null;
  }

  /**
   * Appends rows from the service registered for each comma-separated special type. Blank items,
   * types without a service and empty results add nothing, and nothing runs when specialtype is
   * blank.
   */
  private static void buildSpecialCollection(String baseDataType, String[] baseDataIds, Map<Object, DynamicObject> objectMap, Collection<Object[]> rows, String specialType) {
    if (StringUtils.isNotBlank(specialType)) {
      String[] specialTypes = specialType.split(",");
      for (String type : specialTypes) {
        if (StringUtils.isBlank(type)) {
          continue;
        }
        IDataRefQueryBusiness service = DataRefSpecailTypeEnum.getServiceByType(type);
        if (service != null) {
          Collection<Object[]> objects = service.obtainDataRef(baseDataType, baseDataIds, objectMap);
          if (CollectionUtils.isNotEmpty(objects)) {
            rows.addAll(objects);
          }
        }
      }
    }
  }
}
