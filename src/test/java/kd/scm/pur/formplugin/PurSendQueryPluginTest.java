/*
 * Runs the pur_sendquery dialog with the clock fixed on 2024-06-15, two orgs with user 1 permitted
 * only on org 101, and a configurable list of data channels. It checks the prefilled org, channel
 * and delivery window, the visibility of the channel field, the picker filters, the query
 * validation and return, and the close behaviour.
 */
package kd.scm.pur.formplugin;

import static kd.bos.host.Runs.assertHas;
import static kd.bos.host.Runs.assertShows;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

import kd.bos.host.Runs;

class PurSendQueryPluginTest {
    static String dialog(String filter, String channels, String steps) {
        // The customfilter parameter carries the caller's preset values into the dialog.
        return Runs.run("{form:'pur_sendquery',now:'2024-06-15',params:{customfilter:{" + filter + "}},data:{bos_org:[{id:100,number:'O100'},"
                + "{id:101,number:'O101'}],perm_userorg:[{user:1,org:101}],pbd_scdatachannel:[" + channels + "]},steps:[" + steps + "]}");
    }

    /**
     * Two channels of different joint types, C1 being the default.
     */
    static final String TWO = "{id:1,number:'C1',isdefault:true,jointtype:'self'},{id:2,number:'C2',jointtype:'eas'}";

    @Test
    void prefillsOrgChannelAndDeliveryWindow() {
        // The window runs from two months before now to one month after it, ending at 23:59:59:
        // 2024-04-15 to 2024-07-15.
        assertHas(dialog("purorgid:'100'", TWO, ""), "data", "rcvorg=#100 O100", "jointchanneldata=#1 C1",
                "delidatefrom=2024-04-15", "delidate=2024-07-15 23:59:59");
        // A channel passed by the caller overrides the default C1.
        assertHas(dialog("jointchanneldata:'2'", TWO, ""), "data", "jointchanneldata=#2 C2");
    }

    @Test
    void channelFieldOnlyWithSeveralJointSystems() {
        assertShows(dialog("", TWO, ""), "enabled: jointchanneldata\nshown: jointchanneldata");
        // A single joint system leaves the channel field disabled and hidden.
        assertShows(dialog("", "{id:1,jointtype:'self'}", ""), "disabled: jointchanneldata\nhidden: jointchanneldata");
    }

    @Test
    void pickersFollowPermissionsAndTheReceivingOrg() {
        String out = dialog("purorgid:'100'", TWO, "{f7:'rcvorg'},{f7:'supplier'},{set:'rcvorg',value:101},{f7:'supplier'}");
        // The org picker offers only the permitted org 101. The supplier picker follows the
        // current receiving org, first 100 and then 101.
        assertShows(out, "picker rcvorg opens bos_org where [id in [101]]", "picker supplier opens bd_supplier where [useorg in [100]]",
                "picker supplier opens bd_supplier where [useorg in [101]]");
    }

    @Test
    void queryChecksTheWindowThenReturnsTheConditions() {
        String out = dialog("purorgid:'100'", TWO, "{set:'delidate',value:'2024-01-01'},{operate:'query'},{set:'delidate',value:'2024-07-01'},"
                + "{set:'pobillno',value:'PO-1'},{set:'onlylookme',value:true},{operate:'query'}");
        // An end date of 2024-01-01 lies before the start 2024-04-15, so the query is cancelled. A
        // valid end date is returned with 23:59:59 added, along with every condition, and the
        // dialog closes.
        assertShows(out, "message: “预计到货日期从”不能晚于“预计到货日期至”。\noperation query: cancelled",
                "returned to parent: {delidate=2024-07-01 23:59:59, material=null, supplier=null, delidatefrom=2024-04-15 00:00:00, "
                + "jointchanneldata=1, pobillno=PO-1, rcvorg=100, onlylookme=true}\nform closed");
    }

    @Test
    void neverAsksToSave() {
        // Closing after an edit must not ask about unsaved changes.
        assertFalse(dialog("", TWO, "{set:'pobillno',value:'PO-1'},{close:true}").contains("unsaved"));
    }
}
