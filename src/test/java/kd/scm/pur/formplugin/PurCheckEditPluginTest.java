/*
 * Opens check bill 1 with configurable header fields and extra records, then checks the toolbar,
 * price recalculation, links, deductions and mall-bill rules. Stored totals are consistent:
 * receipts 113 + 50 = 163, gift row 13 adds nothing, claim CL-1 deducts 20, and 163 − 20 = 143.
 * Each edit or row deletion resums the header from the rows.
 */
package kd.scm.pur.formplugin;

import static kd.bos.host.Runs.assertHas;
import static kd.bos.host.Runs.assertShows;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

import kd.bos.host.Runs;

class PurCheckEditPluginTest {
    /**
     * The head string is inserted into the pur_check record, and data is placed before the claim
     * records.
     */
    static String run(String head, String data, String steps) {
        return Runs.run("{form:'pur_check',pk:1,data:{bd_currency:[{id:1,priceprecision:2,amtprecision:2}],bd_supplier:[{id:5,number:'S5'}]," + data
                + "pur_claim:[{id:3001,billno:'CL-1'},{id:3002,billno:'CL-2',sumtaxamount:5}],pur_instock:[{id:1001,billno:'IN-1'}],pur_order:[{id:50,billno:'PO-1'}],"
                + "pur_saloutstock:[{id:41,billno:'SO-1'},{id:42,billno:'SO-2'}],pur_receipt:[{id:61,billno:'R-1',isreturn:'0'}],"
                + "pur_check:[{id:1,billno:'CK-1',billstatus:'A',cfmstatus:'A',curr:1,supplier:5,taxtype:'A',sumamount_in:163,sumtaxamount:143,deductsumtaxamount:-20," + head
                + "materialentry:[{id:11,qty:10,taxrate:13,actcheckprice:10,actchecktaxprice:11.3,actchecktaxamount:113,discounttype:'B',dctrate:2,ecorderid:'E1',"
                + "srcbilltype:'pur_instock',inbillno:'IN-1',pobillno:'PO-1',outbillno:'SO-1,SO-2'},"
                + "{id:12,qty:5,actchecktaxamount:50,ecorderid:'E1',inbillno:'R-1',outbillno:'SO-9'},{id:13,qty:1,ispresent:true,ecorderid:'E2'}],"
                + "deductentry:[{id:21,deductbillno:'CL-1',deductbillid:3001,deducttaxamount:-20}]}]},steps:[" + steps + "]}");
    }

    @Test
    void toolbarFollowsConfirmAndBillStatus() {
        assertShows(run("cfmstatus:'B',billstatus:'C',invreqstatus:'1',checksource:'3',", "", ""),
                "hidden: bar_confirm\nhidden: bar_audit\nshown: req_invoice\nhidden: bar_reject");
        assertShows(run("", "", ""), "shown: bar_audit\nhidden: req_invoice\nshown: bar_reject");
    }

    @Test
    void cancelButtonsNeedASelfChannelAndGiftRowsLockPrices() {
        // A default channel of type self shows the cancel buttons; the gift row 2 has its price
        // and amount fields locked.
        assertShows(run("", "pbd_scdatachannel:[{id:8,isdefault:true,jointtype:'self'}],", ""), "shown: cancelbizrow\nshown: cancelbizdeduct",
                "disabled row 2: actcheckprice, actchecktaxprice, actcheckamount, actchecktaxamount");
        assertShows(run("", "", ""), "hidden: cancelbizrow\nhidden: cancelbizdeduct");
    }

    @Test
    void unitDiscountAbovePriceIsRefused() {
        // Row 0 uses unit discount type B with 2 off, so a tax price of 1 is refused and 11.3 is
        // restored.
        String out = run("", "", "{set:'actchecktaxprice',row:0,value:1}");
        assertShows(out, "tip: 折扣方式为单位折扣额时，单位折扣(率)不能大于含税单价。");
        assertHas(out, "materialentry[0]", "actchecktaxprice=11.3");
    }

    @Test
    void anyChangeResumsTheHeader() {
        // Changing the gift row's quantity leaves every total unchanged.
        assertHas(run("", "", "{set:'qty',row:2,value:2}"), "data", "sumamount_in=163", "deductsumtaxamount=-20", "sumtaxamount=143");
    }

    @Test
    void linksOpenTheBillsBehindTheRows() {
        String out = run("", "", "{link:'inbillno',row:0},{link:'inbillno',row:1},{link:'pobillno',row:0},{link:'outbillno',row:0},{link:'outbillno',row:1},"
                + "{link:'deductbillno',entry:'deductentry',row:0}");
        // R-1 is found among receipts, SO-1,SO-2 opens as a list, and SO-9 matches no bill.
        assertShows(out, "form shown: pur_instock (MainNewTabPage) pk=1001", "form shown: pur_receipt (MainNewTabPage) pk=61", "form shown: pur_order (MainNewTabPage) pk=50",
                "form shown: bos_list (MainNewTabPage) {billno=SO-1,SO-2} list of pur_saloutstock", "message: 单据SO-9不存在。", "form shown: pur_claim (MainNewTabPage) pk=3001");
    }

