/*
 * Opens the blueprint-share list with and without the licence. The licensed runs, through behind,
 * check the get and update popups, the limit on selected rows, and how authorised suppliers are
 * written into the selected shares.
 */
package kd.scm.pur.formplugin.list;

import static kd.bos.host.Runs.assertShows;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Behind;
import kd.bos.host.Runs;
import kd.bos.host.Session;
import kd.bos.host.Store;

class PurBluePrintListPluginTest {
    /**
     * Share 1 already lists supplier 6, while shares 2 and 3 have no suppliers. Supplier 5 has
     * partner 9 with contact 31, and supplier 6 has partner 10 with no contact.
     */
    static final String DATA = "data:{bd_material:[{id:7,number:'M7'},{id:8,number:'M8'}],"
            + "bd_supplier:[{id:5,number:'S5',bizpartner:{id:9}},{id:6,number:'S6',bizpartner:{id:10}}],"
            + "pur_supuser:[{id:31,number:'138',bizpartner:9,status:'C',enable:'1',isadmin:'1'}],"
            + "pur_blueprint_share:[{id:1,materiel:7,supplierentry:[{id:11,supplier:6}]},{id:2,materiel:8},{id:3,materiel:7}]}";

    @Test
    void withoutLicenceTheListDoesNotOpen() {
        // Through Runs.run the list does not open at all and reports the missing licence.
        assertShows(Runs.run("{form:'pur_blueprint_share',list:true," + DATA + "}"),
                "form not opened: 没有该功能的许可（eae607fb000143ac，8.0）。");
    }

    static String behind(String steps) {
        return Behind.run("{form:'pur_blueprint_share'," + DATA + ",steps:[" + steps + "]}");
    }

    @Test
    void getOpensTheSharedRoutingsForTheCurrentCategory() {
        // The selected tree node id G1 is passed to the modal as group.
        assertShows(behind("{node:'treeview',id:'G1'},{click:'getblueprint'}"), "form shown: pur_get_blueprint (Modal) {getType=get, group=G1}");
    }

    @Test
    void updateOpensTheSelectedMaterialsAndRefusesMoreThan1000Rows() {
        String out = behind("{click:'updateblueprint'},{select:[1,2]},{click:'updateblueprint'}");
        // The first click, with nothing selected, succeeds without showing a form. With shares 1
        // and 2 selected, the modal receives their materials.
        assertShows(out, "> {\"click\":\"updateblueprint\"}\noperation updateblueprint: success",
                "form shown: pur_get_blueprint (Modal) {getType=update, blueprintmateriel=[1 M7 7, 2 M8 8]}\noperation updateblueprint: success");
        // 1001 ids are one over the 1,000-row limit.
        String many = IntStream.rangeClosed(1, 1001).mapToObj(String::valueOf).collect(Collectors.joining(","));
        assertShows(behind("{select:[" + many + "]},{operate:'updateblueprint'}"), "tip: 一次最多允许执行 1,000 条数据。\noperation updateblueprint: cancelled");
    }

    @Test
    void authorisedSuppliersReplaceTheSelectedRoutingsSuppliers() {
        // Closing the supplier picker with 5 and 6 replaces the suppliers of the selected shares,
        // then refreshes the list.
        String out = behind("{select:[1,2]},{operate:'authorizesupplier'},{closed:'authorizesupplier',rows:[5,6]}");
        assertShows(out, "form shown: bos_basedatatreelistf7 (Modal) list of bd_supplier", "operation refresh: success");
        for (Object pk : new Object[]{1L, 2L}) {
            // Share 1 had only supplier 6 before, and now holds 5 and 6. Supplier 5 brings partner
            // 9, contact 31 and phone 138. Supplier 6 brings partner 10, no contact and an empty
            // phone.
            assertEquals("[5 9 31 138, 6 10 null ]", rows(Store.get("pur_blueprint_share", pk)));
        }
        // Share 3 was not selected and keeps no suppliers.
        assertEquals("[]", rows(Store.get("pur_blueprint_share", 3L)));
    }

    /**
     * Formats each supplier row as supplier, partner, contact and phone number, with the
     * references turned into text through Session.text.
     */
    static String rows(DynamicObject share) {
        return share.getDynamicObjectCollection("supplierentry").stream().map(r -> Session.text(r.get("supplier")) + " "
                + Session.text(r.get("bizpartner")) + " " + Session.text(r.get("contact")) + " " + r.get("phonenumber"))
                .collect(Collectors.toList()).toString();
    }
}
