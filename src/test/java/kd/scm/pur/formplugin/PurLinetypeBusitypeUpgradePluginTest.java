/*
 * Presses each upgrade button on the pur_dataupgrade form against one set of old bills and checks
 * the fields each button fills in. The upgrade helper prepends optional config rows to the fixed
 * OLD_BILLS data and clicks one button. The stored helper then reads the resulting value from
 * Store, from either the head or the first row of an entry. One test covers the business and line
 * type upgrades, which depend on platform config and on default types. The other checks the
 * derived field of each remaining button.
 */
package kd.scm.pur.formplugin;

import static kd.bos.host.Runs.assertShows;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Runs;
import kd.bos.host.Session;
import kd.bos.host.Store;

class PurLinetypeBusitypeUpgradePluginTest {
    /**
     * Business type 1 and line type 2 are the defaults the type upgrades are expected to copy. The
     * check bill, invoice and collaboration order rows carry the numbers the derived fields are
     * computed from.
     */
    static final String OLD_BILLS = "bos_org:[{id:100}],bd_biztype:[{id:1,isdefault:true}],bd_linetype:[{id:2,isdefault:true}],"
            + "pur_order:[{id:1,billno:'PO-1',rcvorg:100,materialentry:[{id:11,dctrate:5},{id:12}]}],"
            + "pur_receipt:[{id:1,materialentry:[{id:11}]}],pur_instock:[{id:1,materialentry:[{id:11}]}],pur_return:[{id:1,materialentry:[{id:11}]}],"
            + "pur_check:[{id:1,billno:'CK-1',materialentry:[{id:11,material:7,price:10,taxprice:11.3,amount:20,tax:2.6,taxamount:22.6}]}],"
            + "pur_invoice:[{id:1,invtypeid:{id:4},entryentity1:[{id:11,checkbillno1:'CK-1',material1:7,qty1:2,actcheckamount:20,actchecktaxamount:22.6}],"
            + "entryentity:[{id:12}]}],scp_order:[{id:1,materialentry:[{id:11,qty:10,sumoutstockqty:4}]}]";

    static String upgrade(String config, String button) {
        return Runs.run("{form:'pur_dataupgrade',data:{" + config + OLD_BILLS + "},steps:[{button:'" + button + "'}]}");
    }

    /**
     * An empty entry reads the head field. Reference values are reduced to their primary key so
     * they can be compared as plain strings, for example linetype becomes "2".
     */
    static String stored(String entity, String entry, String field) {
        DynamicObject bill = Store.get(entity, 1L);
        Object v = entry.isEmpty() ? bill.get(field) : bill.getDynamicObjectCollection(entry).get(0).get(field);
        return v instanceof DynamicObject ? String.valueOf(((DynamicObject) v).getPkValue()) : Session.text(v);
    }

    @ParameterizedTest
    @CsvSource({"purorderupgarde,pur_order,materialentry", "purreceiptupgarde,pur_receipt,materialentry",
        "purinstockupgarde,pur_instock,materialentry", "purreturnupgarde,pur_return,materialentry",
        "purcheckupgarde,pur_check,materialentry", "purinvioceupgarde,pur_invoice,entryentity1"})
    void lineAndBusinessTypesOnlyForThisPlatform(String button, String entity, String entry) {
        // With CQSCM enabled, the head receives default business type 1 and the first entry row
        // receives default line type 2.
        assertShows(upgrade("pbd_apiconfig:[{type:'CQSCM',enable:true}],", button), "success: 旧数据升级完毕。");
        assertEquals("1", stored(entity, "", "businesstype"));
        assertEquals("2", stored(entity, entry, "linetype"));
        // Without the CQSCM config only a tip is shown and businesstype stays unset, which reads
        // as "null".
        assertShows(upgrade("", button), "tip: 只升级星瀚，EAS和星空不升级。");
        assertEquals("null", stored(entity, "", "businesstype"));
        // Config alone is not enough: with no default types in the data, the upgrade is refused.
        assertShows(Runs.run("{form:'pur_dataupgrade',data:{pbd_apiconfig:[{type:'CQSCM',enable:true}]},steps:[{button:'" + button + "'}]}"),
                "tip: 没有默认的业务类型或行类型，不能升级。");
    }

    /**
     * The expected values trace to OLD_BILLS. Entry rcvorg 100 comes from the head rcvorg.
     * Checkbillno CK-1 and invoicetype 4 come from the invoice. Relateinvoiceqty 2 is the invoice
     * qty1 matched by CK-1. Actchecktax is 22.6-20=2.6. Reavailableqty is 10-4=6.
     */
    @ParameterizedTest
    @CsvSource({"discounttypeupgarde,pur_order,materialentry,discounttype,A,旧数据升级完毕。",
        "actcheckupgarde,pur_check,materialentry,actchecktaxamount,22.6,旧数据升级完毕。",
        "purstockorgupgarde,pur_order,materialentry,entryrcvorg,100,旧数据升级完毕。",
        "purinvchecknoupgarde,pur_invoice,,checkbillno,CK-1,旧数据升级完毕。",
        "purinvinvoiceupgarde,pur_invoice,entryentity,invoicetype,4,旧数据升级完毕。",
        "purrelateinvoiceqtyupgard,pur_check,materialentry,relateinvoiceqty,2,旧数据升级完毕。",
        "purinvoiceactchecktax,pur_invoice,entryentity1,actchecktax,2.6,旧数据升级完毕。",
        "purorderreavailableqty,scp_order,materialentry,reavailableqty,6,后台正在进行数据升级，请稍后检查协同采购订单的剩余可发数量。"})
    void oldBillsGetTheirNewFields(String button, String entity, String entry, String field, String value, String notice) {
        assertShows(upgrade("", button), "success: " + notice);
        // An empty CSV cell arrives as null, so the invoice head case maps to "" and reads the
        // head field.
        assertEquals(value, stored(entity, entry == null ? "" : entry, field));
    }
}
