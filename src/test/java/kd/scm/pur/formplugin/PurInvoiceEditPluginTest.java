/*
 * Exercises the pur_invoice edit form on invoice 1 through FormRunner, checking toolbar layout,
 * line recalculation, invoice detail rows, deductions and the push of payables and public
 * reimbursement bills. BASE seeds the master data the form looks up, SELF adds a default
 * self-joint data channel, and LINE is the invoice's first line. The order 70 that LINE references
 * gets business type 3 or 4 from the goods flag, and the tests show goods type leading to
 * reimbursement and the other type to payables. Several tests read the Store afterwards to count
 * the bills pushed or the locks left behind.
 */
package kd.scm.pur.formplugin;

import static kd.bos.host.Runs.assertHas;
import static kd.bos.host.Runs.assertShows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import kd.bos.host.FormRunner;
import kd.bos.host.Store;

class PurInvoiceEditPluginTest {
    /**
     * The unit conversion makes 1 box (unit 2) equal 12 pcs (unit 1), and the currency has price
     * and amount precision 2, which later recalculations round to.
     */
    static final String BASE = "bos_org:[{id:100,number:'O1',ffirmname:'金蝶软件'}],bd_currency:[{id:1,number:'CNY',priceprecision:2,amtprecision:2}],"
            + "bd_measureunits:[{id:1,number:'pcs',precision:0},{id:2,number:'box',precision:0}],"
            + "bd_measureunitconv:[{id:1,srcunit:2,desunit:1,numerator:12,denominator:1}],bd_material:[{id:7,number:'M7',baseunit:1}],"
            + "bd_supplier:[{id:5,number:'S5'}],bd_biztype:[{id:3,number:'210'},{id:4,number:'110'}],bd_invoicetype:[{id:3,number:'1'},{id:30,number:'30'}],"
            + "pbd_ecplatform:[{id:1,number:'7',supplier:5}],pbd_ecorder:[{id:901,number:'E-901',platform:'7',invoicestate:'4',invoiceresult:'已开票'}],"
            + "pbd_jdorder:[{id:501,number:'J1',invoicestate:'6',invoiceresult:'开票成功'}],";
    static final String SELF = "pbd_scdatachannel:[{id:1,isdefault:true,jointtype:'self'}],";
    /**
     * The line's numbers agree with each other: 2 boxes are 24 pcs, 2 × 113 = 226 with tax, 2 ×
     * 100 = 200 without, and tax is 26 at 13%. The recalculation tests start from these.
     */
    static final String LINE = "{id:11,material1:7,unit1:2,qty1:2,basicqty1:24,taxrate1:13,actchecktaxprice:113,actcheckprice:100,"
            + "actchecktaxamount:226,actcheckamount:200,actchecktax:26,pobillid1:70,srcbilltype1:'pur_receipt'";

    /** An invoice (id 1) of goods type or not, with extra header fields, extra fields on its first line and more lines. */
    static String run(String data, boolean goods, String head, String line, String lines, String steps) {
        // line is spliced inside the first line's object and lines after it, so both must start
        // with a comma when not empty, while head must end with one.
        return FormRunner.run("{form:'pur_invoice',pk:1,data:{" + BASE + data + "pur_order:[{id:70,businesstype:" + (goods ? 3 : 4) + "}],"
                + "pur_invoice:[{id:1,billno:'INV1',org:100,supplier:5,curr:1,srcinvtype:'2',cfmstatus:'B',billstatus:'C',taxtype:'B'," + head
                + "entryentity1:[" + LINE + line + "}" + lines + "]}]},steps:[" + steps + "]}");
    }

    static String run(String head, String line, String steps) {
        // Shorthand for the common case: the self channel and a non-goods order.
        return run(SELF, false, head, line, "", steps);
    }

