/*
 * Exercises the e-commerce invoice request report against a JD-type API config, fake platform
 * tables (jdapi_order, jdapi_area) and three local platform orders, J1, J2 and J3. Each test runs
 * the form with FormRunner and checks the shown output or the records left in Store. The tests
 * cover the default currency and last receiver, mapping addresses to platform area ids, per-order
 * and merged invoice requests, repairing J3's child orders, pushing a purchase invoice, viewing
 * invoices, confirming receipt, syncing invoice state and invoice logistics.
 */
package kd.scm.pur.formplugin.report;

import static kd.bos.host.Runs.assertHas;
import static kd.bos.host.Runs.assertShows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.FormRunner;
import kd.bos.host.Store;

class PurEcInvoiceRequestFormPluginTest {
    /**
     * J1 is received on the platform and carries a pdf address. J2 has invoicestate 5 and the text
     * 'null' as its address. J3 has no invoice type and is the parent of children C1 and C2, whose
     * skus S1 and S2 match goods lines of PO2 and of mall order 801.
     */
    static final String JD = "pbd_apiconfig:[{type:'JD',enable:true,url:'http://localhost/jd',username:'kd'}],"
            + "bos_parameter:[{appid:'mal',org:0,key:'defaultcurrency',value:'1'}],bd_currency:[{id:1,number:'CNY'}],"
            + "bos_org:[{id:100,ffirmname:'金蝶软件'}],bos_user:[{id:1}],"
            + "bd_admindivision:[{id:301,fullname:'北京_北京市_朝阳区'},{id:302,fullname:'广东省_深圳市_南山区'},{id:303,fullname:'河北省_石家庄市_长安区'},{id:304,fullname:'北京_东城区'},{id:305,fullname:'河北省'}],"
            + "jdapi_area:[{id:'1',name:'北京'},{id:'72',name:'北京市'},{id:'2799',name:'朝阳区'},{id:'19',name:'广东省'},{id:'1607',name:'深圳市'},{id:'3155',name:'南山区'},{id:'2800',name:'东城区'}],"
            + "jdapi_order:[{jdOrderId:'J1',orderPrice:100,state:'1',invoiceState:'3',invoiceUrl:'https://jd.example/J1b.pdf'},{jdOrderId:'J2',orderPrice:50,state:'2'},"
            + "{jdOrderId:'J3',orderPrice:30},{jdOrderId:'C1',pOrder:'J3',orderPrice:10,skus:'S1'},{jdOrderId:'C2',pOrder:'J3',orderPrice:20,skus:'S2'}],"
            + "pur_order:[{id:7,billno:'PO1'},{id:8,billno:'PO2',jdorderid:'J3',materialentry:[{id:821,goods:{id:1,number:'S1'}},{id:822,goods:{id:2,number:'S2'}}]}],"
            + "mal_order:[{id:801,jdorderid:'J3',entryentity:[{id:811,goods:{id:1,number:'S1'}},{id:812,goods:{id:2,number:'S2'}}]}],"
            + "pbd_jdorder:[{id:501,number:'J1',jdorderid:'J1',purno:'PO1',platform:'1',invoiceorg:100,invtype:'2',taxamount:100,stockamount:100,invoicestate:'1',invaddress:'https://jd.example/J1.pdf'},"
            + "{id:502,number:'J2',jdorderid:'J2',platform:'1',invoiceorg:100,invtype:'2',taxamount:50,stockamount:50,invoicestate:'5',invaddress:'null'},"
            + "{id:503,number:'J3',jdorderid:'J3',platform:'1',invoiceorg:100,taxamount:30,invoicestate:'1'}],";
    /**
     * The previous invoice of user 1. Its revaddress packs the whole address, the division id and
     * the platform area ids, joined by ampersands.
     */
    static final String LAST = "pur_invoice:[{id:9,creator:1,billdate:'2024-01-01',revname:'张三',revphone:'13800000000',revaddress:'北京市朝阳区_建国路1号&301&1_72_2799'}],";

    static String run(String data, String steps) {
        return FormRunner.run("{form:'pur_ecinvoicerequest',data:{" + data + "},steps:[" + steps + "]}");
    }

