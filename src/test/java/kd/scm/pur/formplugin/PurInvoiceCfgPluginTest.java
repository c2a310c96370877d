/*
 * Drives the pur_invoice_cfg form through scripted JSON runs and checks the printed transcript.
 * Each test builds configuration bill 1 with cfg or mapped, replays steps such as field sets, row
 * clicks, button presses and dialog callbacks, and then matches transcript lines with assertShows,
 * assertHas, last and shownAfter. The FORMS metadata gives four form numbers that the steps pick
 * by id. The tests cover three areas: how the worklist bill and entry choose the target fields,
 * how rule lookup needs both the target bill and the row's source bill, and how sub-row pickers,
 * formulas and the value mode fill the sub-entry.
 */
package kd.scm.pur.formplugin;

import static kd.bos.host.Runs.assertHas;
import static kd.bos.host.Runs.assertShows;
import static kd.bos.host.Runs.last;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.Runs;

class PurInvoiceCfgPluginTest {
    /**
     * Form metadata rows keyed by id. Steps set targetbill, sourcebill and wobenchlistbill to
     * these ids, so the expected filters read pur_invoice_listdy for id 2 and pur_instock for id
     * 1.
     */
    static final String FORMS = "bos_formmeta:[{id:1,number:'pur_instock'},{id:2,number:'pur_invoice_listdy'},{id:3,number:'pur_none'},{id:4,number:'pur_handcheck'}]";

    /**
     * head is spliced straight before entryentity, so when it is not empty it must end with a
     * comma. rows is the JSON of the entry rows and steps is a comma-separated step list; the
     * whole transcript from Runs.run is returned.
     */
    static String cfg(String head, String rows, String steps) {
        return Runs.run("{form:'pur_invoice_cfg',pk:1,data:{" + FORMS + ",pur_invoice_cfg:[{id:1," + head + "entryentity:[" + rows + "]}]},steps:[" + steps + "]}");
    }

    /** A bill whose first row took pur_instock as source: its sub-rows are the worklist fields. */
    static String mapped(String steps) {
        // Uses target bill 2 and two entry rows; setting sourcebill 1 on row 0 and then clicking
        // that row makes the form fill row 0's sub-entry, which the extra steps act on.
        return cfg("targetbill:2,", "{id:11},{id:12}", "{set:'sourcebill',row:0,value:1},{rowclick:'entryentity',row:0}," + steps);
    }

    /**
     * Returns the first "form shown" line at or after the first echo of step, or an empty string
     * if none follows. step must match the echoed JSON exactly, such as
     * {"button":"targetobjcolno"}, because indexOf would give -1 and substring would throw.
     */
    static String shownAfter(String out, String step) {
        return out.substring(out.indexOf(step)).lines().filter(l -> l.startsWith("form shown")).findFirst().orElse("");
    }

    @Test
    void worklistEntryDrivesTheTargetFields() {
        // The entry-key combo first offers only detail_entryentity and, once bill 4 is chosen,
        // that form's three entries. Clearing the bill afterwards must leave the header holding
        // only its id, so the chosen entry key goes with it.
        String out = cfg("", "{id:11}", "{set:'wobenchlistbill',value:4},{set:'wobenchlistentrykey',value:'materialentryentity3'},"
                + "{set:'wobenchlistbill',value:null}");
        assertShows(out, "items wobenchlistentrykey: [detail_entryentity:明细(detail_entryentity)]\n",
                "items wobenchlistentrykey: [sumentryentity:汇总(sumentryentity), orgentry:组织(orgentry), materialentryentity3:明细(materialentryentity3)]");
        assertEquals("data: id=1", last(out, "data"));
        // After sub-row 0's target column is cleared, the target-field picker must list de_billno
        // but neither de_qty nor de_materialmodel.
        String picked = mapped("{rowclick:'subentryentity',row:0},{set:'targetobjcol',row:0,value:null},{button:'targetobjcolno'}");
        String picker = shownAfter(picked, "{\"button\":\"targetobjcolno\"}");
        assertTrue(picker.contains("\"id\":\"de_billno\"") && !picker.contains("de_qty") && !picker.contains("de_materialmodel"), picker);
    }

