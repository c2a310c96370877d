/*
 * Drives the batch-return form through scripted user steps against an in-memory data set and
 * checks what the form shows. Each test builds a script from the shared BASE records, optional
 * extra records and a step list, then asserts on the text output. Most tests first close the
 * filter dialog with LOAD, so bills are loaded before rows are clicked or quantities set. Mall
 * mode starts from the return request 900, which points at order PO-50. In that mode only bills
 * carrying lines of that order appear, and return quantities are filled in from the request.
 */
package kd.scm.pur.formplugin;

import static kd.bos.host.Runs.assertHas;
import static kd.bos.host.Runs.assertShows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

import kd.bos.host.FormRunner;
import kd.bos.host.Runs;
import kd.bos.host.Store;

class PurBatchReturnPluginTest {
    /**
     * Two lines of bill RK-60, quantities 6 and 2, both for material 7 in unit 1 and both on order
     * PO-50. Their srcentryid values 701 and 702 match the erp_inentry rows in BASE, which is how
     * a push finds the ERP entries to reduce.
     */
    static final String ROWS = "materialentry:[{id:601,material:7,qty:6,unit:1,basicunit:{id:1,number:'pcs'},poentryid:501,pobillno:'PO-50',srcbillid:70,srcentryid:701},"
            + "{id:602,material:7,qty:2,unit:1,basicunit:{id:1,number:'pcs'},poentryid:502,pobillno:'PO-50',srcbillid:70,srcentryid:702}]";
    static final String BASE = "bos_org:[{id:100,number:'O1'}],bd_supplier:[{id:5,number:'S5',name:'供应商五'},{id:6,number:'S6',name:'供应商六'}],"
            + "bd_measureunits:[{id:1,number:'pcs'}],bd_material:[{id:7,number:'M7'}],pur_order:[{id:50,billno:'PO-50',logstatus:'F',"
            + "materialentry:[{id:501,pobillid:50}]}],erp_inentry:[{id:1,entryid:701,qty:6},{id:2,entryid:702,qty:2}],"
            + "erp_botprule:[{id:1,number:'R-IN',name:'入库退货',target:'inware'}],"
            + "mal_returnreq:[{id:900,billno:'SQ-900',cfmstatus:'A',entryentity:[{id:9001,pobillno:'PO-50',pobillid:50,poentryid:'501',qty:4}]}],"
            + "pur_instock:[{id:60,billno:'RK-60',billstatus:'C',org:100,purorg:100,supplier:5," + ROWS + "},"
            + "{id:61,billno:'RK-61',billstatus:'C',org:100,purorg:100,supplier:6,materialentry:[{id:611,material:7,qty:3,unit:1,srcentryid:711}]}],";
    /**
     * An ERP API config row; with it the push button is shown, without it the button is hidden.
     */
    static final String EAS = "pbd_apiconfig:[{id:1,type:'EAS',enable:true,url:'http://localhost/erp'}],";
    /**
     * Closes the filter dialog with an empty filter, which loads every audited bill.
     */
    static final String LOAD = "{closed:'queryfilter',data:{}},";
    /**
     * Clicks push, then answers the rule list with rule R-IN and target inware.
     */
    static final String PUSH = "{click:'baritemap1'},{closed:'botpList',data:{rule:'R-IN',tobilltype:'inware'}}";

    /**
     * Extra data is appended after BASE, so a test can add records or give a second list for a key
     * already in BASE.
     */
    static String run(String params, String data, String steps) {
        return FormRunner.run("{form:'pur_batchreturn',params:{" + params + "},data:{" + BASE + data + "},steps:[" + steps + "]}");
    }

    static String loaded(String steps) {
        return run("", EAS, LOAD + steps);
    }

    static String mall(String steps) {
        return run("source:'mall',billid:'900'", EAS, steps);
    }

    @Test
    void pushButtonOnlyWithAnErpConfig() {
        // Visibility of baritemap1 depends only on whether the EAS config record exists.
        assertShows(run("", EAS, ""), "shown: baritemap1\n");
        assertShows(run("", "", ""), "hidden: baritemap1\n");
    }

