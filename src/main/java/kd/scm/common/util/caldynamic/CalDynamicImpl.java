/*
 * Recomputes one purchase row after a field changes, or every row after a bill-level change, and
 * writes the results straight into the bill's data object. proChanged picks the rows and calRow
 * does the work. calRow syncs the two prices through the tax rate, applies the discount, derives
 * amount, tax and total from the price or from an entered amount, and refreshes the base quantity.
 * calSum only adds up stored row values, so it reflects changes made by earlier proChanged calls.
 * Rounding precision comes from the bill currency.
 */
package kd.scm.common.util.caldynamic;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.scm.common.enums.DiscountTypeEnum;
import kd.scm.common.enums.TaxTypeEnum;
import kd.scm.common.util.CommonUtil;

/**
 * 联动计算：
 * 单价与含税单价按税率互算（含税计税方式以含税单价为准）；实际单价按折扣方式扣减折扣率(%)或单位折扣额；
 * 含税时 价税合计=数量×实际含税单价，税额=价税合计×税率/(1+税率)，金额=价税合计-税额；
 * 不含税时 金额=数量×实际单价，税额=金额×税率，价税合计=金额+税额；折扣额=数量×单价-折后金额；
 * 改了金额或价税合计时按同样的计税方式和折扣反算单价与含税单价，改的字段保持所填，另两个随之重算；
 * 数量、单位或物料变化时按单位换算关系重算基本数量。只写单据上有的字段。
 */
public class CalDynamicImpl implements ICalDynamic {

    /**
     * proChanged ignores any field outside these and BILL_FIELDS.
     */
    private static final Set<String> ROW_FIELDS = new HashSet<>(Arrays.asList("qty", "price", "taxprice", "taxrate",
            "taxrateid", "discounttype", "dctrate", "unit", "material", "amount", "taxamount"));
    /**
     * The bill's tax type and currency drive rate handling and precision for every row, so a
     * change to either triggers a pass over all rows.
     */
    private static final Set<String> BILL_FIELDS = new HashSet<>(Arrays.asList("taxtype", "curr"));
    private static final BigDecimal HUNDRED = new BigDecimal(100);

    @Override
    public void proChanged(DynamicObject bill, String entryKey, String propName, int row) {
        DynamicObjectCollection rows = bill.getDynamicObjectCollection(entryKey);
        if (BILL_FIELDS.contains(propName)) {
            for (DynamicObject entry : rows) {
                calRow(bill, entry, propName);
            }
        } else if (ROW_FIELDS.contains(propName) && row >= 0 && row < rows.size()) {
            calRow(bill, rows.get(row), propName);
        }
    }

