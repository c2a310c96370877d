/*
 * Drives the pur_handcheck reconciliation workbench. Inbound bills, claims and shipping notes are
 * summed per group, matched against the supplier side, shown in summary, org and detail grids, and
 * then turned into check bills, frozen, exported or linked. Every test goes through run(), which
 * opens the form with a fixed current date and appends extra data to DATA; the one-argument form
 * uses the PERIOD filter. The detail grid fills only after a summary row is clicked, and generated
 * check bills are read back from the Store.
 */
package kd.scm.pur.formplugin;

import static kd.bos.host.Runs.assertHas;
import static kd.bos.host.Runs.assertShows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.URI;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import kd.bos.host.Runs;
import kd.bos.host.Store;

class PurHandCheckPluginTest {
    /**
     * Shared entry fields: material 7, unit 1, price 10, settling supplier 5 at settle org 100,
     * and not yet checked or invoiced.
     */
    static final String ROW = "material:7,unit:1,price:10,settlesup:5,entrysettleorg:100,ischeckorinvoice:false,";
    /**
     * IN-1 and IN-3 settle to supplier 5 and IN-2 to supplier 6, while claim CL-1 deducts 20 for
     * supplier 5. Shipping note SO-1 covers IN-1's row 11 in full (10 units, 113) and its row 12
     * only in part (4 of 5 units, 45.2).
     */
    static final String DATA = "bos_org:[{id:100,number:'O100'},{id:200,number:'O200'}],bd_supplier:[{id:5,number:'S5',name:'甲',bizpartner:9},{id:6,number:'S6'}],"
            + "bd_currency:[{id:1,number:'CNY',name:'人民币'}],bd_measureunits:[{id:1,number:'pcs'}],bd_material:[{id:7,number:'M7',name:'螺丝',baseunit:1}],"
            + "pur_order:[{id:50,billno:'PO-1'}],chat_account:[{supplier:'S5'}],"
            + "pur_instock:[{id:1001,billno:'IN-1',billdate:'2024-04-10',billstatus:'C',org:100,curr:1,materialentry:["
            + "{id:11," + ROW + "qty:10,tax:13,taxamount:113,pobillno:'PO-1',poentryid:501},{id:12," + ROW + "qty:5,tax:6.5,taxamount:56.5,poentryid:502}]},"
            + "{id:1002,billno:'IN-2',billdate:'2024-04-12',billstatus:'C',org:200,curr:1,materialentry:[{id:21,material:7,unit:1,qty:2,taxamount:22.6,settlesup:6,entrysettleorg:100}]},"
            + "{id:1003,billno:'IN-3',billdate:'2024-04-20',billstatus:'C',org:200,curr:1,materialentry:[{id:13," + ROW + "qty:1,tax:1.3,taxamount:11.3,poentryid:511}]}],"
            + "pur_claim:[{id:3001,billno:'CL-1',billdate:'2024-04-15',billstatus:'C',supplier:5,org:100,curr:1,materialentry:[{id:31,qty:1,claimtax:2.3,claimtaxamount:20}]}],"
            + "pur_saloutstock:[{id:4001,billno:'SO-1',materialentry:[{inentryid:11,qty:10,taxamount:113},{inentryid:12,qty:4,taxamount:45.2}]}]";
    static final String PERIOD = "startdate:'2024-04-01 00:00:00',enddate:'2024-04-30 23:59:59'";

    /**
     * data is appended straight after DATA, so it must be empty or begin with a comma; a repeated
     * key such as pur_instock replaces the fixture rows in the cases that use one.
     */
    static String run(String params, String data, String steps) {
        return Runs.run("{form:'pur_handcheck',now:'2024-05-10',params:{" + params + "},data:{" + DATA + data + "},steps:[" + steps + "]}");
    }

    static String run(String steps) {
        return run(PERIOD, "", steps);
    }