    @Test
    void openingAsksForFiltersOrLoadsTheMallRequestsOrder() {
        // With no params the form opens the filter dialog over an empty supplier tree.
        assertShows(run("", "", ""), "tree treeviewap: 0 全部\nform shown: pur_returnquery (Modal)\n");
        String out = mall("");
        assertShows(out, "disabled: detail_entryentity\nhidden: baritemap\n");
        assertHas(out, "head_entryentity[0]", "billno=RK-60");
        // RK-61 has no line on order PO-50, so mall mode leaves it out.
        assertFalse(out.contains("RK-61"), out);
        // Request 901 does not exist, so the form falls back to asking for filters.
        assertShows(run("source:'mall',billid:'901'", "", ""), "form shown: pur_returnquery (Modal)\n");
        // A customfilter param loads the bills without the dialog, with RK-60 as the second head
        // row.
        assertHas(run("customfilter:{}", "", ""), "head_entryentity[1]", "billno=RK-60");
    }

    @Test
    void filterFormLoadsTheAuditedBillsAndTheSupplierTree() {
        String out = run("", "", "{closed:'queryfilter',data:{supplier:'6'}}");
        assertShows(out, "tree treeviewap: 0 全部, 6 供应商六\n");
        assertHas(out, "head_entryentity[0]", "billno=RK-61");
        assertHas(out, "all_entryentity[0]", "entryid4=611", "qty4=3");
        // No bill has material 8, so the no-data tip is shown.
        assertShows(run("", "", "{closed:'queryfilter',data:{material:'8'}}"), "tip: 对不起，暂无相关数据。");
    }

    @Test
    void supplierNodeNarrowsTheBills() {
        String out = loaded("{node:'treeviewap',id:'6'}");
        assertHas(out, "head_entryentity[0]", "billno=RK-61");
        // Only the output after the last step marker is checked, so the earlier unfiltered list
        // does not count.
        assertFalse(out.substring(out.lastIndexOf("> ")).contains("head_entryentity[1]"), out);
        assertHas(loaded("{node:'treeviewap',id:'6'},{node:'treeviewap',id:'0'}"), "head_entryentity[1]", "billno=RK-60");
    }

    @Test
    void billRowClickShowsItsLinesAndMaterialTotals() {
        String out = loaded("{rowclick:'head_entryentity',row:1}");
        assertHas(out, "detail_entryentity[1]", "entryid1=602", "qty1=2", "srcentryid1=702");
        // Both RK-60 lines share material 7 and unit 1, so they sum into one group keyed 7_1: 6 +
        // 2 = 8.
        assertHas(out, "sum_matentryentity[0]", "groupkey2=7_1", "qty2=8", "material2=#7 M7");
        // In mall mode the return quantity 4 is taken from the request line for order entry 501.
        assertHas(mall("{rowclick:'head_entryentity',row:0}"), "detail_entryentity[0]", "entryid1=601", "receiveqty1=4");
    }

    @Test
    void mallRequestWhoseOrderIsNotFoundLoadsTheReceipts() {
        // An empty pur_order list is added so the request's order is not found, and the receipt
        // SH-62 is loaded instead.
        String out = run("source:'mall',billid:'900'", EAS + "pur_order:[],pur_receipt:[{id:62,billno:'SH-62',billstatus:'C',org:100,supplier:5," + ROWS + "}],", "");
        assertHas(out, "head_entryentity[0]", "billno=SH-62");
    }

    @Test
    void mallDetailRowsTakeTheirSeqFromTheOrderLine() {
        String out = mall("{rowclick:'head_entryentity',row:0}");
        assertHas(out, "detail_entryentity[0]", "seq=501");
        assertHas(out, "head_entryentity[0]", "seq=1");
    }

    @Test
    void returnQuantityAboveTheLineIsReset() {
        String out = loaded("{rowclick:'head_entryentity',row:1},{set:'receiveqty1',row:1,value:3}");
        assertShows(out, "tip: 退货数量必须小于或等于收货/入库数量。");
        assertFalse(Runs.last(out, "detail_entryentity[1]").contains("receiveqty1"), out);
    }

    @Test
    void linksOpenTheSourceBillsAndOrders() {
        // After the row click the detail rows belong to RK-60 and its order 50, while head row 0
        // is still RK-61.
        assertShows(loaded("{rowclick:'head_entryentity',row:1},{link:'billno1',row:0},{link:'pobillno1',row:0},{link:'billno',row:0}"),
                "form shown: pur_instock (MainNewTabPage) pk=60", "form shown: pur_order (MainNewTabPage) pk=50",
                "form shown: pur_instock (MainNewTabPage) pk=61");
    }

