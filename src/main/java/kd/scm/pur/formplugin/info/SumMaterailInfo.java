/*
 * Collects quantities for one material and unit under a key. Setters and adders return this, so
 * calls chain, as in setKey(k).setMaterialId(m).addQty(q).
 */
package kd.scm.pur.formplugin.info;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps every added quantity and sums on read. With nothing added, both totals are zero.
 */
public class SumMaterailInfo {
    private String key;
    /**
     * Both ids are 0 until set.
     */
    private long materialId, unitId;
    /**
     * Each add appends one value, and each read sums the whole list again. Read cost grows with
     * the number of additions.
     */
    private List<BigDecimal> qtyList = new ArrayList<>();
    private List<BigDecimal> receiveQtyList = new ArrayList<>();
    private String materialnametext;

    public SumMaterailInfo setKey(String key) {
        this.key = key;
        return this;
    }

    public String getKey() {
        return key;
    }

    public long getMaterialId() {
        return materialId;
    }

    public SumMaterailInfo setMaterialId(long materialId) {
        this.materialId = materialId;
        return this;
    }

    public long getUnitId() {
        return unitId;
    }

    public SumMaterailInfo setUnitId(long unitId) {
        this.unitId = unitId;
        return this;
    }

    public BigDecimal getQty() {
        BigDecimal sumQty = BigDecimal.ZERO;
        for (BigDecimal qty : qtyList) {
            // Adding 2 and 3.5 gives 5.5. A null appended earlier makes add throw here, not in
            // addQty.
            sumQty = sumQty.add(qty);
        }
        return sumQty;
    }

    public SumMaterailInfo addQty(BigDecimal qty) {
        qtyList.add(qty);
        return this;
    }

    public BigDecimal getReceiveQty() {
        BigDecimal sumReceiveQty = BigDecimal.ZERO;
        // Sums receive quantities on their own, separate from qty.
        for (BigDecimal qty : receiveQtyList) {
            sumReceiveQty = sumReceiveQty.add(qty);
        }
        return sumReceiveQty;
    }

    public SumMaterailInfo addReceiveQty(BigDecimal receiveQty) {
        receiveQtyList.add(receiveQty);
        return this;
    }

    public String getMaterialnametext() {
        return materialnametext;
    }

    public SumMaterailInfo setMaterialnametext(String materialnametext) {
        this.materialnametext = materialnametext;
        return this;
    }
}
