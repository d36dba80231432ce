/*
 * Reads platform form and entity metadata to fill a configuration page and answer questions about
 * a chosen form. It picks a page type for a selected form, fills combo controls with key, sort,
 * condition-required, user, attachment and button candidates, prunes stored selections, and
 * reports unique-check fields, unstored fields, toolbar item state and the default bill status.
 * Most methods take an entity or form number, load runtime metadata through EntityMetadataCache,
 * FormMetadataCache or MetadataDao, and turn properties into ComboItem pairs of display name and
 * property name. The class keeps no state of its own; the view-bound methods read and write model
 * fields, and getButtonItems depends on the pagetype value that pageChangeEvent writes.
 */
package kd.sys.ricc.common.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.IFieldHandle;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.PictureProp;
import kd.bos.entity.property.UserProp;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.IFormView;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.EntryEntity;
import kd.bos.metadata.entity.businessfield.BasedataPropField;
import kd.bos.metadata.entity.businessfield.FlexField;
import kd.bos.metadata.entity.businessfield.ModifierField;
import kd.bos.metadata.entity.businessfield.MulBasedataField;
import kd.bos.metadata.entity.businessfield.PrintCountField;
import kd.bos.metadata.entity.businessfield.UserAvatarField;
import kd.bos.metadata.entity.commonfield.AttachmentCountField;
import kd.bos.metadata.entity.commonfield.AttachmentField;
import kd.bos.metadata.entity.commonfield.CheckBoxField;
import kd.bos.metadata.entity.commonfield.DateRangeField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.IconField;
import kd.bos.metadata.entity.commonfield.PictureField;
import kd.bos.metadata.entity.commonfield.RadioField;
import kd.bos.metadata.entity.commonfield.RadioGroupField;
import kd.bos.metadata.entity.commonfield.TimeRangeField;
import kd.bos.metadata.form.BasedataFormAp;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.AttachmentPanelAp;
import kd.bos.metadata.form.control.BarItemAp;
import kd.bos.orm.query.QFilter;
import kd.bos.param.ParameterReader;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.sys.ricc.common.constant.CommonConstant;

public class PageChangeUtil {
    /**
     * Model and control keys shared by the view-bound methods; PAGETYPE is written by
     * pageChangeEvent and read back by getButtonItems.
     */
    private static final String PAGETYPE = "pagetype";
    private static final String CUSTOM_PAGE = "custompage";
    private static final String KEY_FIELDS = "keyfields";
    /**
     * Property read from the bill parameter object in getBillUniqueKeys.
     */
    private static final String BILL_UNIQUE_KEYS = "billuniquekeys";

    /**
     * Throws even when reached through reflection, so no instance can exist.
     */
    private PageChangeUtil() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * Maps the selected form to a page type in the model: no selection clears pagetype, a form
     * without list configuration gets "bos_dynamicform", and the three standard list forms are
     * stored as they are. For any other list form id, for example "x_mylist", pagetype becomes
     * "custom" and custompage holds "x_mylist".
     */
    public static void pageChangeEvent(DynamicObject pageValue, IFormView view) {
        if (pageValue == null) {
            view.getModel().setValue(PAGETYPE, null);
            return;
        }
        String formId = pageValue.getString("number");
        FormConfig listFormConfig = FormMetadataCache.getListFormConfig(formId);
        if (listFormConfig == null) {
            view.getModel().setValue(PAGETYPE, "bos_dynamicform");
            return;
        }
        String pageTypeList = listFormConfig.getListFormId();
        if (pageTypeList.equals("bos_list") || pageTypeList.equals("bos_templatetreelist") || pageTypeList.equals(
                "bos_treelist")) {
            view.getModel().setValue(PAGETYPE, pageTypeList);
        } else {
            view.getModel().setValue(PAGETYPE, "custom");
            view.getModel().setValue(CUSTOM_PAGE, pageTypeList);
        }
    }

