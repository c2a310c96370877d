// Stand-in for the platform's report list data: rows numbered from 1.
package kd.bos.entity.report;

import kd.bos.dataentity.entity.DynamicObject;

public interface IReportListModel {
    int getRowCount();

    DynamicObject getRowData(int row);
}
