/*
 * Exercises three summary forms against two dimension plans: D7 on pur_check and D8 on
 * pur_instock. On the dimension form, choosing a source bill offers its entries and fields. On the
 * configuration form, choosing a plan offers that plan's dimensions and fields. The create dialog
 * finds the plan from the caller's bill and entry key, refuses to save until a dimension and a
 * name are given, and stores a new configuration. A caller with no plan is refused.
 */
package kd.scm.pur.formplugin;

import static kd.bos.host.Runs.assertHas;
import static kd.bos.host.Runs.assertShows;
import static kd.bos.host.Runs.last;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Runs;
import kd.bos.host.Store;

/** Summary dimension configuration, summary configuration and the save-summary dialog. */
class PurSummaryPluginsTest {
    /**
     * Dimension and field lists are stored as comma-wrapped keys, such as ",material,unit,".
     */
    static final String DATA = "bos_formmeta:[{id:1,number:'pur_check'},{id:2,number:'pur_instock'},{id:4,number:'pur_handcheck'}],"
            + "pur_summary_dimension:[{id:7,number:'D7',sourcebill:1,sourceentrykey:'materialentry',summarydimension:',material,unit,',summaryfield:',qty,amount,'},"
            + "{id:8,number:'D8',sourcebill:2,sourceentrykey:'materialentry',summarydimension:',warehouse,',summaryfield:',taxamount,'}]";

    @Test
    void dimensionOffersTheEntriesAndFieldsOfTheSourceBill() {
        // Chooses pur_handcheck (id 4), fills every selection and finally clears the source bill.
        String out = Runs.run("{form:'pur_summary_dimension',data:{" + DATA + "},steps:[{set:'sourcebill',value:4},"
                + "{set:'summarydimension',value:',supplier,'},{set:'sourceentrykey',value:'materialentryentity3'},{set:'summaryfield',value:',qty3,'},"
                + "{set:'sourcebill',value:null}]}");
        assertShows(out, "items sourceentrykey: [sumentryentity:汇总(sumentryentity), orgentry:组织(orgentry), materialentryentity3:明细(materialentryentity3)]",
                "items summarydimension: [groupkey:分组(groupkey), supplier:供应商(supplier), curr:币别(curr),",
                "items summaryfield: [intaxamount:入库价税合计(intaxamount), taxamount:价税合计(taxamount), outtaxamount:供方价税合计(outtaxamount), "
                        + "cfmamt:确认金额(cfmamt), diffamt:差异金额(diffamt), deducttaxamount:扣款金额(deducttaxamount)]",
                "items summaryfield: [exchrate3:汇率(exchrate3), tax3:税额(tax3),",
                "data: sourceentrykey=materialentryentity3, sourcebill=#4 pur_handcheck\n", "summaryfield=,qty3,");
        // Clearing the source bill also empties every selection made after it.
        assertEquals("data: ", last(out, "data"));
    }

    @Test
    void configurationListsThePlanChoices() {
        // A configuration on plan 7 is switched to plan 8.
        String out = Runs.run("{form:'pur_summary_config',pk:1,data:{" + DATA + ",pur_summary_config:[{id:1,name:'按物料',summaryplan:7,"
                + "summarydimension:',material,',summaryfield:',qty,'}]},steps:[{set:'summaryplan',value:8}]}");
        assertShows(out, "items summarydimension: [material:物料(material), unit:计量单位(unit)]\nitems summaryfield: [qty:数量(qty), amount:金额(amount)]",
                "items summarydimension: [warehouse:仓库(warehouse)]\nitems summaryfield: [taxamount:价税合计(taxamount)]");
        // After the switch only the plan changes to D8; the earlier dimension and field values are
        // gone.
        assertEquals("data: id=1, name=按物料, summaryplan=#8 D8", last(out, "data"));
    }

    @Test
    void dialogTakesThePlanOfTheCallerAndSavesANewConfiguration() {
        // Called from pur_check's materialentry, so plan D7 is found. The first OK lacks a
        // dimension, the second lacks a name, and the third saves.
        String out = Runs.run("{form:'pur_summary_create',now:'2024-05-20',params:{sourcebill:'pur_check',sourcebillentrykey:'materialentry',ecommerce:'0'},"
                + "data:{" + DATA + "},steps:[{button:'btnok'},{set:'summarydimension',value:',material,'},{set:'summaryfield',value:',qty,'},"
                + "{button:'btnok'},{set:'name',value:'按物料'},{set:'global',value:true},{button:'btnok'}]}");
        assertShows(out, "items summarydimension: [material:物料(material), unit:计量单位(unit)]\nitems summaryfield: [qty:数量(qty), amount:金额(amount)]\n"
                + "data: summaryplan=#7 D7\n", "tip: 请输入“汇总维度”。", "tip: 请输入“汇总名称”。", "returned to parent: {success=true}", "form closed");
        DynamicObject saved = Store.all("pur_summary_config").get(0);
        // Saved in order: name, plan 7, dimension, field, entry key, global true, ecommerce false
        // from the '0' parameter, default false, enabled true, isperset false, and creator 1.
        assertEquals("按物料 7 ,material, ,qty, materialentry true false false true false 1",
                String.join(" ", saved.getString("name"), saved.getString("summaryplan"), saved.getString("summarydimension"), saved.getString("summaryfield"),
                        saved.getString("summarybillentrykey"), saved.getString("global"), saved.getString("ecommerce"), saved.getString("default"),
                        saved.getString("isenable"), saved.getString("isperset"), saved.getString("creator")));
    }

    @Test
    void dialogWithoutAPlanRefusesToSave() {
        String out = Runs.run("{form:'pur_summary_create',params:{sourcebill:'pur_invoice',sourcebillentrykey:'entryentity1'},data:{" + DATA + "},"
                + "steps:[{button:'btnok'}]}");
        // With no ecommerce parameter the dialog shows ecommerce=true.
        assertHas(out, "data", "ecommerce=true");
        // No plan exists for pur_invoice with entryentity1, so OK only shows the tip and returns
        // nothing.
        assertShows(out, "tip: 汇总明细维度未配置，请联系管理员。");
        assertFalse(out.contains("returned to parent"), out);
    }
}