    @Test
    void workbenchSumsGroupsAndMatchesTheSupplierSide() {
        String out = run("");
        // The workbench counts four bills: three inbound bills and one claim. The total is 180.8 +
        // 22.6 − 20 = 183.4. The difference of 11.3 is IN-1 row 12, received at 56.5 but shipped
        // at 45.2.
        assertHas(out, "data", "becheckedbill=4", "sumamount=183.4", "exceptionbill=1", "sumdiffamount=11.3", "enddatetext=对账截止日期：2024-04-30 23:59:59");
        // The group key joins supplier 5, settle org 100, currency 1 and the period bounds. The
        // inbound total is 113 + 56.5 + 11.3 = 180.8.
        assertHas(out, "sumentryentity[0]", "groupkey=5_100_1_2024-04-30:2024-04-01", "intaxamount=180.8", "deducttaxamount=-20", "outtaxamount=149.5", "diffamt=11.3",
                "checkstatus=2", "datefrom=2024-04-01", "dateto=2024-04-30");
        // Row 0, status 2 with a difference, gets red status text; row 1 gets green.
        assertShows(out, "control sumentryentity setCellStyle [checkstatus[0] text #ff0000, checkstatus[1] text #00bf5f]");
    }

    /**
     * bycheckdate replaces the plain period with check periods ending on the 27th, shown in
     * checkperiod and the cut-off text. Empty inbound data gives a message and an error. unMatch:1
     * leaves the row unmatched at 180.8 − 20 = 160.8. A maxcheckdata of 1 warns that the summary
     * exceeds one row.
     */
    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
        "bycheckdate:true|''|checkperiod=2024-04-27:2024-03-28|enddatetext=对账截止日期：2024-04-27 23:59:59",
        "bycheckdate:true|,pur_instock:[]|message: 未取到入库单数据。|error: 对不起，暂无相关数据。",
        "unMatch:1|''|checkstatus=1, taxamount=160.8|data: text_tips1=",
        "''|,bos_parameter:[{appid:'scp_check',org:0,key:'maxcheckdata',value:1}]|tip: 对账汇总数据超过1行，请缩小过滤范围重新对账。|enddatetext="})
    void periodsMatchingAndRowLimit(String params, String data, String shown, String also) {
        String out = run(params.isEmpty() ? PERIOD : params, data, "");
        assertShows(out, shown, also);
        // exceptionbill=1 is expected only when matching is on and the fixture data is unchanged.
        assertEquals(!params.startsWith("unMatch") && data.isEmpty(), out.contains("exceptionbill=1"), out);
    }

    @Test
    void monthlyWindowsKeepTheirOwnSummaryRows() {
        // IN-0 from the month before falls into a check window of its own, which becomes summary
        // row 1. Clicking that row and checking its single detail produces a check bill of 50.
        String out = run("bycheckdate:true", ",pur_instock:[{id:1001,billno:'IN-1',billdate:'2024-04-10',billstatus:'C',org:100,curr:1,materialentry:[{id:61," + ROW
                + "qty:6,taxamount:60}]},{id:1002,billno:'IN-0',billdate:'2024-03-10',billstatus:'C',org:100,curr:1,materialentry:[{id:62," + ROW + "qty:5,taxamount:50}]}]",
                "{rowclick:'sumentryentity',row:1},{select:[0],entry:'materialentryentity3'},{click:'tocheck'}");
        assertHas(out, "sumentryentity[1]", "checkperiod=2024-03-27:2024-02-28", "cfmamt=50", "outtaxamount=50");
        // The detail grid holds IN-0's row alone, with nothing from IN-1 and no second row.
        assertFalse(Runs.last(out, "materialentryentity3[0]").contains("IN-1") || out.contains("materialentryentity3[1]"), out);
        assertEquals("50", Store.all("pur_check").get(0).getBigDecimal("sumtaxamount").toPlainString());
    }

    @Test
    void tipsPanelToggles() {
        // The tips panel starts collapsed. The show label reveals the texts and the close label,
        // and the close label hides them again.
        assertShows(run("{button:'lbl_showreimburtips'},{button:'lbl_closereimburtips'}"),
                "hidden: text_tips, text_tips1, text_tips2, text_tips3, lbl_closereimburtips\nshown: lbl_showreimburtips\n",
                "text_tips3=详见社区知识：https://community-b.example/",
                "shown: text_tips, text_tips1, text_tips2, text_tips3, lbl_closereimburtips\nhidden: lbl_showreimburtips",
                "> {\"button\":\"lbl_closereimburtips\"}\nhidden: text_tips, text_tips1, text_tips2, text_tips3, lbl_closereimburtips\nshown: lbl_showreimburtips");
    }

    @Test
    void summaryRowShowsItsDetailsAndOrgsAndAnOrgRowFiltersThemUntilClickedAgain() {
        // Clicking summary row 0 fills the org grid, where org 200 totals 11.3 from IN-3, and the
        // detail grid, where the claim is the fourth detail at −20.
        String out = run("{rowclick:'sumentryentity',row:0}");
        assertHas(out, "orgentry[1]", "org=#200 O200", "orgsumamount=11.3");
        assertHas(out, "materialentryentity3[1]", "billno3=IN-1", "qty3=5", "outqty3=4", "diffamt3=11.3", "checkstatus3=2");
        assertHas(out, "materialentryentity3[3]", "billno3=CL-1", "srcbilltype3=pur_claim", "taxamount3=-20");
        // Clicking org row 1 narrows the details to IN-3's row alone.
        out = run("{rowclick:'sumentryentity',row:0},{rowclick:'orgentry',row:1}");
        assertHas(out, "materialentryentity3[0]", "billno3=IN-3");
        assertFalse(out.substring(out.lastIndexOf("> ")).contains("materialentryentity3[1]"), out);
        // Clicking the same org row again clears that filter, so the claim is back at index 3.
        out = run("{rowclick:'sumentryentity',row:0},{rowclick:'orgentry',row:1},{rowclick:'orgentry',row:1}");
        assertHas(out, "materialentryentity3[3]", "billno3=CL-1");
    }

    @Test
    void anOrgFilterOnOnePageLeavesTheOtherOpenPageAlone() {
        // Runs once with no steps, then opens two more pages of the same form and period directly.
        run("");
        kd.bos.mvc.form.FormView[] pages = new kd.bos.mvc.form.FormView[2];
        for (int i = 0; i < 2; i++) {
            kd.bos.bill.BillShowParameter p = new kd.bos.bill.BillShowParameter();
            p.setFormId("pur_handcheck");
            p.setCustomParams(com.alibaba.fastjson.JSON.parseObject("{" + PERIOD + "}"));
            (pages[i] = new kd.bos.mvc.form.FormView(p)).open();
        }
        // Each grid is clicked on both pages before the next grid, so the pages interleave. Page 1
        // must end with the single detail of its own org filter, untouched by page 0.
        for (String grid : new String[] {"sumentryentity", "orgentry"}) {
            for (kd.bos.mvc.form.FormView page : pages) {
                page.beginRequest();
                ((kd.bos.form.control.AbstractGrid) page.getControl(grid)).rowClick(grid.equals("orgentry") ? 1 : 0);
            }
        }
        assertEquals(1, pages[1].getModel().getEntryRowCount("materialentryentity3"));
    }

    @Test
    void checkBillTakesTheSelectedRowsWithClaimsAsDeductions() {
        // Details 0, 2 and 3 are IN-1 row 11, IN-3 row 13 and claim CL-1. The second identical
        // attempt is refused because those details already belong to a check bill.
        String out = run("{rowclick:'sumentryentity',row:0},{select:[0,2,3],entry:'materialentryentity3'},{click:'tocheck'},"
                + "{select:[0,2,3],entry:'materialentryentity3'},{click:'tocheck'}");
        assertShows(out, "form shown: pur_check (MainNewTabPage) pk=", "message: 所选明细数据已经生成对账单，无法生成对账单。");
        kd.bos.dataentity.entity.DynamicObject bill = Store.all("pur_check").get(0);
        // 113 + 11.3 gives 124.3 received, and less the 20 claim gives 104.3. The bill starts in
        // status A with origin 2 and carries partner 9 of supplier 5.
        assertEquals("CK-" + bill.getPkValue() + " A 2 124.3 -20 104.3 9", bill.getString("billno") + " " + bill.getString("billstatus") + " " + bill.getString("origin")
                + " " + bill.getBigDecimal("sumamount_in") + " " + bill.getBigDecimal("deductsumtaxamount") + " " + bill.getBigDecimal("sumtaxamount")
                + " " + bill.get("bizpartner"));
        assertEquals("[11, 13] [CL-1]", bill.getDynamicObjectCollection("materialentry").stream().map(r -> r.getString("srcentryid")).toList() + " "
                + bill.getDynamicObjectCollection("deductentry").stream().map(r -> r.getString("deductbillno")).toList());
        assertEquals(3, bill.getDynamicObjectCollection("outentry").size());
    }

    /**
     * Each case clicks summary row 0 first. With no selection, row 2 (IN-1 row 12) has a
     * difference and blocks the bill. An emptied summary selection leaves nothing to check. A
     * default self channel needs a purchase order on every detail, which row 4, the claim, lacks.
     */
    @ParameterizedTest
    @CsvSource(delimiter = ';', value = {
        "'';'';{click:'tocheck'};message: 所选明细数据存在差异，无法生成对账单。 | 第2行有差异。",
        "'';'';{select:[],entry:'sumentryentity'},{click:'tocheck'};message: 没有可以生成对账单的数据，请选择明细分录。",
        "'';,pbd_scdatachannel:[{id:8,isdefault:true,jointtype:'self'}];{click:'tocheck'};message: 第4行没有关联采购订单，不能生成对账单。",
        "showfreezeed:'true';'';{select:[0],entry:'materialentryentity3'},{operate:'freeze'},{rowclick:'sumentryentity',row:0},{click:'tocheck'};tip: 第1行：对账冻结，不能生成对账单。",
        "'';,dlock:[{number:'5',owner:9}];{select:[0],entry:'materialentryentity3'},{click:'tocheck'};message: 所选择的单据有人正在生成对账单，请稍后刷新页面再重新生成。",
        "'';'';{select:[2,3],entry:'materialentryentity3'},{click:'tocheck'};message: 生成对账单失败，请看详情。 | 供应商S5：含索赔单的价税合计-8.7小于0。",
        "unMatch:1;'';{rowclick:'sumentryentity',row:1,rows:[0,1]},{click:'tocheck'};'message: 生成了2张对账单。 | 单据编号为：CK-100004,CK-100005。\nform shown: bos_list (MainNewTabPage) list of pur_check'"})
    void checkBillIsRefusedOrSplit(String params, String data, String steps, String shown) {
        assertShows(run(params.isEmpty() ? PERIOD : PERIOD + "," + params, data, "{rowclick:'sumentryentity',row:0}," + steps), shown);
    }

    @Test
    void freezeHidesTheRowAndUnfreezeNeedsAFrozenRow() {
        // Unfreeze on an inbound row that is not frozen is cancelled with a tip. Freeze marks
        // IN-1's first entry in the Store, and after the reclick that frozen entry no longer leads
        // the grid; IN-1 row 12 (qty 5) does.
        String out = run("{rowclick:'sumentryentity',row:0},{select:[0],entry:'materialentryentity3'},{operate:'unfreeze'},{operate:'freeze'},{rowclick:'sumentryentity',row:0}");
        assertShows(out, "tip: “源单类型”不为索赔单，“对账冻结”为是才能操作。\noperation unfreeze: cancelled", "operation freeze: success");
        assertTrue(Store.get("pur_instock", 1001L).getDynamicObjectCollection("materialentry").get(0).getBoolean("checkfreeze"));
        assertHas(out, "materialentryentity3[0]", "billno3=IN-1", "qty3=5");
    }

    @Test
    void exportWritesTheDetailsToAnExcelFile() throws Exception {
        // The URL of the opened file is taken from the output. The workbook needs a header row
        // plus four data rows, with supplier name 甲 in the second-last column.
        String out = run("{rowclick:'sumentryentity',row:0},{click:'export'}");
        String url = out.substring(out.indexOf("url opened: ") + 12, out.indexOf('\n', out.indexOf("url opened: ")));
        assertTrue(url.endsWith("对账明细.xlsx"), url);
        try (XSSFWorkbook book = new XSSFWorkbook(new File(new URI(url)))) {
            String header = book.getSheetAt(0).getRow(0).toString();
            assertTrue(book.getSheetAt(0).getRow(0).getCell(0) != null && book.getSheetAt(0).getLastRowNum() == 4, header);
            assertEquals("甲", book.getSheetAt(0).getRow(1).getCell(book.getSheetAt(0).getRow(1).getLastCellNum() - 2).getStringCellValue());
        }
        // Without a summary row clicked the detail grid is empty, so export is refused with a tip.
        assertShows(run("{click:'export'}"), "tip: 请选择需要导出的数据。");
    }

    @Test
    void exportedColumnsEachCarryTheirTitle() throws Exception {
        // Header and data rows have the same width. The first column is titled with the
        // tax-included total and the second-last with the supplier.
        String out = run("{rowclick:'sumentryentity',row:0},{click:'export'}");
        String url = out.substring(out.indexOf("url opened: ") + 12, out.indexOf('\n', out.indexOf("url opened: ")));
        try (XSSFWorkbook book = new XSSFWorkbook(new File(new URI(url)))) {
            org.apache.poi.ss.usermodel.Row header = book.getSheetAt(0).getRow(0);
            assertEquals(book.getSheetAt(0).getRow(1).getLastCellNum(), header.getLastCellNum(), header.toString());
            assertEquals("价税合计", header.getCell(0).getStringCellValue());
            assertEquals("供应商", header.getCell(header.getLastCellNum() - 2).getStringCellValue());
        }
    }

    @Test
    void compareRecheckAndChat() {
        // Compare opens the comparison page, and the chat operation opens a chat for supplier S5's
        // account. Recheck asks for confirmation, then opens the check center with the same period
        // and closes the workbench.
        assertShows(run("{click:'comparedata'},{operate:'wechat'},{click:'recheck'},{confirm:'recheck',result:'Yes'}"),
                "form shown: pbd_comparedata (MainNewTabPage)", "chat createAndChat {openId=chat-1-S5, chattype=chat_pc, userName=}",
                "confirm recheck: 重新对账会关闭当前页面，是否重新对账？",
                "form shown: pur_checkcenter (MainNewTabPage) {startdate=2024-04-01 00:00:00, enddate=2024-04-30 23:59:59}", "form closed");
    }

    @Test
    void linksOpenSourceBillsAndTheClaimsOfASummaryRow() {
        // The deduction link on a summary row opens that row's claims in a modal. Detail links
        // open the order, the claim and the shipping note by id. Detail row 2 (IN-3) has no
        // shipping note, so its link reports that the bill does not exist.
        String out = run("{link:'deducttaxamount',entry:'sumentryentity',row:0},{rowclick:'sumentryentity',row:0},{link:'pobillno3',row:0},"
                + "{link:'billno3',row:3},{link:'outbillno3',row:0},{link:'outbillno3',row:2}");
        assertShows(out, "form shown: pur_invoice_deductdetail (Modal) {pur_handcheck=[{\"billno3\":\"CL-1\"", "form shown: pur_order (MainNewTabPage) pk=50",
                "form shown: pur_claim (MainNewTabPage) pk=3001", "form shown: pur_saloutstock (MainNewTabPage) pk=4001", "message: 单据不存在。");
    }
}
