/*
 * Drives the auto-check scheme form through the test host and checks its pickers, creating and
 * editing the schedule plan, the data window derived from the start day, plan cleanup on close,
 * the log and unlock operations, and the execute operation that builds check bills. The shared
 * DATA block seeds orgs, a user-org permission, a mall-platform supplier, one stored schedule, a
 * lock entry, a task definition and two schemes. Scheme 2 points at a plan id that has no schedule
 * row. Tests read both the printed output and the store afterwards.
 */
package kd.scm.pur.formplugin;

import static kd.bos.host.Runs.assertHas;
import static kd.bos.host.Runs.assertShows;
import static java.util.stream.Collectors.toList;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.time.LocalDate;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Runs;
import kd.bos.host.Store;

class PurAutocheckEditPluginTest {
    static final String DATA = "data:{bos_org:[{id:100},{id:200}],perm_userorg:[{user:1,org:100}],bd_supplier:[{id:5},{id:6}],"
            + "pbd_ecplatform:[{supplier:6}],sch_schedule:[{id:'900'}],dlock:[{number:'/scm/pur/serivce/purautocheck/',owner:9}],"
            + "sch_taskdefine:[{id:77,classname:'kd.scm.pur.business.PurAutocheckExeTask',appid:'pur'}],"
            + "pur_autocheck:[{id:1,number:'AC01',name:'月结',sheduleplanid:'900'},{id:2,number:'AC02',name:'半月',sheduleplanid:'901'}]}";

    /**
     * head must be empty or end with a comma, because DATA is appended straight after it.
     */
    static String run(String head, String steps) {
        return Runs.run("{form:'pur_autocheck'," + head + DATA + ",steps:[" + steps + "]}");
    }

    @Test
    void pickersOfferSettleOrgsAndNoMallSuppliers() {
        // The user belongs only to org 100, and supplier 6 has an ecplatform row. So the
        // settle-org picker is limited to 100 and the supplier picker excludes 6.
        assertShows(run("", "{f7:'settleorg'},{f7:'supplier'}"),
                "picker settleorg opens bos_org where [id in [100]]", "picker supplier opens bd_supplier where [id not in [6]]");
    }

    @Test
    void newSchemeGetsAnIdAndANewPlanWhoseDescriptionIsShown() {
        // 200 characters are more than the shown description keeps; the expected exceplan text is
        // the first 150 characters followed by an ellipsis.
        String desc = "x".repeat(200);
        // Runs without DATA. The expected output and the store check show a task definition with
        // id 100002 created for the new plan, while the scheme itself gets id 100001.
        String out = Runs.run("{form:'pur_autocheck',steps:[{set:'number',value:'AC9'},{set:'name',value:'周结'},{button:'exceplan'},"
                + "{closed:'newshedule',entity:'sch_schedule',data:{id:'950',txtdesc:'" + desc + "'}}]}");
        assertShows(out, "form shown: sch_schedule (Modal) {paramjsonstr={\"monitornumber\":\"AC9\"}, taskclassname=kd.scm.pur.business.PurAutocheckExeTask, "
                + "taskdefineid=100002, tasknumber=pur_autocheck_AC9, taskname=供应商协同自动对账_周结, schedulename=供应商协同自动对账_周结");
        assertEquals("PurAutocheckExeTask-pur", Store.get("sch_taskdefine", 100002L).getString("number"));
        assertHas(out, "data", "id=100001", "sheduleplanid=950", "exceplan=" + "x".repeat(150) + "...");
    }

    @ParameterizedTest
    @CsvSource({"1,'form shown: sch_schedule (Modal) {taskname=供应商协同自动对账_月结, schedulename=供应商协同自动对账_月结, taskappnumber=pur, taskdefineid=77'",
        "2,'tip: 自动对账方案的调度计划已被删除，请重新设置调度计划。\nform shown: sch_schedule (Modal) {paramjsonstr={\"monitornumber\":\"AC02\"}'"})
    void storedPlanIsEditedUnderItsNameOrRenewedWhenDeleted(int pk, String shown) {
        // Scheme 1's plan 900 exists and is opened under the scheme's name. Scheme 2's plan 901
        // has no row, so a tip appears and a fresh plan is opened for AC02.
        assertShows(run("pk:" + pk + ",", "{button:'exceplan'}"), shown);
    }