    /**
     * Fills the keyfields combo, and sortfield when the view has one, with the importable fields
     * of a bill or base form plus the primary key. It joins two sources: runtime entity metadata
     * supplies the design-time Field items used for filtering, and MainEntityType supplies the
     * properties whose names and display names become the items.
     */
    public static void getKeyFields(IFormView view, String entityNumber) {
        QFilter numberFilter = new QFilter("number", "=", entityNumber);
        DynamicObject formMeta =
            BusinessDataServiceHelper.loadSingleFromCache("bos_formmeta", numberFilter.toArray());
        if (formMeta != null) {
            String modelType = formMeta.getString("modeltype");
            // Other model types leave both combos untouched, so any items set earlier stay in
            // place.
            if (!(StringUtils.equals(modelType, "BillFormModel") || StringUtils.equals(modelType, "BaseFormModel"))) {
                return;
            }
            ComboEdit keyFields = (ComboEdit)view.getControl(KEY_FIELDS);
            MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
            List<ComboItem> keyFieldItems = new ArrayList<>(10);

            // Field items, unlike the runtime properties, carry the importable feature and the
            // concrete field class that the filter below tests.
            EntityMetadata entityMetadata = (EntityMetadata)MetadataDao
                .readRuntimeMeta(MetadataDao.getIdByNumber(entityType.getName(), MetaCategory.Entity),
                    MetaCategory.Entity);
            List<EntityItem<?>> entityItems = entityMetadata.getItems();
            Set<String> itemSet = new HashSet<>(16);
            // A Field qualifies when it has a non-blank field name, is importable and is not one
            // of the listed checkbox, radio, modifier, picture, avatar, icon, attachment, print
            // count or flex kinds.
            entityItems.forEach(item -> {
                boolean valid = item instanceof Field;
                if (valid) {
                    Field<?> field = (Field<?>)item;
                    valid = StringUtils.isNotBlank(field.getFieldName());
                    valid = valid && field.getFeatures().isImportable() && !(field instanceof CheckBoxField)
                        && !(field instanceof RadioField) && !(field instanceof RadioGroupField) && !(
                        field instanceof ModifierField)
                        && !(field instanceof PictureField) && !(field instanceof UserAvatarField) && !(field
                        instanceof IconField) && !(field instanceof AttachmentCountField)
                        && !(field instanceof AttachmentField) && !(field instanceof PrintCountField) && !(
                        field instanceof FlexField);
                    if (valid) {
                        itemSet.add(item.getKey());
                    }
                    // Called for every Field, even one that failed the test above, so the separate
                    // start and end keys of a range field can be added on their own.
                    getDateAndTimeRangeField(itemSet, item, field);
                }
            });
            // Walking the runtime properties rather than itemSet keeps items in property order and
            // drops keys that have no runtime property.
            for (IDataEntityProperty property : entityType.getProperties()) {
                if (itemSet.contains(property.getName())) {
                    keyFieldItems.add(new ComboItem(property.getDisplayName(), property.getName()));
                }
            }
            // The primary key is added with a localized label from the resource bundle rather than
            // its own display name.
            if (entityType.getPrimaryKey() != null) {
                keyFieldItems.add(new ComboItem(
                    new LocaleString(ResManager.loadKDString("内码", "PageChangeUtil_1", "sys-ricc-common")),
                    entityType.getPrimaryKey().getName()));
            }
            // With a primary key present the list is never empty; the same sorted list is shared
            // by both combos.
            if (!keyFieldItems.isEmpty()) {
                sortKeyFieldItems(keyFieldItems, entityType);
                keyFields.setComboItems(keyFieldItems);
                ComboEdit sortField = (ComboEdit)view.getControl("sortfield");
                if (sortField != null) {
                    sortField.setComboItems(keyFieldItems);
                }
            }
        }
    }

