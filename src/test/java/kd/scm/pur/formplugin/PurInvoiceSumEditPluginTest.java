/*
 * Drives the pur_invoice form over one invoice with two material rows and a deduction row, and
 * checks the summary grid that is built from them. The helper run builds a fixture holding three
 * summary plans for entryentity1. Each test then varies the invoice's srcinvtype and a list of UI
 * steps. The tests assert on the rendered output, which covers the summary rows, shown columns,
 * plan choices and the configuration dialog.
 */
package kd.scm.pur.formplugin;

import static kd.bos.host.Runs.assertHas;
import static kd.bos.host.Runs.assertShows;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

import kd.bos.host.FormRunner;

class PurInvoiceSumEditPluginTest {
    static String run(String srcinvtype, String steps) {
        // Shared by all three plans: each points at dimension 8, which binds source bill 4
        // (pur_invoice) to entry entryentity1.
        String plan = ",summaryplan:8,summarybillentrykey:'entryentity1',isenable:true,global:true";
        return FormRunner.run("{form:'pur_invoice',pk:1,data:{bos_formmeta:[{id:4,number:'pur_invoice'}],"
                + "pur_summary_dimension:[{id:8,sourcebill:4,sourceentrykey:'entryentity1'}],"
                + "pur_summary_config:[{id:81,name:'按物料',summarydimension:',material1,',summaryfield:',qty1,actchecktaxamount,',ecommerce:false,default:true" + plan + "},"
                + "{id:82,name:'按物料单位',summarydimension:',material1,unit1,',summaryfield:',qty1,',ecommerce:false" + plan + "},"
                + "{id:83,name:'电商',summarydimension:',material1,',summaryfield:',qty1,',ecommerce:true" + plan + "}],"
                + "bd_material:[{id:7,number:'M7'}],bd_measureunits:[{id:1,number:'pcs'},{id:2,number:'box'}],"
                + "pur_invoice:[{id:1,billno:'INV1',srcinvtype:'" + srcinvtype + "',deductentry:[{deducttaxamount:-6}],entryentity1:["
                + "{material1:7,unit1:2,qty1:2,actchecktaxamount:226},{material1:7,unit1:1,qty1:5,actchecktaxamount:50}]}]},steps:[" + steps + "]}");
    }

    @Test
    void openingSumsByTheDefaultPlanWithTheDeductionRow() {
        String out = run("2", "");
        // With srcinvtype 2, only the non-ecommerce plans 81 and 82 are offered, and only the
        // columns of default plan 81 are shown.
        assertShows(out, "items summaryplan: [81:按物料, 82:按物料单位]", "shown: summactchecktaxamount, summmaterial1, summqty1\nhidden: summactcheckamount, summunit1");
        // Plan 81 groups by material only, so both rows of material 7 merge: qty 2+5=7 and tax
        // amount 226+50=276.
        assertHas(out, "summentryentity[0]", "summmaterial1=#7 M7", "summqty1=7", "summactchecktaxamount=276");
        // The deduction entry's -6 is expected as its own summary row after the material rows.
        assertHas(out, "summentryentity[1]", "summactchecktaxamount=-6");
        // Source type 1 offers only the ecommerce plan 83.
        assertShows(run("1", ""), "items summaryplan: [83:电商]");
    }

    @Test
    void anotherPlanRegroupsAndTheTabGoesBackToTheDefault() {
        String out = run("2", "{set:'summaryplan',value:'82'}");
        // Plan 82 also groups by unit, so the rows stay apart; the second is unit 1 (pcs) with qty
        // 5.
        assertHas(out, "summentryentity[1]", "summmaterial1=#7 M7", "summunit1=#1 pcs", "summqty1=5");
        // Switching to the AP summary tab re-sums with default plan 81, giving qty 7 again in the
        // first row.
        assertHas(run("2", "{set:'summaryplan',value:'82'},{tab:'invoicetabap',page:'tabpageapsum'}"), "summentryentity[0]", "summqty1=7");
    }

    @Test
    void configurationDialogAndRebuildOnSuccess() {
        String out = run("1", "{operate:'summaryconfig'},{closed:'summaryconfig',data:{success:false}},{closed:'summaryconfig',data:{success:true}}");
        // The dialog gets ecommerce=1 from source type 1. A failed close is followed directly by
        // data, with no rebuild. A successful close reloads the plan list.
        assertShows(out, "form shown: pur_summary_create (Modal) {sourcebill=pur_invoice, ecommerce=1, sourcebillentrykey=entryentity1}",
                "{\"success\":false}}\ndata:", "{\"success\":true}}\nitems summaryplan: [83:电商]");
    }

    @Test
    void summaryDoesNotCountAsUnsavedChanges() {
        // Regrouping the summary must not make the close step report unsaved changes.
        assertFalse(run("2", "{set:'summaryplan',value:'82'},{close:true}").contains("unsaved"));
    }
}