    @Test
    void toolbarFollowsTheJointChannel() {
        // With the self channel, bar_itemap is hidden and confirm and the three cancel actions are
        // shown. Without any channel the reverse holds and generate_reimburse is not touched.
        assertShows(run("", "", ""), "hidden: bar_itemap\nshown: bar_confirm\nshown: cancelbizrow\nshown: cancelbizdeduct\nshown: billcancelbiz\nhidden: generate_reimburse");
        assertShows(run("", false, "", "", "", ""), "shown: bar_itemap\nhidden: bar_confirm\nhidden: cancelbizrow\nhidden: cancelbizdeduct\nhidden: billcancelbiz");
    }

    @Test
    void goodsPurchaseGoesToReimbursementNotPayables() {
        // For a goods order, confirm is cancelled with a tip and reimbursement is offered instead.
        // srcinvtype 1 hides reimbursement even for goods, and a non-goods order cancels
        // generatereimburse.
        String out = run(SELF, true, "", "", "", "{operate:'confirm'}");
        assertShows(out, "shown: generate_reimburse\nhidden: bar_itemap, bar_confirm", "tip: 业务类型为非商品类采购才能生成应付。\noperation confirm: cancelled");
        assertShows(run(SELF, true, "srcinvtype:'1',", "", "", ""), "hidden: generate_reimburse");
        assertShows(run("", "", "{operate:'generatereimburse'}"), "tip: 业务类型为商品类采购才能生成对公报销单。\noperation generatereimburse: cancelled");
    }

    @Test
    void eCommerceInvoiceStateComesFromTheOrder() {
        // ecorder 901 copies its invoice state 4 and result into the header without marking the
        // bill changed, so closing raises no unsaved-changes prompt.
        String out = run("", ",ecorder:'901'", "{close:true}");
        assertShows(out, "hidden: entrychildorderid");
        assertHas(out, "data", "ecinvoicestate=4", "ecinvoiceresult=已开票");
        assertFalse(out.contains("unsaved changes"), out);
        // An entryjdorder line takes state 6 from pbd_jdorder and leaves entrychildorderid alone.
        out = run("", ",entryjdorder:501", "");
        assertHas(out, "data", "ecinvoicestate=6", "ecinvoiceresult=开票成功");
        assertFalse(out.contains("entrychildorderid"), out);
        // With no platform rows at all, the three e-commerce fields are hidden even though the
        // line names an order.
        assertShows(run(SELF + "pbd_ecplatform:[],", false, "", ",ecorder:'901'", "", ""), "hidden: ecinvoicestate, ecinvoiceresult, entrychildorderid");
    }

    @Test
    void layoutBySourceType() {
        // srcinvtype 1 enables the manual invoice fields and hides the cloud actions; srcinvtype 4
        // hides those fields and disables line deletion.
        assertShows(run("srcinvtype:'1',", "", ""), "enabled: invtypeid, wishinvdate, invdetail\nhidden: selectinvoice, viewinvoice, validateallinvoice");
        String out = run("srcinvtype:'4',", "", "");
        assertShows(out, "hidden: invtypeid, wishinvdate, invdetail", "disabled: bar_deleteentry");
    }

    @Test
    void discountRateColumnsTakeCurrencyPrecision() {
        // Both discount-rate columns take scale 2 from the bill's currency.
        assertShows(run("", "", ""), "control entryentity1 setColEditorProp [dctrate1, sc, 2]\ncontrol entryentity1 setColEditorProp [afterdeductdctrate, sc, 2]");
    }

    @Test
    void platformSupplierShowsRequestFields() {
        // A supplier with this fixed id shows the request and order-state fields and hides
        // checkbillno.
        assertShows(run("supplier:{id:486095512240421888,number:'JD'},", "", ""),
                "hidden: checkbillno\nshown: reqperson\nshown: revname\nshown: jdchildorderid\nshown: jdinvoicestate\nshown: jdinvoiceresult");
    }

