/*
 * Runs the pur_saloutstock shipping-note form on one fixed data set. Material M7 is lot-managed
 * and is shipped in boxes of 12 base units. Material M8 has a 30-day shelf life. The order entry
 * limits row 0 to 10 units. Each test replaces the head, the rows or the API configuration as
 * needed, applies UI steps, and checks the pickers, the enabling of lot, serial and date controls,
 * and the quantity, amount and total arithmetic. It also checks the status-dependent handling of
 * sign-out and revoke.
 */
package kd.scm.pur.formplugin;

import static kd.bos.host.Runs.assertHas;
import static kd.bos.host.Runs.assertShows;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

import kd.bos.host.FormRunner;
import kd.bos.host.Runs;

class PurSaloutstockEditPluginTest {
    /**
     * The measure-unit conversion sets box (2) to 12 pcs (1) for M7. M8 gets a shelf life of 30
     * days. The parameters turn on lots and serial numbers and set consumption at the order.
     */
    static final String BASE = "bos_org:[{id:100,number:'O1'}],"
            + "bd_measureunits:[{id:1,number:'pcs',precision:0},{id:2,number:'box',precision:0}],"
            + "bd_measureunitconv:[{id:1,material:7,srcunit:2,desunit:1,numerator:12,denominator:1}],"
            + "bd_material:[{id:7,number:'M7',baseunit:1},{id:8,number:'M8',baseunit:1}],"
            + "bd_materialinventoryinfo:[{id:71,masterid:7,createorg:100,enablelot:true},"
            + "{id:81,masterid:8,createorg:100,enableshelflifemgr:true,shelflifeunit:'day',shelflife:30,calculationforenddate:'0'}],"
            + "bd_supplier:[{id:5,number:'S5',bizpartner:{id:9,number:'BP9'}}],bd_biztype:[{id:3,number:'210'}],"
            + "pur_order:[{id:50,materialentry:[{id:501,qty:10}]}],scp_saloutstock:[{id:1,tarbilltype:'1'}],"
            + "bos_parameter:[{appid:'eae607fb000143ac',org:0,key:'enablelot',value:'true'},"
            + "{appid:'eae607fb000143ac',org:0,key:'enableserialnumber',value:'true'},"
            + "{appid:'eae607fb000143ac',org:0,key:'consumemoment',value:'order'},{appid:'scm',org:0,key:'enableSetRowDataByNumber',value:'1'}],";
    /**
     * Row 0 is 2 boxes of M7 at price 10 and tax rate 13 on order entry 501, with a delivery slip.
     * Row 1 is 5 pcs of M8 with no price.
     */
    static final String ROWS = "materialentry:[{id:11,material:7,unit:2,basicunit:1,qty:2,price:10,taxrate:13,poentryid:'501',materialinventory:71,dsbillno:'DS-1'},"
            + "{id:12,material:8,unit:1,basicunit:1,qty:5,materialinventory:81}]";

    /** A shipping note with a CQ configuration; head and rows can be replaced, data added. */
    static String run(String head, String rows, String data, String steps) {
        // An empty data argument adds the default 'CQSCM' configuration. Any other value replaces
        // it, so passing "pbd_apiconfig:[]," runs with no configuration.
        return FormRunner.run("{form:'pur_saloutstock',pk:1,data:{" + BASE + (data.isEmpty() ? "pbd_apiconfig:[{id:1,type:'CQSCM',enable:true}]," : data)
                + "pur_saloutstock:[{id:1,billno:'FH-1',org:100,supplier:5,businesstype:3," + head + rows + "}]},steps:[" + steps + "]}");
    }

    /**
     * The default case: a draft (status A) with the two standard rows.
     */
    static String run(String steps) {
        return run("billstatus:'A',", ROWS, "", steps);
    }

    @Test
    void contactPickerKeepsToTheSuppliersPartner() {
        assertShows(run("{f7:'contacter'}"), "picker contacter opens bos_bizpartneruser where [bizpartner = 9] {isPurchaser=true}");
        // Without a supplier the contact picker is refused with a tip.
        assertShows(run("supplier:null,", ROWS, "", "{f7:'contacter'}"), "tip: 请先填写供应商数据。\npicker contacter: cancelled");
    }

    @Test
    void contactPickerReadsThePartnerStoredAsAnId() {
        // The supplier stores bizpartner as the plain id 9, and the picker filter must still reach
        // partner 9.
        assertShows(run("billstatus:'A',", ROWS, "bd_bizpartner:[{id:9}],bd_supplier:[{id:5,number:'S5',bizpartner:9}],", "{f7:'contacter'}"),
                "picker contacter opens bos_bizpartneruser where [bizpartner = 9]");
    }