    /**
     * Returns the display names of fields in enabled GroupFieldUnique rules of the save operation,
     * comma-joined in property order, or "" when the operation has no validations. A field id such
     * as "org.number" is cut to "org", and the set folds repeats, so two rules naming "org" and
     * "org.name" yield one entry.
     */
    public static String getUniqueFieldStr(String entityNumber) {
        Map<String, Object> saveOperateMap = EntityMetadataCache.getDataEntityOperate(entityNumber, "save");
        DataEntityPropertyCollection properties = EntityMetadataCache.getDataEntityType(entityNumber).getProperties();
        Object validations = saveOperateMap.get("validations");
        if (validations == null) {
            return "";
        }
        Set<String> uniqueFieldKeys = new HashSet<>(16);
        List<Map<String, Object>> validationList = (List<Map<String, Object>>)validations;
        for (Map<String, Object> validation : validationList) {
            // Disabled rules are skipped before the rule type is looked at.
            if (!((Boolean)validation.get("enabled"))) {
                continue;
            }
            Object ruleType = validation.get("ruleType");
            if ("GroupFieldUnique".equals(ruleType)) {
                Object fields = validation.get("fields");
                if (fields != null) {
                    List<Map<String, Object>> fieldsMap = (List<Map<String, Object>>)fields;
                    for (Map<String, Object> fieldMap : fieldsMap) {
                        String uniqueFieldKey = (String)fieldMap.get("id");
                        if (uniqueFieldKey.contains(".")) {
                            uniqueFieldKey = uniqueFieldKey.split("\\.")[0];
                        }
                        uniqueFieldKeys.add(uniqueFieldKey);
                    }
                }
            }
        }
        // Keys with no matching runtime property produce no output.
        List<String> uniqueFieldVals = new ArrayList<>(uniqueFieldKeys.size());
        for (IDataEntityProperty property : properties) {
            String propertyName = property.getName();
            if (uniqueFieldKeys.contains(propertyName)) {
                uniqueFieldVals.add(property.getDisplayName().getLocaleValue());
            }
        }
        return String.join(",", uniqueFieldVals);
    }

    /**
     * Adds the start and end keys of an importable date or time range field to itemSet. Each end
     * is added only when its field name is non-blank, so a range with only a start column
     * contributes just the start key.
     */
    public static void getDateAndTimeRangeField(Set<String> itemSet, EntityItem<?> item, Field<?> field) {
        if (item instanceof DateRangeField && field.getFeatures().isImportable()) {
            if (StringUtils.isNotBlank(((DateRangeField)item).getStartDateFieldName())) {
                itemSet.add(((DateRangeField)field).getStartDateFieldKey());
            }
            if (StringUtils.isNotBlank(((DateRangeField)item).getEndDateFieldName())) {
                itemSet.add(((DateRangeField)field).getEndDateFieldKey());
            }
        }
        if (item instanceof TimeRangeField && field.getFeatures().isImportable()) {
            if (StringUtils.isNotBlank(((TimeRangeField)item).getStartDateFieldName())) {
                itemSet.add(((TimeRangeField)field).getStartDateFieldKey());
            }
            if (StringUtils.isNotBlank(((TimeRangeField)item).getEndDateFieldName())) {
                itemSet.add(((TimeRangeField)field).getEndDateFieldKey());
            }
        }
    }

    /**
     * Returns the bill's unique-key setting as stored, or null when the form has no bill parameter
     * object.
     */
    public static String getBillUniqueKeys(String billFormId) {
        DynamicObject billObject = ParameterReader.getBillParameter(billFormId);
        if (billObject != null) {
            return billObject.getString(BILL_UNIQUE_KEYS);
        }
        return null;
    }

    /**
     * Sorts in place by descending weight: primary key 10, main organisation 9, billno and number
     * 8, anything else 0. List.sort is stable, so zero-weight items keep their property order;
     * [name, number, id] becomes [id, number, name].
     */
    public static void sortKeyFieldItems(List<ComboItem> keyFieldItems, MainEntityType entityType) {
        Map<String, Integer> sortMap = new HashMap<>(4);
        ISimpleProperty primaryKey = entityType.getPrimaryKey();
        if (primaryKey != null) {
            String pk = primaryKey.getName();
            sortMap.put(pk, 10);
        }
        sortMap.put("billno", 8);
        sortMap.put("number", 8);
        // Put after billno and number, so a main organisation field named "number" gets weight 9.
        if (entityType.getMainOrg() != null) {
            sortMap.put(entityType.getMainOrg(), 9);
        }
        keyFieldItems.sort((item1, item2) -> {
            String value1 = item1.getValue();
            String value2 = item2.getValue();
            return sortMap.getOrDefault(value2, 0) - sortMap.getOrDefault(value1, 0);
        });
    }

