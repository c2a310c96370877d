/*
 * Runs the check center form with the clock fixed at 2024-05-20 and checks how caller params fill
 * the conditions, how pickers are filtered, how the period is validated, and what starting a check
 * opens. User 1 may use only org 100, and channel 77 is the default, so both show up in filters
 * and conditions. Starting a check either opens the hand-check form or rebuilds order-check
 * records and opens their list, depending on checktype.
 */
package kd.scm.pur.formplugin;

import static kd.bos.host.Runs.assertHas;
import static kd.bos.host.Runs.assertShows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Runs;
import kd.bos.host.Store;

class PurCheckCenterPluginTest {
    /**
     * Org 101 exists but user 1 has no permission on it, so org pickers offer only 100.
     */
    static final String DATA = "bos_org:[{id:100,number:'O100'},{id:101,number:'O101'}],perm_userorg:[{id:1,user:1,org:100}],"
            + "bd_supplier:[{id:5,number:'S5'},{id:6,number:'S6'}],bd_warehouse:[{id:9,number:'W9'}],"
            + "pbd_scdatachannel:[{id:77,number:'CH',isdefault:true}],";

    static String center(String params, String data, String steps) {
        return Runs.run("{form:'pur_checkcenter',now:'2024-05-20',params:{" + params + "},data:{" + DATA + data + "},steps:[" + steps + "]}");
    }

    @Test
    void conditionsComeFromTheCaller() {
        // Comma-separated ids such as supplier 5,6 become one base-data row each.
        String out = center("checktype:'1',startdate:'2024-05-01',enddate:'2024-05-31',settleorg:'100',supplier:'5,6',warehouse:'9',showmatched:'true'", "", "");
        assertHas(out, "data", "showmatched=true", "checktype=1", "datefrom=2024-05-01", "dateto=2024-05-31", "jointchanneldata=#77 CH");
        assertShows(out, "settleorg[0]: fbasedataid=#100 O100", "supplier[1]: fbasedataid=#6 S6", "warehouse[0]: fbasedataid=#9 W9");
    }

    @Test
    void pickersAreLimited() {
        // The materialgroupstandard parameter value 888 is passed to the material picker as
        // groupStandard.
        String out = center("", "bos_parameter:[{id:1,appid:'pur',org:0,key:'materialgroupstandard',value:'888'}]",
                "{f7:'org'},{f7:'rcvorg'},{f7:'settleorg'},{f7:'supplier'},{f7:'material'},{f7:'pobillnos'},{f7:'pcbillnos'},{f7:'operator'}");
        assertShows(out, "picker org opens bos_org where [id in [100]]", "picker rcvorg opens bos_org where [id in [100]]",
                "picker settleorg opens bos_org where [id in [100]]", "picker supplier opens bd_supplier\n",
                "picker material opens bd_material {groupStandard=888}", "picker pobillnos opens pur_order where [billstatus in [C, D, E]]",
                "picker pcbillnos opens conm_purcontract where [billstatus in [C]]", "picker operator opens bd_operator where [opergrptype = 'CGZ']");
    }

    @Test
    void pickersFollowTheChosenOrgsAndGroups() {
        // Group 31 holds only material 11, so the material picker is narrowed to id 11; supplier
        // follows settleorg 100 and orders follow org 101.
        String out = center("settleorg:'100'", "bd_materialgroup:[{id:31}],bd_material:[{id:11,group:31},{id:12}]",
                "{set:'materialgroup',value:[31]},{set:'org',value:[101]},{f7:'supplier'},{f7:'material'},{f7:'pobillnos'}");
        assertShows(out, "picker supplier opens bd_supplier where [useorg in [100]]\n", "picker material opens bd_material where [id in [11]]\n",
                "picker pobillnos opens pur_order where [(billstatus in [C, D, E]) and (org in [101])]\n");
    }