    @Test
    void ruleListNeedsTheTargetAndTheRowSourceBill() {
        // Without targetbill the rule picker is cancelled with a tip. With targetbill but no row
        // sourcebill, a second tip appears. With both, the rule list is filtered on the two entity
        // numbers from FORMS ids 2 and 1.
        assertShows(cfg("", "{id:11}", "{f7:'botprule',row:0}"), "tip: 当前通用单据标识为空，请先选择“通用单据标识”。\npicker botprule: cancelled");
        assertShows(cfg("targetbill:2,", "{id:11}", "{f7:'botprule',row:0}"), "tip: 当前来源单据标识为空，请先选择“来源单据标识”。");
        assertShows(mapped("{f7:'botprule',row:0}"),
                "picker botprule opens botp_crrule where [(targetentitynumber = 'pur_invoice_listdy') and (sourceentitynumber = 'pur_instock')]");
    }

    @Test
    void ruleListOnANewConfiguration() {
        // No pk means a new, unsaved bill, so the rule filter has to come from the values set in
        // these steps rather than from stored data.
        String out = Runs.run("{form:'pur_invoice_cfg',data:{" + FORMS + "},steps:[{set:'targetbill',value:2},{addrow:'entryentity'},"
                + "{set:'sourcebill',row:0,value:1},{f7:'botprule',row:0}]}");
        assertShows(out, "picker botprule opens botp_crrule where [(targetentitynumber = 'pur_invoice_listdy') and (sourceentitynumber = 'pur_instock')]");
    }

    @Test
    void sourceBillPresetsTheRowOrIsRefusedWithoutAWorklistEntry() {
        // Sub-row 1 gets qty as its source column and a formula carrying only exprDesc. Then row
        // 0's sourcebill changes to 4, after which sub-row 1 is back to its preset target field
        // with selectvalue 0 and no source column.
        String out = mapped("{rowclick:'subentryentity',row:1},{button:'sourcebillcolno'},"
                + "{closed:'subentryentity_sourcebillcol_callback',data:{key:'qty',$row:1}},"
                + "{button:'formuladesc'},{closed:'subentryentity_formula_callback',data:'{\"exprDesc\":\"x\"}'},{set:'sourcebill',row:0,value:4}");
        assertShows(out, "selectvalue=0, sourcebillcol=qty, sourcebillcolno=数量");
        assertShows(out, "subentryentity[0][0]: seq=1, targetobjcol=de_billno, targetobjcolno=单据编号, selectvalue=0",
                "subentryentity[0][4]: seq=5, targetobjcol=de_taxamount, targetobjcolno=价税合计, selectvalue=0");
        assertEquals("subentryentity[0][1]: seq=2, targetobjcol=de_supplier, targetobjcolno=供应商, selectvalue=0", last(out, "subentryentity[0][1]"));
        // Worklist bill 3 (pur_none) offers no worklist entry, so setting a source bill is refused
        // and the row stays without one.
        String refused = cfg("wobenchlistbill:3,", "{id:11}", "{set:'sourcebill',row:0,value:1}");
        assertShows(refused, "tip: 请先选择通用实体标识和通用字段分录标识。");
        assertEquals("entryentity[0]: id=11, seq=1", last(refused, "entryentity[0]"));
    }

    @Test
    void anotherWorklistBillTakesItsFirstEntryAndItsFields() {
        // Switching the worklist bill from 4 to 2 replaces the entry key with bill 2's first
        // entry, and the target picker then lists that entry's fields.
        String out = cfg("wobenchlistbill:4,wobenchlistentrykey:'materialentryentity3',", "{id:11}",
                "{set:'wobenchlistbill',value:2},{rowclick:'entryentity',row:0},{button:'targetobjcolno'}");
        assertTrue(last(out, "data").endsWith("wobenchlistentrykey=detail_entryentity"), out);
        assertTrue(shownAfter(out, "{\"button\":\"targetobjcolno\"}").contains("\"id\":\"de_billno\""), out);
    }

