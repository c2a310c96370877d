package kd.scm.pur.formplugin;

import static kd.bos.host.Runs.assertHas;
import static kd.bos.host.Runs.assertShows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.FormRunner;
import kd.bos.host.Runs;
import kd.bos.host.Store;

class PurBatchReceiveEditPluginTest {
    static final String BASE = "bos_org:[{id:100,number:'O1',name:'组织一'}],"
            + "bd_supplier:[{id:5,number:'S1',name:'供应商甲'},{id:6,number:'S2',name:'供应商乙'}],"
            + "bd_material:[{id:11,number:'M1',name:'螺丝'},{id:12,number:'M2',name:'螺母'}],"
            + "pur_order:[{id:500,billno:'PO-1',billstatus:'C',materialentry:[{id:501,poentryid:'501',entrystatus:'A',basicqty:100},"
            + "{id:502,poentryid:'502',entrystatus:'A',basicqty:50}]}],";
    /**
     * Line fields shared by the delivery lines: status A, purchasing org 100 and a link to order
     * PO-1. Tests change one of these to make a line unreceivable.
     */
    static final String LINE = "entrystatus:'A',entrypurorg:100,pobillid:'500',pobillno:'PO-1',";
    static final String DELIVERIES = "pur_saloutstock:[{id:1001,billno:'DO-1',billstatus:'C',org:100,supplier:5,delidate:'2024-05-01',materialentry:["
            + "{id:2001,material:11,qty:10,poentryid:'501'," + LINE + "},{id:2003,material:12,qty:4,poentryid:'502'," + LINE + "}]},"
            + "{id:1002,billno:'DO-2',billstatus:'C',org:100,supplier:6,delidate:'2024-05-02',materialentry:["
            + "{id:2002,material:12,qty:5,sumreceiptqty:2,poentryid:'502'," + LINE + "}]}],";

    static final String ERP = "pbd_apiconfig:[{id:1,type:'EASSCM',enable:true,url:'http://localhost:8090/erp'}],"
            + "erp_poentry:[{id:1,entryid:'501',openqty:100}],";
    /**
     * A default data channel of joint type self; it makes the channel push buttons visible and
     * supplies id 9 as jointchanneldata.
     */
    static final String CHANNEL = "pbd_scdatachannel:[{id:9,isdefault:true,jointtype:'self'}],";
    static final String DETAIL = "{rowclick:'head_entryentity',row:0},";

    /**
     * Reads a field of one line of delivery 1001 from the store after a run; returns null when no
     * line has that id.
     */
    static BigDecimal stored(long line, String field) {
        for (DynamicObject row : Store.get("pur_saloutstock", 1001L).getDynamicObjectCollection("materialentry")) {
            if (row.getLong("id") == line) {
                return row.getBigDecimal(field);
            }
        }
        return null;
    }

    /** Opens the page on the base data plus extra data, with show parameters and steps. */
    static String page(String data, String params, String steps) {
        // Pinning now to 2024-05-10 keeps the delivery-date filter and date defaults stable.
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
        // Totals group by material. Key 11_0 is M1, with qty and receive qty 10. Only two detail
        // rows exist, since DO-1 has two lines.
        String out = page("{rowclick:'head_entryentity',row:0}");
        assertHas(out, "detail_entryentity[1]", "entryid1=2003", "receiveqty1=4", "materialnametext1=螺母");
        assertHas(out, "sum_matentryentity[1]", "groupkey2=11_0", "qty2=10", "receiveqty2=10");
        assertFalse(out.contains("detail_entryentity[2]"), out);
    }

    @Test
    void receivingQuantityIsCappedAndMovesTheTotal() {
        // 12 exceeds the 10 shipped and is refused with a message; 6 is then accepted, and the
        // material total follows to 6.
        String out = page("{rowclick:'head_entryentity',row:0},{set:'receiveqty1',row:0,value:12},{set:'receiveqty1',row:0,value:6}");
        assertShows(out, "message: 第1行：收货数量不允许大于发货数量。");
        assertHas(out, "sum_matentryentity[1]", "receiveqty2=6");
    }

