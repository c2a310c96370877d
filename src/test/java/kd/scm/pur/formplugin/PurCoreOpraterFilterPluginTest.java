/*
 * Checks operator-group isolation on the plan list. With the isolation parameter on for org 100,
 * user 3 sees bills of group 20, where they are an operator, but not bills of group 21, unless a
 * customfilter names the bill.
 */
package kd.scm.pur.formplugin;

import static kd.bos.host.Runs.assertShows;

import org.junit.jupiter.api.Test;

import kd.bos.host.Runs;

class PurCoreOpraterFilterPluginTest {
    static String plans(String params) {
        return Runs.run("{form:'pur_chasing_plan',list:true,user:3,org:100,params:{" + params + "},data:{"
                + "bos_parameter:[{id:1,appid:'eae607fb000143ac',org:100,key:'foperatorgroupisolate',value:true}],"
                + "bd_operatorgroup:[{id:20,operatorgrouptype:'CGZ',entryentity:[{id:201,operator:3}]},{id:21,operatorgrouptype:'CGZ'}],"
                + "pur_chasing_plan:[{id:1,billno:'P1',origin:'2',org:100,operatorgroup:20},"
                + "{id:2,billno:'P2',origin:'2',org:100,operatorgroup:21}]}}");
    }

    @Test
    void onlyBillsOfTheUsersOperatorGroups() {
        assertShows(plans(""), "rows: 1 ", "billno=P1");
        // A customfilter on id 2 brings back P2, even though user 3 is not in group 21.
        assertShows(plans("customfilter:{id:2}"), "rows: 1 ", "billno=P2");
    }
}