    /**
     * Scans every operation without stopping, so when several share the type the last one's key
     * wins; "" when none matches.
     */
    public static String getOpKey(String entityNumber, String opType) {
        List<Map<String, Object>> ops = EntityMetadataCache.getDataEntityOperate(entityNumber);
        String opKey = "";
        for (Map<String, Object> op : ops) {
            String type = (String)op.get("type");
            if (opType.equals(type)) {
                opKey = (String)op.get("key");
            }
        }
        return opKey;
    }

    /**
     * True when getItemInfo finds any toolbar entry for the key.
     */
    public static boolean isListHaveImportDataOp(String entityNumber, String itemKey) {
        boolean listHaveImportDataOp = false;
        Map<String, ?> itemInfo = getItemInfo(entityNumber, itemKey);
        if (itemInfo.size() > 0) {
            listHaveImportDataOp = true;
        }
        return listHaveImportDataOp;
    }

    /**
     * Searches the list toolbar for an operation key. An item with a dropdown list is matched
     * through its sub-items' operationKey and the parent item is returned; an item without one is
     * matched on its own opk. Returns an empty map, never null, when nothing matches.
     */
    public static Map<String, Object> getItemInfo(String entityNumber, String itemKey) {
        Map<String, Object> listToolBar = FormMetadataCache.getListToolBar(entityNumber);
        if (listToolBar.size() > 0) {
            List<Map<String, Object>> itemsList = (List<Map<String, Object>>)listToolBar.get("items");
            for (Map<String, Object> item : itemsList) {
                // When the dropdown list exists, the item's own opk is not compared.
                List<Map<String, String>> dropItemsList = (List<Map<String, String>>)item.get("items");
                if (dropItemsList != null) {
                    for (Map<String, String> dropItem : dropItemsList) {
                        String opk = dropItem.get("operationKey");
                        if (itemKey.equals(opk)) {
                            return item;
                        }
                    }
                } else {
                    String opk = (String)item.get("opk");
                    if (itemKey.equals(opk)) {
                        return item;
                    }
                }
            }
        }
        return new HashMap<>(2);
    }

    /**
     * Treats an item as hidden when its vi value is 0 or 10; a missing item or missing vi gives
     * false.
     */
    public static boolean itemIsHidden(String entityNumber, String itemKey) {
        boolean isHidden = false;
        Map<String, ?> itemInfo = getItemInfo(entityNumber, itemKey);
        if (itemInfo.size() > 0) {
            Object itemVi = itemInfo.get("vi");
            if (itemVi != null) {
                // The cast expects vi stored as an Integer.
                int itemViInt = (int)itemVi;
                if (itemViInt == 0 || itemViInt == 10) {
                    isHidden = true;
                }
            }
        }
        return isHidden;
    }

