package kd.scm.pur.formplugin.list;

import kd.scm.pur.formplugin.PurCoreListPlugin;

/**
 * @program: scm-pur-formplugin
 * @description: 采购计划列表插件
 **/
public class PurChasingPlanListPlugin extends PurCoreListPlugin {

}