    /**
     * Gives the invoicestate of the stored pbd_jdorder with that number, or null if none has it.
     */
    static String state(String number) {
        for (DynamicObject o : Store.all("pbd_jdorder")) {
            if (number.equals(o.getString("number"))) {
                return o.getString("invoicestate");
            }
        }
        return null;
    }

    @Test
    void opensWithMallCurrencyAndLastReceiver() {
        String out = run(JD + LAST, "");
        assertShows(out, "disabled: revaddressdetail");
        // LAST's packed address splits into wholeaddress, division 301 and jdaddressnum 1_72_2799,
        // and the detail is the part after the underscore.
        assertHas(out, "data", "currency=#1 CNY", "revname=张三", "revphone=13800000000", "revaddress=301",
                "wholeaddress=北京市朝阳区_建国路1号", "jdaddressnum=1_72_2799", "revaddressdetail=建国路1号");
        // Without a packed address, the receiver name still comes from the last invoice.
        assertHas(run(JD + LAST.replace("'北京市朝阳区_建国路1号&301&1_72_2799'", "null"), ""), "data", "revname=张三");
    }

    @Test
    void orderNumberOpensThePurchaseOrder() {
        assertShows(run(JD, "{link:'purno',entry:'reportlistap',row:1}"), "form shown: pur_order (MainNewTabPage) pk=7");
    }

    @Test
    void areaGivesWholeAddressAndPlatformAreaIds() {
        String out = run(JD + LAST, "{set:'revaddress',value:'302'},{set:'revaddressdetail',value:'科技路1号'}");
        // Division 302 maps by name to platform ids 19, 1607 and 3155. The whole address drops the
        // inner underscores and keeps one before the detail.
        assertHas(out, "data", "wholeaddress=广东省深圳市南山区_科技路1号", "jdaddressnum=19_1607_3155");
        // Without jdapi_area, the area lookup ends in a business exception.
        assertShows(run("bd_admindivision:[{id:302,fullname:'广东省_深圳市_南山区'}]", "{set:'revaddress',value:'302'}"),
                "exception: kd.bos.exception.KDBizException: 获取京东地址失败,请联系管理员处理。");
        assertShows(run("", "{set:'revaddressdetail',value:'科技路1号'}"), "tip: 请先将省市区填写完整。");
        // The two-level division 304 keeps only its last name before the detail.
        assertHas(run(JD + LAST, "{set:'revaddress',value:'304'},{set:'revaddressdetail',value:'东长安街1号'}"), "data", "wholeaddress=东城区_东长安街1号");
        // Neither 303 nor 305 has names in jdapi_area, so the invoice request fails on the
        // receiver's platform address.
        assertShows(run(JD + LAST, "{set:'revaddress',value:'303'},{select:[1],entry:'reportlistap'},{operate:'invoicereq'}"), "tip: 收票人京东地址获取失败，请联系管理员进行处理。");
        assertShows(run(JD + LAST, "{set:'revaddress',value:'305'},{select:[1],entry:'reportlistap'},{operate:'invoicereq'}"), "tip: 收票人京东地址获取失败");
    }

    @Test
    void invoiceRequestPerSubOrder() {
        // J1's request succeeds, refreshes the report and moves its invoicestate from 1 to 2.
        String out = run(JD + LAST, "{select:[1],entry:'reportlistap'},{operate:'invoicereq'}");
        assertShows(out, "success: 申请开票成功，请及时关注开票状态及开票结果。\noperation refresh: success");
        assertEquals("2", state("J1"));
        // With J1 renamed to JX on the platform, J1's request fails, and the result is reported as
        // partial with J1 listed.
        String failed = run(JD.replace("{jdOrderId:'J1',orderPrice:100", "{jdOrderId:'JX',orderPrice:100") + LAST, "{select:[1,2],entry:'reportlistap'},{operate:'invoicereq'}");
        assertShows(failed, "message: 部分开票成功。 | 以下电商子订单号开票失败，请重新提交，失败单号：J1。");
    }

