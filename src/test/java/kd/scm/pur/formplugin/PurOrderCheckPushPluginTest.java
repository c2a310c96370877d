/*
 * Runs the pur_ordercheck_push dialog, which turns order check bill 900 into a pur_check bill
 * under a chosen conversion rule. The run helper appends the caller's params and steps to fixed
 * rule rows and a check bill with two entries. The tests cover how the dialog shows its counts and
 * default rule, the checks made before the confirmation question, and both outcomes after it. On
 * Yes the new bill and the write-back to bill 900 are checked. Cancel and a failed conversion must
 * leave no bill.
 */
package kd.scm.pur.formplugin;

import static kd.bos.host.Runs.assertHas;
import static kd.bos.host.Runs.assertShows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Runs;
import kd.bos.host.Store;

class PurOrderCheckPushPluginTest {
    /**
     * billlist names check bill 900 as the source. The amount and date params are only echoed into
     * the dialog's data.
     */
    static final String PARAMS = "ordernum:2,supnum:1,orgnum:1,orderamt:300,settleamt:280,saloutamt:250,datefrom:'2024-04-01',dateto:'2024-04-30',billlist:[900]";

    static String run(String params, String steps) {
        // oc_check is the rule expected to be preselected. oc_check_old is used to force a failed
        // conversion.
        return Runs.run("{form:'pur_ordercheck_push',params:{" + params + "},data:{botp_crrule:[{id:'oc_check_amount',name:'按金额'},{id:'oc_check',name:'订单对账'},"
                + "{id:'oc_check_old',name:'旧规则'}],pur_ordercheck:[{id:900,billno:'OC-1',entryentity:[{id:901,poentryid:501,qty:10,taxamount:113,status:'A'},"
                + "{id:902,poentryid:502,qty:5,taxamount:56.5,status:'A'}]}]},steps:[" + steps + "]}");
    }

    @Test
    void dialogShowsTheCountsAndTheDefaultRule() {
        assertHas(run(PARAMS + ",sup_currnum:1,sup_orgnum:0", ""), "data", "saloutamt=250", "settleamt=280", "sup_currnum=1",
                "datefrom=2024-04-01", "rule=#oc_check 订单对账");
        // Params that are not given stay out of the data, so only ordernum shows.
        assertEquals("data: ordernum=2", Runs.last(run("ordernum:2", ""), "data"));
    }

    /**
     * With both counts at 0 there is nothing to check. A cleared rule is refused before the
     * question is asked. A non-zero sup_orgnum alone is enough to reach the confirmation.
     */
    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
        "sup_currnum:0,sup_orgnum:0|''|error: Sorry，没有符合条件的订单，不需要生成对账单。",
        "sup_currnum:1,sup_orgnum:0|{set:'rule',value:null},|error: 请选择一条生成规则，否则无法生成对账单。",
        "sup_currnum:0,sup_orgnum:1|''|confirm ConfirmCallBack: 按规则“订单对账”生成对账单，是否继续？"})
    void confirmChecksBeforeAsking(String counts, String steps, String shown) {
        assertShows(run(PARAMS + "," + counts, steps + "{click:'btn_confirm'}"), shown);
    }

    @Test
    void yesGeneratesAuditsAndWritesBack() {
        // The remark set before confirming is expected on the generated bill.
        String out = run(PARAMS + ",sup_currnum:1,sup_orgnum:1", "{set:'remark',value:'四月'},{click:'btn_confirm'},{confirm:'ConfirmCallBack',result:'Yes'}");
        assertShows(out, "message: 已顺利生成1张对账单。 | 单据编号：DZ-0001", "form closed");
        DynamicObject bill = Store.all("pur_check").get(0);
        // The new bill is expected in status C with origin 2, the remark and the start date. It
        // should have one row per source entry, 901 and 902, each recorded as srcentryid.
        assertEquals("C 2 四月 2024-04-01 2 [901, 902]", bill.getString("billstatus") + " " + bill.getString("origin") + " " + bill.getString("remark") + " "
                + bill.getDate("datefrom").toString() + " " + bill.getDynamicObjectCollection("materialentry").size() + " "
                + bill.getDynamicObjectCollection("materialentry").stream().map(r -> r.getString("srcentryid")).toList());
        // After generation, both source entries go from status A to D.
        assertEquals("[D, D]", Store.get("pur_ordercheck", 900L).getDynamicObjectCollection("entryentity").stream().map(r -> r.getString("status")).toList().toString());
    }

    @Test
    void cancelOrAFailedConversionMakesNoBill() {
        // Answering Cancel keeps the dialog open.
        assertFalse(run(PARAMS + ",sup_currnum:1,sup_orgnum:1", "{click:'btn_confirm'},{confirm:'ConfirmCallBack',result:'Cancel'}").contains("form closed"));
        String out = run(PARAMS + ",sup_currnum:1,sup_orgnum:1", "{set:'rule',value:'oc_check_old'},{click:'btn_confirm'},{confirm:'ConfirmCallBack',result:'Yes'}");
        // A failed conversion still closes the dialog, reports an empty detail list and stores no
        // pur_check.
        assertShows(out, "message: 生成对账单失败，请看详情。 | []", "form closed");
        assertEquals(0, Store.all("pur_check").size());
    }
}