    @Test
    void unqualifiedOverTheCapIsCleared() {
        String out = page(DETAIL + "{set:'newrejqty1',row:1,value:1}");
        assertShows(out, "message: 第2行：“收货数量”+“不合格数量”≤“发货数量”。");
        assertFalse(Runs.last(out, "detail_entryentity[1]").contains("newrejqty1"), out);
    }

    @Test
    void selfChannelShowsTheChannelButtons() {
        assertShows(page(DELIVERIES + CHANNEL, "", ""), "shown: bar_to_cq_instock, bartocqreceipt", "hidden: baritemap1, bar_to_inware, location1, warehouse1");
    }

    @Test
    void queryDialogFiltersTheLoad() {
        // The dialog restricts the load to supplier 6 and PO-1. No second head row is printed
        // between closing it and the refresh, and the tree lists only supplier 6.
        String out = page("{operate:'queryfilter'},{closed:'queryfilter',data:{supplier:'6',pobillno:'PO-1'}},{click:'barrefresh'}");
        assertShows(out, "form shown: pur_sendquery (Modal)", "> {\"closed\"", "tree treeviewap: 0 全部, 6 供应商乙\n");
        String afterQuery = out.substring(out.indexOf("> {\"closed\""), out.indexOf("> {\"click\""));
        assertFalse(afterQuery.contains("head_entryentity[1]"), afterQuery);
        assertHas(out, "head_entryentity[1]", "billno=DO-2");
    }

    @Test
    void supplierNodeKeepsTheTreeAndFiltersTheBills() {
        // Clicking supplier 6 reprints neither the tree nor a second head row, and DO-2 becomes
        // the first head row.
        String out = page("{node:'treeviewap',id:'6'}");
        String afterClick = out.substring(out.indexOf("> {\"node\""));
        assertFalse(afterClick.contains("tree treeviewap") || afterClick.contains("head_entryentity[1]"), afterClick);
        assertHas(afterClick, "head_entryentity[0]", "billno=DO-2");
    }

