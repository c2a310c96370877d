/*
 * Backs the modal dialog that edits the "groupby" multi-select of one pur_check_group_config
 * record, chosen by the "number" custom parameter. When new data is created, it builds the
 * selectable fields from form metadata. For "defaultgroup" these come from the sumentryentity of
 * pur_handcheck; for "autocheckgroup" they come from the header and materialentry of pur_instock,
 * minus fixed exclusions. It caches that list as JSON in the page cache, fills the combo and
 * preselects the saved value. On OK it validates length, updates the newest record with that
 * number or creates one, saves it, returns the parameters with "clickbtn" to the parent and
 * closes.
 */
package kd.scm.pur.formplugin;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.MulComboEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.scm.common.checkmapping.PurCheckMappingFieldProp;
import kd.scm.common.checkmapping.PurCheckMappingUtils;

/**
 * @description: 对账分单规则设置插件
 */
public final class PurCheckGroupConfigPlugin extends AbstractFormPlugin{
    /**
     * The format uses %S, which upper-cases its arguments in Java's Formatter. With page id "abc"
     * the key becomes "pur_check_mapping_GROUPBY_ABC".
     */
    private final static String PURCHECKBILLMAPPING = "pur_check_mapping_%S_%S";
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        this.initGroupByData();
    }

    private void initGroupByData(){
        FormShowParameter parameter = this.getView().getFormShowParameter();
        //对账分单规则设置界面（分单规则）
        Map<String, Object> param = parameter.getCustomParams();
        Object numberObj = param.get("number");
        // Only the numbers "defaultgroup" and "autocheckgroup" build field lists. Any other
        // number, or none, leaves the groupby combo without items.
        if (numberObj!=null && "defaultgroup".equals(numberObj.toString())){
            FormMetadata targetFormmeta = PurCheckMappingUtils.getFormMetaData("pur_handcheck");
            // The exclusion list starts from what getProQtyOrPriceEntitykey returns for the
            // pur_handcheck metadata, and the fixed keys are added to that same list.
            List<String> excludeGroupField = PurCheckMappingUtils.getProQtyOrPriceEntitykey(targetFormmeta);
            excludeGroupField.add("groupkey");
            excludeGroupField.add("checkstatus");
            excludeGroupField.add("datefrom");
            excludeGroupField.add("dateto");

            List<PurCheckMappingFieldProp> groupByFieldProps = new ArrayList<>(8);
            Map<String, List<ControlAp<?>>> sumentryentity = PurCheckMappingUtils.getProEntitykey(targetFormmeta, "sumentryentity");
            // Fills groupByFieldProps from the sumentryentity controls, passing the exclusion list
            // and the two flags false and true.
            PurCheckMappingUtils.getProItemMap(sumentryentity, groupByFieldProps, excludeGroupField, false, true);

            String groupPropsCacheKey = String.format(PURCHECKBILLMAPPING, "groupBy", this.getView().getPageId());
            // The field list is stored as a JSON string under the page-scoped key, so its lifetime
            // follows this page's cache.
            this.getPageCache().put(groupPropsCacheKey, JSON.toJSONString(groupByFieldProps));
            //分录信息
            this.setGroupby(this.getView(), this.getModel(), groupByFieldProps, numberObj.toString());
        }else if (numberObj!=null && "autocheckgroup".equals(numberObj.toString())){
            FormMetadata targetFormmeta = PurCheckMappingUtils.getFormMetaData("pur_instock");
            // This branch excludes a longer fixed list of keys. The same list is used both for
            // header fields and for entry fields.
            List<String> excludeGroupField = PurCheckMappingUtils.getProQtyOrPriceEntitykey(targetFormmeta);
            excludeGroupField.add("techno");
            excludeGroupField.add("mftorderid");
            excludeGroupField.add("mftorderentryid");
            excludeGroupField.add("mftorderentryseq");
            excludeGroupField.add("techid");
            excludeGroupField.add("processseq");
            excludeGroupField.add("oprentryid");
            excludeGroupField.add("oproperationid");
            excludeGroupField.add("pobillid");
            excludeGroupField.add("poentryid");
            excludeGroupField.add("creator");
            excludeGroupField.add("createtime");
            excludeGroupField.add("modifier");
            excludeGroupField.add("modifytime");
            excludeGroupField.add("auditor");
            excludeGroupField.add("auditdate");
            excludeGroupField.add("lastupdateuser");
            excludeGroupField.add("lastupdatetime");
            excludeGroupField.add("cfm");
            excludeGroupField.add("cfmdate");
            excludeGroupField.add("biztype");
            excludeGroupField.add("sumqty");
            excludeGroupField.add("isinitial");
            excludeGroupField.add("iscentersettle");

            List<PurCheckMappingFieldProp> groupByFieldProps = new ArrayList<>(8);
            List<PurCheckMappingFieldProp> allgroupByFieldProps = new ArrayList<>(8);
            //表头
            PurCheckMappingUtils.getBillProkey(targetFormmeta, allgroupByFieldProps, true);
            //去除表头多余字段
            for(PurCheckMappingFieldProp fieldProp: allgroupByFieldProps) {
                // Header fields are filtered here by their target column key. Entry fields receive
                // the same exclusion list through getProItemMap below, and are appended after the
                // header fields.
                if (!excludeGroupField.contains(fieldProp.getTargetobjcol())){
                    groupByFieldProps.add(fieldProp);
                }
            }

            //分录
            Map<String, List<ControlAp<?>>> materialentry = PurCheckMappingUtils.getProEntitykey(targetFormmeta, "materialentry");
            PurCheckMappingUtils.getProItemMap(materialentry, groupByFieldProps, excludeGroupField, false, true);

            String groupPropsCacheKey = String.format(PURCHECKBILLMAPPING, "groupBy", this.getView().getPageId());
            this.getPageCache().put(groupPropsCacheKey, JSON.toJSONString(groupByFieldProps));
            //分录信息
            this.setGroupby(this.getView(), this.getModel(), groupByFieldProps, numberObj.toString());
        }
    }

    /**
     * Turns each field prop into a combo item whose stored value is getTargetobjcol and whose
     * label is getTargetobjcolno followed by the column in parentheses. With column "k" and
     * targetobjcolno "v", the label is "v(k)" and the value is "k". It then preselects the value
     * saved for the number.
     */
    private void setGroupby(IFormView view, IDataModel model, List<PurCheckMappingFieldProp> groupByFieldProps, String number) {
        // A null list leaves the combo untouched and skips the saved-value lookup.
        if(groupByFieldProps == null) { return;
        }

        MulComboEdit comboEdit = view.getControl("groupby");
        List<ComboItem> list = new ArrayList<>(8);
        Iterator<PurCheckMappingFieldProp> iter = groupByFieldProps.iterator();
        while(iter.hasNext()) {
            PurCheckMappingFieldProp entry = iter.next();
            String key = entry.getTargetobjcol();
            String value = entry.getTargetobjcolno();
            ComboItem comboItem = new ComboItem(new LocaleString( value + "(" + key + ")"), key);
            list.add(comboItem);
        }
        comboEdit.setComboItems(list);
        QFilter qf = new QFilter("number", "=", number);
        // A number with no saved record, or with an empty groupby, leaves the combo with no
        // preselected value.
        DynamicObject savedConfig = QueryServiceHelper.queryOne("pur_check_group_config", "number,groupby", new QFilter[] {qf});
        String groupbykey= "";
        if(savedConfig!=null){
            groupbykey = savedConfig.getString("groupby");
        }
        if(StringUtils.isNotEmpty(groupbykey)){
            // The saved string is written into the model as it was stored, then the control is
            // refreshed so the client shows the selection.
            model.setValue("groupby",groupbykey);
            view.updateView("groupby");
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only "btnok" is registered here, so beforeClick handles clicks on that key.
        this.addClickListeners(new String[]{"btnok"});
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        Control srcCtrl = (Control)evt.getSource();
        DynamicObject groupConfig = null;
        switch(srcCtrl.getKey()){
            case "btnok":
                FormShowParameter parameter = this.getView().getFormShowParameter();
                Map<String, Object> param = parameter.getCustomParams();
                Object numberObj = param.get("number");
                DynamicObject dataEntity = this.getModel().getDataEntity();
                String groupby = dataEntity.getString("groupby");
                // A value longer than 255 characters cancels the click and keeps the dialog open.
                // A null value passes and is saved as is.
                if(groupby != null && groupby.length() > 255) {
                    this.getView().showTipNotification(ResManager.loadKDString("对账分单超长，请重新选择。","PurCheckGroupConfigPlugin_2","scm-pur-formplugin",new Object[0]));
                    evt.setCancel(true);
                    return;
                }

                QFilter qf = new QFilter("number", "=", numberObj.toString());
                // Loads at most one record, sorted by createtime descending. If several share the
                // number, the newest one is updated.
                DynamicObject[] groupConfigs = BusinessDataServiceHelper.load("pur_check_group_config", "id,groupby,modifier,modifytime", new QFilter[]{qf}, "createtime desc",1);
                if(groupConfigs!=null && groupConfigs.length>0){
                    groupConfig = groupConfigs[0];
                }else{
                    // A new record takes both its number and its name from the number parameter,
                    // and records the current user and time as creator.
                    groupConfig = BusinessDataServiceHelper.newDynamicObject("pur_check_group_config");
                    groupConfig.set("number",numberObj.toString());
                    groupConfig.set("name",numberObj.toString());
                    groupConfig.set("creator",RequestContext.get().getCurrUserId());
                    groupConfig.set("createtime",TimeServiceHelper.now());
                }
                // Modifier and modify time are set on both paths, so an existing record is stamped
                // on every save.
                groupConfig.set("modifier",RequestContext.get().getCurrUserId());
                groupConfig.set("modifytime",TimeServiceHelper.now());
                groupConfig.set("groupby",groupby);
                SaveServiceHelper.save(new DynamicObject[]{groupConfig});
                // The same custom-parameter map is returned with "clickbtn" added.
                // PurCheckGroupConfigListPlugin shows its success notice only when it finds that
                // key.
                param.put("clickbtn", "btnok");
                this.getView().returnDataToParent(param);
                this.getView().close();
                break;
            default:
                break;
        }
    }
}
