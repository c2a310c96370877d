/*
 * Opens the purchasing parameter form pur_param over bos_parameter rows for connecterp,
 * isautoreceive and iscblink, and checks how the form reacts to them. The param helper lets each
 * test pick the connected ERP, add data rows and replay steps. The tests cover defaults and panels
 * shown in-platform versus with EAS, and the locking of the connection when channels use several
 * joint types. They also cover option fields that depend on each other, invoice cloud script
 * import, and the data link picker. The last tests check the confirmation before switching ERP and
 * the channel updates made when the form closes.
 */
package kd.scm.pur.formplugin;

import static kd.bos.host.Runs.assertHas;
import static kd.bos.host.Runs.assertShows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import kd.bos.host.Runs;
import kd.bos.host.Store;

class PurParamEditPluginTest {
    /**
     * Opening fragment shared by every parameter row, closed by each row's key and value. It fixes
     * the appid and org 0.
     */
    static final String APP = "{appid:'eae607fb000143ac',org:0,";

    static String param(String connecterp, String more, String steps) {
        // The two channels differ in connecterp ('0' versus eas). This is what lets the closing
        // tests see the link copied to one channel only.
        return Runs.run("{form:'pur_param',data:{pbd_apiconfig:[{type:'CQSCM',enable:true},{type:'ISC',enable:true,url:'http://localhost/isc'}],"
                + "isc_database_link:[{id:7,number:'L7'}],pbd_scdatachannel:[{id:1,connecterp:'0',jointtype:'self'},"
                + "{id:2,connecterp:'eas',jointtype:'eas',billentity:'pur_saloutstock'}]," + more
                + "bos_parameter:[" + APP + "key:'connecterp',value:'" + connecterp + "'}," + APP + "key:'isautoreceive',value:true},"
                + APP + "key:'iscblink',value:{id:7}}]},steps:[" + steps + "]}");
    }

    @Test
    void opensWithInPlatformDefaultsAndPanels() {
        String out = param("0", "", "");
        // In-platform ('0') the receipt, inspection and acceptance statuses default to A, and
        // automatic creation defaults to receiptbill.
        assertHas(out, "data", "recbillstatus=A", "insbillstatus=A", "acceptbillstatus=A", "autocreatebilltype=receiptbill");
        assertShows(out, "hidden: easapinvoiceflex\nhidden: flexenable_easap\nhidden: flexpanelaptax\nhidden: generateonsave\n"
                + "hidden: acceptbillstatus\nshown: flexpanelap3\nshown: availablestockqtyflex\nenabled: connecterp, iscblink\nenabled: recbillstatus");
        // With EAS connected the EAS AP invoice panel is shown and flexpanelap3 is hidden. The
        // inspection status default is not set.
        String erp = param("eas", "pbd_apiconfig:[{type:'EAS',enable:true}],", "");
        assertShows(erp, "shown: easapinvoiceflex", "hidden: flexpanelap3");
        assertFalse(erp.contains("insbillstatus=A"), erp);
    }

    @Test
    void severalJointSystemsLockTheConnection() {
        // Two channels with different joint types make the connection and data link read-only.
        assertShows(param("0", "pbd_scdatachannel:[{id:1,jointtype:'self'},{id:2,jointtype:'eas'}],", ""), "disabled: connecterp, iscblink");
    }

    @Test
    void dependentOptionFields() {
        // Turning on isautoaccept shows acceptbillstatus. Enabling lots shows generateonsave, and
        // disabling lots hides it and drops its value. Re-enabling isautoreceive after blanking
        // the creation type restores receiptbill.
        String out = param("0", "", "{set:'isautoaccept',value:true},{set:'enablelot',value:true},{set:'generateonsave',value:true},"
                + "{set:'enablelot',value:false},{set:'isautoreceive',value:false},{set:'autocreatebilltype',value:''},{set:'isautoreceive',value:true}");
        assertShows(out, "shown: acceptbillstatus", "shown: generateonsave", "hidden: generateonsave");
        assertHas(out, "data", "autocreatebilltype=receiptbill");
        assertFalse(Runs.last(out, "data").contains("generateonsave"), out);
    }