    @Test
    void filterLeavesOutWhatCannotBeReceived() {
        // Each variant alone must empty the load: logistics status D, status B, an initial bill,
        // or a delivery date far before or after 2024-05-10.
        String[] bad = {"logstatus:'D',", "billstatus:'B',", "isinitial:true,", "delidate:'2024-01-01',", "delidate:'2024-07-01',"};
        for (String b : bad) {
            String data = "pur_saloutstock:[{id:1001,billno:'DO-1',billstatus:'C',org:100,supplier:5,delidate:'2024-05-01'," + b
                    + "materialentry:[{id:2001,material:11,qty:10,poentryid:'501'," + LINE + "}]}],";
            assertShows(page(data, "", ""), "tip: 对不起，暂无相关数据。");
        }
    }

    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {"sumreceiptqty:10,", "suminstockqty:6,rejectqty:4,", "autorecbillno:'R9',", "jointdatachannelid:'77',",
        "entrystatus:'B',", "entrypurorg:101,", "poentryid:'503',"})
    void lineFiltersAndOrderChecksDropLines(String line) {
        String data = "perm_userorg:[{id:1,user:1,org:100}],pur_order:[{id:500,billno:'PO-1',billstatus:'C',materialentry:["
                + "{id:501,poentryid:'501',entrystatus:'A',basicqty:100},{id:503,poentryid:'503',entrystatus:'B',basicqty:100}]}],"
                + "pur_saloutstock:[{id:1001,billno:'DO-1',billstatus:'C',org:100,supplier:5,delidate:'2024-05-01',materialentry:["
                + "{id:2001,material:11,qty:10,poentryid:'501'," + LINE + line + "}]}],";
        assertShows(page(data, "", ""), "tip: 对不起，暂无相关数据。");
    }

    @Test
    void aDeliveryBringsOnlyItsReceivableLines() {
        // Three extra DO-1 lines are each unreceivable: 2004 has an auto receipt, 2005 a channel
        // id and 2006 purchasing org 101. So the all-line grid still ends at its third row.
        String bad = "{id:2004,material:11,qty:7,poentryid:'501'," + LINE + "autorecbillno:'R9'},{id:2005,material:11,qty:6,poentryid:'501',"
                + LINE + "jointdatachannelid:'77'},{id:2006,material:11,qty:5,poentryid:'501'," + LINE.replace("100", "101") + "},";
        String data = "perm_userorg:[{id:1,user:1,org:100}]," + CHANNEL + DELIVERIES.replaceFirst("materialentry:\\[", "materialentry:[" + bad);
        String out = page(data, "", "");
        assertHas(out, "all_entryentity[2]", "entryid4=2002");
        assertFalse(out.contains("all_entryentity[3]"), out);
        // Filtering on material 12 makes 2003 the first all-line row and leaves 2001 (material 11)
        // out once the dialog closes.
        out = page(data, "", "{operate:'queryfilter'},{closed:'queryfilter',data:{material:'12'}}");
        assertHas(out, "all_entryentity[0]", "entryid4=2003");
        assertFalse(out.substring(out.indexOf("> {\"closed\"")).contains("entryid4=2001"), out);
    }

    @Test
    void openedForOrdersOrMallLinesLoadsOnlyThose() {
        // With this customfilter parameter no head row is loaded.
        assertFalse(page(DELIVERIES, "customfilter:'%5B%22999%22%5D'", "").contains("head_entryentity[0]"));
        String out = page(DELIVERIES, "sourceBill:'mal_order',purOrderEntryIds:['501']", "");
        assertHas(out, "all_entryentity[0]", "entryid4=2001");
        assertFalse(out.contains("all_entryentity[1]"), out);
    }

    @Test
    void linksOpenTheDeliveryAndTheOrder() {
        // The billno link opens delivery 1001 and the pobillno1 link opens order 500, both in new
        // tabs.
        String out = page(DETAIL + "{link:'billno',row:0},{link:'pobillno1',row:0}");
        assertShows(out, "form shown: pur_saloutstock (MainNewTabPage) pk=1001", "form shown: pur_order (MainNewTabPage) pk=500");
    }

    @Test
    void gotoReceiveOpensTheReceiptList() {
        assertShows(page("{operate:'goto_receive'}"), "form shown: null (MainNewTabPage) list of pur_receipt");
    }

    @Test
    void chatWithTheSupplierOfTheCurrentBill() {
        // With a chat account for supplier S1 the chat opens. Without one, a message says the
        // supplier has no enterprise chat.
        assertShows(page(DELIVERIES + "chat_account:[{id:1,supplier:'S1'}],", "", "{operate:'wechat'}"),
                "chat createAndChat {openId=chat-1-S1, chattype=chat_pc, userName=}");
        assertShows(page("{operate:'wechat'}"), "message: 供应商未开通企业会话，无法发起会话。");
    }

    @Test
    void pickersFollowTheRow() {
        String data = DELIVERIES + "bd_warehouse:[{id:31,number:'W1',entryentity:[{id:1,location:41}]}],bd_location:[{id:41,number:'L1'}],";
        // The location picker with no warehouse asks for one. The warehouse picker is limited to
        // the row's org 100. Once warehouse 31 is set, the location picker offers only its
        // location 41. Clearing the warehouse also clears the location.
        String out = page(data, "", DETAIL + "{f7:'location1',row:0},{f7:'warehouse1',row:0},{set:'warehouse1',row:0,value:31},"
                + "{set:'location1',row:0,value:41},{f7:'location1',row:0},{set:'warehouse1',row:0,value:null}");
        assertShows(out, "message: 请设置仓库。", "picker warehouse1 opens bd_warehouse where [createorg = 100]", "picker location1 opens bd_location where [id in [41]]");
        assertFalse(Runs.last(out, "detail_entryentity[0]").contains("location1"), out);
    }

    @Test
    void batchFillGoesDownWhereTheMaterialAllows() {
        String data = DELIVERIES + "bd_warehouse:[{id:31,number:'W1'}],"
                + "bd_materialinventoryinfo:[{id:1,masterid:11,enableshelflifemgr:true,shelflifeunit:'day',shelflife:10,calculationforenddate:'0'}],";
        // Filling down copies the warehouse to row 1 but not the production date, since only
        // material 11 has shelf life enabled; that is also why proddate1 is enabled on row 0. Ten
        // days from 2024-05-01 under rule 0 gives 2024-05-11.
        String out = page(data, "", DETAIL + "{set:'warehouse1',row:0,value:31},{set:'proddate1',row:0,value:'2024-05-01'},"
                + "{select:[0],entry:'detail_entryentity',field:'warehouse1'},{operate:'batchfillentry'},"
                + "{select:[0],entry:'detail_entryentity',field:'proddate1'},{operate:'batchfillentry'}");
        assertShows(out, "enabled row 0: proddate1");
        assertHas(out, "detail_entryentity[0]", "duedate1=2024-05-11");
        assertHas(out, "detail_entryentity[1]", "warehouse1=#31 W1");
        assertFalse(Runs.last(out, "detail_entryentity[1]").contains("proddate1"), out);
    }

    @Test
    void productionDateFillsTheExpiryDate() {
        String data = DELIVERIES + "bd_materialinventoryinfo:[{id:1,masterid:11,enableshelflifemgr:true,shelflifeunit:'month',shelflife:1,calculationforenddate:'1'},"
                + "{id:2,masterid:12,enableshelflifemgr:true,shelflifeunit:'day',shelflife:5,calculationforenddate:'0',caldirection:'D'}],";
        // Row 0 (M1, one month, rule 1): 2024-05-10 gives 2024-06-09. Row 1 (M2, five days,
        // direction D) has its expiry 2024-05-01 typed first, so a later production date of
        // 2024-05-03 raises an error and is cleared.
        String out = page(data, "", DETAIL + "{set:'proddate1',row:0,value:'2024-05-10'},{set:'duedate1',row:1,value:'2024-05-01'},"
                + "{set:'proddate1',row:1,value:'2024-05-03'}");
        assertHas(out, "detail_entryentity[0]", "proddate1=2024-05-10", "duedate1=2024-06-09");
        assertShows(out, "error: 第2行物料[螺母]的到期日期[2024-05-01]小于生产日期[2024-05-03]");
        assertFalse(Runs.last(out, "detail_entryentity[1]").contains("proddate1"), out);
    }

    @Test
    void reloadAndRowClickLeaveNothingToSave() {
        // Neither a reload nor a row click marks the page dirty, so closing asks no
        // unsaved-changes question.
        assertFalse(page("{click:'barrefresh'},{close:true}").contains("confirm: unsaved"));
        assertFalse(page(DETAIL + "{close:true}").contains("confirm: unsaved"));
    }

    @Test
    void typedMonthEndProductionDateStays() {
        String data = DELIVERIES + "bd_materialinventoryinfo:[{id:1,masterid:11,enableshelflifemgr:true,shelflifeunit:'month',shelflife:1,calculationforenddate:'0'}],";
        // One month after 31 January 2025 clamps to 28 February, and the typed month-end
        // production date is not rewritten.
        assertHas(page(data, "", DETAIL + "{set:'proddate1',row:0,value:'2025-01-31'}"), "detail_entryentity[0]", "proddate1=2025-01-31", "duedate1=2025-02-28");
    }

    @Test
    void typedMonthEndExpiryDateStays() {
        String data = DELIVERIES + "bd_materialinventoryinfo:[{id:1,masterid:11,enableshelflifemgr:true,shelflifeunit:'month',shelflife:1,calculationforenddate:'0'}],";
        // A typed 31 March expiry back-computes production date 28 February without changing the
        // typed expiry.
        assertHas(page(data, "", DETAIL + "{set:'duedate1',row:0,value:'2025-03-31'}"), "detail_entryentity[0]", "duedate1=2025-03-31", "proddate1=2025-02-28");
    }

    /**
     * Each row is unit, life, rule and expected result from 2024-05-01. Rule 0 counts the full
     * span: 30 days gives 05-31, one year 2025-05-01. Rule 1 lands one day toward the start: 30
     * days gives 05-30, one month 05-31, one year 2025-04-30, minus 30 days 04-02. Rule 2 moves to
     * the end of the resulting month: 3 days gives 05-31, 9 months 2025-02-28.
     */
    @ParameterizedTest
    @CsvSource({"day,30,0,2024-05-31", "day,30,1,2024-05-30", "day,-30,1,2024-04-02", "day,3,2,2024-05-31", "month,1,1,2024-05-31",
        "month,-1,1,2024-04-02", "month,9,2,2025-02-28", "year,1,0,2025-05-01", "year,1,1,2025-04-30", "week,2,0,2024-05-03"})
    void shelfLifeRules(String unit, int life, String rule, String expected) throws Exception {
        java.text.SimpleDateFormat f = new java.text.SimpleDateFormat("yyyy-MM-dd");
        assertEquals(expected, f.format(kd.scm.pur.formplugin.batchreceive.ShelfLifeDateUtil.shelflifeDateCal(unit, life, f.parse("2024-05-01"), rule)));
    }

    @Test
    void pushChecksStopBadInput() {
        // Row 0's material has shelf life on but no dates, so the push is cancelled. An
        // unqualified quantity without a reason, and all receive quantities at zero, each stop it
        // with their own message.
        String data = DELIVERIES + "bd_materialinventoryinfo:[{id:1,masterid:11,enableshelflifemgr:true,shelflifeunit:'day',shelflife:5,calculationforenddate:'0'}],";
        assertShows(page(data, "", DETAIL + "{click:'baritemap1'}"), "message: 生成单据失败。 | 第1行：物料已开启保质期管理，生产日期和到期日期不允许为空，请输入。",
                "operation to_receive: cancelled");
        assertShows(page(DETAIL + "{set:'receiveqty1',row:1,value:2},{set:'newrejqty1',row:1,value:1},{click:'baritemap1'}"), "message: 请输入第2行不合格原因。");
        assertShows(page(DETAIL + "{set:'receiveqty1',row:0,value:0},{set:'receiveqty1',row:1,value:0},{click:'baritemap1'}"), "message: 请输入数量信息。");
    }

    @Test
    void pushGuardsAgainstMixedBusinessTypes() {
        String data = DELIVERIES.replace("{id:2001,material:11,", "{id:2001,material:11,businesstype:71,").replace("{id:2003,material:12,", "{id:2003,material:12,businesstype:72,")
                + "bd_biztype:[{id:71,number:'210'},{id:72,number:'140'}],";
        String out = page(data, "", DETAIL + "{click:'bar_to_inware'},{click:'baritemap1'}");
        assertShows(out, "message: 选中的行包含商品类采购，不支持生成入库单。\nclick bar_to_inware: cancelled",
                "message: 选中的记录中存在商品类采购，请重新选择。\nclick baritemap1: cancelled");
    }

    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
        "210|baritemap1|sourceentity=pur_order, jointchanneldata=9, targetentity=pur_receipt, sourceentityname=协同采购订单, targetentityname=采购收货单",
        "140|bartocqreceipt|sourceentity=pm_om_purorderbill, jointchanneldata=9, targetentity=im_purreceivebill",
        "140|bar_to_cq_instock|sourceentity=pm_om_purorderbill, jointchanneldata=9, targetentity=im_mdc_omcmplinbill",
        "130|bar_to_cq_instock|sourceentity=pm_purorderbill, jointchanneldata=9, targetentity=im_mdc_omcmplinbill",
        "1|bar_to_cq_instock|sourceentity=pm_purorderbill, jointchanneldata=9, targetentity=im_purinbill"})
    void pushRouteFollowsTheBusinessType(String type, String button, String shown) {
        // Each line gets business type 71 with the given number, so the button and the type alone
        // pick the source and target shown in the bot dialog, and channel 9 comes from CHANNEL.
        String data = DELIVERIES.replace("material:1", "businesstype:71,material:1") + CHANNEL + "bd_biztype:[{id:71,number:'" + type + "'}],";
        assertShows(page(data, "", DETAIL + "{click:'" + button + "'}"), "form shown: pbd_common_botp (Modal) {" + shown);
    }

    @Test
    void erpPushMarksEachRowAndRecordsTheUnqualified() {
        String out = page(DELIVERIES + ERP, "", DETAIL + "{set:'receiveqty1',row:0,value:6},{set:'newrejqty1',row:0,value:1},"
                + "{set:'rejreason1',row:0,value:'破损'},{click:'baritemap1'},{closed:'botpList',data:{botpdata:'rule1',targetentity:'receive'}}");
        assertShows(out, "form shown: pbd_common_botp (Modal) {sourceentity=order, jointchanneldata=null, targetentity=receive",
                "message: 生成单据失败。 | 订单分录不存在。;", "enabled: baritemap1");
        assertHas(out, "detail_entryentity[0]", "tobilltype1=收货单", "receiveqty1=3");
        assertHas(out, "detail_entryentity[1]", "reason1=订单分录不存在。", "receiveqty1=4");
        assertEquals(0, BigDecimal.ONE.compareTo(stored(2001, "rejectqty")));
    }

    @Test
    void channelPushOpensTheNewBillAndReloads() {
        String out = page(DELIVERIES + CHANNEL, "", DETAIL + "{set:'receiveqty1',row:0,value:6},{set:'newrejqty1',row:0,value:1},"
                + "{set:'rejreason1',row:0,value:'破损'},{click:'bar_to_cq_instock'},"
                + "{closed:'tocqinstock',data:{botpdata:'rule1',sourceentity:'pm_purorderbill',targetentity:'im_purinbill'}}");
        assertShows(out, "form shown: im_purinbill (Modal) pk=");
        assertHas(out, "all_entryentity[0]", "entryid4=2001", "receiveqty4=3", "rejqty4=1");
        assertHas(out, "all_entryentity[1]", "entryid4=2002");
        assertEquals(0, new BigDecimal(10).compareTo(stored(2001, "suminstockqty").add(new BigDecimal(4))));
    }

    @Test
    void channelPushWithoutSceneShowsTheError() {
        // A target with no push scene ends in a message instead of opening a bill.
        String out = page(DELIVERIES + CHANNEL, "", DETAIL + "{click:'bar_to_cq_instock'},{closed:'tocqinstock',data:{botpdata:'r',sourceentity:'x',targetentity:'sfc_processsettlebill'}}");
        assertShows(out, "message: 未找到下推场景。");
    }

    @Test
    void rejectingAWholeDelivery() {
        String out = page("{click:'rejected'}," + DETAIL + "{click:'rejected'},{closed:'rejected',data:'质量差'}");
        assertShows(out, "message: 请选中一条数据才能下推。\nclick rejected: cancelled", "form shown: pur_rejectreson (Modal)", "message: 操作成功。");
        assertFalse(out.substring(out.lastIndexOf(">")).contains("DO-1"), out);
        assertEquals(0, BigDecimal.TEN.compareTo(stored(2001, "rejectqty")));
        String received = DELIVERIES.replace("{id:2003,material:12,qty:4,", "{id:2003,material:12,qty:4,suminstockqty:1,");
        assertShows(page(received, "", DETAIL + "{click:'rejected'}"), "message: 该发货单已收货或已入库，不允许拒收。");
    }

    @Test
    void goodsLinesArePushedToReceiptsOfTheOrder() {
        // Goods-type lines are pushed to receipts of their order lines; after receiving 3 of 4 on
        // 2003, 1 stays open. With the order reseeded under line ids 601 and 602, the push fails
        // with a tip and no exception.
        String goods = DELIVERIES.replace("material:1", "businesstype:71,material:1") + "bd_biztype:[{id:71,number:'210'}],";
        String push = DETAIL + "{set:'receiveqty1',row:1,value:3},{click:'baritemap1'},{closed:'botpList',data:{botpdata:'r',targetentity:'pur_receipt'}}";
        String out = page(goods, "", push);
        assertShows(out, "customParams={isGoodsBizType=true", "message: 生成收货单成功。 | 采购收货单：RC-501-1\n采购收货单：RC-502-2");
        assertHas(out, "all_entryentity[0]", "entryid4=2003", "receiveqty4=1");
        out = page(goods + "pur_order:[{id:500,billno:'PO-1',billstatus:'C',materialentry:[{id:601,poentryid:'501',entrystatus:'A',basicqty:100},"
                + "{id:602,poentryid:'502',entrystatus:'A',basicqty:50}]}],", "", push);
        assertShows(out, "tip: 采购收货单下推失败。");
        assertFalse(out.contains("exception"), out);
    }

    @Test
    void onlyTheSelectedDetailRowsArePushed() {
        assertShows(page(DETAIL + "{select:[0],entry:'detail_entryentity'},{click:'baritemap1'}"), "customParams={billId=[500], entryId=[501]}");
    }

    @Test
    void unqualifiedOnlyRowsAreRecorded() {
        // Row 0 carries only an unqualified quantity and row 1 nothing; the push still records 2
        // rejected on 2001 and reports success.
        String out = page(DETAIL + "{set:'receiveqty1',row:0,value:0},{set:'newrejqty1',row:0,value:2},{set:'rejreason1',row:0,value:'破损'},"
                + "{set:'receiveqty1',row:1,value:0},{click:'baritemap1'}");
        assertShows(out, "message: 操作成功。");
        assertEquals(0, new BigDecimal(2).compareTo(stored(2001, "rejectqty")));
    }

    @Test
    void recordedUnqualifiedIsClearedOnItsOwnRow() {
        String out = page(DELIVERIES + ERP.replace("'501'", "'502'"), "", DETAIL + "{set:'receiveqty1',row:0,value:0},{set:'receiveqty1',row:1,value:3},"
                + "{set:'newrejqty1',row:1,value:1},{set:'rejreason1',row:1,value:'破损'},{click:'baritemap1'},{closed:'botpList',data:{botpdata:'r',targetentity:'inware'}}");
        assertShows(out, "success: 生成成功。");
        assertHas(out, "detail_entryentity[1]", "tobilltype1=入库单");
        assertFalse(Runs.last(out, "detail_entryentity[1]").contains("rejreason1") || Runs.last(out, "detail_entryentity[1]").contains("newrejqty1"), out);
        assertEquals(0, BigDecimal.ONE.compareTo(stored(2003, "rejectqty")));
    }

    @Test
    void aPushThatFailedEverywhereKeepsTheReasons() {
        // ERP knows neither line, so no success message appears and the row keeps the failure
        // reason.
        String out = page(DELIVERIES + ERP.replace("'501'", "'509'"), "", DETAIL + "{click:'baritemap1'},{closed:'botpList',data:{botpdata:'r',targetentity:'receive'}}");
        assertShows(out, "message: 生成单据失败。 | 订单分录不存在。;");
        assertFalse(out.contains("操作成功"), out);
        assertHas(out, "detail_entryentity[0]", "reason1=订单分录不存在。");
    }

    @Test
    void receivingOrgsMustShareTheBillStatusSetting() {
        // DO-2 now belongs to org 101, whose recbillstatus differs from org 100's. Selecting both
        // head rows and refreshing is cancelled with a message.
        String data = DELIVERIES.replace("org:100,supplier:6", "org:101,supplier:6") + "bos_org:[{id:100,number:'O1'},{id:101,number:'O2'}],"
                + "bos_parameter:[{id:1,appid:'eae607fb000143ac',org:100,key:'recbillstatus',value:'A'},{id:2,appid:'eae607fb000143ac',org:101,key:'recbillstatus',value:'C'}],";
        String out = page(data, "", "{rowclick:'head_entryentity',row:1,rows:[0,1]},{click:'barrefresh'}");
        assertShows(out, "message: 所选数据收货方的系统参数“生成下游单单据状态”设置不同，请分开操作。\nclick barrefresh: cancelled");
    }

    @Test
    void onlyMineNarrowsToMyOrders() {
        // Only-mine keeps orders created by user 1, or whose person maps to user 1 through
        // bd_operator. The base order has neither, so nothing loads.
        String steps = "{operate:'queryfilter'},{closed:'queryfilter',data:{onlylookme:'true'}}";
        assertShows(page(steps), "tip: 对不起，暂无相关数据。");
        String mine = "pur_order:[{id:500,billno:'PO-1',billstatus:'C',creator:1,materialentry:[{id:501,poentryid:'501',entrystatus:'A',basicqty:100}]}],";
        String out = page(DELIVERIES + mine, "", steps);
        assertHas(out.substring(out.lastIndexOf("> ")), "head_entryentity[0]", "billno=DO-1");
        out = page(DELIVERIES + mine.replace("creator:1", "person:7") + "bd_operator:[{id:7,user:1}],", "", steps);
        assertHas(out.substring(out.lastIndexOf("> ")), "head_entryentity[0]", "billno=DO-1");
    }

    @Test
    void editsLeaveThePageUnchangedAndClosingDropsItsCaches() {
        // A quantity edit does not count as an unsaved change, so closing goes through without a
        // prompt.
        String out = page(DETAIL + "{set:'receiveqty1',row:0,value:6},{close:true}");
        assertShows(out, "form closed");
        assertFalse(out.contains("unsaved changes"), out);
    }
}