    @Test
    void refusedSourceBillKeepsTheRowsOldOne() {
        // The refusal keeps the stored sourcebill #1 rather than writing 4 or clearing it.
        String out = cfg("wobenchlistbill:3,", "{id:11,sourcebill:1}", "{set:'sourcebill',row:0,value:4}");
        assertEquals("entryentity[0]: id=11, sourcebill=#1 pur_instock, seq=1", last(out, "entryentity[0]"));
    }

    @Test
    void subRowPickersFormulaAndValueMode() {
        // Fills sub-row 2's target column and sub-row 1's source column and formula through their
        // picker callbacks; each callback names its row in $row.
        String out = mapped("{set:'targetobjcol',row:2,value:null},{rowclick:'subentryentity',row:2},{button:'targetobjcolno'},"
                + "{closed:'subentryentity_targetbillcol_callback',data:{key:'de_qty',$row:2}},"
                + "{rowclick:'subentryentity',row:1},{button:'sourcebillcolno'},{closed:'subentryentity_sourcebillcol_callback',data:{key:'qty',$row:1}},"
                + "{button:'formuladesc'},{closed:'subentryentity_formula_callback',data:'{\"expression\":\"qty*2\",\"exprDesc\":\"数量*2\"}'}");
        assertTrue(shownAfter(out, "{\"button\":\"sourcebillcolno\"}").contains("\"text\":\"库存组织(org)\""), out);
        // The formula dialog opens modally as pbd_condition on the row's source bill, pur_instock.
        assertTrue(shownAfter(out, "{\"button\":\"formuladesc\"}").startsWith("form shown: pbd_condition (Modal) {entitynumber=pur_instock"), out);
        assertHas(out, "subentryentity[0][1]", "sourcebillcol=qty", "sourcebillcolno=数量",
                "formula_tag={\"expression\":\"qty*2\",\"exprDesc\":\"数量*2\"}", "formuladesc=数量*2");
        assertHas(out, "subentryentity[0][2]", "targetobjcol=de_qty", "targetobjcolno=数量");
        // Setting selectvalue to 1 drops sub-row 1's source column and formula, so only its target
        // field is left.
        String reset = mapped("{rowclick:'subentryentity',row:1},{button:'sourcebillcolno'},{closed:'subentryentity_sourcebillcol_callback',data:{key:'qty',$row:1}},"
                + "{button:'formuladesc'},{closed:'subentryentity_formula_callback',data:'{\"exprDesc\":\"x\"}'},{set:'selectvalue',row:1,value:'1'}");
        assertEquals("subentryentity[0][1]: seq=2, targetobjcol=de_supplier, targetobjcolno=供应商, selectvalue=1", last(reset, "subentryentity[0][1]"));
        // Blanking sourcebillcolno must also remove the paired sourcebillcol key from the row.
        String unpaired = mapped("{rowclick:'subentryentity',row:1},{button:'sourcebillcolno'},"
                + "{closed:'subentryentity_sourcebillcol_callback',data:{key:'qty',$row:1}},{set:'sourcebillcolno',row:1,value:''}");
        assertFalse(last(unpaired, "subentryentity[0][1]").contains("sourcebillcol"), unpaired);
    }

    @Test
    void reopenedRowsKeepTheirSourceFieldsPastAnUnknownSourceBill() {
        // Row 0 points at source bill 3, which has no field list. Clicking row 1, sourced from
        // pur_instock, must still offer qty with no tip, so the unknown bill on another row does
        // not block the clicked row.
        String out = cfg("wobenchlistentrykey:'detail_entryentity',", "{id:11,sourcebill:3},{id:12,sourcebill:1,subentryentity:[{targetobjcol:'de_qty'}]}",
                "{rowclick:'entryentity',row:1},{button:'sourcebillcolno'}");
        assertTrue(shownAfter(out, "{\"button\":\"sourcebillcolno\"}").contains("\"id\":\"qty\""), out);
        assertFalse(out.contains("tip:"), out);
    }
}