    @Test
    void quantityKeepsItsSignAndBaseQuantity() {
        // Quantity 3 boxes gives a base of 3 × 12 = 36, amounts 3 × 113 = 339 and 3 × 100 = 300,
        // and tax 39, and the header sums follow the line.
        String out = run("", "", "{set:'qty1',row:0,value:3}");
        assertHas(out, "entryentity1[0]", "qty1=3", "basicqty1=36", "actchecktaxamount=339", "actcheckamount=300", "actchecktax=39");
        assertHas(out, "data", "sumtaxamount=339", "sumamount=300", "sumtax=39");
        // A zero or negative quantity is rejected, and the row keeps 2 and 24.
        assertHas(run("", "", "{set:'qty1',row:0,value:0}"), "entryentity1[0]", "qty1=2", "basicqty1=24");
        assertHas(run("", "", "{set:'qty1',row:0,value:-1}"), "entryentity1[0]", "qty1=2", "basicqty1=24");
    }

    @Test
    void priceEditRecalculatesTheRowWithinTheUnitDiscount() {
        // A tax price of 226 at 13% gives a price of 226 / 1.13 = 200, amounts of 452 and 400 for
        // 2 units, and tax of 52. Setting the tax amount to 339 divides back by the quantity to
        // 169.5 and 150.
        String out = run("", "", "{set:'actchecktaxprice',row:0,value:226}");
        assertHas(out, "entryentity1[0]", "actchecktaxprice=226", "actcheckprice=200", "actchecktaxamount=452", "actcheckamount=400", "actchecktax=52");
        assertHas(run("", "", "{set:'actchecktaxamount',row:0,value:339}"), "entryentity1[0]", "actchecktaxprice=169.5", "actcheckprice=150", "actcheckamount=300");
        // Under tax type A with a unit discount of 10, a tax price of 5 falls below the discount
        // and is refused; after the refusal the row shows 123 and 226.
        out = run("taxtype:'A',", ",discounttype1:'B',dctrate1:10", "{set:'actchecktaxprice',row:0,value:5}");
        assertShows(out, "tip: 折扣方式为“单位折扣额”时，“单位折扣（率）”不能大于“含税单价”。");
        assertHas(out, "entryentity1[0]", "actchecktaxprice=123", "actchecktaxamount=226");
        // Under the default tax type, a discount of 150 above the new price of 120 is refused with
        // the tip about the price without tax.
        assertShows(run("", ",discounttype1:'B',dctrate1:150", "{set:'actcheckprice',row:0,value:120}"),
                "tip: 折扣方式为“单位折扣额”时，“单位折扣（率）”必须小于或者等于“单价”。");
    }

    @Test
    void unitDiscountIsAddedBackOnThePriceItIsTakenFrom() {
        // A unit discount of 3 on 6 units: price 12 gives an amount of 6 × (12 - 3) = 54, a tax
        // price of 12 × 1.13 = 13.56, tax of 54 × 0.13 = 7.02 and a tax amount of 61.02.
        String line = ",qty1:6,discounttype1:'B',dctrate1:3,actcheckprice:10,actchecktaxprice:11.3,actcheckamount:42,actchecktax:5.46,actchecktaxamount:47.46";
        assertHas(run("", line, "{set:'actcheckprice',row:0,value:12}"), "entryentity1[0]",
                "actcheckprice=12", "actchecktaxprice=13.56", "actcheckamount=54", "actchecktax=7.02", "actchecktaxamount=61.02");
        // Tax type A, 5 units, discount 2, amount 150: tax is 19.5 and the tax amount 169.5, and
        // the discount is added back on the tax price, 169.5 / 5 + 2 = 35.9.
        assertHas(run("taxtype:'A',", ",qty1:5,discounttype1:'B',dctrate1:2", "{set:'actcheckamount',row:0,value:150}"), "entryentity1[0]",
                "actcheckamount=150", "actchecktaxprice=35.9", "actchecktax=19.5", "actchecktaxamount=169.5");
    }

    @Test
    void aClearedFieldDoesNotStopLaterRecalculation() {
        // Clearing the tax field must not stop the row from recomputing when the quantity later
        // becomes 3.
        String out = run("", "", "{set:'actchecktax',row:0,value:null},{set:'qty1',row:0,value:3}");
        assertHas(out, "entryentity1[0]", "actchecktaxamount=339");
        assertHas(out, "data", "sumtaxamount=339");
    }