    @Test
    void invoiceRequestChecksReceiverAndRows() {
        // Without LAST, the name, area and detail are empty, and phone 12345 fails the phone
        // check, so both messages appear.
        assertShows(run(JD, "{select:[1],entry:'reportlistap'},{set:'revphone',value:'12345'},{operate:'invoicereq'}"),
                "message: 收票人信息填写有误，请检查。 | 姓名,省市区,详细地址为必录字段，不允许为空。\n收票人联系方式有误，请重新填写您的手机号码或固定电话。");
        assertShows(run(JD + LAST, "{operate:'invoicereq'}"), "tip: 请选择要执行的数据。");
        // Unlike J1 and J2, J3 has no platform state, and the merged request is refused because
        // the order is not received.
        assertShows(run(JD + LAST, "{select:[3],entry:'reportlistap'},{operate:'invoiceall'}"),
                "tip: 只有进行收货处理的电商订单才能进行开票申请，请联系收货人进行收货处理。");
    }

    @Test
    void mergedInvoiceAfterTheSummaryIsConfirmed() {
        String out = run(JD + LAST, "{select:[1,2],entry:'reportlistap'},{operate:'invoiceall'},{closed:'invoiceall',data:{ordernum:2}}");
        // The summary modal gets 2 orders, 1 invoice org and settleamt 150, which is J1's 100 plus
        // J2's 50. Confirming it invoices both orders.
        assertShows(out, "form shown: pur_invoicepush (Modal) {ordernum=2, orgnum=1, settleamt=150}", "success: 申请开票成功");
        assertEquals("2", state("J1"));
        assertEquals("2", state("J2"));
    }

    @Test
    void repairSavesChildOrdersAndLinksOrderLines() {
        // The repair stores C1 and C2 after the three fixture orders, at indexes 3 and 4.
        run(JD, "{select:[3],entry:'reportlistap'},{operate:'repairdata'}");
        DynamicObject c1 = Store.all("pbd_jdorder").get(3);
        // C1 keeps its own number, takes J3 as jdorderid, gets paycode RC plus the parent, and
        // takes its order price 10 as taxamount.
        assertEquals("C1/J3/RCJ3/10", c1.getString("number") + "/" + c1.getString("jdorderid") + "/" + c1.getString("paycode") + "/" + c1.getBigDecimal("taxamount").stripTrailingZeros().toPlainString());
        assertEquals(c1.getPkValue(), Store.get("mal_order", 801L).getDynamicObjectCollection("entryentity").get(0).get("jdorder"));
        assertEquals(Store.all("pbd_jdorder").get(4).getPkValue(), Store.get("pur_order", 8L).getDynamicObjectCollection("materialentry").get(1).get("jdorder"));
        assertShows(run(JD, "{select:[1,2],entry:'reportlistap'},{operate:'repairdata'}"), "tip: 选择的数据不符合规范。");
    }

    @Test
    void pushOneSubOrderAsPurchaseInvoice() {
        // The pushed invoice is stored after LAST's, at index 1.
        run(JD + LAST, "{select:[1],entry:'reportlistap'},{operate:'pushinvoice'}");
        DynamicObject inv = Store.all("pur_invoice").get(1);
        assertEquals("1/J1/100/北京市朝阳区_建国路1号&301&1_72_2799", inv.getString("srcinvtype") + "/" + inv.getString("jdchildorderid") + "/"
                + inv.getBigDecimal("sumtaxamount").stripTrailingZeros().toPlainString() + "/" + inv.getString("revaddress"));
        assertShows(run(JD, "{select:[1,2],entry:'reportlistap'},{operate:'pushinvoice'}"), "tip: 有且只能选择一条记录推送采购发票。");
    }

