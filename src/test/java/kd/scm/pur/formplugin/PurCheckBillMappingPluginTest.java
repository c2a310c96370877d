/*
 * Runs the check-mapping form on one stored mapping and checks its rows, pickers, formula editor
 * and deletion rules. The stored mapping has sourcebill 1, which is pur_instock. Its colsmap rows
 * are preset supplier, qty3 with a formula, preset price3, and an empty row. Its check rows map
 * qty to qty3 and leave price unmapped. Steps name an entry row before a picker button, and the
 * picker callbacks carry the row back as $row.
 */
package kd.scm.pur.formplugin;

import static kd.bos.host.Runs.assertHas;
import static kd.bos.host.Runs.assertShows;
import static kd.bos.host.Runs.last;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.host.Runs;

class PurCheckBillMappingPluginTest {
    /**
     * Row 0 and row 2 of colsmap are preset, which matters for deletion; row 3 is empty, which
     * matters for the source picker.
     */
    static final String DATA = "bos_formmeta:[{id:1,number:'pur_instock'},{id:2,number:'pur_check'}],"
            + "pur_check_mapping:[{id:1,sourcebill:1,colsmap:[{targetobjcol:'supplier',targetobjcolno:'供应商',ispresit:true},"
            + "{targetobjcol:'qty3',targetobjcolno:'数量',sourcebillcol:'qty',sourcebillcolno:'数量',formuladesc:'qty*2'},"
            + "{targetobjcol:'price3',targetobjcolno:'单价',ispresit:true},{}],"
            + "checkcolsmap:[{checktargetobjcol:'qty',checkargetobjcolno:'数量',checkbillcol:'qty3',checkbillcolno:'数量'},"
            + "{checktargetobjcol:'price',checkargetobjcolno:'单价'}]}]";

    /**
     * Opens form pk 1, which is the mapping record with id 1.
     */
    static String mapping(String steps) {
        return Runs.run("{form:'pur_check_mapping',pk:1,data:{" + DATA + "},steps:[" + steps + "]}");
    }

    /** The "form shown" lines, in order. */
    static List<String> shown(String out) {
        return Arrays.stream(out.split("\n")).filter(l -> l.startsWith("form shown")).collect(Collectors.toList());
    }

    @Test
    void newMappingPresetsEveryEntryWithoutExcludedTargets() {
        String out = Runs.run("{form:'pur_check_mapping'}");
        assertHas(out, "colsmap[50]", "targetobjcol=supplier", "targetobjcolno=供应商", "ispresit=true");
        // A new mapping gets exactly 51 preset colsmap rows, indexes 0 to 50.
        assertFalse(out.contains("\ncolsmap[51]"), out);
        assertHas(out, "manualfilterconditionmap[9]", "manualtargetobjcol=org", "manualispresit=true");
        assertHas(out, "autofilterconditionmap[1]", "autotargetobjcol=supplier", "autoispresit=true");
        assertShows(out, "checktargetobjcol=qty, checkargetobjcolno=数量, checkispresit=true",
                "autochecktargetobjcol=qty, autocheckargetobjcolno=数量, autocheckispresit=true");
        // The trailing comma makes each check match the full field name only.
        for (String excluded : new String[]{"manualtargetobjcol=datefrom", "autotargetobjcol=number", "checktargetobjcol=billno"}) {
            assertFalse(out.contains(excluded + ","), excluded);
        }
    }

    @Test
    void sourceBillOffersItsEntriesAndClearsTheSourceColumns() {
        String out = mapping("{set:'sourcebill',value:2}");
        assertShows(out, "items sourceentrykey: [materialentry:物料明细(materialentry)]");
        assertHas(out, "data", "sourcebill=#2 pur_check", "sourceentrykey=materialentry");
        // Changing the source bill drops sourcebillcol, sourcebillcolno and formuladesc from row 1
        // but keeps its target.
        assertEquals("colsmap[1]: targetobjcol=qty3, targetobjcolno=数量, seq=2, id=100002", last(out, "colsmap[1]"));
        // Check rows keep their bill column when the source bill changes.
        assertHas(out, "checkcolsmap[0]", "checkbillcol=qty3");
    }

