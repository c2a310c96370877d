/*
 * Sets a material and then a quantity on a problem notice row. The test expects the row to take
 * the material's name, purchase unit and base unit, and to compute the base quantity.
 */
package kd.scm.pur.formplugin.edit;

import static kd.bos.host.Runs.assertHas;

import org.junit.jupiter.api.Test;

import kd.bos.host.Runs;

class PurProblemNoticeEditTest {
    @Test
    void materialFillsTheRowAndQuantityConvertsToBaseUnit() {
        String out = Runs.run("{form:'pur_problemnotice',pk:1,data:{bd_measureunits:[{id:1,number:'pcs',precision:0},{id:2,number:'box'}],"
                + "bd_measureunitconv:[{id:1,srcunit:2,desunit:1,numerator:12,denominator:1}],"
                + "bd_material:[{id:7,number:'M7',name:'螺丝',baseunit:1,purchaseunit:2}],"
                + "pur_problemnotice:[{id:1,materialentry:[{id:11}]}]},steps:[{set:'materialid',row:0,value:7},{set:'qty',row:0,value:3}]}");
        // The purchase unit box converts to pcs at 12/1, so qty 3 gives baseqty 36.
        assertHas(out, "materialentry[0]", "materialid=#7 M7", "materialname=螺丝", "unit=#2 box", "baseunitid=#1 pcs", "qty=3", "baseqty=36");
    }
}
