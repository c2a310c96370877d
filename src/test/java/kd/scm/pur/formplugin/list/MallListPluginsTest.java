/*
 * Opens four invoice and check mall lists without data and checks which toolbar items each list
 * hides.
 */
package kd.scm.pur.formplugin.list;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import kd.bos.host.FormRunner;

class MallListPluginsTest {
    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
        "pur_invoice_mall_all|hidden: tbllogquery, wechat, tblclose",
        "pur_invoice_mall_invoiced|hidden: tbldel, tbllogquery, wechat, tblclose, tblsubmit",
        "pur_invoice_mall_tosubmit|hidden: tblconfirminvoice, bar_revoke, tb_confirm, tb_itemap, generate_reimburse, tbllogquery, wechat, tblclose",
        "pur_check_mall_invoiced|hidden: baritemap, tblnew, tbldel, tblsubmit, tblcheck, tblconfirm1"})
    void listHidesItsToolbarItems(String form, String hidden) {
        // list:true opens the form's list view. The expected hidden line must appear exactly as
        // written, in that order.
        String out = FormRunner.run("{form:'" + form + "',list:true}");
        assertTrue(out.contains(hidden), out);
    }
}
