/*
 * Holds one source bill's reconciliation mapping as filled by PurCheckMappingUtils.findBillColMap:
 * the source bill number, the entry key that prefixes entry fields, and two insertion-ordered
 * maps. The getters return the live maps, which findBillColMap fills in place. The setters replace
 * the maps outright.
 */
package kd.scm.common.checkmapping;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 对账单字段映射：一张来源单据的对账字段对应关系
 */
public class PurCheckMapping {
    /** 来源单据 */
    private String sourceBill;
    /** 来源单据分录 */
    private String sourceEntryKey;
    /** 手工对账字段 → 来源单据字段 */
    private Map<String, String> colMap = new LinkedHashMap<>();
    /** 对账单字段 → 手工对账字段 */
    private Map<String, String> manualCheckTarColMap = new LinkedHashMap<>();

    public String getSourceBill() {
        return sourceBill;
    }

    public void setSourceBill(String sourceBill) {
        this.sourceBill = sourceBill;
    }

    public String getSourceEntryKey() {
        return sourceEntryKey;
    }

    public void setSourceEntryKey(String sourceEntryKey) {
        this.sourceEntryKey = sourceEntryKey;
    }

    public Map<String, String> getColMap() {
        return colMap;
    }

    public void setColMap(Map<String, String> colMap) {
        this.colMap = colMap;
    }

    public Map<String, String> getManualCheckTarColMap() {
        return manualCheckTarColMap;
    }

    public void setManualCheckTarColMap(Map<String, String> manualCheckTarColMap) {
        this.manualCheckTarColMap = manualCheckTarColMap;
    }
}
