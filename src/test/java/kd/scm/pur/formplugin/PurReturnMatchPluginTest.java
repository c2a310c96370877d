/*
 * Drives the pur_return_match form through FormRunner against one fixed data set: requests RQ-1 to
 * RQ-3, one receipt and one in-stock bill, each with two rows, and one inbound bill. A request id
 * passed as billid locks that request and loads its rows. With no billid the form opens the
 * pur_returnquery filter dialog, unless a customfilter parameter is given. The tests then check
 * how each request quantity is shared over the matching rows, how a push is validated, which
 * conversion rule source is offered for each configured system, and that a successful push makes a
 * return bill and releases the lock.
 */
package kd.scm.pur.formplugin;

import static kd.bos.host.Runs.assertHas;
import static kd.bos.host.Runs.assertShows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.FormRunner;
import kd.bos.host.Runs;
import kd.bos.host.Store;

class PurReturnMatchPluginTest {
    /**
     * Two source rows both tied to order entry 501 and inbound rows 701 and 702, with quantities 6
     * and 7, so a request quantity of 10 fills the first row and leaves 4 for the second.
     */
    static final String ROWS = "materialentry:[{id:601,material:7,qty:6,unit:1,basicunit:{id:1,number:'pcs'},poentryid:501,entrystatus:'A',srcbillid:70,srcentryid:701,pobillno:'PO-50'},"
            + "{id:602,material:7,qty:7,unit:1,basicunit:{id:1,number:'pcs'},poentryid:501,entrystatus:'A',srcbillid:70,srcentryid:702}]";
    /**
     * Only RQ-1 has a row on order entry 501. RQ-2 belongs to supplier 6 and has no material. RQ-3
     * differs from the others only by cfmstatus C. The erp_inentry rows allow 6 on entry 701 but
     * only 3 on entry 702.
     */
    static final String BASE = "bos_org:[{id:100,number:'O1'}],bd_supplier:[{id:5,number:'S5'},{id:6,number:'S6'}],"
            + "bd_measureunits:[{id:1,number:'pcs'}],bd_material:[{id:7,number:'M7'}],bd_biztype:[{id:3,number:'210'}],"
            + "pur_order:[{id:50,billno:'PO-50'}],"
            + "pur_request:[{id:1,billno:'RQ-1',billstatus:'C',cfmstatus:'A',org:100,purorg:100,supplier:5,replenishtype:'1',"
            + "materialentry:[{id:101,material:7,qty:10.0,unit:1,poentryid:501,pobillno:'PO-50'}]},"
            + "{id:2,billno:'RQ-2',billstatus:'C',cfmstatus:'A',org:100,purorg:100,supplier:6,materialentry:[{id:201,qty:1.0,poentryid:0}]},"
            + "{id:3,billno:'RQ-3',billstatus:'C',cfmstatus:'C',org:100,supplier:5,materialentry:[{id:301,qty:1.0,poentryid:0}]}],"
            + "pur_receipt:[{id:60,billno:'SH-60',billstatus:'C',isreturn:false,org:100,purorg:100,supplier:5," + ROWS + "}],"
            + "pur_instock:[{id:60,billno:'RK-60',billstatus:'C',org:100,purorg:100,supplier:5," + ROWS + "}],"
            + "im_purinbill:[{id:70,billno:'IN-70',org:100,supplier:5,billentry:[{id:701,material:7,qty:6},{id:702,material:7,qty:7}]}],"
            + "erp_inentry:[{id:1,entryid:701,qty:6},{id:2,entryid:702,qty:3}],";

    /**
     * Appends the test's data after BASE and wraps the form parameters and step list into one run
     * description.
     */
    static String run(String params, String data, String steps) {
        return FormRunner.run("{form:'pur_return_match',params:{" + params + "},data:{" + BASE + data + "},steps:[" + steps + "]}");
    }

    /** Opened from request 1 (its lock taken), rows from the receipts. */
    static String fromRequest(String data, String steps) {
        // billid 1 opens the form straight on RQ-1 and takes its lock, with no filter dialog.
        return run("billid:['1'],returnType:'2',businesstype:'3'", data, steps);
    }

    /**
     * Clicks push and then closes the rule chooser with the receipt-to-receipt-return rule, which
     * is the path for goods business types.
     */
    static final String PUSH_GOODS = "{click:'baritemap1'},{closed:'botpList',data:{botpdata:'receipt_return',sourceentity:'pur_receipt',targetentity:'pur_receipt_return'}}";

