/*
 * Exercises the pur_consmaterial bill. The supplier contact field (supperson) and its picker
 * follow the chosen supplier's users, the material picker is limited to materials covered by valid
 * inventory levels, and audit reloads the bill. bill() opens a new bill with a fixed current date
 * over the given data, and dimension() builds plan-dimension rows for the inventory-level fixture.
 */
package kd.scm.pur.formplugin;

import static kd.bos.host.Runs.assertShows;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.host.Runs;

class PurConsmatreialPluginTest {
    /**
     * Supplier 5's partner 9 has two enabled users, with 21 as admin. Supplier 6's partner 8 has
     * only user 23, who is disabled.
     */
    static final String USERS = "bd_supplier:[{id:5,number:'S5',bizpartner:{id:9}},{id:6,number:'S6',bizpartner:{id:8}}],"
            + "pur_supuser:[{bizpartner:{id:9},user:{id:21},status:'C',enable:'1',isadmin:'1'},{bizpartner:{id:9},user:{id:22},status:'C',enable:'1',isadmin:'0'},"
            + "{bizpartner:{id:8},user:{id:23},status:'C',enable:'0',isadmin:'1'}],bos_user:[{id:21,number:'U21'},{id:22,number:'U22'},{id:23,number:'U23'}]";

    static String bill(String data, String steps) {
        return Runs.run("{form:'pur_consmaterial',now:'2024-06-01',data:{" + data + "},steps:[" + steps + "]}");
    }

    /**
     * Builds one enabled, status-C dimension whose entry rows name the given association objects
     * in order, separated by commas.
     */
    static String dimension(int id, String... objects) {
        StringBuilder rows = new StringBuilder();
        for (String o : objects) {
            rows.append(rows.length() == 0 ? "" : ",").append("{associationobject:{id:'").append(o).append("'}}");
        }
        return "{id:" + id + ",status:'C',enable:'1',entryentity:[" + rows + "]}";
    }

    @Test
    void contactFollowsSupplier() {
        String out = bill(USERS, "{set:'supplier',value:5},{set:'supplier',value:6}");
        // supperson starts disabled. Picking supplier 5 enables it and fills admin user 21.
        assertShows(out, "== open pur_consmaterial (ADDNEW)\ndisabled: supperson\n", "enabled: supperson\ndata: supplier=#5 S5, supperson=#21 U21");
        // Supplier 6 has no enabled user, so the last data line carries the supplier alone and
        // supperson is cleared.
        assertEquals("data: supplier=#6 S6", Runs.last(out, "data"), out);
    }

    @Test
    void contactPickerListsTheSuppliersUsers() {
        // Without a supplier the picker opens unfiltered. With supplier 5 it is limited to users
        // 21 and 22, as external users including all subordinates.
        assertShows(bill(USERS, "{f7:'supperson'},{set:'supplier',value:5},{f7:'supperson'}"), "picker supperson opens bos_user\n",
                "picker supperson opens bos_user where [id in [21, 22]] {externalUserType=3, isIncludeAllSub=true}");
    }

    @Test
    void materialPickerListsMaterialsUnderValidInventoryLevels() {
        // Material 7 is on a current material-level row, and material 8 qualifies through group 30
        // on the group dimension. Material 9 sits only on a warehouse dimension, and material 10's
        // row ended in an earlier year. The expected ids are therefore 7 and 8.
        String levels = "bd_material:[{id:7},{id:8,group:30},{id:9},{id:10}],bd_materialgroup:[{id:30}],msplan_plan_dimension:["
                + dimension(1, "bos_org", "bd_material") + "," + dimension(2, "bos_org", "bd_materialgroupstandard", "bd_materialgroup") + ","
                + dimension(3, "bos_org", "bd_warehouse") + "],msplan_invlevel:["
                + "{dimension:1,status:'C',enable:'1',entryentity:[{bd_material:7,datestart:'2024-01-01',dateend:'2024-12-31'},{bd_material:10,datestart:'2023-01-01',dateend:'2023-12-31'}]},"
                + "{dimension:2,status:'C',enable:'1',entryentity:[{bd_materialgroup:30,datestart:'2024-01-01',dateend:'2024-12-31'}]},"
                + "{dimension:3,status:'C',enable:'1',entryentity:[{bd_material:9,datestart:'2024-01-01',dateend:'2024-12-31'}]}]";
        assertShows(bill(levels, "{f7:'material'}"), "picker material opens bd_material where [id in [7, 8]]");
        // With no inventory levels at all, the filter becomes an empty id list rather than no
        // filter.
        assertShows(bill("", "{f7:'material'}"), "picker material opens bd_material where [id in []]");
    }

    @Test
    void auditReloadsTheBill() {
        // A successful audit is followed by a refresh of the bill.
        assertShows(bill("", "{operate:'audit'}"), "operation audit: success\noperation refresh: success");
    }
}