    @Test
    void receiptNoticeFixesReceiptStatusAndStatusesCannotBeBlanked() {
        // Choosing receiptnotice locks recbillstatus at C. Blanking a status is not accepted, so
        // checkbillstatus keeps B.
        String out = param("0", "", "{set:'autocreatebilltype',value:'receiptnotice'},{set:'recbillstatus',value:''},"
                + "{set:'checkbillstatus',value:'B'},{set:'checkbillstatus',value:''}");
        assertShows(out, "disabled: recbillstatus");
        assertHas(out, "data", "recbillstatus=C", "checkbillstatus=B");
        // Switching back to receiptbill restores the receipt status to A.
        assertHas(param("0", "", "{set:'autocreatebilltype',value:'receiptnotice'},{set:'autocreatebilltype',value:'receiptbill'}"),
                "data", "recbillstatus=A");
    }

    @Test
    void invoiceCloudProviderAndSchemeImport() {
        // Enabling invoice cloud with provider aws imports one script row. Disabling invoice cloud
        // resets the provider to xh.
        String out = param("0", "", "{set:'isenableinvcloud',value:true},{set:'invoicecloudxh',value:'aws'},{set:'isenableinvcloud',value:false}");
        assertHas(out, "data", "invoicecloudxh=xh");
        assertEquals("SRM_AWS_INVOICE_QUERY", Store.all("isc_apic_script").get(0).getString("number"), out);
        // Each param call starts from fresh data. Choosing aws while invoice cloud is off imports
        // nothing.
        param("0", "", "{set:'invoicecloudxh',value:'aws'}");
        assertEquals(0, Store.all("isc_apic_script").size());
    }

    @ParameterizedTest
    @CsvSource({"'',picker iscblink: cancelled", "0,where [database_type = 'self']", "k3cloud,where [database_type = 'k3cloud']"})
    void dataLinkPickerFollowsConnection(String connecterp, String shown) {
        assertShows(param(connecterp, "", "{f7:'iscblink'}"), shown);
    }

    @Test
    void switchingConnectionAsksFirst() {
        // Cancelling the switch puts back connecterp 0 and link 7.
        String cancelled = param("0", "", "{set:'connecterp',value:'eas'},{confirm:'connecterpchangeconfirm',result:'Cancel'}");
        assertShows(cancelled, "confirm connecterpchangeconfirm: 切换\"连接ERP系统\"会对现连接系统未完成的订单造成数据错乱");
        assertHas(cancelled, "data", "connecterp=0", "iscblink=#7 L7");
        // Agreeing to the switch drops the data link, and clearing the connection to null drops it
        // too.
        String agreed = param("0", "", "{set:'connecterp',value:'eas'},{confirm:'connecterpchangeconfirm',result:'Yes'}");
        assertFalse(Runs.last(agreed, "data").contains("iscblink"), agreed);
        assertFalse(Runs.last(param("0", "", "{set:'connecterp',value:null}"), "data").contains("iscblink"));
    }

    @Test
    void closingPutsTheSavedLinkOnItsChannels() {
        // On close, saved link 7 goes only to the channel whose connecterp matches the current
        // '0'. The eas channel keeps 0.
        String out = param("0", "", "{close:true}");
        assertEquals(7L, Store.get("pbd_scdatachannel", 1L).getLong("isclink_id"), out);
        assertEquals(0L, Store.get("pbd_scdatachannel", 2L).getLong("isclink_id"), out);
        // The saved link may also be a bare id instead of an {id} object, with the same result.
        out = Runs.run("{form:'pur_param',data:{isc_database_link:[{id:7,number:'L7'}],pbd_scdatachannel:[{id:1,connecterp:'0',jointtype:'self'}],"
                + "bos_parameter:[" + APP + "key:'connecterp',value:'0'}," + APP + "key:'iscblink',value:7}]},steps:[{close:true}]}");
        assertEquals(7L, Store.get("pbd_scdatachannel", 1L).getLong("isclink_id"), out);
    }

    @Test
    void closingMakesTheFirstChannelOfTheErpTheDefault() {
        // With connecterp eas, closing moves the default flag from channel 1 (connecterp '0') to
        // channel 2.
        String out = param("eas", "pbd_scdatachannel:[{id:1,isdefault:true,connecterp:'0'},{id:2,connecterp:'eas'}],", "{close:true}");
        assertEquals("false/true", Store.get("pbd_scdatachannel", 1L).get("isdefault") + "/" + Store.get("pbd_scdatachannel", 2L).get("isdefault"), out);
    }
}