    @Test
    void openingLocksTheRequestsOrAsksForFilters() {
        String out = fromRequest("", "");
        // The lock key is the form, the push button and the request id, so a second session
        // opening request 1 collides with it.
        assertEquals("mutex/pur_return_match/baritemap1/1", Store.all("dlock").get(0).getString("number"));
        assertHas(out, "head_entryentity[0]", "billno=RQ-1", "qty=10");
        // The lock is already held by owner 2, so opening fails with the business exception and
        // the stored lock still belongs to owner 2.
        String held = fromRequest("dlock:[{number:'mutex/pur_return_match/baritemap1/1',owner:2}],", "");
        assertShows(held, "exception: kd.bos.exception.KDBizException: 已有单据在快速退货中，请稍后执行。");
        assertEquals(2L, Store.all("dlock").get(0).getLong("owner"));
        // With neither billid nor customfilter, the form only shows the filter dialog.
        assertShows(run("", "", ""), "form shown: pur_returnquery (Modal)\n");
        // An empty customfilter loads the requests directly; RQ-1 then sits at index 1.
        assertHas(run("customfilter:{}", "", ""), "head_entryentity[1]", "billno=RQ-1");
    }

    @Test
    void filterFormLoadsTheOpenAuditedRequests() {
        String out = run("", "", "{closed:'queryfilter',data:{supplier:'6'}},{click:'baritemap'},{closed:'queryfilter',data:{}}");
        // Filtering on supplier 6 lists RQ-2 first. The later empty filter also brings RQ-1, while
        // RQ-3 with cfmstatus C must never be listed.
        assertTrue(out.contains("head_entryentity[0]: seq=1, billid=2,") && !out.contains("billno=RQ-3"), out);
        assertHas(out, "head_entryentity[1]", "billno=RQ-1");
        // RQ-2's only row has no material, so adding material 7 to the filter leaves nothing and
        // shows the no-data message.
        assertShows(run("", "", "{closed:'queryfilter',data:{supplier:'6',material:'7'}}"), "message: 暂无相关数据。");
    }

    @Test
    void openingSelectsTheRequestsAndSharesOutTheirQuantity() {
        String out = fromRequest("", "");
        // Request quantity 10 is shared in row order: the first receipt row takes its full 6.
        assertHas(out, "detail_entryentity[0]", "billno1=SH-60", "qty1=6", "receiveqty1=6");
        // The second row holds 7 but only 10 − 6 = 4 is left for it.
        assertHas(out, "detail_entryentity[1]", "qty1=7", "receiveqty1=4");
    }

    @Test
    void requestRowClickSharesTheTotalOnceAfterReloads() {
        // Loading supplier 5 and clicking RQ-1 twice, with a reload in between, must not share the
        // quantity a second time.
        String out = run("", "", "{closed:'queryfilter',data:{supplier:'5'}},{rowclick:'head_entryentity',row:0},"
                + "{click:'baritemap'},{closed:'queryfilter',data:{supplier:'5'}},{rowclick:'head_entryentity',row:0}");
        // Opened through the filter, the rows come from the in-stock bill RK-60, and the shares
        // are still 6 and 4 rather than being added up.
        assertHas(out, "detail_entryentity[0]", "billno1=RK-60", "receiveqty1=6");
        assertHas(out, "detail_entryentity[1]", "receiveqty1=4");
    }

    @Test
    void returnQuantityAboveTheSourceQuantityIsReset() {
        // Setting 9 on a row whose source quantity is 7 triggers the message and clears the value.
        String out = fromRequest("", "{set:'receiveqty1',row:1,value:9}");
        assertShows(out, "message: 退货数量必须小于或等于收货/入库数量。");
        assertFalse(Runs.last(out, "detail_entryentity[1]").contains("receiveqty1"), out);
    }

    @Test
    void linksOpenTheBillsWhereTheRowsCameFrom() {
        // The billno1 link of row 1 opens the in-stock bill here, while the same link opened from
        // billid opens the receipt, because the detail rows came from different sources.
        assertShows(run("", "", "{closed:'queryfilter',data:{supplier:'5'}},{rowclick:'head_entryentity',row:0},{link:'billno1',row:1},"
                + "{link:'pobillno1',row:0},{link:'billno',row:0}"), "form shown: pur_instock (MainNewTabPage) pk=60",
                "form shown: pur_order (MainNewTabPage) pk=50", "form shown: pur_request (MainNewTabPage) pk=1");
        assertShows(fromRequest("", "{link:'billno1',row:0}"), "form shown: pur_receipt (MainNewTabPage) pk=60");
    }