    /**
     * Lists the display names of fields and entries that have no storage, joined by '、'. An entry
     * with a blank table name is listed once and its child keys go into skipProp, so its own
     * fields are not listed again.
     */
    public static String getNoSaveFieldsOrEntry(String entityNumber) {
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
        EntityMetadata entityMetadata = (EntityMetadata)MetadataDao
            .readRuntimeMeta(MetadataDao.getIdByNumber(entityType.getName(), MetaCategory.Entity), MetaCategory.Entity);
        StringBuilder noSaveFields = new StringBuilder();
        List<EntityItem<?>> entityFields = entityMetadata.getItems();
        Set<String> skipProp = new HashSet<>();
        for (EntityItem<?> entityField : entityFields) {
            // Only items accepted by isDataBaseField are checked.
            if (isDataBaseField(entityField)) {
                if (entityField instanceof EntryEntity) {
                    String tableName = ((EntryEntity)entityField).getTableName();
                    if (StringUtils.isBlank(tableName)) {
                        addSkipField(skipProp, (EntryEntity)entityField);
                        noSaveFields.append(entityField.getName().getLocaleValue()).append('、');
                    }
                } else if (!skipProp.contains(entityField.getKey())) {
                    dealEntityField(noSaveFields, entityField);
                }
            }
        }
        // Drops the trailing '、' left by the last append; an empty result is returned as "".
        if (StringUtils.isNotBlank(noSaveFields)) {
            noSaveFields.delete(noSaveFields.length() - 1, noSaveFields.length());
        }
        return noSaveFields.toString();
    }

    /**
     * Collects fields that are required under a condition: must-input with a non-empty condition
     * expression, across the main entity and every entry. Only FieldProp, BasedataProp and
     * MulBasedataProp are tested, in that order, and the first matching branch decides.
     */
    public static List<ComboItem> getConditionMustItems(String entityNumber) {
        List<ComboItem> conditionMustItems = new ArrayList<>(16);
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
        Map<String, EntityType> entities = entityType.getAllEntities();
        for (Map.Entry<String, EntityType> entityEntry : entities.entrySet()) {
            EntityType type = entityEntry.getValue();
            DataEntityPropertyCollection properties = type.getProperties();
            for (IDataEntityProperty property : properties) {
                if (property instanceof FieldProp) {
                    FieldProp fieldProp = (FieldProp)property;
                    if (fieldProp.isMustInput() && StringUtils.isNotEmpty(fieldProp.getMustInputCondition())) {
                        conditionMustItems.add(new ComboItem(fieldProp.getDisplayName(), fieldProp.getName()));
                    }
                } else if (property instanceof BasedataProp) {
                    BasedataProp basedataProp = (BasedataProp)property;
                    if (basedataProp.isMustInput() && StringUtils.isNotEmpty(basedataProp.getMustInputCondition())) {
                        conditionMustItems.add(new ComboItem(basedataProp.getDisplayName(), basedataProp.getName()));
                    }
                } else if (property instanceof MulBasedataProp) {
                    MulBasedataProp mulBasedataProp = (MulBasedataProp)property;
                    if (mulBasedataProp.isMustInput() && StringUtils.isNotEmpty(mulBasedataProp.getMustInputCondition())) {
                        conditionMustItems.add(new ComboItem(mulBasedataProp.getDisplayName(), mulBasedataProp.getName()));
                    }
                }
            }
        }
        return conditionMustItems;
    }

    /**
     * Collects fields that point at users: UserProp properties and BasedataProp properties whose
     * base entity is bos_user. For the "excel" import type non-importable properties are skipped;
     * other import types keep them.
     */
    public static List<ComboItem> getCoverInformationItems(String entityNumber, String importType) {
        List<ComboItem> coverItems = new ArrayList<>(16);
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
        Map<String, EntityType> entities = entityType.getAllEntities();
        for (Map.Entry<String, EntityType> entityEntry : entities.entrySet()) {
            EntityType type = entityEntry.getValue();
            String typeName = "";
            // Header fields keep an empty prefix; an entry field is labelled "Entry.Field" and a
            // sub-entry field "Entry.SubEntry.Field".
            if (type instanceof EntryType && !(type instanceof SubEntryType)) {
                typeName = type.getDisplayName().getLocaleValue();
            } else if (type instanceof SubEntryType) {
                typeName = type.getParent().getDisplayName().getLocaleValue() + "." + type.getDisplayName().getLocaleValue();
            }
            DataEntityPropertyCollection properties = type.getProperties();
            for (IDataEntityProperty property : properties) {
                if (property instanceof IFieldHandle) {
                    boolean isImportable = ((IFieldHandle)property).isImportable();
                    if ("excel".equals(importType) && !isImportable) {
                        continue;
                    }
                    LocaleString localeString = property.getDisplayName();
                    // A property with no display name keeps null as its label.
                    if (StringUtils.isNotEmpty(typeName) && localeString != null) {
                        localeString = new LocaleString(typeName + "." + localeString.getLocaleValue());
                    }
                    if (property instanceof UserProp) {
                        coverItems.add(new ComboItem(localeString, property.getName()));
                    } else if (property instanceof BasedataProp) {
                        String baseEntityId = ((BasedataProp)property).getBaseEntityId();
                        if (StringUtils.equals("bos_user", baseEntityId)) {
                            coverItems.add(new ComboItem(localeString, property.getName()));
                        }
                    }
                }
            }
        }
        return coverItems;
    }