    @ParameterizedTest
    @CsvSource({"B, afterdeducttaxamount=113", "A, afterdeductamount=100"})
    void adjustedTaxRateRecomputesTheOtherAmount(String taxtype, String result) {
        // With the adjusted tax fixed at 13, type B recomputes the after-deduction tax amount as
        // 100 + 13 = 113, and type A recomputes the amount as 113 - 13 = 100.
        assertHas(run("taxtype:'" + taxtype + "',", ",afterdeductamount:100,afterdeducttaxamount:113", "{set:'afterdeducttax',row:0,value:13}"),
                "entryentity1[0]", result);
    }

    @Test
    void invoiceDetailRowsAndProFormaInvoices() {
        // The new detail row takes the org's firm name, the header partner's name and the header
        // currency. Putting pro-forma type 30 next to type 3 rows is refused, and row 1 stays type
        // 3. Row 0's amount is 113 - 13 = 100.
        String head = "bizpartner:{id:9,name:'供应商甲'},entryentity:[{id:41,invoicetype:3},{id:42,invoicetype:3}],";
        String out = run(head, "", "{addrow:'entryentity'},{set:'invoicetype',row:1,value:30},{set:'invamount',row:0,value:113},{set:'invtax',row:0,value:13}");
        assertHas(out, "entryentity[2]", "reccompany=金蝶软件", "invcompany=供应商甲", "invcurr=#1 CNY");
        assertShows(out, "tip: 形式发票和非形式发票不可同时录入。");
        assertHas(out, "entryentity[1]", "invoicetype=#3 1");
        assertHas(out, "entryentity[0]", "invamount=113", "invtax=13", "invoiceamount=100");
        // On a pro-forma row the amount entered is also the amount with tax (500 both), and the
        // added row takes type 30.
        out = run("entryentity:[{id:41,invoicetype:30}],", "", "{set:'invoiceamount',row:0,value:500},{addrow:'entryentity'}");
        assertHas(out, "entryentity[0]", "invamount=500", "invoiceamount=500");
        assertHas(out, "entryentity[1]", "invoicetype=#30 30");
    }

    @Test
    void taxEditModeOnEditableRows() {
        // Entering tax edit swaps saveacttax and modifyacttax and shows afterdeducttax. It
        // disables both tax cells and then enables and highlights only actchecktax while there is
        // no deduction.
        String out = run("", "", "{operate:'modifyacttax'}");
        assertShows(out, "operation modifyacttax: success\nhidden: saveacttax\nshown: modifyacttax\nhidden: afterdeducttax",
                "shown: saveacttax\nhidden: modifyacttax\nshown: afterdeducttax\ndisabled row 0: actchecktax\ndisabled row 0: afterdeducttax\n"
                        + "enabled row 0: actchecktax\ncontrol entryentity1 setCellStyle [actchecktax[0] #FFFACD]");
        // A negative deductsumtaxamount enables afterdeducttax instead; a line already paid
        // (isentrypay 1) has no cell enabled.
        assertShows(run("deductsumtaxamount:-5,", "", "{operate:'modifyacttax'}"), "enabled row 0: afterdeducttax\ncontrol entryentity1 setCellStyle [afterdeducttax[0] #FFFACD]");
        out = run("", ",isentrypay:'1'", "{operate:'modifyacttax'}");
        assertFalse(out.contains("enabled row 0"), out);
        assertShows(run("", "", "{operate:'modifyacttax'},{operate:'saveacttax'}"), "operation saveacttax: success\nhidden: saveacttax\nshown: modifyacttax");
    }

