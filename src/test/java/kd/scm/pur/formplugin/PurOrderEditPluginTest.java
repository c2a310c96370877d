/*
 * Opens purchase order 1 in the pur_order edit form with two material rows and checks how the form
 * reacts to order state. The order helper splices head fields and extra data into the BASE
 * references and replays steps. The tests cover toolbar buttons tied to the closed status D, and a
 * material requirement and sync flag tied to business type and ERP config. They also cover the
 * logistics status tab, and the supplier group filled in from a business partner. Most of the
 * tests check the rules applied before the proxy ship operation proxysuppush runs.
 */
package kd.scm.pur.formplugin;

import static kd.bos.host.Runs.assertHas;
import static kd.bos.host.Runs.assertShows;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import kd.bos.host.Runs;
import kd.bos.host.Store;

class PurOrderEditPluginTest {
    /**
     * Supplier 5 links business partner 9 to supplier group 3, which the partner test depends on.
     */
    static final String BASE = "bd_biztype:[{id:1,number:'110'},{id:2,number:'210'}],bd_suppliergroup:[{id:3,number:'G3'}],"
            + "bd_supplier:[{id:5,number:'S5',bizpartner:{id:9},group:{id:3}}],bd_bizpartner:[{id:9,number:'BP9'}],";

    static String order(String head, String more, String steps) {
        // Row 11 still has 6 left to ship (10-4). Row 12 is fully shipped (5 of 5).
        return Runs.run("{form:'pur_order',pk:1,data:{" + BASE + more + "pur_order:[{id:1,billno:'PO-1',billstatus:'C'," + head
                + "materialentry:[{id:11,qty:10,sumoutstockqty:4},{id:12,qty:5,sumoutstockqty:5}]}]},steps:[" + steps + "]}");
    }

    @Test
    void toolbarFollowsClosedState() {
        // A closed order (status D) opens with the editing buttons hidden and only bar_openorder
        // enabled. Opening shows those buttons again, and closing hides them again.
        String out = order("billstatus:'D',", "", "{click:'bar_openorder'},{click:'bar_closeorder'}");
        assertTrue(out.startsWith("== open pur_order (EDIT)\nhidden: issyn\ntab status_tabap: tab\n"
                + "hidden: bar_new, bar_save, bar_del, bar_submit, bar_audit, bar_print\ndisabled: bar_closeorder\nenabled: bar_openorder"), out);
        assertShows(out, "operation openorder: success\nshown: bar_new, bar_save, bar_del, bar_submit, bar_audit, bar_print\nenabled: bar_closeorder\ndisabled: bar_openorder",
                "operation orderclose: success\nhidden: bar_new");
    }

    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {"2|pbd_apiconfig:[{type:'EAS',enable:true}],|false|shown", "1||true|hidden"})
    void materialAndSyncFlagFollowBusinessTypeAndErpConfig(String bizType, String config, String mustInput, String syncFlag) {
        // An empty config cell arrives as null.
        String out = order("businesstype:" + bizType + ",", config == null ? "" : config, "");
        assertShows(out, "must input material: " + mustInput, syncFlag + ": issyn");
    }

    @Test
    void statusTabFollowsLogisticsStatus() {
        // Logistics status B selects the btab page of status_tabap.
        assertShows(order("logstatus:'B',", "", ""), "tab status_tabap: btab");
    }

    @Test
    void supplierGroupFollowsBusinessPartner() {
        // Choosing partner 9 fills supgroup through supplier 5, which links that partner to group
        // 3.
        assertHas(order("", "", "{set:'bizpartner',value:9}"), "data", "bizpartner=#9 BP9", "supgroup=#3 G3");
    }

    @Test
    void draftShipmentsAskFirstThenOpen() {
        // Unsubmitted shipment FH-1 references order row 11. The operation is therefore cancelled
        // behind a modal, and closing it with 'enter' opens shipment 501 in a new tab.
        String out = order("", "pur_saloutstock:[{id:501,billno:'FH-1',billstatus:'A',materialentry:[{poentryid:11}]}],",
                "{operate:'proxysuppush'},{closed:'orderPushEdit',data:'enter'}");
        assertShows(out, "form shown: pur_draftbillconfirm (Modal) {param=orderPush, message=订单已有未提交的发货单：FH-1，请先处理这些发货单。}\n"
                + "operation proxysuppush: cancelled", "form shown: pur_saloutstock (MainNewTabPage) pk=501");
    }

    @Test
    void unauditedOrderCannotShip() {
        String out = order("billstatus:'B',", "", "{operate:'proxysuppush'}");
        assertShows(out, "tip: 订单“PO-1”未审核，不能发货。\noperation proxysuppush: cancelled");
    }

    @Test
    void pendingCollaborationOrderIsConfirmedFirst() {
        // A collaboration order awaiting confirmation (cfmstatus A) is confirmed to B and shipping
        // goes ahead. Row 2 only gets a tip because its 5 of 5 are already shipped.
        String out = order("", "scp_order:[{id:1,billno:'PO-1',billstatus:'C',cfmstatus:'A'}],", "{operate:'proxysuppush'}");
        assertShows(out, "tip: 订单“PO-1”第2行已全部发货，不再发货。\noperation proxysuppush: success");
        assertTrue(Store.get("scp_order", 1L).getString("cfmstatus").equals("B"), out);
        // An unaudited collaboration order cannot be confirmed, so the operation is cancelled.
        String refused = order("", "scp_order:[{id:1,billno:'PO-1',billstatus:'A',cfmstatus:'E'}],", "{operate:'proxysuppush'}");
        assertShows(refused, "tip: 订单未审核，不能确认。", "operation proxysuppush: cancelled");
    }

    @Test
    void fullyShippedOrderCannotShip() {
        // A row received in full (10 of 10) blocks the whole order, and no per-row tip is shown.
        String out = Runs.run("{form:'pur_order',pk:1,data:{pur_order:[{id:1,billno:'PO-1',billstatus:'C',"
                + "materialentry:[{id:11,qty:10,sumreceiptqty:10}]}]},steps:[{operate:'proxysuppush'}]}");
        assertShows(out, "tip: 订单已全部发货或者收货，不能再进行“发货”操作。\noperation proxysuppush: cancelled");
        assertFalse(out.contains("不再发货"), out);
    }
}