    @Test
    void submitReloadsTheBill() {
        assertHas(run("", "", "{operate:'submit'}"), "data", "billstatus=B");
    }

    @Test
    void claimsAreOfferedAndAddedAsDeductions() {
        String out = run("", "", "{operate:'adddeduct'},{closed:'claimSelectCallback',data:[3002]}");
        // The claim picker is limited to the bill's supplier and audited claims, and it leaves out
        // claim 3001, which is already deducted.
        assertShows(out, "form shown: bos_listf7 (Modal) list of pur_claim where [supplier = bd_supplier{id=5, number=S5}, billstatus = 'C', id not in [3001]]");
        // Claim amount 5 becomes a deduction of −5; totals become −20 − 5 = −25 and 163 − 25 =
        // 138.
        assertHas(out, "deductentry[1]", "deductbillno=CL-2", "deducttaxamount=-5");
        assertHas(out, "data", "deductsumtaxamount=-25", "sumtaxamount=138");
    }

    @Test
    void mallBillsPassSubOrdersAndCancelOnlyWhole() {
        // Mall bills send the sub-order ids of the selected rows with the invoice request;
        // cancelling is refused until all three rows are selected.
        String out = run("checksource:'3',", "", "{select:[0],entry:'materialentry'},{operate:'req_invoice'},{operate:'cancelbiz'},"
                + "{select:[0,1,2],entry:'materialentry'},{operate:'cancelbiz'}");
        assertShows(out, "operation req_invoice: success {corderids=E1}", "tip: 电商对账开票，须所有分录行一起作废。\noperation cancelbiz: cancelled",
                "operation cancelbiz: success");
        // A non-mall bill sends no sub-order ids.
        assertFalse(run("", "", "{select:[0],entry:'materialentry'},{operate:'req_invoice'}").contains("corderids"));
    }

    @Test
    void priceQuantityAndAmountEditsRecalculateTheActualCheckRow() {
        String out = run("", "", "{set:'actchecktaxprice',row:0,value:12},{set:'qty',row:0,value:5}");
        // The unit discount applies: (12 − 2) × 5 = 50 tax amount, 50 / 1.13 ≈ 44.25 amount and 12
        // / 1.13 ≈ 10.62 price.
        assertHas(out, "materialentry[0]", "qty=5", "actcheckprice=10.62", "actchecktaxamount=50", "actcheckamount=44.25");
        // Receipts become 50 + 50 = 100, and 100 − 20 = 80.
        assertHas(out, "data", "sumamount_in=100", "sumtaxamount=80");
        // Row 1 has no tax rate, so 40 / 5 = 8 serves as both the tax and the net price.
        assertHas(run("", "", "{set:'actchecktaxamount',row:1,value:40}"), "materialentry[1]", "actchecktaxprice=8", "actcheckprice=8", "actcheckamount=40");
    }

    @Test
    void deletedRowsAndChosenClaimsLeaveTotalsSplitIntoReceiptsAndDeductions() {
        // Row 1 marked as a claim moves its 50 into deductions; CL-1 is deleted, giving receipts
        // 113 and total 113 + 50 = 163.
        String out = run("", "", "{set:'srcbilltype',row:1,value:'pur_claim'},{select:[0],entry:'deductentry'},{operate:'deletedeductentry'}");
        assertHas(out, "data", "sumamount_in=113", "deductsumtaxamount=50", "sumtaxamount=163");
        // Replacing CL-1 with CL-2 gives 163 − 5 = 158.
        out = run("", "", "{select:[0],entry:'deductentry'},{operate:'deletedeductentry'},{operate:'adddeduct'},{closed:'claimSelectCallback',data:[3002]}");
        assertHas(out, "data", "sumamount_in=163", "deductsumtaxamount=-5", "sumtaxamount=158");
    }

    @Test
    void mallRowsOfOneSubOrderGoTogetherAndTotalsFollow() {
        // Deleting row 0 also takes row 1, which carries the same sub-order E1, and leaves only
        // the gift row.
        String out = run("checksource:'3',", "", "{select:[0],entry:'materialentry'},{operate:'deleteentry'}");
        assertShows(out, "tip: 第2行，“电商子订单号（单号：E1）”相同，须一起删除。");
        assertHas(out, "materialentry[0]", "id=13", "ecorderid=E2");
        assertFalse(out.substring(out.lastIndexOf("> ")).contains("materialentry[1]"), out);
        // With no paid rows left, the total equals the deduction, −20.
        assertHas(out, "data", "deductsumtaxamount=-20", "sumtaxamount=-20");
        out = run("", "", "{select:[0],entry:'deductentry'},{operate:'deletedeductentry'}");
        assertHas(out, "data", "sumamount_in=163", "sumtaxamount=163");
        assertFalse(out.substring(out.lastIndexOf("> ")).contains("deductentry[0]"), out);
    }
}