    @Test
    void payableByConversionRules() {
        // A receipt line alone maps to receipt_ap without a dialog, and the form refreshes after
        // the push.
        assertShows(run("", "", "{operate:'generatepayable'}"),
                "operation generateap: success {batchop_batchsize=1, ruleMap={\"receipt\":\"receipt_ap\"}}", "operation refresh: success");
        // An extra pur_instock line makes confirm open check_botp_list. The returned rule and
        // rule1 keys give instock_ap2 and receipt_ap, and rule11 adds nothing to the map here.
        String out = run(SELF, false, "", "", ",{id:12,qty1:1,srcbilltype1:'pur_instock'}",
                "{operate:'confirm'},{closed:'botpList',data:{rule:'instock_ap2',rule1:'receipt_ap',rule11:'x'}}");
        assertShows(out, "form shown: check_botp_list (Modal) {", "rules=[{number=instock_ap, name=入库单生成应付, error=}, {number=instock_ap2,",
                "operation generateap: success {batchop_batchsize=1, ruleMap={\"receipt\":\"receipt_ap\",\"instock\":\"instock_ap2\"}}");
        // A return line whose rule is disabled and an order line with no rule each end in a
        // message instead of a push.
        assertShows(run("", ",srcbilltype1:'pur_return'", "{operate:'confirm'}"), "message: 转换规则退货单生成应付未启用。");
        assertShows(run("", ",srcbilltype1:'pur_order'", "{operate:'confirm'}"), "message: 没有查询到可用的转换规则。");
    }

    @Test
    void payableOfEachSourceKindIsMadeOnce() {
        // One push makes one AP bill per source kind: AP-0001 from the receipt line and AP-0002
        // from the instock line. The second confirm is refused because every line has been pushed,
        // so the Store holds 2 bills.
        String out = run(SELF, false, "", "", ",{id:12,material1:7,qty1:1,actcheckamount:50,actchecktaxamount:56.5,srcbilltype1:'pur_instock'}",
                "{operate:'confirm'},{closed:'botpList',data:{rule:'instock_ap',rule1:'receipt_ap'}},{operate:'confirm'}");
        assertShows(out, "pushed to ap_finapbill: id=100001, org=#100 O1, supplier=#5 S5, currency=#1 CNY, billno=AP-0001\n"
                + "pushed detailentry[0]: id=100002, seq=1, qty=2, material=#7 M7, amount=200, pricetaxtotal=226\n",
                "billno=AP-0002\npushed detailentry[0]: id=100006, seq=1, qty=1, material=#7 M7, amount=50, pricetaxtotal=56.5\n");
        assertShows(out.substring(out.lastIndexOf("> ")), "tip: 单据已生成下游单据。");
        assertEquals(2, Store.all("ap_finapbill").size());
    }

    @Test
    void generationNeedsSignedBillWithLinesLeft() {
        // Both guards report in one run: a line already paid and the unsigned status A.
        assertShows(run("cfmstatus:'A',", ",isentrypay:'1'", "{operate:'confirm'}"), "tip: 单据已生成下游单据。\ntip: 签收状态为已签收才能生成下游单据。");
    }

    @Test
    void payableOnThisSystem() {
        // cq_submitbid makes the payable directly, marks the line paid and stores exactly one AP
        // bill.
        String out = run("", "", "{operate:'cq_submitbid'}");
        assertShows(out, "message: 生成应付单成功：AP-0001");
        assertHas(out, "entryentity1[0]", "isentrypay=1");
        assertEquals(1, Store.all("ap_finapbill").size());
    }

    @Test
    void publicReimbursementBillUnderALock() {
        // The push takes the lock mutex/pur_invoice/generatereimburse/<pk> and leaves no dlock row
        // behind.
        String out = run(SELF, true, "", "", "", "{operate:'generatereimburse'}");
        assertShows(out, "operation generatereimburse: success", "form shown: er_publicreimbursebill (MainNewTabPage) pk=");
        assertEquals(1, Store.all("er_publicreimbursebill").size());
        assertEquals(0, Store.all("dlock").size());
        // Closing the opened reimbursement bill must not rewrite the after-deduction amounts.
        out = run(SELF, true, "", "", "", "{operate:'generatereimburse'},{closed:'generatereimburse'}");
        assertFalse(out.substring(out.lastIndexOf("closed")).contains("afterdeducttaxamount"), out);
        // A lock already held by another owner turns the push into a KDBizException.
        out = run(SELF + "dlock:[{number:'mutex/pur_invoice/generatereimburse/1',owner:2}],", true, "", "", "", "{operate:'generatereimburse'}");
        assertShows(out, "exception: kd.bos.exception.KDBizException: 单据正在生成对公报销单，请稍后执行。");
    }