    @Test
    void personPickerKeepsToTheOrg() {
        assertShows(run("{f7:'person'}"), "picker person opens bos_user where [createorg = 100]");
    }

    @Test
    void pastedRowsGetBaseQuantityTotalsAndDates() {
        // Pasting quantity 7 and a production date into row 1.
        String out = run("{paste:'materialentry',values:{qty:[[1,7]],proddate:[[1,'2024-05-01']]}}");
        // Row 1 is in base units, so basicqty equals qty. The due date is the production date plus
        // 30 days: 2024-05-01 becomes 2024-05-31.
        assertHas(out, "materialentry[1]", "qty=7", "basicqty=7", "proddate=2024-05-01", "duedate=2024-05-31");
        // The total becomes 2 + 7 = 9.
        assertHas(out, "data", "sumqty=9");
    }

    @Test
    void acceptanceNoteOpensInTheAcceptanceForm() {
        // A header whose tarbilltype is '2' opens under the acceptance form id.
        String out = FormRunner.run("{form:'pur_saloutstock',pk:1,data:{" + BASE + "scp_saloutstock:[{id:1,tarbilltype:'2'}],pur_saloutstock:[{id:1}]}}");
        assertShows(out, "opens as pur_accept_apply\n");
    }

    @Test
    void lotAndSerialNumberControlsFollowParametersAndConfig() {
        String out = run("");
        // Row 1 holds M8, which has no lot control, so its lot field is disabled.
        assertShows(out, "disabled row 1: lot1\n");
        assertFalse(out.contains("hidden: snnumber") || out.contains("hidden: lot1"), out);
        // Without any API configuration the serial-number and lot fields are hidden.
        assertShows(run("billstatus:'A',", ROWS, "pbd_apiconfig:[],", ""), "hidden: snnumber\n", "hidden: lot1\nhidden: scmcgenlotnum\n");
    }

    @Test
    void datesOpenOnlyForShelfLifeMaterials() {
        // Row 0 (M7, no shelf life) gets its dates disabled; row 1 (M8) gets them enabled.
        assertShows(run(""), "disabled row 0: proddate\ndisabled row 0: duedate\nenabled row 1: proddate\nenabled row 1: duedate\n");
        // With an 'EASSCM' configuration no row-0 date control is switched either way.
        assertFalse(run("billstatus:'A',", ROWS, "pbd_apiconfig:[{id:1,type:'EASSCM',enable:true}],", "").contains("abled row 0: proddate"));
    }

    @Test
    void deliverySlipColumnOnlyWhenUsed() {
        assertShows(run(""), "shown: dsbillno\n");
        // With no rows nobody uses a delivery slip, so the column is hidden.
        assertShows(run("billstatus:'A',", "materialentry:[]", "", ""), "hidden: dsbillno\n");
    }

    @Test
    void subMaterialRatioHiddenWhenConsumedAtTheOrder() {
        // The base parameters set consumption to 'order', which hides the sub-material ratio.
        assertShows(run(""), "hidden: advconap_submat\n");
    }

    @Test
    void deletingARowKeepsTheTotalQuantity() {
        // Removing the 2-box row leaves only row 1's 5.
        assertHas(run("{deleterows:'materialentry',rows:[0]}"), "data", "sumqty=5");
    }

    @Test
    void batchFillOfDatesSkipsMaterialsWithoutShelfLife() {
        // Fill from row 0 (M8, 2024-04-01) must skip row 1 (M7, no shelf life) and fill row 2
        // (M8).
        String out = run("billstatus:'A',", "materialentry:[{id:11,material:8,qty:1,proddate:'2024-04-01'},{id:12,material:7,qty:1},"
                + "{id:13,material:8,qty:1}]", "", "{fill:'proddate',row:0}");
        // Row 2 gets the production date plus 30 days: 2024-04-01 becomes 2024-05-01.
        assertHas(out, "materialentry[2]", "proddate=2024-04-01", "duedate=2024-05-01");
        assertFalse(Runs.last(out, "materialentry[1]").contains("proddate"), out);
    }

