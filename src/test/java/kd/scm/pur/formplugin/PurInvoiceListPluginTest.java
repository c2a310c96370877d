/*
 * Runs the pur_invoice list over the INVOICES rows and checks toolbar switching by data channel,
 * links, batch operations, and the push of payables and reimbursement bills. SELF holds two
 * default channels, self and xkcloud for org 200, so the selected invoice's org decides which push
 * buttons show. Invoice 4 has no supplier and is left out, which leaves three rows. The select
 * steps name invoice ids, while rowclick names list row positions. Several tests read the Store
 * afterwards to check what the operations wrote back.
 */
package kd.scm.pur.formplugin;

import static kd.bos.host.Runs.assertShows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import kd.bos.host.FormRunner;
import kd.bos.host.Store;

class PurInvoiceListPluginTest {
    static final String BASE = "bos_org:[{id:100,number:'O1'},{id:200,number:'O2'}],bd_supplier:[{id:5,number:'S5'}],"
            + "bd_biztype:[{id:3,number:'210'},{id:4,number:'110'}],pur_order:[{id:70,businesstype:4},{id:71,businesstype:3}],pur_check:[{id:61,billno:'CK1'}],"
            + "pbd_ecplatform:[{id:1,number:'7',supplier:5}],pbd_ecorder:[{id:901,number:'E-901',platform:'7'}],";
    static final String SELF = "pbd_scdatachannel:[{id:1,isdefault:true,jointtype:'self'},{id:2,isdefault:true,jointtype:'xkcloud',org:200}],";
    /** 1: audited, signed, non-goods receipt line; 2: submitted e-commerce (platform 6), goods; 3: audited e-commerce (org 200),
     *  state 4, goods; 4: no supplier. */
    static final String INVOICES = "pur_invoice:[{id:1,billno:'INV1',org:100,supplier:5,srcinvtype:'2',cfmstatus:'B',billstatus:'C',checkbillno:'CK1',"
            + "invaddress:'https://x/1.pdf',entryentity1:[{id:11,pobillid1:70,srcbilltype1:'pur_receipt',checkbillno1:'CK1'}]},"
            + "{id:2,billno:'INV2',org:100,supplier:5,srcinvtype:'1',platform:'6',cfmstatus:'A',billstatus:'B',invaddress:'x',"
            + "entryentity1:[{id:21,pobillid1:71,srcbilltype1:'pur_instock',ecorder:'901'}]},"
            + "{id:3,billno:'INV3',org:200,supplier:5,srcinvtype:'1',platform:'1',cfmstatus:'B',billstatus:'C',ecinvoicestate:'4',"
            + "entryentity1:[{id:31,pobillid1:71,srcbilltype1:'pur_instock'}]},{id:4,billno:'INV4',org:100,supplier:0}]";

    static String run(String data, String steps) {
        // list:true opens the list instead of a single bill; data follows BASE, which already ends
        // with a comma.
        return FormRunner.run("{form:'pur_invoice',list:true,data:{" + BASE + data + "},steps:[" + steps + "]}");
    }

    static String run(String steps) {
        return run(SELF + INVOICES, steps);
    }

    @Test
    void toolbarByTheDefaultChannelAndNoSupplierlessRows() {
        String out = run("");
        // With the channels, both confirm buttons show and tb_itemap is hidden; without them,
        // tb_itemap and tblconfirm show instead.
        assertShows(out, "shown: bar_cq_confirm\nhidden: tblconfirm\nshown: tb_confirm\nhidden: tb_itemap\nrows: 3\n");
        assertFalse(out.contains("INV4"), out);
        assertShows(run(INVOICES, ""), "hidden: bar_cq_confirm\nshown: tblconfirm\nshown: tb_itemap\nhidden: tb_confirm");
    }

    @Test
    void rowClickFollowsTheSelectedInvoicesChannel() {
        // Row 2 is invoice 3 in org 200, so clicking it alone shows tb_itemap. Selecting it with
        // row 0 from org 100 mixes the two channels, hides both buttons and tips.
        assertShows(run("{rowclick:'billlistap',row:2}"), "> {\"rowclick\":\"billlistap\",\"row\":2}\nshown: tb_itemap\nhidden: tb_confirm");
        assertShows(run("{rowclick:'billlistap',row:2,rows:[0,2]}"), "hidden: tb_itemap\nhidden: tb_confirm\ntip: 集成系统相同，才能同时生成应付，请重新选择。");
    }

    @Test
    void checkBillLinks() {
        // The header link opens the check bill found by billno, and invoice 2, which has none,
        // opens itself. The entry link passes entry id 11.
        assertShows(run("{link:'checkbillno',row:0}"), "form shown: pur_check (MainNewTabPage) pk=61\nrows");
        assertShows(run("{link:'checkbillno',row:1}"), "form shown: pur_invoice (MainNewTabPage) pk=2");
        assertShows(run("{link:'checkbillno1',row:0,entry:11}"), "form shown: pur_check (MainNewTabPage) pk=61");
    }