    @ParameterizedTest
    @CsvSource({"5", "1", "last"})
    void startDayGivesTheDataWindowAndPeriodTexts(String day) {
        // Recomputes the expected window from today. Start is day d of last month and end is the
        // day before day d of this month, each clamped to the month's length. With d=5 the window
        // runs from the 5th of last month to the 4th of this month. With d=1 it is the whole
        // previous month, so the end text says last month. 'last' uses 31, clamped to the month's
        // last day.
        LocalDate now = LocalDate.now();
        int d = "last".equals(day) ? 31 : Integer.parseInt(day);
        LocalDate start = now.minusMonths(1).withDayOfMonth(Math.min(d, now.minusMonths(1).lengthOfMonth()));
        LocalDate end = now.withDayOfMonth(Math.min(d, now.lengthOfMonth())).minusDays(1);
        boolean whole = start.getDayOfMonth() == 1;
        String cur = "上月" + start.getDayOfMonth() + "日 00:00:00 至 " + (whole ? "上月" : "本月") + end.getDayOfMonth() + "日 23:59:59 ";
        // The next window repeats the same days one month later; the trailing space before the
        // comma is part of the expected text.
        String next = "本月" + start.getDayOfMonth() + "日 00:00:00 至 " + (whole ? "本月" : "下月") + end.getDayOfMonth() + "日 23:59:59 ";
        String out = run("", "{set:'checkstartdate',value:'" + day + "'}");
        assertHas(out, "data", "startdate=" + start, "enddate=" + end + " 23:59:59");
        assertShows(out, "curcheckdate=" + cur + ",", "nextcheckdate=" + next + ",");
    }

    @Test
    void closingAnUnsavedSchemeDropsItsPlanWithoutAsking() {
        // Making a plan on an unsaved scheme and closing must not prompt about unsaved changes and
        // must delete schedule 900, while closing stored scheme 1, whose plan is 900, keeps it.
        String out = run("", "{button:'exceplan'},{closed:'newshedule',entity:'sch_schedule',data:{id:'900'}},{close:true}");
        assertFalse(out.contains("unsaved"), out);
        assertNull(Store.get("sch_schedule", "900"));
        run("pk:1,", "{close:true}");
        assertNotNull(Store.get("sch_schedule", "900"));
    }

    @Test
    void logListAndForcedUnlock() {
        // querylog opens the log list in a new tab, and unlock removes the seeded dlock row,
        // leaving none.
        String out = run("pk:1,", "{operate:'querylog'},{operate:'unlock'}");
        assertShows(out, "form shown: bos_list (MainNewTabPage) list of pur_autocheck_log");
        assertEquals(0, Store.all("dlock").size());
    }