    @Test
    void chooseSourceAgainOpensTheFilterForm() {
        assertShows(fromRequest("", "{click:'baritemap'}"), "form shown: pur_returnquery (Modal)\nenabled: detail_entryentity\n");
    }

    @Test
    void pushChecksTheSelectionAndQuantities() {
        // An empty request selection shows the message and cancels the click, so no rule chooser
        // opens.
        assertShows(fromRequest("", "{select:[],entry:'head_entryentity'},{click:'baritemap1'}"),
                "message: 请选中一条数据才能执行下推退货。\nclick baritemap1: cancelled");
        // Lowering the source quantity of row 0 to 1, below its return quantity of 6, is refused
        // for match row 1.
        assertShows(fromRequest("", "{set:'qty1',row:0,value:1},{click:'baritemap1'}"),
                "message: 退货匹配行1，退货数量大于收货/入库数量，请重新输入退货数量。");
        // Returning 6 + 3 = 9 against the requested 10 gives the general message followed by a
        // detail line for the short request row.
        assertShows(fromRequest("", "{set:'receiveqty1',row:1,value:3},{click:'baritemap1'}"),
                "message: 存在退货数量不等于申请退货数量的分录，请重新输入退货数量。（注意：商城售后申请只支持一次退货） | 退货申请行1：本次退货数量9小于申请退货数量10。");
        // Two request ids with only one row selected are refused, since a whole request set must
        // be returned in one go.
        assertShows(run("billid:['1','2']", "", "{select:[0],entry:'head_entryentity'},{click:'baritemap1'}"),
                "message: 商城售后申请只支持一次全部退货。");
        // A request of 2.5 on order entry 509 matches no source rows, so its return quantity is 0.
        assertShows(run("billid:['1']", "pur_request:[{id:1,billno:'RQ-1',billstatus:'C',cfmstatus:'A',materialentry:[{id:101,qty:2.5,poentryid:509}]}],",
                "{click:'baritemap1'}"), "| 退货申请行1：本次退货数量0小于申请退货数量2.5。");
    }

    @Test
    void pushOpensTheRuleChooserForTheConfiguredSystem() {
        // With no API configuration the push uses the receipt-return rule. The inbound bill and
        // entry ids are gathered from the srcbillid and srcentryid of the detail rows.
        assertShows(fromRequest("", "{click:'baritemap1'}"), "form shown: pbd_common_botp (Modal) {sourceentity=pur_receipt, "
                + "targetentity=pur_receipt_return, replenishtype=1, invisible=[sourceentity, targetentity], visible=[replenishtype], "
                + "customParams={isGoodsBizType=true, billId=[70], entryId=[701, 702]}}");
        // A 'CQSCM' configuration with returnType 2 switches the rule source to im_purreceivebill.
        assertShows(run("billid:['1'],returnType:'2'", "pbd_apiconfig:[{id:1,type:'CQSCM',enable:true}],", "{click:'baritemap1'}"),
                "{sourceentity=im_purreceivebill, targetentity=im_purreceivebill,");
        // An 'EAS' configuration switches the rule source to inware.
        assertShows(run("billid:['1']", "pbd_apiconfig:[{id:1,type:'EAS',enable:true}],", "{click:'baritemap1'}"),
                "{sourceentity=inware, targetentity=inware,");
    }

    @Test
    void goodsPushSavesSubmitsAndAuditsTheReturnsThenReleasesTheLock() {
        // A successful push shows the new bill number and closes the form.
        String out = fromRequest("", PUSH_GOODS);
        assertShows(out, "message: 退货成功 | 退货单编号：TL-0001\n", "form closed\n");
        List<DynamicObject> returns = Store.all("pur_receipt_return");
        // The return bill is saved, submitted and audited, so it ends in status C and keeps the
        // request's replenishtype 1.
        assertEquals("C", returns.get(0).getString("billstatus"));
        assertEquals("1", returns.get(0).getString("replenishtype"));
        // Its rows carry the shared quantities 6 and 4.
        assertEquals("6", returns.get(0).getDynamicObjectCollection("materialentry").get(0).getBigDecimal("qty").stripTrailingZeros().toPlainString());
        assertEquals("4", returns.get(0).getDynamicObjectCollection("materialentry").get(1).getBigDecimal("qty").stripTrailingZeros().toPlainString());
        // The request lock is released after the push.
        assertTrue(Store.all("dlock").isEmpty());
        // An unknown rule id ends in the no-conversion-rule message instead of a return.
        assertShows(fromRequest("", "{click:'baritemap1'},{closed:'botpList',data:{botpdata:'none',sourceentity:'pur_receipt',targetentity:'pur_receipt_return'}}"),
                "message: 没有从pur_receipt到pur_receipt_return的可用转换规则none。");
    }