    @Test
    void invoiceStateUpdateSkipsPlatformsWithoutIt() {
        // Invoice 2 is on platform 6 and is refused; selected with invoice 1 it is still
        // cancelled; with 2 and 3, neither stored ecinvoiceresult is given a value.
        assertShows(run("{select:[2]},{operate:'updateinvoicestate'}"), "tip: 晨光电商平台未返回开票状态，此按钮对晨光不生效。\noperation updateinvoicestate: cancelled");
        assertShows(run("{select:[1,2]},{operate:'updateinvoicestate'}"), "operation updateinvoicestate: cancelled");
        run("{select:[2,3]},{operate:'updateinvoicestate'}");
        assertEquals("/", Store.get("pur_invoice", 2L).getString("ecinvoiceresult") + "/" + Store.get("pur_invoice", 3L).getString("ecinvoiceresult"));
    }

    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
        "{operate:'generatepayable'}|message: 请选中一条数据，否则无法下推。",
        "{select:[2]},{operate:'confirm'}|exception: kd.bos.exception.KDBizException: 单据INV2，业务类型为非商品类采购才能生成应付。",
        "{select:[1]},{operate:'confirm'}|operation generateap: success {batchop_batchsize=1, ruleMap={\"receipt\":\"receipt_ap\"}}"})
    void payableFromTheSelection(String steps, String shown) {
        // Nothing selected asks for a selection, invoice 2 is goods-type through order 71 and
        // throws, and invoice 1 pushes with the receipt rule.
        assertShows(run(steps), shown);
    }

    @Test
    void payableChecksStatusAndRules() {
        // INV1 is unsigned, INV2 comes from an order with no rule, and INV3 and INV5 are instock
        // lines in org 200.
        String data = SELF + "pur_invoice:[{id:1,billno:'INV1',supplier:5,cfmstatus:'A',billstatus:'C',entryentity1:[{pobillid1:70,srcbilltype1:'pur_receipt'}]},"
                + "{id:2,billno:'INV2',supplier:5,cfmstatus:'B',billstatus:'C',entryentity1:[{pobillid1:70,srcbilltype1:'pur_order'}]},"
                + "{id:3,billno:'INV3',supplier:5,cfmstatus:'B',billstatus:'C',org:200,entryentity1:[{id:31,pobillid1:70,srcbilltype1:'pur_instock'}]},"
                + "{id:5,billno:'INV5',supplier:5,cfmstatus:'B',billstatus:'C',org:200,entryentity1:[{id:51,pobillid1:70,srcbilltype1:'pur_instock'}]}]";
        assertShows(run(data, "{select:[1]},{operate:'confirm'}"), "message: 单据INV1，签收状态不是已签收，不能生成下游单据。");
        assertShows(run(data, "{select:[2]},{operate:'confirm'}"), "message: 没有查询到可用的转换规则。");
        // The dialog returns rule and rule11, which fill ruleMap as instock and instockreturn; the
        // selected ids come back as pkstr.
        String out = run(data, "{select:[3,5]},{operate:'confirm'},{closed:'botpList',data:{rule:'instock_ap',rule11:'r11',pkstr:'3,5'}}");
        assertShows(out, "form shown: check_botp_list (Modal) {", "pkstr=3,5",
                "operation generateap: success {batchop_batchsize=1, ruleMap={\"instockreturn\":\"r11\",\"instock\":\"instock_ap\"}}");
    }

    @Test
    void purchaseAndSalesSourcedInvoicesMakeNoPayableTogether() {
        // INV2 has materialentry rows instead of entryentity1, so its source differs from INV1's
        // receipt line and no AP bill is made.
        String out = run(SELF + "pur_invoice:[{id:1,billno:'INV1',supplier:5,cfmstatus:'B',billstatus:'C',entryentity1:[{pobillid1:70,srcbilltype1:'pur_receipt'}]},"
                + "{id:2,billno:'INV2',supplier:5,cfmstatus:'B',billstatus:'C',materialentry:[{id:21}]}]", "{select:[1,2]},{operate:'confirm'}");
        assertShows(out, "message: 来源单据不一样，无法生成应付。");
        assertEquals(0, Store.all("ap_finapbill").size());
    }

    @Test
    void logisticsOfOneInvoice() {
        // Two selected invoices are refused; one invoice opens the plain or the e-commerce
        // logistics view, depending on its lines.
        assertShows(run("{select:[1,2]},{operate:'logquery'}"), "tip: 只能同时查询一条数据的物流信息，请重试。");
        assertShows(run("{select:[1]},{operate:'logquery'}"), "form shown: pur_invlogquery (MainNewTabPage) {pkidcoll=[1], ENTRY_KEY=pur_invoice}");
        assertShows(run("{select:[2]},{operate:'logquery'}"), "form shown: pbd_logistics (Modal) {ecChildOrderids=[E-901], LOGISTICS_TYPE=invoice, platform=7}");
    }

    @Test
    void theListClosesWithoutAskingToSave() {
        // Closing goes straight to "form closed" with no save prompt.
        assertShows(run("{select:[1]},{close:true}"), "> {\"close\":true}\nform closed\n");
    }

    @Test
    void publicReimbursementBills() {
        // The guards in order: nothing selected, invoice 2 not audited and signed, invoice 1 not
        // goods-type. Invoice 3 passes, opens the bill and leaves no lock.
        assertShows(run("{operate:'generatereimburse'}"), "tip: 请选中一条数据，否则无法下推。");
        assertShows(run("{select:[2]},{operate:'generatereimburse'}"), "tip: 请选择已审核、已签收且未生成下游单据的发票签收单进行操作。");
        assertShows(run("{select:[1]},{operate:'generatereimburse'}"), "tip: 业务类型为商品类采购才能生成对公报销单。");
        String out = run("{select:[3]},{operate:'generatereimburse'},{closed:'generatereimburse'},{close:true}");
        assertShows(out, "form shown: er_publicreimbursebill (MainNewTabPage) pk=");
        assertEquals(0, Store.all("dlock").size());
        assertShows(run(SELF + INVOICES + ",dlock:[{number:'mutex/pur_invoice/generatereimburse/3',owner:2}]", "{select:[3]},{operate:'generatereimburse'}"),
                "exception: kd.bos.exception.KDBizException: 单据正在生成对公报销单，请稍后执行。");
    }

    @Test
    void manyReimbursementBillsOpenAsAList() {
        String data = SELF + "pur_invoice:[{id:3,billno:'INV3',supplier:5,cfmstatus:'B',billstatus:'C',entryentity1:[{id:31,pobillid1:71}]},"
                + "{id:5,billno:'INV5',supplier:5,cfmstatus:'B',billstatus:'C',entryentity1:[{id:51,pobillid1:71}]}]";
        // Two invoices make two bills, which open together as a bos_list filtered by id.
        assertShows(run(data, "{select:[3,5]},{operate:'generatereimburse'}"), "form shown: bos_list (MainNewTabPage) list of er_publicreimbursebill where [id in");
    }

    @Test
    void revokeInvoicing() {
        // Invoices 1 and 2 go back to status A without a prompt, while invoice 3 needs a
        // confirmation naming INV3 first.
        String out = run("{select:[1,2]},{operate:'revokeinvoice'}");
        assertShows(out, "operation result: success", "operation refresh: success");
        assertEquals("A/A", Store.get("pur_invoice", 1L).getString("billstatus") + "/" + Store.get("pur_invoice", 2L).getString("billstatus"));
        out = run("{select:[1,3]},{operate:'revokeinvoice'},{confirm:'revokeinvoice',result:'Yes'}");
        assertShows(out, "confirm revokeinvoice: 撤销开票将清空发票明细，若未经电商协商同意，将无法重新开票，确定撤销开票吗？ | 单据编号:INV3");
        assertEquals("A", Store.get("pur_invoice", 3L).getString("billstatus"));
    }

    @Test
    void batchSignAndUndoReportCounts() {
        // The message counts each batch: invoice 1 is audited and signs while invoice 2 fails, and
        // unsubmit succeeds only on the submitted invoice 2.
        assertShows(run("{select:[1,2]},{operate:'confirminvoice'}"), "message: 共2张单据，发票签收成功1张，失败1张。 | 单据未审核，不能签收。");
        assertShows(run("{select:[1,2]},{operate:'unsubmit'}"), "message: 共2张单据，撤销签收成功1张，失败1张。 | 单据不是已提交，不能撤销。");
    }

    @Test
    void invoiceLogAndFile() {
        // Invoice 2's address is not a web address and is refused, and with nothing selected the
        // click is cancelled without a tip.
        assertShows(run("{select:[1]},{click:'tblloginput'}"), "form shown: pur_invloginfo (NonModal) {pkidcoll=[1], ENTRY_KEY=pur_invoice}");
        assertShows(run("{select:[1]},{click:'tblviewinvoice'}"), "url opened: https://x/1.pdf");
        assertShows(run("{select:[2]},{click:'tblviewinvoice'}"), "tip: 发票下载地址为空或无效，不能下载浏览。\nclick tblviewinvoice: cancelled");
        assertShows(run("{click:'tblviewinvoice'}"), "click tblviewinvoice: cancelled");
    }
}
