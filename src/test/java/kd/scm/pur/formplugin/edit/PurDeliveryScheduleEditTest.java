/*
 * Opens the delivery schedule on a fixture that covers several things: the user's org permissions,
 * supplier contacts, unit conversion, a link from a purchase order, and shipping notes that
 * reference its entries. The tests check copy rules, operator-field hiding, cell colouring, picker
 * filters, values that carry over from supplier and material, and drilling into shipped quantity.
 */
package kd.scm.pur.formplugin.edit;

import static kd.bos.host.Runs.assertHas;
import static kd.bos.host.Runs.assertShows;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import kd.bos.host.Runs;

class PurDeliveryScheduleEditTest {
    /**
     * A non-empty extra replaces "pk:1," entirely, so the caller must supply the pk and the
     * trailing comma itself. In the fixture, user 1 may use org 200 only. Box converts to pcs at
     * 12/1. Bill 2 is the link target of order 70. Entry 11 is referenced by shipping notes 81 and
     * 82, and entry 12 only by note 82.
     */
    static String schedule(String extra, String steps) {
        return Runs.run("{form:'pur_deliveryschedule'," + (extra.isEmpty() ? "pk:1," : extra) + "data:{bos_org:[{id:100},{id:200}],perm_userorg:[{user:1,org:200}],"
                + "bd_supplier:[{id:5,number:'S5',bizpartner:{id:9}}],pur_supuser:[{id:31,number:'138',bizpartner:9,status:'C',enable:'1',isadmin:'1'}],"
                + "bd_measureunits:[{id:1,number:'pcs',precision:0},{id:2,number:'box',precision:0},{id:3,number:'kg'}],"
                + "bd_measureunitconv:[{id:1,material:7,srcunit:2,desunit:1,numerator:12,denominator:1}],"
                + "bd_material:[{id:7,number:'M7',name:'螺丝',baseunit:1}],bd_materialpurchaseinfo:[{id:71,masterid:7,purchaseunit:2}],"
                + "botp_link:[{source:'pur_order',sid:70,target:'pur_deliveryschedule',tid:2}],"
                + "pur_deliveryschedule:[{id:1,org:100,materialentry:[{id:11,qty:3,entryrcvorg:100},{id:12,entryrcvorg:300}]},{id:2,billno:'DS-2'}],"
                + "pur_saloutstock:[{id:81,materialentry:[{id:811,srcentryid:11}]},{id:82,materialentry:[{id:821,srcentryid:11},{id:822,srcentryid:12}]}]},"
                + "steps:[" + steps + "]}");
    }

    @ParameterizedTest
    @CsvSource(delimiter = '|', quoteCharacter = '"', value = {
        "checkcopyop:true|2|form not opened: 关联生成的单据不支持复制。",
        "|2|operation copy: cancelled;error: 关联生成的单据不支持复制。", "|1|operation copy: success"})
    void billsGeneratedFromOtherBillsCannotBeCopied(String param, int pk, String shown) {
        // An empty CSV column arrives as null, so the null becomes an empty params object.
        // Expected outputs are split on ";" into separate fragments.
        assertShows(schedule("pk:" + pk + ",params:{" + (param == null ? "" : param) + "},", "{operate:'copy'}"), shown.split(";"));
    }

    @Test
    void opensWithOperatorFieldsOfTheOrgAndPromiseCellsColoured() {
        // Org 100 has no isolation parameter, so the operator pair is hidden. Row 0 gets three
        // coloured promise cells, while row 1 only gets promiseqty.
        assertShows(schedule("", ""), "hidden: operatorgroup, operator", "control materialentry setCellStyle [promiseqty[0] #FFF2E5, "
                + "promisedate[0] #FFF2E5, supplierremark[0] #FFF2E5, promiseqty[1] #FFF2E5");
    }

