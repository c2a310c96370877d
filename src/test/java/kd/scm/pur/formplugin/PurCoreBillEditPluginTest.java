/*
 * Checks behaviour shared by purchase receipt bills, mostly on pur_receipt: log buttons, the
 * status tab, currency precision on rate columns, defaults filled from supplier and material,
 * header totals, and the price, tax and amount calculator under each tax and discount type.
 * receipt() opens bill 1 of the given form over BASE with two material rows; extra header fields
 * are passed as text ending in a comma.
 */
package kd.scm.pur.formplugin;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import static kd.bos.host.Runs.assertHas;
import static kd.bos.host.Runs.assertShows;

import kd.bos.host.FormRunner;

class PurCoreBillEditPluginTest {
    /**
     * CNY prices carry 2 decimal places, while JPY rounds both prices and amounts to whole units.
     * The conversion row makes one box equal 12 pcs, and material 7 is bought in boxes with pcs as
     * its base unit.
     */
    static final String BASE = "bd_currency:[{id:1,number:'CNY',priceprecision:2},{id:2,number:'JPY',priceprecision:0,amtprecision:0}],"
            + "bd_measureunits:[{id:1,number:'pcs',precision:0},{id:2,number:'box',precision:0}],"
            + "bd_measureunitconv:[{id:1,srcunit:2,desunit:1,numerator:12,denominator:1}],"
            + "bd_material:[{id:7,number:'M7',name:'螺丝',baseunit:1,purchaseunit:2}],"
            + "bd_supplier:[{id:5,number:'S5',currency:1,bizpartner:{id:9,number:'BP9'}}],";

    /**
     * Row 11 is qty 2 at price 10 with 13% tax (20 + 2.6 = 22.6), and row 12 is qty 1 at price 5
     * with no tax.
     */
    static String receipt(String form, String bill, String steps) {
        return FormRunner.run("{form:'" + form + "',pk:1,data:{" + BASE + form + ":[{id:1,billno:'R1'," + bill
                + "materialentry:[{id:11,qty:2,price:10,taxrate:13,amount:20,tax:2.6,taxamount:22.6},{id:12,qty:1,price:5,taxrate:0,amount:5,taxamount:5}]}]},steps:[" + steps + "]}");
    }

    @Test
    void logInputOpensMessageLog() {
        String out = receipt("pur_receipt", "", "{click:'bar_loginput'}");
        assertTrue(out.contains("form shown: scp_loginfo (NonModal)") && out.contains("pkidcoll=[1], ENTRY_KEY=pur_receipt"), out);
    }

    @Test
    void statusTabAfterBindAndAfterAudit() {
        String out = receipt("pur_receipt", "", "{operate:'audit'}");
        // The status tab is selected once when the bill binds and again after the audit succeeds.
        assertTrue(out.startsWith("== open pur_receipt (EDIT)\ntab status_tabap: tab\n"), out);
        assertTrue(out.contains("operation audit: success\ntab status_tabap: tab"), out);
    }

    @Test
    void newBillIsNotMarkedChanged() {
        String out = FormRunner.run("{form:'pur_receipt',steps:[{close:true}]}");
        assertFalse(out.contains("unsaved changes"), out);
    }

    @Test
    void rateColumnsTakeCurrencyPricePrecision() {
        // With currency 1, the tax-rate and discount-rate columns take its price precision of 2.
        String out = receipt("pur_receipt", "curr:1,", "");
        assertTrue(out.contains("control materialentry setColEditorProp [taxrate, sc, 2]\n"
                + "control materialentry setColEditorProp [dctrate, sc, 2]"), out);
    }

    @Test
    void amountsFollowEveryChangeButNotOnShippingNotes() {
        // Qty 3 at price 10 gives amount 30; 13% of that is 3.9, for 33.9 including tax.
        assertHas(receipt("pur_receipt", "", "{set:'qty',row:0,value:3}"), "materialentry[0]", "amount=30", "tax=3.9", "taxamount=33.9");
        // On a shipping note (pur_saloutstock) a price change must not recalculate amounts, so no
        // amount field shows up in the row.
        String shipping = kd.bos.host.Runs.last(PurSaloutstockEditPluginTest.run("{set:'price',row:0,value:20}"), "materialentry[0]");
        assertTrue(shipping.contains("price=20") && !shipping.contains("amount="), shipping);
    }