    @Test
    void targetAndSourcePickersFillTheRow() {
        String out = mapping("{rowclick:'colsmap',row:1},{button:'targetobjcolno'},{closed:'colsmap_targetbillcol_callback',data:{key:'curr',$row:1}},"
                + "{button:'sourcebillcolno'},{closed:'colsmap_sourcebillcol_callback',data:{key:'price',$row:1}}");
        String target = shown(out).get(0);
        // The target picker leaves out targets already used in the entry, including the row's own
        // qty3, and passes the row back as $row=1.
        assertTrue(target.contains("pbd_select_prop (Modal)") && target.contains("\"text\":\"币别(curr)\"") && target.endsWith("$row=1}"), target);
        assertFalse(target.contains("\"id\":\"supplier\"") || target.contains("\"id\":\"qty3\""), target);
        String source = shown(out).get(1);
        // The source picker lists the fields of the source bill pur_instock.
        assertTrue(source.contains("\"text\":\"库存组织(org)\"") && source.contains("\"id\":\"qty\""), source);
        // The two callbacks fill both key and name on row 1, and the formula is kept.
        assertEquals("colsmap[1]: targetobjcol=curr, targetobjcolno=币别, sourcebillcol=price, sourcebillcolno=单价, formuladesc=qty*2, seq=2, id=100002",
                last(out, "colsmap[1]"));
    }

    @Test
    void sourcePickerNeedsASourceBillAndATargetOnTheRow() {
        // Row 3 has no target, so the source picker is refused.
        assertShows(mapping("{rowclick:'colsmap',row:3},{button:'sourcebillcolno'}"), "tip: 当前行的“目标业务实体名称”为空，请先选择“目标业务实体名称”。");
        // A new mapping has no source bill, so the check column picker is refused.
        assertShows(Runs.run("{form:'pur_check_mapping',steps:[{button:'checkbillcolno'}]}"), "tip: 当前来源单据为空，请先选择“来源单据”。");
    }

    @Test
    void formulaGoesToTheHeaderAndItsTextToTheRow() {
        // The callback data is a JSON string holding both expression and description.
        String out = mapping("{rowclick:'checkcolsmap',row:1},{button:'checkformuladesc'},"
                + "{closed:'checkcolsmap_formula_callback',data:'{\"expression\":\"qty3*2\",\"exprDesc\":\"数量*2\"}'}");
        String editor = shown(out).get(0);
        assertTrue(editor.startsWith("form shown: pbd_condition (Modal) {treenodes=") && editor.contains("\"id\":\"material3\"")
                && editor.endsWith("$row=1}"), editor);
        assertHas(out, "data", "checkformula_tag={\"expression\":\"qty3*2\",\"exprDesc\":\"数量*2\"}");
        assertHas(out, "checkcolsmap[1]", "checkformuladesc=数量*2");
        // The formula editor for colsmap works on the source bill pur_instock.
        assertTrue(shown(mapping("{button:'formuladesc'}")).get(0).contains("entitynumber=pur_instock"));
    }

    @Test
    void clearingANameClearsItsKey() {
        // Both an empty string and null clear the matching key column.
        String out = mapping("{set:'sourcebillcolno',row:1,value:''},{set:'checkargetobjcolno',row:0,value:null}");
        assertFalse(last(out, "colsmap[1]").contains("sourcebillcol="), out);
        assertFalse(last(out, "checkcolsmap[0]").contains("checktargetobjcol="), out);
    }

    @Test
    void presetRowsAreNotDeleted() {
        // Rows 0 and 2 are preset, so the first delete removes only qty3; the list becomes
        // supplier, price3 and the empty row, and the second delete hits preset price3 and is
        // refused.
        String out = mapping("{deleterows:'colsmap',rows:[0,1,2]},{deleterows:'colsmap',rows:[1]}");
        assertShows(out, "tip: 第1,3行数据为预置行，不能删除。");
        // Only the state after the last step is checked: price3 is still row 1 and only three rows
        // remain.
        String end = out.substring(out.lastIndexOf("\n> "));
        assertTrue(end.contains("\ncolsmap[1]: targetobjcol=price3") && !end.contains("\ncolsmap[3]"), end);
    }
}
