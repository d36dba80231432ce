/*
 * Shows a comparison of one record's related data: the JSON text passed in the "relevancyData"
 * custom parameter is parsed once, after new data is created. Its header values go into the model,
 * and its relation list fills the "entryentity" grid, while a JSON copy of that list is kept in
 * the page cache. After binding, row 0 is selected and its field details are loaded into
 * "subentryentity". Each later click or double-click on a main-grid row reloads the detail grid
 * from the cached list by row index. Column headers depend on the "compareType" parameter.
 */
package kd.sys.ricc.formplugin.datacompare;

import com.alibaba.fastjson.JSON;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.util.CollectionUtils;

import org.apache.commons.lang.StringUtils;

public class RelationDataComparePlugin
  extends AbstractFormPlugin
  implements RowClickEventListener
{
  private static final String KEY_ENTRYENTITY = "entryentity";
  /**
   * Page cache key of the relation list: filled in buildDataEntity and indexed by grid row in
   * buildSubEntry, so element n must stay in step with row n of "entryentity".
   */
  private static final String KEY_DATARELLIST = "dataRelList";
  
  public void registerListener(EventObject e)
  {
    super.registerListener(e);
    
    // Registering here is what makes entryRowClick and entryRowDoubleClick receive main-grid
    // clicks.
    EntryGrid entryGrid = getView().getControl("entryentity");
    entryGrid.addRowClickListener(this);
  }
  
  public void afterCreateNewData(EventObject e)
  {
	super.afterCreateNewData(e);
    Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
    // When the parameter is absent or null, no rows are built and no list is cached, so the detail
    // grid built after binding stays empty.
    if ((customParams != null) && (customParams.containsKey("relevancyData"))) {
      Object obj = customParams.get("relevancyData");
      if (obj == null) {
        return;
      }
      buildDataEntity(obj);
    }
  }
  
  public void afterBindData(EventObject e)
  {
    super.afterBindData(e);
    setTabAndColumnName();

    EntryGrid entryGrid = getControl("entryentity");
    // Selects row 0 and loads its details right away; when no relations were loaded,
    // buildSubEntry's non-empty check skips the work.
    entryGrid.selectRows(new int[] { 0 }, 0);
    buildSubEntry(0);
  }
  
  private void setTabAndColumnName()
  {
    String compareType = (String)getView().getFormShowParameter().getCustomParam("compareType");
    String curName;
    // Only "item" picks the current-data-center label; any other value, including a missing one,
    // picks the transport-package label.
    if (StringUtils.equals(compareType, "item")) {
      curName = ResManager.loadKDString("当前数据中心", "RelationDataComparePlugin_1", "sys-ricc-platform", new Object[0]);
    } else {
      curName = ResManager.loadKDString("传输包", "RelationDataComparePlugin_3", "sys-ricc-platform", new Object[0]);
    }
    EntryGrid gridData = getControl("entryentity");
    gridData.setColumnProperty("srcentryfieldgroupap", "header", new LocaleString(curName));
    
    EntryGrid gridDetail = getControl("subentryentity");
    // The detail grid's source-value header is built from the same label through the "%s值"
    // pattern, so both grids name the same side.
    String value = String.format(ResManager.loadKDString("%s值", "RelationDataComparePlugin_4", "sys-ricc-platform", new Object[0]), new Object[] { curName });
    gridDetail.setColumnProperty("srcvalue", "header", new LocaleString(value));
  }
  
  public void entryRowClick(RowClickEvent evt)
  {
    EntryGrid entryGrid = (EntryGrid)evt.getSource();
    if (StringUtils.equals("entryentity", entryGrid.getKey()))
    {
      // The focus row is used directly as an index into the cached list, relying on the
      // row-to-element alignment set up in buildDataEntity.
      int focusRow = entryGrid.getEntryState().getFocusRow();
      buildSubEntry(focusRow);
    }
  }

    public void entryRowDoubleClick(RowClickEvent evt) {
        EntryGrid entryGrid = (EntryGrid) evt.getSource();
        if (StringUtils.equals("entryentity", entryGrid.getKey())) {
            int focusRow = entryGrid.getEntryState().getFocusRow();
            buildSubEntry(focusRow);
        }
    }

  private void buildDataEntity(Object obj)
  {
    Map<String, Object> relationDataMap = JSON.parseObject(obj.toString(), Map.class);
    
    getModel().setItemValueByNumber("configitem", (String)relationDataMap.get("configitem"));
    getModel().setValue("datanumber", relationDataMap.get("datanumber"));
    getModel().setValue("dataname", relationDataMap.get("dataname"));
    getModel().setValue("id", relationDataMap.get("id"));
    
    if (relationDataMap.containsKey("dataRelList"))
    {
      List<Map<String, Object>> dataRelList = (List)relationDataMap.get("dataRelList");
      // The list is stored as JSON text and parsed again on every row click.
      getPageCache().put(KEY_DATARELLIST, JSON.toJSONString(dataRelList));
      
      AbstractFormDataModel model = (AbstractFormDataModel)getModel();
      
      model.beginInit();
      TableValueSetter setter = new TableValueSetter(new String[0]);
      
      // The row counter follows the list position, so setter row n holds list element n;
      // buildSubEntry depends on that match.
      int row = 0;
      for (Map<String, Object> data : dataRelList)
      {
        setter.set("relationtype", data.get("dataClassify"), row);
        setter.set("relationtype", data.get("dataClassify"), row);
        setter.set("relationtypenum", data.get("entityNum"), row);
        setter.set("hasdiff", data.get("relDiff"), row);
        setter.set("diffdetail", data.get("relDiffExplain"), row);
        // Either side of a relation may be missing; for example, a relation with no "tarDataMap"
        // leaves tarid, tarnumber and tarname empty on that row.
        if ((data.containsKey("curDataMap")) && (data.get("curDataMap") != null))
        {
          Map<String, Object> curDataMap = (Map)data.get("curDataMap");
          setter.set("srcid", curDataMap.get("id"), row);
          setter.set("srcnumber", curDataMap.get("number"), row);
          setter.set("srcname", curDataMap.get("name"), row);
        }
        if ((data.containsKey("tarDataMap")) && (data.get("tarDataMap") != null))
        {
          Map<String, Object> tarDataMap = (Map)data.get("tarDataMap");
          setter.set("tarid", tarDataMap.get("id"), row);
          setter.set("tarnumber", tarDataMap.get("number"), row);
          setter.set("tarname", tarDataMap.get("name"), row);
        }
        row++;
      }
      model.batchCreateNewEntryRow("entryentity", setter);
      model.endInit();
    }
  }
  
  private void buildSubEntry(int focusRow)
  {
    // Re-reads the cached relation list; the detail data for each row lives only in this cache,
    // not in the main grid.
    List<Map<String, Object>> dataRelList = (List)JSON.parseArray(getPageCache().get(KEY_DATARELLIST));
    if (CollectionUtils.isNotEmpty(dataRelList))
    {
      // focusRow must be a valid index into the cached list.
      Map<String, Object> data = dataRelList.get(focusRow);
      
      AbstractFormDataModel model = (AbstractFormDataModel)getModel();
      model.beginInit();
      // Old detail rows are cleared first, so rows from the previously selected relation never
      // remain beside the new ones.
      model.deleteEntryData("subentryentity");
      buildSubEntryData(data, model);
      model.endInit();
    }
  }
  
  private void buildSubEntryData(Map<String, Object> data, AbstractFormDataModel model)
  {
    // Without a detail list, the grid is left empty after the delete above.
    if ((data.containsKey("relDataDetailList")) && (data.get("relDataDetailList") != null))
    {
      TableValueSetter setter = new TableValueSetter(new String[0]);
      int subEntryRow = 0;
      List<Map<String, Object>> relationDetails = (List)data.get("relDataDetailList");
      for (Map<String, Object> relationDetail : relationDetails)
      {
        setter.set("fieldname", relationDetail.get("fieldName"), subEntryRow);
        setter.set("fieldnumber", relationDetail.get("fieldKey"), subEntryRow);
        setter.set("srcvalue", relationDetail.get("curValue"), subEntryRow);
        setter.set("tarvalue", relationDetail.get("tarValue"), subEntryRow);
        setter.set("difftype", relationDetail.get("diffType"), subEntryRow);
        subEntryRow++;
      }
      model.batchCreateNewEntryRow("subentryentity", setter);
      // Refreshes the detail grid on the client after the rows are created inside the init block.
      getView().updateView("subentryentity");
    }
  }
}
