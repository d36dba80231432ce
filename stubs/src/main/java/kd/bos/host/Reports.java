// Stand-in host: runs a report's search. The filter holds the report form's header values; the form's report
// plug-ins verify the query; then the query plug-in that the metadata's "queryPlugin" names gets the query
// parameter, gives the rows and shows or hides the columns the metadata's "columns" lists
// ({"group key": ["field key", ...]}).
package kd.bos.host;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.report.plugin.AbstractReportFormPlugin;

public final class Reports {
    private Reports() {
    }

    /** What a search shows: the columns and the rows. */
    public static final class Result {
        public final List<AbstractReportColumn> columns;
        public final DataSet rows;

        Result(List<AbstractReportColumn> columns, DataSet rows) {
            this.columns = columns;
            this.rows = rows;
        }
    }

    /** Searches with the report form's values; null when a form plug-in refuses the query. */
    public static Result search(FormView view) {
        DynamicObject data = view.getModel().getDataEntity();
        FilterInfo filter = new FilterInfo();
        for (IDataEntityProperty p : data.getDynamicObjectType().getProperties()) {
            if (!(p instanceof DynamicCollectionProperty)) {
                filter.addFilterItem(p.getName(), data.get(p.getName()));
            }
        }
        ReportQueryParam param = new ReportQueryParam();
        param.setFilter(filter);
        for (Object plugin : view.getPlugins()) {
            if (plugin instanceof AbstractReportFormPlugin && !((AbstractReportFormPlugin) plugin).verifyQuery(param)) {
                return null;
            }
        }
        JSONObject meta = Metadata.json(view.getFormShowParameter().getFormId());
        JSONArray names = new JSONArray();
        names.add(meta.getString("queryPlugin"));
        AbstractReportListDataPlugin query = Metadata.<AbstractReportListDataPlugin>plugins(names).get(0);
        query.setQueryParam(param);
        DataSet rows = query.query(param, null);
        List<AbstractReportColumn> columns = new ArrayList<>();
        JSONObject groups = meta.getJSONObject("columns");
        for (Map.Entry<String, Object> group : (groups == null ? new JSONObject() : groups).entrySet()) {
            ReportColumnGroup columnGroup = new ReportColumnGroup();
            for (Object key : (JSONArray) group.getValue()) {
                ReportColumn column = new ReportColumn();
                column.setFieldKey(key.toString());
                columnGroup.getChildren().add(column);
            }
            columns.add(columnGroup);
        }
        return new Result(query.getColumns(columns), rows);
    }
}
