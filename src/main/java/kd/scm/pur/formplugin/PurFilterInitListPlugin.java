package kd.scm.pur.formplugin;

import kd.bos.list.plugin.AbstractListPlugin;

/**
 * 采购列表插件基类
 */
public class PurFilterInitListPlugin extends AbstractListPlugin {
}
