/*
 * Drives the purchase order list through scripted runs over two fixed orders (ORDERS). Each test
 * adds the data it needs, such as collaboration orders, draft shipments or ERP settings. It then
 * checks the shown messages, opened forms and stored records. The tests cover the publish button
 * and sync column per ERP config, filtering from the opener, the checks made before the proxy
 * supplier push, and publishing unsynced orders to the ERP.
 */
package kd.scm.pur.formplugin.list;

import static kd.bos.host.Runs.assertShows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import kd.bos.host.Runs;
import kd.bos.host.Store;

class PurOrderListPluginTest {
    static final String ORDERS = "pur_order:[{id:1,billno:'PO-1',billstatus:'C',origin:'1',supplier:5,issyn:true,materialentry:[{id:11,qty:10,sumreceiptqty:10}]},"
            + "{id:2,billno:'PO-2',billstatus:'C',origin:'1',supplier:6,materialentry:[{id:21,qty:4},{id:22,qty:2,sumoutstockqty:2}]}],";

    /**
     * The extra data lands after the trailing comma of ORDERS, so callers pass it without a
     * leading comma.
     */
    static String list(String more, String steps) {
        return Runs.run("{form:'pur_order',list:true,params:{},data:{" + ORDERS + more + "},steps:[" + steps + "]}");
    }

    @Test
    void publishButtonAndSyncColumnFollowErpConfigs() {
        assertShows(list("pbd_apiconfig:[{type:'EASSCM',enable:true}]", ""), "shown: btnpublishorder\nshown: issyn\nhidden: btnpublishorder");
        assertShows(list("pbd_apiconfig:[{type:'EAS',enable:true}]", ""), "hidden: btnpublishorder\nhidden: issyn\nshown: btnpublishorder");
    }

    @Test
    void openerFilterNarrowsTheList() {
        // A customfilter for supplier 6 should leave only PO-2, the one order of that supplier.
        String out = Runs.run("{form:'pur_order',list:true,params:{customfilter:{supplier:6}},data:{" + ORDERS + "}}");
        assertShows(out, "rows: 1 ", "billno=PO-2");
    }

    @Test
    void closedOrdersAreDroppedOrStopThePush() {
        // The collaboration copy of PO-1 is closed (status D), while the copy of PO-2 is open (C).
        String scp = "scp_order:[{id:1,billno:'PO-1',billstatus:'D'},{id:2,billno:'PO-2',billstatus:'C'}]";
        assertShows(list(scp, "{select:[1]},{operate:'proxysuppush'}"),
                "message: 已关闭的订单无法进行此操作。 | 订单“PO-1 ”已关闭不能发货。\noperation proxysuppush: cancelled");
        String out = list(scp, "{select:[1,2]},{operate:'proxysuppush'}");
        assertShows(out, "tip: 订单“PO-2”第2行已全部发货，不再发货。\noperation proxysuppush: success");
        assertFalse(out.contains("已关闭"), out);
    }

    @Test
    void draftShipmentsAskFirstThenOpen() {
        String out = list("scp_order:[{id:2,billno:'PO-2',billstatus:'C'}],pur_saloutstock:[{id:501,billno:'FH-1',billstatus:'A',"
                + "materialentry:[{poentryid:21}]},{id:502,billno:'FH-2',billstatus:'A',materialentry:[{poentryid:21}]}]",
                "{select:[{id:2,entry:21}]},{operate:'proxysuppush'},{closed:'orderPushList',data:'enter'}");
        // The push is cancelled behind a modal that names both drafts, and enter opens the
        // shipment list filtered to ids 501 and 502.
        assertShows(out, "form shown: pur_draftbillconfirm (Modal) {param=orderPushList, message=订单已有未提交的发货单：FH-1、FH-2，请先处理这些发货单。}\n"
                + "operation proxysuppush: cancelled", "form shown: bos_list (MainNewTabPage) list of pur_saloutstock where [id in [501, 502]]");
    }

    @Test
    void pendingCollaborationOrdersAreConfirmedFirst() {
        // The collaboration order starts with cfmstatus A, and after a successful push the stored
        // value is expected to be B.
        String out = list("scp_order:[{id:2,billno:'PO-2',billstatus:'C',cfmstatus:'A'}]", "{select:[2]},{operate:'proxysuppush'}");
        assertShows(out, "operation proxysuppush: success");
        assertEquals("B", Store.get("scp_order", 2L).getString("cfmstatus"), out);
        // The same order with billstatus A (not audited) gets a cannot-confirm tip instead, and
        // the push is cancelled.
        assertShows(list("scp_order:[{id:2,billno:'PO-2',billstatus:'A',cfmstatus:'A'}]", "{select:[2]},{operate:'proxysuppush'}"),
                "tip: 订单未审核，不能确认。", "operation proxysuppush: cancelled");
    }

    @Test
    void fullyShippedOrdersCannotShip() {
        // PO-1's line has received all of its qty (10 of 10), so the push is cancelled.
        String out = list("scp_order:[{id:1,billno:'PO-1',billstatus:'C'}]", "{select:[1]},{operate:'proxysuppush'}");
        assertShows(out, "tip: 订单已全部发货或者收货，不能再进行“发货”操作。\noperation proxysuppush: cancelled");
    }

    @Test
    void publishSendsOnlyUnsyncedOrders() {
        // The one ERP entry that already exists, 11, is PO-1's line.
        String erp = "pbd_apiconfig:[{type:'EAS',enable:true,url:'http://localhost/erp'}],erp_poentry:[{entryid:'11',openqty:10}]";
        // The first click publishes both orders. The second click selects only PO-1, which is
        // already synced, and expects the choose-an-unsynced-bill message.
        String out = list(erp, "{select:[1,2]},{click:'btnpublishorder'},{select:[1]},{click:'btnpublishorder'}");
        assertShows(out, "message: 订单发布完成。", "message: 请至少选择一张未同步的单据。");
        assertTrue(Store.get("pur_order", 2L).getBoolean("issyn"), out);
        assertEquals(3, Store.all("erp_poentry").size(), out);
    }

    /**
     * On the localhost url, entry 21 already exists, so the run reports that PO-2 exists. On
     * another host the generic call-failed message is shown.
     */
    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {"http://localhost/erp|订单PO-2已存在。", "http://erp.example.com/erp|调用接口失败，请联系系统管理员。"})
    void publishFailuresAreShown(String url, String detail) {
        String out = list("pbd_apiconfig:[{type:'EAS',enable:true,url:'" + url + "'}],erp_poentry:[{entryid:'21',openqty:4}]",
                "{select:[2]},{click:'btnpublishorder'}");
        assertShows(out, "message: 订单发布失败 | " + detail);
    }
}
