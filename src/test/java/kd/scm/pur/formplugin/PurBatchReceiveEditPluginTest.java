package kd.scm.pur.formplugin;

import static kd.bos.host.Runs.assertHas;
import static kd.bos.host.Runs.assertShows;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

import kd.bos.host.FormRunner;

class PurBatchReceiveEditPluginTest {
    static final String BASE = "bos_org:[{id:100,number:'O1',name:'组织一'}],"
            + "bd_supplier:[{id:5,number:'S1',name:'供应商甲'},{id:6,number:'S2',name:'供应商乙'}],"
            + "bd_material:[{id:11,number:'M1',name:'螺丝'},{id:12,number:'M2',name:'螺母'}],"
            + "pur_order:[{id:500,billno:'PO-1',billstatus:'C',materialentry:[{id:501,poentryid:'501',entrystatus:'A',basicqty:100},"
            + "{id:502,poentryid:'502',entrystatus:'A',basicqty:50}]}],";
    static final String LINE = "entrystatus:'A',entrypurorg:100,pobillid:'500',pobillno:'PO-1',";
    static final String DELIVERIES = "pur_saloutstock:[{id:1001,billno:'DO-1',billstatus:'C',org:100,supplier:5,delidate:'2024-05-01',materialentry:["
            + "{id:2001,material:11,qty:10,poentryid:'501'," + LINE + "},{id:2003,material:12,qty:4,poentryid:'502'," + LINE + "}]},"
            + "{id:1002,billno:'DO-2',billstatus:'C',org:100,supplier:6,delidate:'2024-05-02',materialentry:["
            + "{id:2002,material:12,qty:5,sumreceiptqty:2,poentryid:'502'," + LINE + "}]}],";

    /** Opens the page on the base data plus extra data, with show parameters and steps. */
    static String page(String data, String params, String steps) {
        return FormRunner.run("{form:'pur_batchreceive',now:'2024-05-10',params:{" + params + "},data:{" + BASE + data
                + "},steps:[" + steps + "]}");
    }

    static String page(String steps) {
        return page(DELIVERIES, "", steps);
    }

    @Test
    void openLoadsDeliveriesBySupplier() {
        String out = page("");
        assertShows(out, "tree treeviewap: 0 全部, 5 供应商甲, 6 供应商乙", "hidden: bar_to_cq_instock, bartocqreceipt", "hidden: lot1");
        assertHas(out, "head_entryentity[1]", "billno=DO-2", "billid=1002", "supplier=#6 S2");
        assertHas(out, "all_entryentity[2]", "entryid4=2002", "receiveqty4=3", "billno4=DO-2");
    }

    @Test
    void openWithNothingToReceiveTellsSo() {
        assertShows(page("", "", ""), "tip: 对不起，暂无相关数据。");
    }

    @Test
    void headRowClickShowsItsLinesAndTotals() {
        String out = page("{rowclick:'head_entryentity',row:0}");
        assertHas(out, "detail_entryentity[1]", "entryid1=2003", "receiveqty1=4", "materialnametext1=螺母");
        assertHas(out, "sum_matentryentity[0]", "groupkey2=110", "qty2=10", "receiveqty2=10");
        assertFalse(out.contains("detail_entryentity[2]"), out);
    }

    @Test
    void receivingQuantityIsCappedAndMovesTheTotal() {
        String out = page("{rowclick:'head_entryentity',row:0},{set:'receiveqty1',row:0,value:12},{set:'receiveqty1',row:0,value:6}");
        assertShows(out, "message: 第1行：收货数量不允许大于发货数量。");
        assertHas(out, "sum_matentryentity[0]", "receiveqty2=6");
    }
}