    @Test
    void executeMakesOneCheckBillPerSupplierFromTheWindowsAuditedUncheckedRowsAndLogsIt() {
        // Run on 2024-05-20 with start day 1, only April rows with status C, settle org 100 and
        // quantity left to check qualify: 11 and 21 for supplier 5, and 31 for supplier 6. Row 12
        // is in org 200, 13 has sumcheckqty equal to qty, bill 4 is dated 31 March, bill 5 is
        // dated 1 May and bill 6 has status B. Supplier 5's sumtaxamount is 20+40=60.
        String rows = "{id:1,billdate:'2024-04-10',billstatus:'C',supplier:5,materialentry:[{id:11,entrysettleorg:100,qty:2,taxamount:20},"
                + "{id:12,entrysettleorg:200,qty:1},{id:13,entrysettleorg:100,qty:3,sumcheckqty:3}]},"
                + "{id:2,billdate:'2024-04-30',billstatus:'C',supplier:5,materialentry:[{id:21,entrysettleorg:100,qty:4,taxamount:40}]},"
                + "{id:3,billdate:'2024-04-20',billstatus:'C',supplier:6,materialentry:[{id:31,entrysettleorg:100,qty:1,taxamount:5}]},"
                + "{id:4,billdate:'2024-03-31',billstatus:'C',supplier:5,materialentry:[{id:41,entrysettleorg:100,qty:1}]},"
                + "{id:5,billdate:'2024-05-01',billstatus:'C',supplier:5,materialentry:[{id:51,entrysettleorg:100,qty:1}]},"
                + "{id:6,billdate:'2024-04-15',billstatus:'B',supplier:5,materialentry:[{id:61,entrysettleorg:100,qty:1}]}";
        String out = Runs.run("{form:'pur_autocheck',pk:1,now:'2024-05-20',data:{bos_formmeta:[{id:1,number:'pur_instock'}],"
                + "bos_parameter:[{appid:'eae607fb000143ac',org:0,key:'checkbillstatus',value:'C'}],pur_autocheck:[{id:1,number:'AC01',"
                + "checkstartdate:'1',settleorg:100}],pur_check_mapping:[{sourcebill:1,autofilterconditionmap:[{autotargetobjcol:'settleorg',"
                + "autosourcebillcol:'entrysettleorg'}],autocheckcolsmap:[{autochecktargetobjcol:'supplier',autocheckbillcol:'supplier'},"
                + "{autochecktargetobjcol:'org',autocheckbillcol:'entrysettleorg'},{autochecktargetobjcol:'qty',autocheckbillcol:'qty'},"
                + "{autochecktargetobjcol:'taxamount',autocheckbillcol:'taxamount'}]}],pur_instock:[" + rows + "]},steps:[{operate:'execute'}]}");
        List<DynamicObject> bills = Store.all("pur_check");
        assertEquals(List.of("5 100 C [11, 21] 60", "6 100 C [31] 5"), bills.stream().map(b -> b.get("supplier") + " " + b.get("org") + " "
                + b.get("billstatus") + " " + b.getDynamicObjectCollection("materialentry").stream().map(r -> r.get("srcentryid")).collect(toList())
                + " " + b.getBigDecimal("sumtaxamount").toPlainString()).collect(toList()));
        // Execute writes back to the source: row 21 had qty 4, and its sumcheckqty becomes 4.
        assertEquals("4", Store.get("pur_instock", 2L).getDynamicObjectCollection("materialentry").get(0).get("sumcheckqty").toString());
        String billnos = bills.get(0).getString("billno") + "," + bills.get(1).getString("billno");
        assertShows(out, "operation execute: success: 生成对账单2张：" + billnos);
        DynamicObject log = Store.all("pur_autocheck_log").get(0);
        // The log entry links scheme AC01, records success and lists the same bill numbers as the
        // message.
        assertEquals("AC01 success " + billnos, log.getDynamicObject("autocheck").getString("number") + " " + log.get("execresult") + " "
                + log.get("checkbills"));
    }

    @Test
    void rowsOnAnOpenCheckBillAndFrozenRowsAreLeftOut() {
        String out = Runs.run("{form:'pur_autocheck',pk:1,now:'2024-05-20',data:{bos_formmeta:[{id:1,number:'pur_instock'}],"
                + "pur_autocheck:[{id:1,number:'AC01',checkstartdate:'1'}],pur_check_mapping:[{sourcebill:1,autocheckcolsmap:["
                + "{autochecktargetobjcol:'supplier',autocheckbillcol:'supplier'}]}],pur_instock:[{id:1,billdate:'2024-04-10',billstatus:'C',"
                + "supplier:5,materialentry:[{id:11},{id:12,checkfreeze:true},{id:13}]}]},steps:[{operate:'execute'},{operate:'execute'}]}");
        // The first execute takes rows 11 and 13 and skips frozen row 12. The second finds them
        // already on the open check bill, so one bill remains and the message says there is no
        // data to check.
        assertEquals(List.of("[11, 13]"), Store.all("pur_check").stream().map(b -> b.getDynamicObjectCollection("materialentry").stream()
                .map(r -> r.get("srcentryid")).collect(toList()).toString()).collect(toList()));
        // substring(28) drops the fixed-length text the host prints before the message itself.
        assertEquals("没有需要对账的数据。", Runs.last(out, "operation execute").substring(28));
    }
}
