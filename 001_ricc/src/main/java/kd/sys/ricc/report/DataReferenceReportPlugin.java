/*
 * Drives the filter panel of a data-reference report. The user picks a base data type, then opens
 * a list of that type's records from the referenced-data field. The chosen names and primary keys
 * come back through a close callback and are stored in two filter fields as semicolon-joined
 * strings. Changing the type clears those fields, and the query type decides whether a
 * referenced-data choice is required. verifyQuery stops a query before it runs when required
 * filters are missing or too many records are chosen.
 */
package kd.sys.ricc.report;

import java.util.Arrays;
import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.TextEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.sys.ricc.common.util.StringUtils;

/**
 * @title 数据引用查询报表插件
 * @description 数据引用查询报表插件
 */
public class DataReferenceReportPlugin extends AbstractReportFormPlugin {

  /**
   * Query-type value that puts the report in dependency mode, where no referenced records are
   * needed; the query plugin checks the same value.
   */
  private static final String ENTITY_DEPENDENCY = "2";

  @Override
  public void registerListener(EventObject e) {
    // Only the referenced-data field gets a click listener, and click opens a record picker from
    // it.
    this.addClickListeners(new String[]{"referenceddata"});
  }

  @Override
  public void propertyChanged(PropertyChangedArgs e) {
    String propertyName = e.getProperty().getName();
    // A new base data type makes earlier picks meaningless, so the shown names and the hidden id
    // string are cleared together to keep them in step.
    if ("basedatatype".equals(propertyName)) {
      this.getModel().setValue("referenceddata", null);
      this.getModel().setValue("referenceddataid", null);
    } else if ("querytype".equals(propertyName)) {
      // Reads the first change's new value. Dependency mode makes the referenced-data field
      // optional and any other query type makes it mandatory, which matches the third check in
      // verifyQueryParams.
      String queryType = (String) e.getChangeSet()[0].getNewValue();
      TextEdit textEdit = this.getControl("referenceddata");
      if (StringUtils.equals(ENTITY_DEPENDENCY, queryType)) {
        textEdit.setMustInput(false);
      } else {
        textEdit.setMustInput(true);
      }
    }
  }

  @Override
  public void click(EventObject evt) {
    String key = ((Control) evt.getSource()).getKey();
    if ("referenceddata".equalsIgnoreCase(key)) {
      DynamicObject baseDataType = getModel().getDataEntity().getDynamicObject("basedatatype");
      // The list to open depends on the base data type, so the click stops with a tip when none is
      // chosen.
      if (baseDataType == null) {
        this.getView().showTipNotification(ResManager.loadKDString("请先录入基础资料类型", "DataReferenceReportPlugin_0", "sys-ricc-platform", new Object[0]));
        return;
      }
      String baseDataNumber = getModel().getDataEntity().getDynamicObject("basedatatype")
          .getString("number");
      ListShowParameter listParameter = ShowFormHelper.createShowListForm(baseDataNumber, true);
      listParameter.setCloseCallBack(new CloseCallBack(this, "dataCallBack"));
      // Ids from an earlier pick such as "101;102;" split into ["101","102"], because split drops
      // the trailing empty piece. They are passed as preselected rows and become Long values when
      // the entity's primary key is a long property, so they match the list's key type.
      Object value = getModel().getValue("referenceddataid");
      if (StringUtils.isNotBlank(value)) {
        String[] split = String.valueOf(value).split(";");
        if (MetadataServiceHelper.getDataEntityType(baseDataNumber).getPrimaryKey() instanceof LongProp) {
          listParameter.setSelectedRows(Arrays.stream(split).map(Long::valueOf).toArray());
        } else {
          listParameter.setSelectedRows(split);
        }
      }
      this.getView().showForm(listParameter);
    }
  }

  @Override
  public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
    // A null return means the list was closed without a selection, so the current filter values
    // stay as they are.
    if (closedCallBackEvent.getReturnData() == null) {
      return;
    }
    String callBackID = closedCallBackEvent.getActionId();
    IDataModel model = getModel();
    if ("dataCallBack".equalsIgnoreCase(callBackID)) {
      ListSelectedRowCollection returnData = (ListSelectedRowCollection) closedCallBackEvent
          .getReturnData();
      StringBuilder name = new StringBuilder();
      StringBuilder id = new StringBuilder();
      // Each row adds its name and key with a trailing semicolon, so two rows give e.g. "A;B;" and
      // "101;102;". Readers split on ";", and the trailing empty piece is dropped.
      for (ListSelectedRow row : returnData) {
        name.append(row.getName()).append(";");
        id.append(row.getPrimaryKeyValue()).append(";");
      }
      model.setValue("referenceddata", name.toString());
      model.setValue("referenceddataid", id.toString());
    }
  }

  @Override
  public boolean verifyQuery(ReportQueryParam queryParam) {
    FilterInfo filter = queryParam.getFilter();
    return verifyQueryParams(filter);
  }

  private boolean verifyQueryParams(FilterInfo filterInfo) {
    // Checks run in order and stop at the first failure with a tip: query type, then base data
    // type, then referenced data unless in dependency mode, then the count limit.
    if (StringUtils.isBlank(filterInfo.getString("querytype"))) {
      this.getView().showTipNotification(ResManager.loadKDString("请选择查询类型", "DataReferenceReportPlugin_1", "sys-ricc-platform", new Object[0]));
      return false;
    }
    if (StringUtils.isBlank(filterInfo.getString("basedatatype"))) {
      this.getView().showTipNotification(ResManager.loadKDString("请选择基础资料类型", "DataReferenceReportPlugin_2", "sys-ricc-platform", new Object[0]));
      return false;
    }
    if (!StringUtils.equals(ENTITY_DEPENDENCY, filterInfo.getString("querytype")) && StringUtils.isBlank(filterInfo.getValue("referenceddata"))) {
      this.getView().showTipNotification(ResManager.loadKDString("请选择被引用数据", "DataReferenceReportPlugin_3", "sys-ricc-platform", new Object[0]));
      return false;
    }
    if (StringUtils.isNotBlank(filterInfo.getValue("referenceddata"))) {
      String value = filterInfo.getValue("referenceddata");
      // The count comes from the names string, so "A;B;" counts as 2; more than 10000 picks are
      // refused.
      if (value.split(";").length > 10000) {
        this.getView().showTipNotification(ResManager.loadKDString("被引用数据选择不得超过10000条，请重新选择。", "DataReferenceReportPlugin_4", "sys-ricc-platform", new Object[0]));
        return false;
      }
    }
    return true;
  }
}
