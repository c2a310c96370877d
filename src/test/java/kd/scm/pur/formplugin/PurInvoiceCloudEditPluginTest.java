/*
 * Runs pur_invoice bill 1 with or without an invoice-cloud API configuration for org 100, and
 * checks how the form switches between cloud-backed and manual invoice entry. CLOUD also seeds two
 * cloud invoices for the select, view and validation tests: SN1 with type, totals and real:true,
 * and SN2 with only a total.
 */
package kd.scm.pur.formplugin;

import static kd.bos.host.Runs.assertHas;
import static kd.bos.host.Runs.assertShows;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

import kd.bos.host.FormRunner;

class PurInvoiceCloudEditPluginTest {
    static final String CLOUD = "pbd_apiconfig:[{id:1,type:'INVCLOUD',enable:true,org:100,url:'http://localhost/invcloud'}],"
            + "bos_org:[{id:100,number:'O1'}],bd_invoicetype:[{id:3,number:'1'}],"
            + "invcloud_invoice:[{serialNo:'SN1',invoiceType:'1',totalAmount:113,totalTax:13,real:true},{serialNo:'SN2',totalAmount:50}],";

    static String run(String data, String bill, String steps) {
        // data is spliced before pur_invoice, so when it is not empty it must end with a comma, as
        // CLOUD does; bill adds header fields after billno.
        return FormRunner.run("{form:'pur_invoice',pk:1,data:{" + data + "pur_invoice:[{id:1,billno:'INV1'," + bill + "}]},steps:[" + steps + "]}");
    }

    @Test
    void orgWithInvoiceCloudLocksManualEntry() {
        // With the cloud configuration for org 100, the cloud actions show and manual rows are
        // locked. Without any configuration every one of those toggles is reversed.
        assertShows(run(CLOUD, "org:100", ""), "shown: viewinvoice, selectinvoice, viewsingleinv, validateallinvoice\nshown: invcheckstatus\n"
                + "hidden: newinventry\nhidden: invattachment\nhidden: invserialnum\ndisabled: entryentity");
        assertShows(run("", "org:100", ""), "hidden: viewinvoice, selectinvoice, viewsingleinv, validateallinvoice\nhidden: invcheckstatus\n"
                + "shown: newinventry\nshown: invattachment\nshown: invserialnum\nenabled: entryentity");
    }

    @Test
    void selectedCloudInvoicesBecomeRows() {
        String out = run(CLOUD, "org:100", "{operate:'selectinvoice'},{closed:'selectinvoice',data:['SN1','SN2']}");
        assertShows(out, "form shown: scm_invcloudpage (Modal) {url=http://localhost/invcloud/invoice/select}");
        // invoiceamount is invamount less invtax, 113 - 13 = 100; SN2 has no tax, so its amount
        // stays at 50.
        assertHas(out, "entryentity[0]", "invserialnum=SN1", "invoicetype=#3 1", "invamount=113", "invtax=13", "invoiceamount=100");
        assertHas(out, "entryentity[1]", "invserialnum=SN2", "invoiceamount=50");
    }

    @Test
    void viewAllInvoicesNeedsOrgAndRows() {
        assertShows(run(CLOUD, "org:100,entryentity:[{invserialnum:'SN1'}]", "{operate:'viewinvoice'}"),
                "form shown: scm_invcloudpage (Modal) {url=http://localhost/invcloud/invoice/list, serialnos=SN1}");
        assertShows(run(CLOUD, "org:100", "{operate:'viewinvoice'}"), "tip: 请先导入发票。");
        // Without an org the view stops with an error before any dialog is opened.
        String out = run(CLOUD, "entryentity:[{invserialnum:'SN1'}]", "{operate:'viewinvoice'}");
        assertShows(out, "error: 请配置核算组织。");
        assertFalse(out.contains("form shown"), out);
    }

    @Test
    void viewOneInvoiceOpensItInTheCloud() {
        assertShows(run(CLOUD, "org:100,entryentity:[{invserialnum:'SN1'}]", "{operate:'viewsingleinv'}"),
                "url opened: http://localhost/invcloud/invoice/view?serialNo=SN1");
    }

    @Test
    void validationWritesEachRowsCheckStatus() {
        String out = run(CLOUD, "org:100,entryentity:[{invserialnum:'SN1'},{invserialnum:'SN2'}]", "{operate:'validateallinvoice'}");
        // SN1 is marked real and gets status 1; SN2 fails, gets status 2 and is the only serial
        // named in the tip.
        assertShows(out, "tip: 以下发票查验不通过：SN2");
        assertHas(out, "entryentity[0]", "invcheckstatus=1");
        assertHas(out, "entryentity[1]", "invcheckstatus=2");
    }
}
