/*
 * Runs the purchase invoice list with a custom list plugin through the test host and checks the
 * printed output: which columns and operations get hidden, how many rows remain and what they
 * hold. Each test seeds metadata for two forms, a list config whose entry for the tab named in the
 * show parameters targets the invoice form, and invoice rows. It then asserts on one contiguous
 * block of output.
 */
package kd.scm.common.form;

import static kd.bos.host.Runs.assertShows;

import org.junit.jupiter.api.Test;

import kd.bos.host.Runs;

class PurWobenchListPluginTest {
    @Test
    void tabListShowsTheBillsMeetingItsConditionWithoutHiddenColumnsAndOperations() {
        // The config entry marks billno as shown, leaves supplier unmarked, adds one blank column
        // row and lists bar_audit as an operation. Only invoice 21 has status C, so the expected
        // block hides supplier and bar_audit and keeps one row.
        String out = Runs.run("{form:'pur_invoice',list:true,custPlugins:['kd.scm.common.form.PurWobenchListPlugin'],"
                + "params:{invoiceCfgNumber:'invoice_tab',wobenchbill:'pur_checkstrategy'},data:{bos_formmeta:[{id:1,number:'pur_checkstrategy'},{id:3,number:'pur_invoice'}],"
                + "pur_wobench_list_config:[{wobenchbill:1,entryentity:[{tab:'invoice_tab',targetbill:3,billfilterjson_tag:'{\"expression\":\"billstatus = \\'C\\'\"}',"
                + "subentryentity:[{targetobjcol:'billno',isshow:true},{targetobjcol:'supplier'},{}],opsubentryentity:[{optargetobjcol:'bar_audit'}]}]}],"
                + "bd_supplier:[{id:5}],pur_invoice:[{id:21,billno:'INV-1',billstatus:'C',supplier:5},{id:22,billno:'INV-2',billstatus:'A',supplier:5}]}}");
        assertShows(out, "hidden: supplier\nhidden: bar_audit\nrows: 1\nrow id=21, billno=INV-1, billstatus=C\n");
    }

    @Test
    void tabConditionOfFilterRowsAppliesWithItsExpression() {
        // The expression and the filterRow must both hold: invoice 22 has status C but supplier
        // S02, and 23 has supplier S01 but status A, which leaves only 21.
        String out = Runs.run("{form:'pur_invoice',list:true,custPlugins:['kd.scm.common.form.PurWobenchListPlugin'],"
                + "params:{invoiceCfgNumber:'invoice_tab',wobenchbill:'pur_checkstrategy'},data:{bos_formmeta:[{id:1,number:'pur_checkstrategy'},{id:3,number:'pur_invoice'}],"
                + "pur_wobench_list_config:[{wobenchbill:1,entryentity:[{tab:'invoice_tab',targetbill:3,billfilterjson_tag:'{\"expression\":\"supplier.number = \\'S01\\'\","
                + "\"filterCondition\":{\"filterRow\":[{\"fieldName\":\"billstatus\",\"compareType\":\"=\",\"value\":\"C\"}]}}'}]}],"
                + "bd_supplier:[{id:5,number:'S01'},{id:6,number:'S02'}],pur_invoice:[{id:21,billstatus:'C',supplier:5},{id:22,billstatus:'C',supplier:6},{id:23,billstatus:'A',supplier:5}]}}");
        assertShows(out, "rows: 1\nrow id=21, billstatus=C, supplier=#5 S01\n");
    }
}
