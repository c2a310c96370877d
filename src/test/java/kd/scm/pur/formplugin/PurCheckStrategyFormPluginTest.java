/*
 * Drives the pur_checkstrategy workbench form with a config that maps two tabs to the pur_check
 * and pur_invoice forms. It checks the opening tab, the asynchronous tab-count callback and which
 * list each tab embeds. run() builds the whole scenario from extra opener params and a list of
 * steps.
 */
package kd.scm.pur.formplugin;

import static kd.bos.host.Runs.assertShows;

import org.junit.jupiter.api.Test;

import kd.bos.host.Runs;

class PurCheckStrategyFormPluginTest {
    /**
     * params is appended directly after isPur, so it must begin with a comma. The invoice tab
     * carries a billfilterjson_tag expression that limits its count to bills in status C.
     */
    static String run(String params, String steps) {
        return Runs.run("{form:'pur_checkstrategy',params:{isPur:'1'" + params + "},data:{bos_formmeta:[{id:1,number:'pur_checkstrategy'},{id:2,number:'pur_check'},{id:3,number:'pur_invoice'}],"
                + "pur_wobench_list_config:[{wobenchbill:1,entryentity:[{tab:'checkstrategy_tab',tabno:'采购类型',targetbill:2},{tab:'invoice_tab',tabno:'发票',targetbill:3,"
                + "billfilterjson_tag:'{\"expression\":\"billstatus = \\'C\\'\"}'}]}],pur_check:[{id:11},{id:12}],pur_invoice:[{id:21,billstatus:'C'},{id:22}]},steps:[" + steps + "]}");
    }

    @Test
    void opensOnThePurchaseTypeTabAndAsksForTabCounts() {
        assertShows(run("", ""), "tab tabap: checkstrategy_tab\nclient addClientCallBack {name=updateTabCount, duration=0, async=true}");
    }

    @Test
    void tabCaptionsCountTheBillsMeetingTheTabCondition() {
        // The purchase-type tab has no filter, so both check bills count and the caption shows
        // (2). Only invoice 21 has status C, so the invoice caption shows (1).
        assertShows(run("", "{clientcallback:'updateTabCount'}"), "control checkstrategy_tab metadata {text=采购类型(2)}\ncontrol invoice_tab metadata {text=发票(1)}");
    }

    @Test
    void tabShowsItsConfiguredListOrTheGivenOne() {
        // The embedded list receives the tab key, isPur, the entry key and the workbench form as
        // custom params, and gets the PurWobenchListPlugin added.
        assertShows(run("", "{tab:'tabap',page:'invoice_tab'}"), "form shown: null (InContainer in invoice_tab) {invoiceCfgNumber=invoice_tab, isPur=1, "
                + "entryKey=pur_invoice, wobenchbill=pur_checkstrategy} plug-ins [kd.scm.common.form.PurWobenchListPlugin] list of pur_invoice");
        // An entryKey opener param overrides the tab's configured target bill, so the same invoice
        // tab then lists pur_check.
        assertShows(run(",entryKey:'pur_check'", "{tab:'tabap',page:'invoice_tab'}"), "entryKey=pur_check, wobenchbill=pur_checkstrategy} plug-ins [kd.scm.common.form.PurWobenchListPlugin] list of pur_check");
    }
}
