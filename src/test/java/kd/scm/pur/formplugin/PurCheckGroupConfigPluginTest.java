/*
 * Runs the grouping-rule dialog with the clock fixed at 2024-05-20, and runs the config list that
 * opens the dialog. The dialog offers grouping fields according to the rule number, shows the
 * saved choice, and on OK saves it, creating a record for an unknown number. It then returns the
 * number and button to its caller. The list opens the dialog only when exactly one row is
 * selected.
 */
package kd.scm.pur.formplugin;

import static kd.bos.host.Runs.assertHas;
import static kd.bos.host.Runs.assertShows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Runs;
import kd.bos.host.Store;

/** The grouping rule dialog and the list that opens it. */
class PurCheckGroupConfigPluginTest {
    /**
     * Only autocheckgroup has a saved grouping; defaultgroup has none.
     */
    static final String CONFIGS = "pur_check_group_config:[{id:1,number:'defaultgroup',name:'默认'},"
            + "{id:2,number:'autocheckgroup',name:'自动',groupby:',supplier,warehouse,',createtime:'2024-01-01'}]";

    static String dialog(String number, String steps) {
        return Runs.run("{form:'pur_check_groupconfig',now:'2024-05-20',params:{number:'" + number + "'},data:{" + CONFIGS + "},steps:[" + steps + "]}");
    }

    @Test
    void groupingFieldsLeaveOutAmountsAndFixedKeysAndShowTheSavedChoice() {
        String auto = dialog("autocheckgroup", "");
        // The auto-check rule offers bill and line fields, without amounts and fixed keys.
        assertShows(auto, "items groupby: [billno:单据编号(billno), billdate:单据日期(billdate), billstatus:单据状态(billstatus), org:库存组织(org), "
                + "purorg:采购组织(purorg), supplier:供应商(supplier), curr:币别(curr), material:物料(material), warehouse:仓库(warehouse), "
                + "unit:计量单位(unit), location:仓位(location), materialdesc:物料描述(materialdesc), basicunit:基本单位(basicunit), "
                + "entrystatus:行状态(entrystatus), srcbillid:源单id(srcbillid), srcentryid:源单分录id(srcentryid)]");
        assertHas(auto, "data", "groupby=,supplier,warehouse,");
        // The default rule offers a short fixed set of fields, and its data has no saved grouping.
        assertShows(dialog("defaultgroup", ""), "items groupby: [supplier:供应商(supplier), curr:币别(curr), settleorg:结算组织(settleorg), "
                + "loccurr:本位币(loccurr), checkperiod:对账期间(checkperiod)]\ndata: \n");
    }

    @Test
    void okSavesTheGroupingOfTheNumber() {
        String out = dialog("autocheckgroup", "{set:'groupby',value:',supplier,'},{button:'btnok'}");
        assertShows(out, "returned to parent: {number=autocheckgroup, clickbtn=btnok}", "form closed");
        DynamicObject saved = Store.get("pur_check_group_config", 2L);
        assertEquals(",supplier,", saved.getString("groupby"));
        // Saving stamps user 1 and the fixed date as modifier and modify time.
        assertEquals("1 2024-05-20", saved.getString("modifier") + " " + new java.text.SimpleDateFormat("yyyy-MM-dd").format(saved.getDate("modifytime")));
        dialog("newgroup", "{set:'groupby',value:',curr,'},{button:'btnok'}");
        List<DynamicObject> all = Store.all("pur_check_group_config");
        // An unknown number creates a third record whose name is the number itself.
        assertEquals("newgroup newgroup ,curr,", all.get(2).getString("number") + " " + all.get(2).getString("name") + " " + all.get(2).getString("groupby"));
    }

    @Test
    void tooLongGroupingIsRefused() {
        // Thirty repeats of ",supplier" make 270 characters, which is refused, and nothing is
        // returned to the caller.
        String out = dialog("defaultgroup", "{set:'groupby',value:'" + ",supplier".repeat(30) + "'},{button:'btnok'}");
        assertShows(out, "tip: 对账分单超长，请重新选择。");
        assertFalse(out.contains("returned to parent"), out);
    }

    @Test
    void listOpensTheDialogForOneRecordAndConfirmsTheSave() {
        // Steps: two rows are refused; one row opens the dialog; its OK callback shows success;
        // then a delete runs.
        String out = Runs.run("{form:'pur_check_group_config',list:true,data:{" + CONFIGS + "},steps:[{select:[1,2]},{click:'bar_groupruleconfig'},"
                + "{select:[2]},{click:'bar_groupruleconfig'},{closed:'groupruleconfig',data:{number:'autocheckgroup',clickbtn:'btnok'}},"
                + "{select:[1]},{click:'bar_delete'}]}");
        assertShows(out, "tip: 只能处理单条数据。\noperation groupruleconfig: cancelled",
                "operation groupruleconfig: success\nform shown: pur_check_groupconfig (Modal) {number=autocheckgroup}",
                "success: 操作成功。", "operation delete: success\nrows: 1");
        assertFalse(out.contains("exception"), out);
    }

    @Test
    void listRefusesTheDialogWithNoRowSelected() {
        String out = Runs.run("{form:'pur_check_group_config',list:true,data:{" + CONFIGS + "},steps:[{select:[]},{click:'bar_groupruleconfig'}]}");
        assertShows(out, "tip: 只能处理单条数据。\noperation groupruleconfig: cancelled");
        assertFalse(out.contains("form shown"), out);
    }
}