    @Test
    void queryAgainEndsMallMode() {
        String out = mall("{click:'baritemap'},{rowclick:'head_entryentity',row:0}");
        assertShows(out, "form shown: pur_returnquery (Modal)\nenabled: detail_entryentity\n");
        assertFalse(Runs.last(out, "detail_entryentity[0]").contains("receiveqty1"), out);
    }

    @Test
    void pushIsRefusedWithoutSelectionOrQuantity() {
        assertShows(loaded("{click:'baritemap1'}"), "message: 请选中一条数据才能执行下推退货。\nclick baritemap1: cancelled");
        assertShows(loaded("{rowclick:'head_entryentity',row:1},{click:'baritemap1'}"),
                "message: 检测发现选择的行未填写退货数量，无需生成退货单。\nclick baritemap1: cancelled");
    }

    @Test
    void pushOffersTheErpRulesForTheTargetBill() {
        String steps = "{rowclick:'head_entryentity',row:1},{set:'receiveqty1',row:0,value:5},{click:'baritemap1'}";
        assertShows(loaded(steps), "form shown: pur_botp_list (Modal) {tobilltype=inware, rules=[{number=R-IN, name=入库退货, error=}]}");
        // The only rule now targets receive, not inware, so no rule is offered.
        assertShows(run("", EAS + "erp_botprule:[{id:1,number:'R-RC',target:'receive'}],", LOAD + steps), "message: 没有查询到可用的转换规则。");
    }

    @Test
    void pushSendsNegativeQuantitiesAndShowsTheResultOnTheLines() {
        String out = loaded("{rowclick:'head_entryentity',row:1},{set:'receiveqty1',row:0,value:5}," + PUSH);
        assertShows(out, "success: 生成成功。");
        assertHas(out, "detail_entryentity[0]", "tobillno1=INW-100001", "tobilltype1=入库单");
        assertHas(out, "all_entryentity[1]", "tobillno4=INW-100001");
        // The ERP entry 701 held 6 and the return sends minus 5, which leaves 1.
        assertEquals("1", Store.all("erp_inentry").get(0).getBigDecimal("qty").stripTrailingZeros().toPlainString());
        // With no ERP entries the push fails, and the reason is written onto the detail line.
        String failed = run("", EAS + "erp_inentry:[],", LOAD + "{rowclick:'head_entryentity',row:1},{set:'receiveqty1',row:0,value:5}," + PUSH);
        assertShows(failed, "message: 生成单据失败。 | 入库分录不存在。;");
        assertHas(failed, "detail_entryentity[0]", "reason1=入库分录不存在。");
    }

    @Test
    void inStockBasicUnitStoredAsAnIdGoesToTheErp() {
        // The replace runs on BASE, which already holds ROWS, so both RK-60 lines get a bare unit
        // id; FormRunner.run is called directly because run always prepends the unchanged BASE.
        String out = FormRunner.run("{form:'pur_batchreturn',data:{" + BASE.replace("basicunit:{id:1,number:'pcs'}", "basicunit:1") + EAS
                + "},steps:[" + LOAD + "{rowclick:'head_entryentity',row:1},{set:'receiveqty1',row:0,value:5}," + PUSH + "]}");
        assertHas(out, "detail_entryentity[0]", "tobillno1=INW-100001", "basicunit1=#1 pcs");
    }

    @Test
    void mallRequestIsFinishedAfterAFullPushAndRefusesAnother() {
        // The preset quantity 4 equals the request quantity, so the push completes request 900,
        // and the second click is refused.
        String out = mall("{rowclick:'head_entryentity',row:0}," + PUSH + ",{click:'baritemap1'}");
        assertEquals("C", Store.get("mal_returnreq", 900L).getString("cfmstatus"));
        assertShows(out, "success: 生成成功。", "message: 关联的售后申请单SQ-900确认状态为已完成，不允许下推。");
    }

    @Test
    void returnListFollowsTheSource() {
        assertShows(loaded("{click:'baritemap2'}"), "form shown: bos_list (MainNewTabPage) {opensource=batchReturn} list of pur_return");
        // Filter source 2 switches the return list from pur_return to pur_receipt_return.
        assertShows(run("", "", "{closed:'queryfilter',data:{source:'2'}},{click:'baritemap2'}"), "list of pur_receipt_return");
    }
}