    /**
     * Returns attachment panels of the form layout first, then attachment and picture properties
     * of every entity. Panel values get a "#" prefix, so a panel key "attpanel" becomes
     * "#attpanel", while property values stay bare names.
     */
    public static List<ComboItem> getAttachmentItems(String entityNumber) {
        List<ComboItem> attachmentItems = new ArrayList<>(16);
        FormMetadata formMetadata = (FormMetadata)MetadataDao
            .readRuntimeMeta(MetadataDao.getIdByNumber(entityNumber, MetaCategory.Form), MetaCategory.Form);
        List<ControlAp<?>> aps = formMetadata.getItems();
        for (ControlAp<?> controlAp : aps) {
            if (controlAp instanceof AttachmentPanelAp) {
                String apKey = "#" + controlAp.getKey();
                attachmentItems.add(new ComboItem(controlAp.getName(), apKey));
            }
        }
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
        Map<String, EntityType> entities = entityType.getAllEntities();
        for (Map.Entry<String, EntityType> entityEntry : entities.entrySet()) {
            EntityType type = entityEntry.getValue();
            String typeName = "";
            if (type instanceof EntryType && !(type instanceof SubEntryType)) {
                typeName = type.getDisplayName().getLocaleValue();
            } else if (type instanceof SubEntryType) {
                typeName = type.getParent().getDisplayName().getLocaleValue() + "." + type.getDisplayName().getLocaleValue();
            }
            DataEntityPropertyCollection properties = type.getProperties();
            for (IDataEntityProperty property : properties) {
                LocaleString localeString = property.getDisplayName();
                String propertyName = property.getName();
                // Labels use the same entry and sub-entry prefixing as getCoverInformationItems.
                if (StringUtils.isNotEmpty(typeName) && localeString != null) {
                    localeString = new LocaleString(typeName + "." + localeString.getLocaleValue());
                }
                if (property instanceof AttachmentProp || property instanceof PictureProp) {
                    attachmentItems.add(new ComboItem(localeString, propertyName));
                }
            }
        }
        return attachmentItems;
    }

    /**
     * Returns the bar items of the form layout as name and key pairs. Unless pagetype in the model
     * is "bos_dynamicform", the first BasedataFormAp, when present, replaces the form's own items
     * with its list layout items, so list toolbar buttons are offered instead.
     */
    public static List<ComboItem> getButtonItems(String entityNumber, IFormView formView) {
        List<ComboItem> buttonItems = new ArrayList<>(16);
        FormMetadata formMetadata = (FormMetadata)MetadataDao
            .readRuntimeMeta(MetadataDao.getIdByNumber(entityNumber, MetaCategory.Form), MetaCategory.Form);
        String pageType = (String)formView.getModel().getValue(PAGETYPE);
        List<ControlAp<?>> items = formMetadata.getItems();
        if (!"bos_dynamicform".equals(pageType) && !CollectionUtils.isEmpty(formMetadata.getItems())) {
            Optional<ControlAp<?>> first = formMetadata.getItems().stream()
                .filter(controlAp -> controlAp instanceof BasedataFormAp).findFirst();
            if (first.isPresent()) {
                items = ((BasedataFormAp)first.get()).getListMeta().getItems();
            }
        }
        // Only BarItemAp controls become items; other controls are ignored.
        for (ControlAp controlAp : items) {
            if (controlAp instanceof BarItemAp) {
                buttonItems.add(new ComboItem(controlAp.getName(), controlAp.getKey()));
            }
        }
        return buttonItems;
    }

