// Stand-in for the platform's filter condition: the rows of a filter (kept as they come).
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

public class FilterCondition {
    private List<Object> filterRow = new ArrayList<>();

    public List<Object> getFilterRow() {
        return filterRow;
    }

    public void setFilterRow(List<Object> filterRow) {
        this.filterRow = filterRow;
    }
}
