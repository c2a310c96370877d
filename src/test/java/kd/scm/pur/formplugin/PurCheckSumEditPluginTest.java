/*
 * Opens check bill 1 in pur_check with summary-plan configuration and checks how its material rows
 * are summed into summentryentity under the chosen plan. The plans the summaryplan combo offers
 * depend on the bill's checksource: source 2 gets the two non-ecommerce plans and source 3 gets
 * the ecommerce one. Opening applies the default plan of that kind. run() holds the fixture, and
 * each test passes the source and its steps.
 */
package kd.scm.pur.formplugin;

import static kd.bos.host.Runs.assertHas;
import static kd.bos.host.Runs.assertShows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import kd.bos.host.Runs;

class PurCheckSumEditPluginTest {
    static String run(String source, String steps) {
        // Fields shared by every plan: each one points at dimension 8 and the materialentry entry,
        // and is enabled and global.
        String plan = ",summaryplan:8,summarybillentrykey:'materialentry',isenable:true,global:true";
        return Runs.run("{form:'pur_check',pk:1,data:{bos_formmeta:[{id:4,number:'pur_check'}],pur_summary_dimension:[{id:8,sourcebill:4,sourceentrykey:'materialentry'}],"
                + "pur_summary_config:[{id:81,name:'按物料',summarydimension:',material,',summaryfield:',qty,actchecktaxamount,',ecommerce:false,default:true" + plan + "},"
                + "{id:82,name:'按物料单位',summarydimension:',material,unit,',summaryfield:',qty,',ecommerce:false" + plan + "},"
                + "{id:83,name:'电商',summarydimension:',material,',summaryfield:',qty,',ecommerce:true" + plan + "}],"
                + "bd_material:[{id:7,number:'M7'},{id:8,number:'M8'}],bd_measureunits:[{id:1,number:'pcs'},{id:2,number:'box'}],"
                + "pur_check:[{id:1,billno:'CK-1',cfmstatus:'A',checksource:'" + source + "',sumamount_in:168,sumtaxamount:168,materialentry:["
                + "{material:7,unit:1,qty:10,actchecktaxamount:113},{material:7,unit:2,qty:2,actchecktaxamount:50},{material:8,unit:1,qty:1,actchecktaxamount:5}]}]},"
                + "steps:[" + steps + "]}");
    }

    /**
     * Under the ecommerce plan the amount column is hidden, because that plan sums only quantity.
     */
    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {"2|items summaryplan: [81:按物料, 82:按物料单位]|shown: summactchecktaxamount, summqty, summmaterial",
        "3|items summaryplan: [83:电商]|'shown: summqty, summmaterial\nhidden: summactchecktaxamount'"})
    void openingSumsByTheDefaultPlanOfItsKind(String source, String items, String shown) {
        String out = run(source, "");
        assertShows(out, items, shown);
        // Worked sums for grouping by material: material 7's rows hold qty 10 and 2, giving
        // summqty=12, and tax amounts 113 and 50, giving 163. For source 3 the amount is hidden,
        // so the quantity check stands in for it.
        assertHas(out, "summentryentity[0]", "summmaterial=#7 M7", "summqty=12", "2".equals(source) ? "summactchecktaxamount=163" : "summqty=12");
    }

    @Test
    void anotherPlanResumsAndTheTabGoesBackToTheDefault() {
        // Plan 82 also groups by unit, so material 7 splits into a pcs row and a box row, and
        // material 8 lands at index 2.
        String out = run("2", "{set:'summaryplan',value:'82'}");
        assertHas(out, "summentryentity[2]", "summmaterial=#8 M8", "summunit=#1 pcs", "summqty=1");
        // Switching to the summary tab page restores the default plan, so material 8 is back at
        // index 1 (seq 2) with its own amount of 5.
        out = run("2", "{set:'summaryplan',value:'82'},{tab:'tabap',page:'tabpageapsum'}");
        assertEquals("summentryentity[1]: seq=2, summmaterial=#8 M8, summqty=1, summactchecktaxamount=5", Runs.last(out, "summentryentity[1]"));
    }

    @Test
    void configurationOpensAndASuccessfulSaveRebuilds() {
        // A config close reporting success false leaves the form untouched. A close reporting
        // success true rebuilds the combo, which for the ecommerce source lists plan 83 again.
        String out = run("3", "{operate:'summaryconfig'},{closed:'summaryconfig',data:{success:false}},{closed:'summaryconfig',data:{success:true}}");
        assertShows(out, "form shown: pur_summary_create (Modal) {sourcebill=pur_check, ecommerce=1, sourcebillentrykey=materialentry}",
                "> {\"closed\":\"summaryconfig\",\"data\":{\"success\":false}}\ndata:", "> {\"closed\":\"summaryconfig\",\"data\":{\"success\":true}}\nitems summaryplan: [83:电商]");
    }

    @Test
    void plansDoNotCountAsUnsavedChanges() {
        // Changing the plan and then closing must not raise an unsaved-changes prompt.
        assertFalse(run("2", "{set:'summaryplan',value:'82'},{close:true}").contains("unsaved"));
    }
}