    @Test
    void supplierFillsItsDefaults() {
        String out = receipt("pur_receipt", "", "{set:'supplier',value:5}");
        assertHas(out, "data", "curr=#1 CNY", "bizpartner=#9 BP9", "supplier=#5 S5");
    }

    @Test
    void materialFillsItsRowAndBaseQuantity() {
        String out = receipt("pur_receipt", "", "{set:'material',row:1,value:7}");
        // Base quantity: row 1 keeps qty 1 in the purchase unit (box), converted by 12/1 into 12
        // pcs.
        assertHas(out, "materialentry[1]", "material=#7 M7", "materialname=螺丝", "basicunit=#1 pcs", "unit=#2 box", "basicqty=12");
    }

    @Test
    void receiptTotalsFollowQuantity() {
        String out = receipt("pur_receipt", "", "{set:'qty',row:1,value:4}");
        // Row 1 at qty 4 and price 5 adds 20 to row 0's 20, giving 40. Tax stays 2.6 because row 1
        // is untaxed, the total including tax is 22.6 + 20 = 42.6, and the quantity is 2 + 4 = 6.
        assertHas(out, "data", "sumqty=6", "sumamount=40", "sumtax=2.6", "sumtaxamount=42.6");
    }

    @Test
    void sendLogQueryOpensLogQuery() {
        String out = receipt("pur_receipt", "", "{operate:'sendlogquery'}");
        assertTrue(out.contains("form shown: pur_logquery (MainNewTabPage) {isFromSupplier=false"), out);
    }

    @Test
    void zeroPrecisionCurrencyRoundsToWholeUnits() {
        // With JPY and tax type B, price 33.3 at 13% gives a tax price of 37.629, rounded to 38.
        // Qty 3 then gives 113 including tax, which splits into amount 100 and tax 13.
        String out = receipt("pur_receipt", "curr:2,taxtype:'B',", "{set:'qty',row:0,value:3},{set:'price',row:0,value:33.3}");
        assertHas(out, "materialentry[0]", "taxprice=38", "amount=100", "tax=13", "taxamount=113");
    }

    /**
     * Each case first sets the discount type and a tax price of 11.3 on row 0, then runs its step.
     * With discount A, a rate of 10 on qty 2 at price 10 takes off 2, leaving amount 18. With
     * discount B, a rate of 1.3 takes 1.3 per unit, giving dctamount 2.6.
     */
    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
        "B|C|{set:'qty',row:0,value:4}|taxprice=11.3,amount=40,tax=5.2,taxamount=45.2",
        "B|C|{set:'price',row:0,value:20}|taxprice=22.6,amount=40,tax=5.2,taxamount=45.2",
        "A|C|{set:'taxprice',row:0,value:22.6}|price=20,amount=40,tax=5.2,taxamount=45.2",
        "B|A|{set:'dctrate',row:0,value:10}|amount=18,tax=2.34,taxamount=20.34,dctamount=2",
        "A|B|{set:'dctrate',row:0,value:1.3}|amount=17.7,tax=2.3,taxamount=20,dctamount=2.6",
        "B|C|{set:'amount',row:0,value:18}|price=9,taxprice=10.17,amount=18,tax=2.34,taxamount=20.34",
        "A|B|{set:'dctrate',row:0,value:1},{set:'amount',row:0,value:20}|taxprice=12.3,price=10.885,tax=2.6,taxamount=22.6",
        "B|B|{set:'dctrate',row:0,value:1},{set:'taxamount',row:0,value:22.6}|price=11,taxprice=12.43,amount=20,tax=2.6"})
    void calculatorRules(String taxType, String discountType, String step, String fields) {
        String out = receipt("pur_receipt", "taxtype:'" + taxType + "',", "{set:'discounttype',row:0,value:'" + discountType
                + "'},{set:'taxprice',row:0,value:11.3}," + step);
        assertHas(out, "materialentry[0]", fields.split(","));
    }
}