    @Test
    void batchFillWithoutOrgFillsAllButDates() {
        // With no org the delivery slip is still filled, but the production date is not, and no
        // exception is raised.
        String out = run("billstatus:'A',org:null,", "materialentry:[{id:11,material:8,qty:1,dsbillno:'DS-1',proddate:'2024-04-01'},{id:12,material:8,qty:1}]",
                "", "{fill:'dsbillno',row:0},{fill:'proddate',row:0}");
        assertHas(out, "materialentry[1]", "dsbillno=DS-1");
        assertFalse(out.contains("exception") || Runs.last(out, "materialentry[1]").contains("proddate"), out);
    }

    @Test
    void quantityChangeRecalculatesTheRowAndTotals() {
        String out = run("{set:'qty',row:0,value:3}");
        // 3 boxes × 12 = 36 base units, amount 3 × 10 = 30, and tax-inclusive 30 × 1.13 = 33.9.
        assertHas(out, "materialentry[0]", "basicqty=36", "amount=30", "taxamount=33.9");
        // Totals are 3 + 5 = 8 in quantity, and amount 30 because row 1 has no price.
        assertHas(out, "data", "sumqty=8", "sumamount=30");
    }

    @Test
    void overShipmentIsConfirmedAndUndoneOnCancel() {
        // 12 exceeds the order's 10, so a confirmation is asked; Cancel restores qty 2, basicqty
        // 24 and amount 20.
        String out = run("{set:'qty',row:0,value:12},{confirm:'checkqty_action',result:'Cancel'}");
        assertShows(out, "confirm checkqty_action: 累计发货数量将大于源订单数量，请确认是否超发？");
        assertHas(out, "materialentry[0]", "qty=2", "basicqty=24", "amount=20");
        // Exactly the order quantity of 10 is kept.
        assertHas(run("{set:'qty',row:0,value:10}"), "materialentry[0]", "qty=10");
    }

    @Test
    void typedProductionDateSetsTheExpiryDate() {
        // Typing a production date sets the due date 30 days later: 2024-05-01 becomes 2024-05-31.
        assertHas(run("{set:'proddate',row:1,value:'2024-05-01'}"), "materialentry[1]", "proddate=2024-05-01", "duedate=2024-05-31");
    }

    @Test
    void subMaterialQuantityGetsItsBaseQuantity() {
        String out = run("billstatus:'A',", ROWS + ",subentryentity:[{id:21,material:7,unit:2,basicunit:1,curconsumesubqty:1}]", "",
                "{set:'curconsumesubqty',row:0,value:3}");
        // 3 boxes of M7 become 3 × 12 = 36 base units on the sub-material row.
        assertHas(out, "subentryentity[0]", "curconsumesubqty=3", "curconsumesubbaseqty=36");
    }

    @Test
    void signingOutADraftAsksToSubmitFirst() {
        // Sign-out on a draft is cancelled in favour of a question. Yes submits the note, moving
        // it to status B, and closes the form.
        String yes = run("{click:'bar_signout'},{confirm:'checkstatus',result:'Yes'}");
        assertShows(yes, "confirm checkstatus: 发货单处于草稿状态，确认发货后才生效，是否确认发货？\noperation signout: cancelled",
                "operation submit: success\n", "form closed\n");
        assertHas(yes, "data", "billstatus=B");
        // No closes the form without submitting.
        String no = run("{click:'bar_signout'},{confirm:'checkstatus',result:'No'}");
        assertFalse(no.contains("operation submit"), no);
        assertShows(no, "form closed\n");
        // An audited note (C) signs out directly.
        assertShows(run("billstatus:'C',", ROWS, "", "{click:'bar_signout'}"), "operation signout: success");
    }

    @Test
    void operationsRefreshTheLotAndDateControls() {
        // Submit refreshes the lot controls and save refreshes the date controls.
        assertShows(run("{click:'bar_submit'}"), "operation submit: success\ndisabled row 1: lot1\n");
        assertShows(run("{click:'bar_save'}"), "operation save: success\ndisabled row 0: proddate\n");
    }

    @Test
    void revokeUnauditsAuditedAndUnsubmitsOthers() {
        // Revoke maps to unaudit for status C and to unsubmit for status B.
        assertShows(run("billstatus:'C',", ROWS, "", "{click:'bar_revoke'}"), "operation unaudit: success");
        assertShows(run("billstatus:'B',", ROWS, "", "{click:'bar_revoke'}"), "operation unsubmit: success");
    }

    @Test
    void serialNumberItemsOpenTheSerialNumberForm() {
        // Importing serial numbers passes the bill and the current row, entry 11.
        assertShows(run("{click:'importsnnumber'}"), "form shown: pbd_serialnumber (Modal) {operate=import, billid=1, entity=pur_saloutstock, entryid=11}");
    }
}