    @Test
    void supplyChainPushMakesRedInboundBills() {
        // 'CQSCM' with the default returnType converts im_purinbill into a red inbound bill.
        String out = run("billid:['1']", "pbd_apiconfig:[{id:1,type:'CQSCM',enable:true}],",
                "{click:'baritemap1'},{closed:'botpList',data:{botpdata:'purinbill_red',sourceentity:'im_purinbill',targetentity:'im_purinbill'}}");
        assertShows(out, "message: 退货成功 | 退货单编号：RKH-0002\n");
        // The red bill is stored after IN-70, and its second row returns 4 of the 7.
        assertEquals("4", Store.all("im_purinbill").get(1).getDynamicObjectCollection("billentry").get(1).getBigDecimal("qty").stripTrailingZeros().toPlainString());
    }

    @Test
    void supplyChainReceiptAndFeeReturnsMakeRedBills() {
        // Business type number 120 replaces 210, which turns this into a receipt-type return.
        String data = "pbd_apiconfig:[{id:1,type:'CQSCM',enable:true}],bd_biztype:[{id:3,number:'120'}],"
                + "im_purreceivebill:[{id:70,billno:'RC-70',org:100,supplier:5,billentry:[{id:701,material:7,qty:6},{id:702,material:7,qty:7}]}],";
        // %2$s reuses the source entity as the target entity.
        String push = "{click:'baritemap1'},{closed:'botpList',data:{botpdata:'%s_red',sourceentity:'%s',targetentity:'%2$s'}}";
        assertShows(run("billid:['1'],returnType:'2'", data, String.format(push, "purreceivebill", "im_purreceivebill")), "message: 退货成功 | 退货单编号：SHH-0002\n");
        assertEquals("4", Store.all("im_purreceivebill").get(1).getDynamicObjectCollection("billentry").get(1).getBigDecimal("qty").stripTrailingZeros().toPlainString());
        // With businesstype 3 the same data, renamed to pm_puracceptbill, produces an acceptance
        // red bill instead.
        assertShows(run("billid:['1'],returnType:'2',businesstype:'3'", data.replace("im_purreceivebill", "pm_puracceptbill"),
                String.format(push, "puracceptbill", "pm_puracceptbill")), "message: 退货成功 | 退货单编号：YSH-0002\n");
    }

    @Test
    void inStockBasicUnitStoredAsAnIdGoesToTheErp() {
        // The in-stock rows store basicunit as the plain id 1 instead of an object, and entry 702
        // has 4 available.
        String data = "pbd_apiconfig:[{id:1,type:'EAS',enable:true,url:'http://localhost/erp'}],erp_inentry:[{id:1,entryid:701,qty:6},{id:2,entryid:702,qty:4}],"
                + "pur_instock:[{id:60,billno:'RK-60',billstatus:'C',org:100,purorg:100,supplier:5," + ROWS.replace("basicunit:{id:1,number:'pcs'}", "basicunit:1") + "}],";
        assertShows(run("billid:['1']", data, "{click:'baritemap1'},{closed:'botpList',data:{botpdata:'R1',sourceentity:'inware',targetentity:'inware'}}"),
                "message: 退货成功 | 退货单编号：INW-");
    }

    @Test
    void erpPushReportsEachRow() {
        String data = "pbd_apiconfig:[{id:1,type:'EAS',enable:true,url:'http://localhost/erp'}],";
        String push = "{click:'baritemap1'},{closed:'botpList',data:{botpdata:'R1',sourceentity:'inware',targetentity:'inware'}}";
        // BASE allows only 3 on entry 702 while 4 is being returned, so the ERP push reports the
        // over-quantity message.
        assertShows(run("billid:['1']", data, push), "message: 退货数量超出可退数量。;\n");
        // data contains exactly one ']', so replace appends erp_inentry rows that allow 4 on entry
        // 702, and the push succeeds.
        String out = run("billid:['1']", data.replace("]", "]," + "erp_inentry:[{id:1,entryid:701,qty:6},{id:2,entryid:702,qty:4}]"), push);
        assertShows(out, "message: 退货成功 | 退货单编号：INW-", "form closed\n");
    }
}