    /**
     * The org pickers are limited to org 200, the only one user 1 may use. The unit picker offers
     * base unit 1 and purchase unit 2. The warehouse picker follows the row's receiving org: row
     * 1's org 300 is not in bos_org, so its picker has no filter, which is why that expectation
     * ends with "$".
     */
    @ParameterizedTest
    @CsvSource(delimiter = '|', quoteCharacter = '"', value = {
        "{f7:'org'}|picker org opens bos_org where [id in [200]]",
        "{f7:'entryrcvorg',row:1}|picker entryrcvorg opens bos_org where [id in [200]]",
        "{f7:'person'}|picker person opens bd_operator where [createorg = 100]",
        "{f7:'supplierlink'}|tip: 请先填写供应商数据。",
        "{set:'supplier',value:5},{f7:'supplierlink'}|picker supplierlink opens pur_supuser where [bizpartner = 9] {isPurchaser=true}",
        "{f7:'unit',row:0}|tip: 请先选择物料信息。",
        "{set:'material',row:0,value:7},{f7:'unit',row:0}|picker unit opens bd_measureunits where [id in [1, 2]]",
        "{f7:'warehouse',row:0}|picker warehouse opens bd_warehouse where [useorg = 100]",
        "{f7:'warehouse',row:1}|picker warehouse opens bd_warehouse$",
        "{set:'entryrcvorg',row:0,value:null},{f7:'warehouse',row:0}|tip: 请先选择收货组织。"})
    void pickersAreLimited(String steps, String shown) {
        // "$" becomes a newline, so an expectation that ends with "$" rules out a where clause
        // after the form name.
        assertShows(schedule("", steps), shown.replace("$", "\n"));
    }

    @Test
    void orgPickersOfferTheOrgsOfTheirFunction() {
        // The org picker keeps the pur org 100, the receiving-org picker keeps org 200 (inv,
        // settle), and org 300, which has no functions, appears in both.
        assertShows(Runs.run("{form:'pur_deliveryschedule',pk:1,data:{bos_org:[{id:100,functions:'pur'},{id:200,functions:'inv,settle'},{id:300}],"
                + "pur_deliveryschedule:[{id:1,org:100,materialentry:[{id:11}]}]},steps:[{f7:'org'},{f7:'entryrcvorg',row:0}]}"),
                "picker org opens bos_org where [id in [100, 300]]", "picker entryrcvorg opens bos_org where [id in [200, 300]]");
    }

    @Test
    void supplierBringsItsContactAndMaterialItsUnitsAndBaseQuantity() {
        String out = schedule("", "{set:'supplier',value:5},{set:'material',row:0,value:7}");
        assertHas(out, "data", "supplierlink=#31 138");
        // qty 3 in the purchase unit box gives 3 × 12 / 1 = 36 pcs.
        assertHas(out, "materialentry[0]", "materialname=螺丝", "basicunit=#1 pcs", "unit=#2 box", "basicqty=36");
        // Switching the unit to pcs makes the factor 1, so basicqty is 3.
        assertHas(schedule("", "{set:'material',row:0,value:7},{set:'unit',row:0,value:1}"), "materialentry[0]", "basicqty=3");
        String cleared = schedule("", "{set:'material',row:0,value:7},{set:'qty',row:0,value:null},{set:'unit',row:0,value:1}");
        // With qty cleared, a unit change must neither fill basicqty nor throw.
        assertFalse(Runs.last(cleared, "materialentry[0]").contains("basicqty") || cleared.contains("exception"), cleared);
    }

    /**
     * Row 0's entry 11 appears in two shipping notes, so the link opens a list filtered to them.
     * Row 1's entry 12 appears only in note 82, so the link opens that bill directly.
     */
    @ParameterizedTest
    @CsvSource(delimiter = '|', quoteCharacter = '"', value = {"0|form shown: bos_list (MainNewTabPage) list of pur_saloutstock where [id in [81, 82]]",
        "1|form shown: pur_saloutstock (MainNewTabPage) pk=82"})
    void shippedQuantityLinkOpensTheShippingNotes(int row, String shown) {
        assertShows(schedule("", "{link:'sumoutstockqty',row:" + row + "}"), shown);
    }
}