    @Test
    void aSecondReimbursementIsRefused() {
        // The second run on the same bill finds a downstream bill, so only one reimbursement bill
        // exists.
        String out = run(SELF, true, "", "", "", "{operate:'generatereimburse'},{operate:'generatereimburse'}");
        assertShows(out.substring(out.lastIndexOf("> ")), "tip: 单据已生成下游单据。\noperation generatereimburse: cancelled");
        assertEquals(1, Store.all("er_publicreimbursebill").size());
    }

    @ParameterizedTest
    @CsvSource({"6, 晨光电商平台未返回开票状态，此按钮对晨光不生效。", "8, 鑫方盛电商平台未返回开票状态，此按钮对鑫方盛不生效。"})
    void invoiceStateUpdateRefusedForPlatformsWithoutIt(String platform, String tip) {
        // Platforms 6 and 8 return no invoice state, so the update is cancelled with a tip naming
        // the platform.
        assertShows(run("srcinvtype:'1',platform:'" + platform + "',", "", "{operate:'updateinvoicestate'}"), "tip: " + tip + "\noperation updateinvoicestate: cancelled");
    }

    @Test
    void eCommerceCancelNeedsAllRows() {
        // Selecting one of two e-commerce lines cancels cancelbiz; selecting both succeeds.
        String lines = ",{id:12,qty1:1,ecorderno1:'E1'}";
        assertShows(run(SELF, false, "srcinvtype:'1',", "", lines, "{select:[0],entry:'entryentity1'},{operate:'cancelbiz'}"),
                "tip: 电商对账开票，须所有分录行一起作废。\noperation cancelbiz: cancelled");
        assertShows(run(SELF, false, "srcinvtype:'1',", "", lines, "{select:[0,1],entry:'entryentity1'},{operate:'cancelbiz'}"), "operation cancelbiz: success");
    }

    @Test
    void rowsOfOneSubOrderAreDeletedTogether() {
        // Rows 0 and 1 share sub-order E1, so deleting row 0 also deletes row 1 with a tip. That
        // leaves the row with id 13 and a header sum of 20.
        String out = run(SELF, false, "srcinvtype:'1',", ",ecorderno1:'E1'", ",{id:12,qty1:1,ecorderno1:'E1',actchecktaxamount:10},{id:13,qty1:1,ecorderno1:'E2',actchecktaxamount:20}",
                "{select:[0],entry:'entryentity1'},{operate:'deleteentry'}");
        assertShows(out, "tip: 第2行，“电商子订单号（单号：E1）”相同，须一起删除。");
        assertHas(out, "entryentity1[0]", "id=13");
        assertFalse(out.substring(out.lastIndexOf("deleteentry")).contains("entryentity1[1]"), out);
        assertHas(out, "data", "sumtaxamount=20");
    }

    @Test
    void logisticsOfThePlatformSubOrders() {
        // E-commerce lines open pbd_logistics with their order numbers and platform, and plain
        // lines open pur_invlogquery on the bill id.
        assertShows(run("", ",ecorder:'901'", "{operate:'logquery'}"), "form shown: pbd_logistics (Modal) {ecChildOrderids=[E-901], LOGISTICS_TYPE=invoice, platform=7}");
        assertShows(run("", ",entryjdorder:501", "{operate:'logquery'}"), "ecChildOrderids=[J1]");
        assertShows(run("", "", "{operate:'logquery'}"), "form shown: pur_invlogquery (MainNewTabPage) {pkidcoll=[1], ENTRY_KEY=pur_invoice}");
    }

