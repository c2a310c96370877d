/*
 * Opens the pur_logquery form at a fixed clock with one set of collaboration orders, shipments and
 * receipts, then checks the bill list and parcel tracking. The query helper merges the opener
 * params and any extra data before BILLS and replays UI steps. The tests cover the default date
 * range and listing, narrowing by start date, user org and opener bill ids, and row clicks that
 * look up a waybill in kd100_parcel.
 */
package kd.scm.pur.formplugin;

import static kd.bos.host.Runs.assertHas;
import static kd.bos.host.Runs.assertShows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

import kd.bos.host.Runs;

class PurLogisticsInfoQueryPluginTest {
    /**
     * PO-9 is in status A while the other bills are C. Receipt SH-1 belongs to org 101, and FH-1
     * carries waybill SF1 with the phone that kd100_parcel expects.
     */
    static final String BILLS = "bos_org:[{id:100},{id:101}],bd_supplier:[{id:5,number:'S5'}],bd_expresscompany:[{id:1,number:'shunfeng'}],"
            + "pbd_apiconfig:[{type:'KD100',enable:true,url:'http://localhost/kuaidi100'}],"
            + "kd100_parcel:[{com:'shunfeng',num:'SF1',phone:'138',traces:'已揽收|运输中'}],"
            + "scp_order:[{id:1,billno:'PO-1',billstatus:'C',org:100,supplier:5,biztime:'2024-05-20'},{id:9,billno:'PO-9',billstatus:'A',org:100,biztime:'2024-05-20'}],"
            + "scp_saloutstock:[{id:2,billno:'FH-1',billstatus:'C',org:100,biztime:'2024-05-25',logbillno:'SF1',logsupplier:1,recphone:'138',recaddress:'上海'},"
            + "{id:3,billno:'FH-0',billstatus:'C',org:100,biztime:'2024-04-20'}],botp_link:[{source:'scp_order',sid:1,target:'scp_saloutstock',tid:3}],"
            + "scp_receive:[{id:4,billno:'SH-1',billstatus:'C',org:101,biztime:'2024-06-01 15:00:00'}]";

    static String query(String params, String more, String steps) {
        return Runs.run("{form:'pur_logquery',now:'2024-06-01 10:00:00',params:{" + params + "},data:{" + more + BILLS + "},steps:[" + steps + "]}");
    }

    @Test
    void opensWithLastMonthAndQueries() {
        // With no criteria the range starts on the first day of the previous month and ends today.
        // SH-1 is still listed even though its time of day is later than now.
        String out = query("", "", "");
        assertHas(out, "data", "flog_startdate=2024-05-01", "flog_enddate=2024-06-01");
        assertHas(out, "entryentity[0]", "billtype=协同订单", "billno=PO-1");
        assertHas(out, "entryentity[1]", "billno=FH-0");
        assertHas(out, "entryentity[2]", "billno=FH-1");
        assertHas(out, "entryentity[3]", "billno=SH-1");
        // The status A order PO-9 must not be listed.
        assertFalse(out.contains("PO-9"), out);
    }

    @Test
    void queryFollowsCriteriaOrgsAndOpenerBills() {
        // Moving the start date past PO-1 and FH-0 leaves FH-1. The perm_userorg row grants only
        // org 100, which drops SH-1.
        String out = query("", "perm_userorg:[{user:1,org:100}],", "{set:'flog_startdate',value:'2024-05-21'},{click:'bar_querystart'}");
        assertEquals("entryentity[0]: seq=1, billtype=协同发货单, logbillno=SF1, recaddress=上海, billstatus=C, billid=2, recphone=138, billno=FH-1, biztime=2024-05-25, logsupplier=#1 shunfeng",
                Runs.last(out, "entryentity[0]"), out);
        // Only the output after the last step prompt is searched, so earlier listings don't count.
        assertFalse(out.substring(out.lastIndexOf("> ")).contains("entryentity[1]"), out);
        // Bill ids passed by the opener in pkidcoll must bring receipt 4 into the list.
        assertShows(query("pkidcoll:['4']", "", ""), "billno=SH-1");
        // A start date after the end date finds nothing and shows the retry message.
        assertShows(query("", "", "{set:'flog_startdate',value:'2024-06-02'},{click:'bar_querystart'}"),
                "message: 没有查询到数据，重新输入查询条件。");
    }

    @Test
    void rowClickTracksTheParcel() {
        // Row 2 is FH-1. Its traces are split on '|' into the first log rows, and a closing row
        // shows the expected delivery to its recaddress.
        String out = query("", "", "{rowclick:'entryentity',row:2}");
        assertHas(out, "logentry[0]", "logcontext=已揽收");
        assertHas(out, "logentry[2]", "logcontext=预计送达：上海");
        // The edited phone 139 no longer matches the parcel's 138, so tracking is refused. The
        // click on PO-1, which has no waybill, adds no log rows either.
        String refused = query("", "", "{set:'recphone',row:2,value:'139'},{rowclick:'entryentity',row:2},{rowclick:'entryentity',row:0}");
        assertShows(refused, "tip: 该单号需提供正确的收件人电话。");
        assertFalse(refused.contains("logentry"), refused);
    }
}