    /**
     * Check type 2 requires a valid period; type 1 with bycheckdate skips the period check even
     * when both dates are null.
     */
    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
        "2   | false | null       | 2024-05-31 | message: “对账期间从”不能为空，请录入。",
        "2   | false | 2024-05-01 | null       | message: “对账期间至”不能为空，请录入。",
        "2   | false | 2024-06-01 | 2024-05-31 | message: “对账期间从”不能晚于“对账期间至”。",
        "1   | true  | null       | null       | form shown: pur_handcheck"})
    void periodIsCheckedUnlessByCheckDate(String type, String byCheckDate, String from, String to, String shows) {
        String out = center("checktype:'" + type + "',bycheckdate:" + byCheckDate, "",
                "{set:'datefrom',value:" + ("null".equals(from) ? "null" : "'" + from + "'") + "},{set:'dateto',value:" + ("null".equals(to) ? "null" : "'" + to + "'") + "},"
                        + "{click:'btn_startcheck'}");
        assertShows(out, shows);
        // The click is cancelled exactly when a validation message is shown.
        assertEquals(shows.startsWith("message"), out.contains("click btn_startcheck: cancelled"), out);
    }

    @Test
    void handCheckOpensWithConditionsAndFilters() {
        // Check type 3 opens the hand-check form.
        String out = center("checktype:'3',startdate:'2024-05-01',enddate:'2024-05-31',settleorg:'100',supplier:'5',warehouse:'9'", "", "{click:'btn_startcheck'}");
        String shown = out.lines().filter(l -> l.startsWith("form shown")).findFirst().orElse("");
        assertTrue(shown.startsWith("form shown: pur_handcheck (MainNewTabPage) {"), shown);
        // Dates are widened to the start and end of the day, and ids appear both as plain params
        // and as in-filters.
        for (String param : new String[]{"settleorg=100", "supplier=5", "warehouse=9", "jointchanneldata=77", "unMatch=true",
                "startdate=2024-05-01 00:00:00", "enddate=2024-05-31 23:59:59", "settleorg={in=[100]}", "warehouse={in=[9]}"}) {
            assertTrue(shown.contains(param), param + " in " + shown);
        }
        assertFalse(shown.contains("checktype={"), shown);
        // The center closes itself once the hand-check form is open.
        assertShows(out, "form closed");
    }

    @Test
    void orderCheckRefreshesTheOrderCheckRecordsThenShowsTheirList() {
        // Only PO1 qualifies: PO2 is in status A, PO3 belongs to supplier 6 and PO4 falls in
        // April.
        String out = center("checktype:'2',startdate:'2024-05-01',enddate:'2024-05-31',supplier:'5'",
                "pur_order:[{id:1,billno:'PO1',billdate:'2024-05-10',billstatus:'C',supplier:5,materialentry:[{id:11,qty:3},{id:12,qty:1}]},"
                        + "{id:2,billno:'PO2',billdate:'2024-05-10',billstatus:'A',supplier:5,materialentry:[{id:21}]},"
                        + "{id:3,billno:'PO3',billdate:'2024-05-11',billstatus:'D',supplier:6,materialentry:[{id:31}]},"
                        + "{id:4,billno:'PO4',billdate:'2024-04-11',billstatus:'D',supplier:5,materialentry:[{id:41}]}],"
                        + "pur_ordercheck:[{id:9,billno:'PO1',entryentity:[{id:91,poentryid:11,status:'D'}]}]",
                "{click:'btn_startcheck'}");
        assertShows(out, "form shown: bos_list (MainNewTabPage) {", "supplier=5", "} list of pur_ordercheck");
        List<DynamicObject> checks = Store.all("pur_ordercheck");
        assertEquals("PO1", checks.stream().map(c -> c.getString("billno")).collect(Collectors.joining(",")));
        // The existing check row for entry 11 keeps status D, and entry 12 is added with status A.
        assertEquals("11:D,12:A", checks.get(0).getDynamicObjectCollection("entryentity").stream()
                .map(r -> r.get("poentryid") + ":" + r.get("status")).collect(Collectors.joining(",")));
    }

    @Test
    void resetClearsTheConditionsAndRestoresTheLastMonth() {
        // Reset restores a one-month period ending today, 2024-04-20 to 2024-05-20, clears recheck
        // and empties the org, supplier and warehouse rows.
        String out = center("settleorg:'100',supplier:'5',warehouse:'9'", "", "{set:'recheck',value:true},{click:'reset'}");
        assertHas(out, "data", "datefrom=2024-04-20", "dateto=2024-05-20");
        assertFalse(Runs.last(out, "data").contains("recheck"), out);
        assertFalse(out.substring(out.lastIndexOf("> ")).contains("fbasedataid"), out);
    }
}