    /**
     * Puts comboItems on the named combo control and prunes the stored value to keys still
     * offered; an empty list clears the stored value instead and leaves the control's items as
     * they were.
     */
    public static void setFieldComboItem(List<ComboItem> comboItems, String fieldKey, IFormView view) {
        IDataModel model = view.getModel();
        if (!comboItems.isEmpty()) {
            ComboEdit comboEdit = (ComboEdit)view.getControl(fieldKey);
            comboEdit.setComboItems(comboItems);
            String fieldValueStr = (String)model.getValue(fieldKey);
            if (StringUtils.isNotEmpty(fieldValueStr)) {
                List<String> sysMustKeyList = comboItems.stream().map(ComboItem::getValue).collect(Collectors.toList());
                // trim and replaceFirst drop the leading comma, and split discards the trailing
                // empty piece, so ",a,b," becomes [a, b].
                List<String> storeMustKeyList = Arrays.asList(fieldValueStr.trim().replaceFirst(",", "").split(","));
                storeMustKeyList = storeMustKeyList.stream().filter(sysMustKeyList::contains).collect(Collectors.toList());
                // Keys no longer offered by comboItems are dropped, and the value is rewritten
                // in the same form: ",a,x,b," becomes ",a,b," when x is gone. If no key
                // survives, the value becomes ",,".
                fieldValueStr = "," + String.join(",", storeMustKeyList) + ",";
                model.setValue(fieldKey, fieldValueStr);
            }
        } else {
            model.setValue(fieldKey, null);
        }
    }

    /**
     * Appends the entity item's name when it has no storage by its kind: a multi-basedata field
     * with an empty table name, a date or time range missing either column name, or any other
     * field with a blank field name.
     */
    private static void dealEntityField(StringBuilder noSaveFields, EntityItem<?> entityField) {
        String fieldName = ((Field<?>)entityField).getFieldName();
        // Multi-basedata and range fields are judged only by their own rule, never by the blank
        // field name check.
        if (entityField instanceof MulBasedataField) {
            String tableName = ((MulBasedataField)entityField).getTableName();
            if (StringUtils.isEmpty(tableName)) {
                noSaveFields.append(entityField.getName().getLocaleValue()).append('、');
            }
        } else if (entityField instanceof DateRangeField) {
            String startKey = ((DateRangeField)entityField).getStartDateFieldName();
            String endKey = ((DateRangeField)entityField).getEndDateFieldName();
            if (StringUtils.isEmpty(startKey) || StringUtils.isEmpty(endKey)) {
                noSaveFields.append(entityField.getName().getLocaleValue()).append('、');
            }
        } else if (entityField instanceof TimeRangeField) {
            String startKey = ((TimeRangeField)entityField).getStartDateFieldName();
            String endKey = ((TimeRangeField)entityField).getEndDateFieldName();
            if (StringUtils.isEmpty(startKey) || StringUtils.isEmpty(endKey)) {
                noSaveFields.append(entityField.getName().getLocaleValue()).append('、');
            }
        } else if (StringUtils.isBlank(fieldName)) {
            noSaveFields.append(entityField.getName().getLocaleValue()).append('、');
        }
    }

    /**
     * Records the keys of an entry's items, and for a nested entry the keys of its items; the
     * nested entry's own key is not recorded, and only two levels are walked.
     */
    private static void addSkipField(Set<String> skipProp, EntryEntity entityField) {
        for (EntityItem<?> entryField : entityField.getItems()) {
            if (entryField instanceof EntryEntity) {
                for (EntityItem<?> subEntryField : ((EntryEntity)entryField).getItems()) {
                    skipProp.add(subEntryField.getKey());
                }
            } else {
                skipProp.add(entryField.getKey());
            }
        }
    }