    private void calRow(DynamicObject bill, DynamicObject row, String propName) {
        boolean inTax = isInTax(bill);
        DynamicObject curr = bill.getDynamicObject("curr");
        // Without a currency, or without its precision values, prices round to 4 places and
        // amounts to 2.
        int pricePrecision = curr != null && curr.get("priceprecision") != null ? curr.getInt("priceprecision") : 4;
        int amtPrecision = curr != null && curr.get("amtprecision") != null ? curr.getInt("amtprecision") : 2;
        DynamicObject taxRateId = row.getDynamicObject("taxrateid");
        // Picking a tax rate record copies its percentage into taxrate before rate is computed
        // below.
        if ("taxrateid".equals(propName) && taxRateId != null) {
            set(row, "taxrate", taxRateId.getBigDecimal("taxrate"));
        }
        // A taxrate of 13 gives a rate of 1.13, kept to 10 places.
        BigDecimal rate = BigDecimal.ONE.add(row.getBigDecimal("taxrate").divide(HUNDRED, 10, RoundingMode.HALF_UP));
        BigDecimal price = row.getBigDecimal("price");
        BigDecimal taxPrice = row.getBigDecimal("taxprice");
        BigDecimal qty = row.getBigDecimal("qty");
        // Among the watched fields this matches amount and taxamount.
        boolean amountChanged = propName.endsWith("amount");
        String priceProp = propName;
        // With zero quantity no price can be derived, so both prices stay as they are, the entered
        // amount is kept, and only the tax and the other amount are recomputed below.
        if (amountChanged && qty.signum() != 0) {
            // 改的金额 / 数量 换到正算的单价口径（含税取含税单价），再加回折扣
            BigDecimal actual = row.getBigDecimal(propName).divide(qty, 10, RoundingMode.HALF_UP);
            // The per-unit value is moved to the price the tax type uses. An exclusive amount is
            // multiplied by rate under inclusive tax, and a taxamount is divided by rate under
            // exclusive tax. For example, under inclusive tax, qty 10 and taxamount 1130 give a
            // taxprice of 113.0000.
            if ("amount".equals(propName) && inTax) {
                actual = actual.multiply(rate);
            } else if ("taxamount".equals(propName) && !inTax) {
                actual = actual.divide(rate, 10, RoundingMode.HALF_UP);
            }
            priceProp = inTax ? "taxprice" : "price";
            set(row, priceProp, undiscount(row, actual).setScale(pricePrecision, RoundingMode.HALF_UP));
            price = row.getBigDecimal("price");
            taxPrice = row.getBigDecimal("taxprice");
        }
        boolean rateChanged = propName.startsWith("taxrate") || BILL_FIELDS.contains(propName);
        // Exactly one price leads. A price edit, or a rate change under exclusive tax, keeps price
        // and derives taxprice (100 × 1.13 = 113.0000). A taxprice edit, or a rate change under
        // inclusive tax, keeps taxprice and derives price. Changes such as qty leave both prices
        // alone.
        if ("price".equals(priceProp) || rateChanged && !inTax) {
            taxPrice = price.multiply(rate).setScale(pricePrecision, RoundingMode.HALF_UP);
            set(row, "taxprice", taxPrice);
        } else if ("taxprice".equals(priceProp) || rateChanged) {
            price = taxPrice.divide(rate, pricePrecision, RoundingMode.HALF_UP);
            set(row, "price", price);
        }
        // The discount applies to the price the tax type is based on, and that undiscounted price
        // is also the reference for dctamount. Example, exclusive tax: qty 10, price 100 and a 10%
        // DISRATE give amount 900.00 and dctamount 1000.00 − 900.00 = 100.00.
        BigDecimal basePrice = inTax ? taxPrice : price;
        BigDecimal actualPrice = discount(row, basePrice);
        BigDecimal amount;
        BigDecimal tax;
        BigDecimal taxAmount;
        // An edited taxamount, or inclusive tax with no amount edit, derives tax from the total.
        // An edited amount, or exclusive tax, derives tax from the amount.
        if (amountChanged ? "taxamount".equals(propName) : inTax) {
            taxAmount = amountChanged ? row.getBigDecimal(propName) : qty.multiply(actualPrice).setScale(amtPrecision, RoundingMode.HALF_UP);
            // Example: 1130 at rate 1.13 gives 1130 − 1000.00 = tax 130.00 and amount 1000.00, so
            // amount plus tax always equals the total.
            tax = taxAmount.subtract(taxAmount.divide(rate, amtPrecision, RoundingMode.HALF_UP));
            amount = taxAmount.subtract(tax);
        } else {
            amount = amountChanged ? row.getBigDecimal(propName) : qty.multiply(actualPrice).setScale(amtPrecision, RoundingMode.HALF_UP);
            // Example: an amount of 900.00 at rate 1.13 gives tax 117.00 and a total of 1017.00.
            tax = amount.multiply(rate.subtract(BigDecimal.ONE)).setScale(amtPrecision, RoundingMode.HALF_UP);
            taxAmount = amount.add(tax);
        }
        set(row, "amount", amount);
        set(row, "tax", tax);
        set(row, "taxamount", taxAmount);
        set(row, "dctamount", qty.multiply(basePrice).setScale(amtPrecision, RoundingMode.HALF_UP).subtract(inTax ? taxAmount : amount));
        // Base quantity is recomputed only on a quantity, unit or material change. The conversion
        // is done by CommonUtil.getDesQtyConv, and a null result leaves basicqty as it was.
        if ("qty".equals(propName) || "unit".equals(propName) || "material".equals(propName)) {
            DynamicObject material = row.getDynamicObject("material");
            DynamicObject basicUnit = row.getDynamicObject("basicunit");
            // The row's own basic unit wins; the material's base unit is the fallback.
            if (basicUnit == null && material != null) {
                basicUnit = material.getDynamicObject("baseunit");
            }
            BigDecimal basicQty = CommonUtil.getDesQtyConv(material, row.getDynamicObject("unit"), qty, basicUnit);
            if (basicQty != null) {
                set(row, "basicqty", basicQty);
            }
        }
    }