    @Test
    void claimsAddedAsDeductions() {
        // Adding claim CL3 (tax 3) next to CL1 (-5) gives a deduction of 8 and an after-deduction
        // tax amount of 226 - 8 = 218, whose amount without tax is 218 / 1.13 = 192.92. Deleting
        // CL1 then leaves a deduction of 3 and 226 - 3 = 223.
        String out = run(SELF + "pur_claim:[{id:32,billno:'CL3',supplier:5,billstatus:'C',sumtaxamount:3}],", false,
                "deductentry:[{id:21,deductbillno:'CL1',deducttaxamount:-5}],", "", "",
                "{operate:'adddeduct'},{closed:'claimSelectCallback',data:[32]},{select:[0],entry:'deductentry'},{operate:'deletedeductentry'}");
        assertShows(out, "form shown: bos_listf7 (Modal) list of pur_claim", "deductbillno=CL3, deducttaxamount=-3",
                "deductamount=8, afterdeducttaxamount=218, afterdeducttax=13, afterdeductamount=192.92");
        assertHas(out, "deductentry[0]", "deductbillno=CL3");
        assertHas(out, "entryentity1[0]", "deductamount=3", "afterdeducttaxamount=223");
        assertHas(out, "data", "sumtaxamount=223", "deductsumtaxamount=-3");
    }

    @Test
    void revokeInvoicing() {
        // An e-commerce invoice asks for confirmation quoting its bill number and then unaudits. A
        // plain audited bill unaudits at once, and a submitted one (status B) is unsubmitted.
        assertShows(run("srcinvtype:'1',", ",ecorder:'901'", "{operate:'revokeinvoice'},{confirm:'revokeinvoice',result:'Yes'}"),
                "confirm revokeinvoice: 撤销开票将清空发票明细，若未经电商协商同意，将无法重新开票，确定撤销开票吗？ | 单据编号:INV1", "operation unaudit: success");
        assertShows(run("", "", "{operate:'revokeinvoice'}"), "operation revokeinvoice: success", "operation unaudit: success");
        assertShows(run("billstatus:'B',", "", "{operate:'revokeinvoice'}"), "operation revokeinvoice: success", "operation unsubmit: success");
    }

    @Test
    void viewInvoiceFileNeedsAWebAddress() {
        // An ftp address is refused and the click cancelled, while an https address is opened.
        assertShows(run("invaddress:'ftp://x/1.pdf',", "", "{click:'bar_viewinvoice'}"), "tip: 发票下载地址为空或无效，不能下载浏览。\nclick bar_viewinvoice: cancelled");
        assertShows(run("invaddress:'https://x/1.pdf',", "", "{click:'bar_viewinvoice'}"), "url opened: https://x/1.pdf\ndata: ");
    }

    @Test
    void deductionDetailAndClaimLinks() {
        String head = "deductentry:[{id:21,deductbillno:'CL1',deducttaxamount:-5},{id:22,deductbillno:'CL2',deducttaxamount:-7}],";
        String data = SELF + "pur_claim:[{id:31,billno:'CL2'}],";
        // The deduction link opens pur_invoice_deduct with the line's material, currency and
        // amounts. A claim-number link opens the claim by billno, and CL1, which has no pur_claim
        // row, gives a message.
        assertShows(run(data, false, head, ",deductamount:12,afterdeducttaxamount:214", "", "{link:'deductamount',entry:'entryentity1',row:0}"),
                "form shown: pur_invoice_deduct (Modal) {", "material=7", "curr=1", "deductamount=12", "afterdeducttaxamount=214");
        assertShows(run(data, false, head, "", "", "{link:'deductbillno',entry:'deductentry',row:1}"), "form shown: pur_claim (MainNewTabPage) pk=31");
        assertShows(run(data, false, head, "", "", "{link:'deductbillno',entry:'deductentry',row:0}"), "message: 单据CL1不存在。");
    }

    @Test
    void messageLogOfTheBill() {
        assertShows(run("", "", "{click:'bar_loginput'}"), "form shown: scp_loginfo (NonModal) {pkidcoll=[1], ENTRY_KEY=pur_invoice}");
    }
}