    /**
     * True for every Field except radio fields and basedata property fields, and for every entry
     * entity.
     */
    public static boolean isDataBaseField(EntityItem<?> entityItem) {
        return (entityItem instanceof Field && !(entityItem instanceof RadioField) && !(entityItem instanceof BasedataPropField)) || entityItem instanceof EntryEntity;
    }

    /**
     * True when any id in the comma-separated inherit path resolves to the base or bill template
     * number. Each id is looked up even after a match; a blank path gives false.
     */
    public static boolean isExtendModel(FormMetadata formMetadata) {
        String inheritPath = formMetadata.getInheritPath();
        boolean isExtendBaseOrBill = false;
        if (StringUtils.isNotBlank(inheritPath)) {
            String[] parentIds = inheritPath.split(",");
            for (String parentId : parentIds) {
                String parentNumber = MetadataDao.getNumberById(parentId);
                if (StringUtils.equals(parentNumber, "bos_basetpl") || StringUtils.equals(parentNumber, "bos_billtpl")) {
                    isExtendBaseOrBill = true;
                }
            }
        }
        return isExtendBaseOrBill;
    }

    /**
     * Returns "PCLayout" for a bill or base form whose id differs from its entity id, otherwise
     * the metadata's model type, which may be null when the metadata has none.
     */
    public static String getConfigItemPageType(String pageNumber) {
        AbstractMetadata metadata =
            MetadataDao.readRuntimeMeta(MetadataDao.getIdByNumber(pageNumber, MetaCategory.Form), MetaCategory.Form);
        String modelType = metadata.getModelType();
        if (metadata instanceof FormMetadata) {
            String formId = metadata.getId();
            String entityId = ((FormMetadata)metadata).getEntityId();
            // Both conditions are needed: the id difference alone is not enough for other model
            // types.
            boolean isPcLayout = !formId.equals(entityId) && ("BillFormModel".equals(modelType) || "BaseFormModel".equals(modelType));
            if (isPcLayout) {
                return "PCLayout";
            }
        }
        return modelType;
    }

    /**
     * Prepares a copied page: the name gets "_" plus the common suffix, and the number gets
     * "_copy", with "c_" added in front only when missing. "abc" becomes "c_abc_copy" and "c_abc"
     * becomes "c_abc_copy".
     */
    public static void copyNumberAndName(IDataModel model) {
        String number = (String)model.getValue("number");
        String name = ((OrmLocaleValue)model.getValue("name")).getLocaleValue();
        String nameSuffix = CommonConstant.getNameSuffix();
        model.setValue("name", name + "_" + nameSuffix);
        if (!number.startsWith("c_")) {
            model.setValue("number", "c_" + number + "_copy");
        } else {
            model.setValue("number", number + "_copy");
        }
    }

    /**
     * Returns the display name of the default bill status for a bill or base form, or null when
     * the model type differs, the entity is not a BillEntityType, it has no status field, the
     * field is missing or it has no default.
     */
    public static String getDefaultDataStatus(String modelType, String entityNumber) {
        String displayName = null;
        if (StringUtils.equals(modelType, "BillFormModel") || StringUtils.equals(modelType, "BaseFormModel")) {
            MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
            if (mainEntityType instanceof BillEntityType) {
                BillEntityType dataEntityType = (BillEntityType)mainEntityType;
                String billStatusKey = dataEntityType.getBillStatus();
                if (billStatusKey != null) {
                    DynamicProperty property = dataEntityType.getProperty(billStatusKey);
                    if (property != null) {
                        // The status property is read as a FieldProp for its default and then as a
                        // ComboProp to turn that default value into its item name.
                        Object billStatus = ((FieldProp)property).getDefValue();
                        if (billStatus != null) {
                            ComboProp comboProp = (ComboProp)property;
                            displayName = comboProp.getItemByName(billStatus.toString());
                        }
                    }
                }
            }
        }
        return displayName;
    }
}