    @Test
    void pushedInvoiceTakesTheSupplierCurrencyAndRowsOfTheSubOrder() {
        // Shared line values: 2 × 40 = 80, 80 × 13% = 10.4 tax, and 90.4 with tax.
        String row = "material:71,qty:2,price:40,taxprice:45.2,taxrate:13,amount:80,tax:10.4,taxamount:90.4";
        // PO1 is redefined with three lines: 701 has no jdorder, 702 belongs to J2 (502) and 703
        // belongs to J1 (501).
        run(JD + LAST + "bd_supplier:[{id:5,number:'S5'}],bd_material:[{id:71,number:'M71'}],pur_order:[{id:7,billno:'PO1',supplier:5,curr:1,materialentry:["
                + "{id:701," + row + "},{id:702,jdorder:502," + row + "},{id:703,jdorder:501,material:71,qty:1,price:9.6,taxprice:9.6,taxrate:0,amount:9.6,tax:0,taxamount:9.6}]}],",
                "{select:[1],entry:'reportlistap'},{operate:'pushinvoice'}");
        DynamicObject inv = Store.all("pur_invoice").get(1);
        assertEquals("J1 S5 CNY 89.6 10.4 100 [701 M71 2 40 45.2 80 10.4 90.4, 703 M71 1 9.6 9.6 9.6 0 9.6]", inv.getString("billno") + " "
                + inv.getString("supplier.number") + " " + inv.getString("curr.number") + " " + inv.getBigDecimal("sumamount") + " " + inv.getBigDecimal("sumtax")
                + " " + inv.getBigDecimal("sumtaxamount").intValue() + " "
                + inv.getDynamicObjectCollection("entryentity1").stream().map(l -> l.get("poentryid1") + " " + l.getString("material1.number") + " " + l.get("qty1") + " "
                + l.get("actcheckprice") + " " + l.get("actchecktaxprice") + " " + l.get("actcheckamount") + " " + l.get("actchecktax") + " " + l.get("actchecktaxamount")).toList());
    }

    @Test
    void viewInvoiceOfOneSubOrder() {
        // J2 holds only the text 'null' as its address, which gives the no-invoice tip.
        assertShows(run(JD, "{select:[1],entry:'reportlistap'},{operate:'viewinvoice'}"), "url opened: https://jd.example/J1.pdf");
        assertShows(run(JD, "{select:[2],entry:'reportlistap'},{operate:'viewinvoice'}"), "tip: 暂无电子发票可供预览。");
        // Select all picks every row, so viewing is refused; after clearall none are selected.
        assertShows(run(JD, "{operate:'selectall'},{operate:'viewinvoice'}"), "control reportlistap selectAllRows true", "tip: 有且只能选择一条记录进行查阅发票。");
        assertShows(run(JD, "{operate:'selectall'},{operate:'clearall'},{operate:'viewinvoice'}"), "tip: 请选择要执行的数据。");
    }

    @Test
    void confirmReceiptOnThePlatform() {
        assertShows(run(JD, "{select:[1],entry:'reportlistap'},{operate:'confirmreceive'}"), "success: 更新收货状态成功。");
        // The fake platform reports J2 as already received.
        assertShows(run(JD, "{select:[1,2],entry:'reportlistap'},{operate:'confirmreceive'}"), "message: 更新收货状态失败。 | J2：order already received");
    }

    @Test
    void invoiceStateFromThePlatform() {
        assertShows(run(JD, "{select:[1],entry:'reportlistap'},{operate:'updateinvoice'}"), "success: 更新开票状态成功。\noperation refresh: success");
        // The sync copies the platform's invoiceState 3 and invoiceUrl into order 501.
        assertEquals("3/https://jd.example/J1b.pdf", state("J1") + "/" + Store.get("pbd_jdorder", 501L).getString("invaddress"));
        assertShows(run(JD.replace("jdOrderId:'J1'", "jdOrderId:'JX'"), "{select:[1],entry:'reportlistap'},{operate:'updateinvoice'}"),
                "tip: 更新开票状态失败，请重试或联系管理员处理。");
    }

    @Test
    void invoiceLogisticsOfSelectedSubOrders() {
        String out = run(JD, "{select:[2,1],entry:'reportlistap'},{operate:'logquery'}");
        // The modal gets the child order ids in selection order, J2 then J1.
        assertShows(out, "form shown: pbd_logistics (Modal) {ecChildOrderids=[J2, J1], LOGISTICS_TYPE=invoice, platform=1}");
        assertFalse(run(JD, "{operate:'logquery'}").contains("form shown"));
    }
}