    /**
     * For DISRATE, 100 at dctrate 10 gives 100 × 90 / 100 = 90. For UNITDIS, 100 at dctrate 5
     * gives 95. Any other type leaves the price as it is.
     */
    private static BigDecimal discount(DynamicObject row, BigDecimal basePrice) {
        String discountType = row.getString("discounttype");
        BigDecimal dctRate = row.getBigDecimal("dctrate");
        if (DiscountTypeEnum.DISRATE.getVal().equals(discountType)) {
            return basePrice.multiply(HUNDRED.subtract(dctRate)).divide(HUNDRED, 10, RoundingMode.HALF_UP);
        }
        if (DiscountTypeEnum.UNITDIS.getVal().equals(discountType)) {
            return basePrice.subtract(dctRate);
        }
        return basePrice;
    }

    /** 折后单价加回折扣，得折前单价 */
    private static BigDecimal undiscount(DynamicObject row, BigDecimal actualPrice) {
        String discountType = row.getString("discounttype");
        BigDecimal dctRate = row.getBigDecimal("dctrate");
        // A DISRATE of 100 or more is not reversed, which avoids dividing by zero; the price is
        // returned unchanged in that case.
        if (DiscountTypeEnum.DISRATE.getVal().equals(discountType) && dctRate.compareTo(HUNDRED) < 0) {
            return actualPrice.multiply(HUNDRED).divide(HUNDRED.subtract(dctRate), 10, RoundingMode.HALF_UP);
        }
        return DiscountTypeEnum.UNITDIS.getVal().equals(discountType) ? actualPrice.add(dctRate) : actualPrice;
    }

    /**
     * Two tax types count as price including tax; any other value, including null, is treated as
     * exclusive.
     */
    private static boolean isInTax(DynamicObject bill) {
        String taxType = bill.getString("taxtype");
        return TaxTypeEnum.TAXSEXPRICE_INTAX.getVal().equals(taxType) || TaxTypeEnum.TAXSINPRICE_INTAX.getVal().equals(taxType);
    }

    private static void set(DynamicObject obj, String field, Object value) {
        // Writes only fields the object's type declares or already holds, so one calculator serves
        // bills with different field sets.
        if (obj.getDynamicObjectType().getProperty(field) != null || obj.getValues().containsKey(field)) {
            obj.set(field, value);
        }
    }

    /** 分录的数量、金额、税额、价税合计合计到单据头的 sumqty、sumamount、sumtax、sumtaxamount */
    @Override
    public void calSum(DynamicObject bill, String entryKey) {
        // Each pair is {header field, row field}; an empty entry sets every total to zero.
        String[][] sums = {{"sumqty", "qty"}, {"sumamount", "amount"}, {"sumtax", "tax"}, {"sumtaxamount", "taxamount"}};
        for (String[] sum : sums) {
            BigDecimal total = BigDecimal.ZERO;
            for (DynamicObject row : bill.getDynamicObjectCollection(entryKey)) {
                total = total.add(row.getBigDecimal(sum[1]));
            }
            set(bill, sum[0], total);
        }
    }
}
