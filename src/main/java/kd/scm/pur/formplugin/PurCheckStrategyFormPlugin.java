/*
 * Drives a workbench form whose "tabap" tabs each show a list form inside the tab. On every tab
 * selection the list form id is resolved, either from the "entryKey" parameter or from the
 * workbench config mapping for the tab key. The list is opened in a container with the tab key as
 * target, and a "currentTabKey" page-cache value is used to skip repeat selections. After new
 * data, the code activates "checkstrategy_tab" and queues an asynchronous client callback named
 * "updateTabCount". When that callback comes back, clientCallBack delegates the count refresh to
 * PurInvoiceCfgUtils.updateTabCount.
 */
package kd.scm.pur.formplugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.scm.common.checkmapping.PurInvoiceCfgUtils;
import kd.scm.common.checkmapping.PurWobenchListConfig;

/**
 * @description: 交易规则配置
 **/
public class PurCheckStrategyFormPlugin extends AbstractFormPlugin  implements TabSelectListener  {
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The listener is attached only when the tab control exists, so a form without "tabap"
        // skips tab handling here.
        Tab tab = this.getView().getControl("tabap");
        if (tab != null)
            tab.addTabSelectListener(this);
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Tab tab = this.getView().getControl("tabap");
        String currentTab = tab.getCurrentTab();
        // "checkstrategy_tab" is activated only when getCurrentTab returns a non-empty key.
        // Otherwise no tab is activated here.
        if(StringUtils.isNotEmpty(currentTab)){
            tab.activeTab("checkstrategy_tab");
        }
        //更新分录的tab数量
        sendAction();
    }

    public void tabSelected(TabSelectEvent tabSelectEvent) {
        //不同清单对应不同的form单据
        String tabKey = tabSelectEvent.getTabKey();
        // isPur and entryKey come from this form's show parameters and are forwarded to the list
        // form opened for the tab.
        String isPur = this.getView().getFormShowParameter().getCustomParam("isPur");
        IPageCache pageCache = this.getView().getPageCache();
        String entryKey = this.getView().getFormShowParameter().getCustomParam("entryKey");
        String metadataKey = this.getMetadataKey(tabKey, isPur, entryKey);
        // When the cache holds no "currentTabKey", the comparison below fails and every selection
        // opens the list.
        String currentTabKey = pageCache.get("currentTabKey");

        //重复点击同一个tab页，直接返回
        if(tabKey != null && tabKey.equals(currentTabKey)) {
            return;
        }

        ListShowParameter listShowParameter = new ListShowParameter();
        // Only "checkstrategy_tab" gets a caption. Lists opened for other tabs get no caption set
        // here.
        if("checkstrategy_tab".equals(tabKey)){
            listShowParameter.setCaption(ResManager.loadKDString("采购类型","PurCheckStrategyFormPlugin_1","scm-pur-formplugin",new Object[0]));
        }
        listShowParameter.setBillFormId(metadataKey);
        listShowParameter.setHasRight(true);
        listShowParameter.setShowTitle(false);
        listShowParameter.setLookUp(false);
        // The list receives the tab key as "invoiceCfgNumber" and the resolved metadataKey as
        // "entryKey", not the raw entryKey parameter.
        listShowParameter.setCustomParam("invoiceCfgNumber", tabKey);
        listShowParameter.setCustomParam("isPur", isPur);
        listShowParameter.setCustomParam("entryKey", metadataKey);
        listShowParameter.setCustomParam("wobenchbill", getView().getEntityId());
        // PurWobenchListPlugin is added to the opened list form as an extra plugin.
        listShowParameter.addCustPlugin("kd.scm.common.form.PurWobenchListPlugin");
        listShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        StyleCss styleCss = new StyleCss();
        styleCss.setWidth("100%");
        styleCss.setHeight("850px");
        listShowParameter.getOpenStyle().setInlineStyleCss(styleCss);
        // The list is rendered in the container whose key equals the tab key, at full width and a
        // fixed height of 850px.
        listShowParameter.getOpenStyle().setTargetKey(tabKey);
        getView().showForm(listShowParameter);
    }

    /**
     * A non-empty entryKey parameter wins over the tab. Otherwise the tab key is looked up in the
     * workbench config's entry map, and "" is returned when no config, map or mapping exists. With
     * entryKey "x" the result is "x" for every tab; with no entryKey and a map of "t1" to "f1",
     * tab "t1" yields "f1".
     */
    private String getMetadataKey(String tabKey, String isPur, String entryKey) {
        String metadataKey = "";
        if (entryKey != null && !"".equals(entryKey)) {
            metadataKey = entryKey;
        } else {
            PurWobenchListConfig wobenchListConfig = PurInvoiceCfgUtils.findPurWobenchListConfig(getView().getEntityId());
            if (wobenchListConfig != null) {
                Map<String, String> entryEntityMap = wobenchListConfig.getEntryEntityMap();
                if (!CollectionUtils.isEmpty(entryEntityMap)) {
                    String configEntryKey = entryEntityMap.get(tabKey);
                    if (StringUtils.isNotEmpty(configEntryKey)) {
                        metadataKey = configEntryKey;
                    }
                }
            }
        }
        return metadataKey;
    }

    private void sendAction() {
        // Asks the client to call "updateTabCount" back asynchronously with duration 0, which
        // leads to clientCallBack below.
        IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
        Map<String, Object> param = new HashMap(8);
        param.put("name", "updateTabCount");
        param.put("duration", 0);
        param.put("async", Boolean.TRUE);
        proxy.addAction("addClientCallBack", param);
    }

    @Override
    public void clientCallBack(ClientCallBackEvent e) {
        super.clientCallBack(e);
        // Callbacks that are null or have an empty name are ignored.
        if (Objects.nonNull(e) && !StringUtils.isEmpty(e.getName())) {
            if (e.getName().equals("updateTabCount")) {
                String isPur = this.getView().getFormShowParameter().getCustomParam("isPur");
                String entityKey = this.getView().getEntityId();
                IPageCache pageCache = this.getPageCache();
                IFormView view = this.getView();
                // The view, page cache, isPur parameter and entity id are passed on, so
                // updateTabCount works on this form's own state.
                PurInvoiceCfgUtils.updateTabCount(view, pageCache, isPur, entityKey);
            }

        }
    }
}
