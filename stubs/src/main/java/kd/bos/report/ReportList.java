// Stand-in for the platform's report list: its rows come from the report query the form metadata describes,
// "report": {"entity": "...", "columns": {"column": "field path"}}, one row per stored object, read afresh each
// time (so a refresh shows the stored state). Rows are numbered from 1, in selections too.
package kd.bos.report;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.report.IReportListModel;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.host.Metadata;
import kd.bos.host.Store;

public class ReportList extends AbstractGrid {
    public IReportListModel getReportModel() {
        JSONObject report = Metadata.form(getView().getFormId()).getJSONObject("report");
        JSONObject columns = report.getJSONObject("columns");
        DynamicObjectType type = new DynamicObjectType(key);
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject obj : Store.all(report.getString("entity"))) {
            DynamicObject row = new DynamicObject(type);
            for (String column : columns.keySet()) {
                row.set(column, obj.get(columns.getString(column)));
            }
            rows.add(row);
        }
        return new IReportListModel() {
            public int getRowCount() {
                return rows.size();
            }

            public DynamicObject getRowData(int row) {
                return row >= 1 && row <= rows.size() ? rows.get(row - 1) : null;
            }
        };
    }

    @Override
    public void hyperLinkClick(String fieldName, int row) {
        for (HyperLinkClickListener l : new ArrayList<>(hyperLinkListeners)) {
            l.hyperLinkClick(new HyperLinkClickEvent(this, fieldName, row, getReportModel().getRowData(row)));
        }
    }
}
