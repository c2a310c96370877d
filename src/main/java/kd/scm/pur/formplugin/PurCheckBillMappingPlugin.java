/*
 * Sets up a form that maps fields between a chosen source bill and five grids: colsmap,
 * autofilterconditionmap, manualfilterconditionmap, checkcolsmap and autocheckcolsmap. On a new
 * record, and again on binding once a source bill is set, each empty grid is seeded with preset
 * target rows. colsmap's rows come from a fixed key list; the other grids' rows come from the
 * metadata of pur_autocheck, pur_checkcenter and pur_check, minus a per-grid exclusion list.
 * Candidate field lists are serialized as JSON into the page cache under page-scoped keys.
 * Clicking a grid's name field reads those lists, hides excluded or already used keys and opens
 * the pbd_select_prop picker in a modal dialog; closedCallBack then writes the chosen key and name
 * into the row. Choosing a source bill or its entry rebuilds the cached source list, so source
 * pickers need a source bill first.
 */
package kd.scm.pur.formplugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.scm.common.checkmapping.PurCheckMappingFieldProp;
import kd.scm.common.checkmapping.PurCheckMappingUtils;

/**
 * 
 * 对账单字段映射配置FormPlugin
 *
 */
public final class PurCheckBillMappingPlugin extends AbstractFormPlugin {

    /**
     * Page cache key template; %S formats its argument in upper case, so
     * String.format(PURCHECKBILLMAPPING, "colsmap", "ab12") yields
     * "pur_check_mapping_COLSMAP_AB12". Writers and readers use the same template, so the case
     * change does not break lookups, but a key built with another template would not match. The
     * first argument names the list (a grid key, or a grid key plus "source"); the second is the
     * page id.
     */
    private static final String PURCHECKBILLMAPPING = "pur_check_mapping_%S_%S";

    /**
     * 列映射中预置的固定字段
     */
    private List<String> fixedEntryKey = Arrays.asList("curr", "settleorg", "supplier", "intaxamount", "deducttaxamount", "taxtype3",
            "businesstype_in3", "material3", "pobillid3", "entryid3", "billid3", "poentryid3", "actbillno3", "invorg3", "entrypurorg3", "purorg3",
            "loccurr3", "exchrate3", "tax3", "amount3", "dctamount3", "dctrate3", "price3", "warehouse3", "curr3", "ispresent3", "taxrate3",
            "taxrateid3", "taxprice3", "cfmqty3", "unmatchqty3", "cfmamt3", "materialdesc3", "goods3", "materialname3", "srcentryid3", "srcbillid3",
            "discounttype3", "qty3", "pobillno3", "taxamount3", "sourcebill3", "billdate3", "outbillno3", "pcbillno3", "billno3", "inputamount3",
            "unit3", "linetype3", "unmatchtaxamount3", "remark3");
    /**
     * 对账单自动生成对账单时，不可建立映射的字段
     */
    private List<String> autoExcludeEntryKey = Arrays.asList("number", "name", "exceplan", "org", "isenable", "sheduleplanid", "remark", "checktype",
            "datetype", "checkstartdate", "curcheckdate", "lastcheckdate", "nextcheckdate", "creator", "createtime", "modifier", "modifytime",
            "startdate", "enddate");
    /**
     * 对账中心手工生成对账单时，不可建立映射的字段
     */
    private List<String> manualExcludeEntryKey = Arrays.asList("showecorder", "showfreezeed", "showmatched", "currdate", "checktype", "recheck",
            "bycheckdate", "checkscheme", "dateto", "datefrom", "jointchanneldata");
    /**
     * 对账单生成对账单时，不可建立映射的字段
     */
    private List<String> checkExcludeEntryKey = Arrays.asList("creator", "createtime", "modifier", "modifytime", "lastupdateuser", "lastupdatetime",
            "auditor", "auditdate", "rejectreasonatt", "rejectreason", "rejectdate", "rejecter", "loctaxamount", "loctax", "locamount", "basicqty",
            "basicunit", "suminvamount1", "suminvamt", "suminvqty", "relateinvoiceamt", "relateinvoiceqty", "unmatchamount", "writeoffflag",
            "bizpartner", "cfmdate", "suggestion", "cfm", "remark", "chkscheme", "billno", "summaryplan", "biztype", "exchtype", "sumqty",
            "sumtax", "sumcheckamount", "purorg", "payorg", "supgroup", "invoicesup", "delisup", "reqorg", "ispayrequest", "payreqbillno",
            "payeesup", "invoicetype", "malorderentryid", "malorderid", "malstatdataid", "materialmodel", "materialname", "goodsname",
            "goodsmodel", "cfmstatus", "billstatus", "billdate", "sumtaxamount", "sumdiffamt", "sumamount", "deductsumtaxamount", "sumamount_in",
            "purratedate", "quotation", "malorderbillno", "malstatdatano", "invoiceid", "platform", "ecorderid", "invstatus", "invreqstatus");

    /**
     * Number of the form whose header fields become the preset target rows and target candidates
     * of the autofilterconditionmap grid.
     */
    private static final String PUR_AUTOCHECK = "pur_autocheck";

    /**
     * Template for the cached autofilterconditionmap target list, written in afterBindData and
     * read by clickAutoCheckTargetBillCol and setTargetObjCol.
     */
    private static final String PUR_AUTOCHECKMAPPING = "pur_autocheck_%S_%S";
    /**
     * Grid key of the auto filter mapping; it also starts that grid's callback ids, e.g.
     * autofilterconditionmap_target_callback.
     */
    private static final String AUTOFILTERCONDITIONENTRYKEY = "autofilterconditionmap";

    /**
     * Number of the form whose header fields become the preset target rows of the
     * manualfilterconditionmap grid.
     */
    private static final String PUR_CHECKCENTER = "pur_checkcenter";

    /**
     * Template for the cached manualfilterconditionmap target list; the same pairing of template
     * and grid key must be used when writing and reading it.
     */
    private static final String PUR_CHECKCENTERMAPPING = "pur_checkcenter_%S_%S";
    private static final String MANUALFILTERCONDITIONENTRYKEY = "manualfilterconditionmap";

    /**
     * Grid key of the check mapping; its seeded rows are pur_check fields minus
     * checkExcludeEntryKey.
     */
    private static final String CHECKCOLSMAP = "checkcolsmap";

    /**
     * Number of the form whose header and materialentry fields feed the target lists of both
     * checkcolsmap and autocheckcolsmap.
     */
    private static final String PUR_CHECK = "pur_check";

    /**
     * Template for the cached target lists of checkcolsmap and autocheckcolsmap; both grids cache
     * the same getCheckFieldProps result under their own grid key.
     */
    private static final String PUR_CHECKMAPPING = "pur_check_%S_%S";

    /**
     * Grid key of the auto check mapping; it shares checkExcludeEntryKey with checkcolsmap for
     * both seeding and picker filtering.
     */
    private static final String AUTOCHECKCOLSMAP = "autocheckcolsmap";

    /**
     * Registers clicks on the fields that open pickers. The target and source name fields of all
     * five grids open field pickers, while formuladesc, checkformuladesc and autocheckformuladesc
     * open the formula editor. The two filter-condition grids have no formula field here. A field
     * not listed here never reaches click.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("targetobjcolno", "sourcebillcolno", "formuladesc");
        addClickListeners("manualtargetobjcolno", "manualsourcebillcolno");
        addClickListeners("autotargetobjcolno", "autosourcebillcolno");
        addClickListeners("checkargetobjcolno", "checkbillcolno", "checkformuladesc");
        addClickListeners("autocheckargetobjcolno", "autocheckbillcolno", "autocheckformuladesc");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        IDataModel model = this.getModel();
        // Rows are inserted and filled between beginInit and endInit; the single updateView
        // afterwards refreshes the whole form once all five grids are seeded.
        model.beginInit();
        IFormView view = this.getView();
        // 初始化固定的字段
        this.initFixedData(model);
        // 初始化对账处理有默认的列
        this.initManualfilterconditionmapData(model);
        // 初始化对账处理有默认的列
        this.initAutofilterconditionmapData(model);
        // 初始化对账单自带列字段
        this.initCheckcolsmapData(model);
        // 初始化自动对账单自带列字段
        this.initAutoCheckcolsmapData(model);
        model.endInit();
        view.updateView();
    }

    /**
     * Runs each time data is bound. It first caches the target candidates of every grid for this
     * page, so target pickers work even with no source bill. Only when a source bill is set and
     * its metadata loads does it cache the source list, fill the entry combo and seed grids that
     * are still empty; otherwise it returns after the caches.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        // Target candidates for colsmap, cached under the colsmap key that clickTargetFixedBillCol
        // and setTargetObjCol read with PURCHECKBILLMAPPING.
        List<PurCheckMappingFieldProp> targetFieldPropFixeds = PurCheckMappingUtils.getPurCheckMappingFieldProps(new ArrayList<>(8), false, true);
        String targetFixedPropsCacheKey = String.format(PURCHECKBILLMAPPING, "colsmap", this.getView().getPageId());
        // The list is stored as a JSON string; getCacheFieldProp parses it back with
        // JSONArray.parseArray.
        this.getPageCache().put(targetFixedPropsCacheKey, JSON.toJSONString(targetFieldPropFixeds));

        // checkcolsmap's source candidates come from this call and not from the chosen source
        // bill. They are cached under checkcolsmapsource, the key clickSourceBillCol builds for
        // that grid.
        List<PurCheckMappingFieldProp> checkFieldPropFixeds = PurCheckMappingUtils.getPurCheckMappingFieldPropsByNoEntryKey(new ArrayList<>(8), false,
                false);
        String checksourceFixedPropsCacheKey = String.format(PURCHECKBILLMAPPING, "checkcolsmapsource", this.getView().getPageId());
        this.getPageCache().put(checksourceFixedPropsCacheKey, JSON.toJSONString(checkFieldPropFixeds));

        // 自动生成对账单时目标表固定字段
        List<PurCheckMappingFieldProp> autotargetFieldPropFixeds = this.getAutoCheckMappingFieldProps();
        String autotargetFixedPropsCacheKey = String.format(PUR_AUTOCHECKMAPPING, AUTOFILTERCONDITIONENTRYKEY, this.getView().getPageId());
        this.getPageCache().put(autotargetFixedPropsCacheKey, JSON.toJSONString(autotargetFieldPropFixeds));

        // 对账中心手工生成对账单时目标表固定字段
        List<PurCheckMappingFieldProp> manualtargetFieldPropFixeds = this.getmanualCheckMappingFieldProps();
        String manualtargetFixedPropsCacheKey = String.format(PUR_CHECKCENTERMAPPING, MANUALFILTERCONDITIONENTRYKEY, this.getView().getPageId());
        this.getPageCache().put(manualtargetFixedPropsCacheKey, JSON.toJSONString(manualtargetFieldPropFixeds));

        // 手工生成对账单时目标表固定字段
        List<PurCheckMappingFieldProp> checkPropFixeds = this.getCheckFieldProps();
        // checkcolsmap and autocheckcolsmap get separate cache entries with the same content,
        // since each picker builds its key from its own grid key.
        String checkPropFixedsPropsCacheKey = String.format(PUR_CHECKMAPPING, CHECKCOLSMAP, this.getView().getPageId());
        this.getPageCache().put(checkPropFixedsPropsCacheKey, JSON.toJSONString(checkPropFixeds));

        // 自动生成对账单时目标表固定字段
        List<PurCheckMappingFieldProp> autocheckPropFixeds = this.getCheckFieldProps();
        String autocheckPropFixedsPropsCacheKey = String.format(PUR_CHECKMAPPING, AUTOCHECKCOLSMAP, this.getView().getPageId());
        this.getPageCache().put(autocheckPropFixedsPropsCacheKey, JSON.toJSONString(autocheckPropFixeds));

        // The steps below need a source bill; without one the method stops here and the caches
        // written above stay in place.
        DynamicObject source = model.getDataEntity().getDynamicObject("sourcebill");
        if (source == null) {
            return;
        }
        String entityKey = source.getString("number");
        // The source bill's number is the form number whose metadata is loaded; if none is found,
        // source caches and the entry combo keep their previous state.
        FormMetadata formmeta = PurCheckMappingUtils.getFormMetaData(entityKey);
        if (formmeta == null) {
            return;
        }
        // The source cache is built from the entry key stored at this moment, before
        // setSourceEntrykey may change it.
        this.setSourceFieldPropCache(formmeta);
        this.setSourceEntrykey(view, model, formmeta);
        // 初始化固定的字段
        this.initFixedData(model);
        // 初始化对账处理有默认的列
        this.initManualfilterconditionmapData(model);
        // 初始化对账处理有默认的列
        this.initAutofilterconditionmapData(model);
        // 初始化对账单自带列字段
        this.initCheckcolsmapData(model);
        // 初始化自动对账单自带列字段
        this.initAutoCheckcolsmapData(model);
    }

    /**
     * Reacts to value changes. A change of source bill or of its entry refreshes the cached source
     * fields; only a source bill change also rebuilds the entry combo and clears colsmap's source
     * columns, since those keys belonged to the previous bill. Clearing any name field ending in
     * "no" clears its paired key column on the same row.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        switch (key) {
            case "sourcebill":
            case "sourceentrykey":
                DynamicObject source = model.getDataEntity().getDynamicObject("sourcebill");
                if (source == null) {
                    // With no source bill, the entry key is cleared too, since the combo items
                    // describe the previous bill.
                    view.getModel().setValue("sourceentrykey", null);
                    return;
                }
                String entityKey = source.getString("number");
                FormMetadata formmeta = PurCheckMappingUtils.getFormMetaData(entityKey);
                if (formmeta == null) {
                    return;
                }
                this.setSourceFieldPropCache(formmeta);
                // An entry key change ends after the cache refresh, keeping the combo items and
                // the existing colsmap mappings.
                if ("sourcebill".equals(key)) {
                    this.setSourceEntrykey(view, model, formmeta);
                    // 清空列映射中的来源字段
                    this.clearSourceBill(view, model);
                }
                break;
            // Each field ending in "no" holds the display name; when it is emptied,
            // doClearSourceFieldValue clears the paired key column. For example, erasing
            // sourcebillcolno on row 2 sets sourcebillcol on row 2 to null.
            case "sourcebillcolno":
                this.doClearSourceFieldValue("sourcebillcol", e.getChangeSet());
                break;
            case "targetobjcolno":
                this.doClearSourceFieldValue("targetobjcol", e.getChangeSet());
                break;
            case "autotargetobjcolno":
                this.doClearSourceFieldValue("autotargetobjcol", e.getChangeSet());
                break;
            case "autosourcebillcolno":
                this.doClearSourceFieldValue("autosourcebillcol", e.getChangeSet());
                break;
            case "manualtargetobjcolno":
                this.doClearSourceFieldValue("manualtargetobjcol", e.getChangeSet());
                break;
            case "manualsourcebillcolno":
                this.doClearSourceFieldValue("manualsourcebillcol", e.getChangeSet());
                break;
            // The name field checkargetobjcolno pairs with the key column checktargetobjcol; both
            // names must be used exactly as they stand.
            case "checkargetobjcolno":
                this.doClearSourceFieldValue("checktargetobjcol", e.getChangeSet());
                break;
            case "checkbillcolno":
                this.doClearSourceFieldValue("checkbillcol", e.getChangeSet());
                break;
            case "autocheckargetobjcolno":
                this.doClearSourceFieldValue("autochecktargetobjcol", e.getChangeSet());
                break;
            case "autocheckbillcolno":
                this.doClearSourceFieldValue("autocheckbillcol", e.getChangeSet());
                break;
            default:
                break;
        }
    }

    /**
     * Routes a click by control key to the picker or formula editor of its grid. Target pickers
     * get a per-grid exclusion list copied into a new ArrayList: the fields are built with
     * Arrays.asList, which is fixed size, and the picker methods add already used keys to the list
     * they receive. Every source picker gets an empty list.
     */
    @Override
    public void click(EventObject evt) {
        Control ctlSource = ((Control)evt.getSource());
        String key = ctlSource.getKey();
        switch (key) {
            case "sourcebillcolno":
                this.clickSourceBillCol(key, PURCHECKBILLMAPPING, "colsmap", "targetobjcol", new ArrayList<>(8));
                break;
            case "targetobjcolno":
                // The colsmap target picker starts with an empty list; clickTargetFixedBillCol
                // adds the targets already used in colsmap.
                this.clickTargetFixedBillCol(key, PURCHECKBILLMAPPING, "colsmap", new ArrayList<>(8));
                break;
            case "formuladesc":
                // true makes the formula editor require a source bill; checkformuladesc passes
                // false and opens without one.
                this.clickFormuladesc(key, true, "colsmap");
                break;
            case "autotargetobjcolno":
                this.clickAutoCheckTargetBillCol("autotargetobjcol", PUR_AUTOCHECKMAPPING, AUTOFILTERCONDITIONENTRYKEY,
                        new ArrayList<>(this.autoExcludeEntryKey));
                break;
            case "autosourcebillcolno":
                this.clickSourceBillCol(key, PURCHECKBILLMAPPING, AUTOFILTERCONDITIONENTRYKEY, "autotargetobjcol", new ArrayList<>(8));
                break;
            // 手工建单-目标字段
            case "manualtargetobjcolno":
                this.clickAutoCheckTargetBillCol("manualtargetobjcol", PUR_CHECKCENTERMAPPING, MANUALFILTERCONDITIONENTRYKEY,
                        new ArrayList<>(this.manualExcludeEntryKey));
                break;
            // 手工建单-来源字段
            case "manualsourcebillcolno":
                this.clickSourceBillCol(key, PURCHECKBILLMAPPING, MANUALFILTERCONDITIONENTRYKEY, "manualtargetobjcol", new ArrayList<>(8));
                break;
            // 对账单-目标字段
            case "checkargetobjcolno":
                this.clickTargetFixedBillCol(key, PUR_CHECKMAPPING, CHECKCOLSMAP, new ArrayList<>(this.checkExcludeEntryKey));
                break;
            // 对账单-来源字段
            case "checkbillcolno":
                this.clickSourceBillCol(key, PURCHECKBILLMAPPING, CHECKCOLSMAP, "checktargetobjcol", new ArrayList<>(8));
                break;
            // 自动对账单-目标字段
            case "autocheckargetobjcolno":
                this.clickTargetFixedBillCol(key, PUR_CHECKMAPPING, AUTOCHECKCOLSMAP, new ArrayList<>(this.checkExcludeEntryKey));
                break;
            // 自动对账单-来源字段
            case "autocheckbillcolno":
                this.clickSourceBillCol(key, PURCHECKBILLMAPPING, AUTOCHECKCOLSMAP, "autocheckargetobjcolno", new ArrayList<>(1));
                break;
            // 手工对账-公式编辑
            case "checkformuladesc":
                this.clickFormuladesc(key, false, CHECKCOLSMAP);
                break;
            // 自动对账单-公式编辑
            case "autocheckformuladesc":
                this.clickFormuladesc(key, true, AUTOCHECKCOLSMAP);
                break;
            default:
                break;
        }
    }

    /**
     * Dispatches by action id, which is a grid key plus the suffix the click method added:
     * _sourcebillcol_callback, _targetbillcol_callback or _target_callback. Every picker callback
     * goes to callBackSourcebillcol, which reads the same id again to choose the grid, the setter
     * and the cache template; ids ending in _formula_callback go to callBackFormula.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        String actionId = e.getActionId();
        switch (actionId) {
            case "colsmap_sourcebillcol_callback":
                this.callBackSourcebillcol(e);
                break;
            case "autofilterconditionmap_source_callback":
                this.callBackSourcebillcol(e);
                break;
            case "manualfilterconditionmap_source_callback":
                this.callBackSourcebillcol(e);
                break;
            case "colsmap_targetbillcol_callback":
                this.callBackSourcebillcol(e);
                break;
            case "colsmap_formula_callback":
                this.callBackFormula(e);
                break;
            case "autofilterconditionmap_target_callback":
                this.callBackSourcebillcol(e);
                break;
            case "manualfilterconditionmap_target_callback":
                this.callBackSourcebillcol(e);
                break;
            case "checkcolsmap_targetbillcol_callback":
                this.callBackSourcebillcol(e);
                break;
            case "autofilterconditionmap_sourcebillcol_callback":
                this.callBackSourcebillcol(e);
                break;
            case "manualfilterconditionmap_sourcebillcol_callback":
                this.callBackSourcebillcol(e);
                break;
            case "checkcolsmap_sourcebillcol_callback":
                this.callBackSourcebillcol(e);
                break;
            case "autocheckcolsmap_targetbillcol_callback":
                this.callBackSourcebillcol(e);
                break;
            case "autocheckcolsmap_sourcebillcol_callback":
                this.callBackSourcebillcol(e);
                break;
            case "autocheckcolsmap_formula_callback":
                this.callBackFormula(e);
                break;
            case "checkcolsmap_formula_callback":
                this.callBackFormula(e);
                break;
            default:
                break;
        }
    }

    /**
     * Blocks deletion of preset rows in colsmap; other grids are not checked here. If any selected
     * row has ispresit set, the whole delete is cancelled, including the rows that are not preset.
     */
    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        super.beforeDeleteRow(e);
        int[] rowIndexs = e.getRowIndexs();
        Map<String, Object> varMap = e.getVarMap();
        if (varMap == null) {
            return;
        }
        // The grid key is read from the event's variable map under entryProp.name; with no map the
        // check is skipped.
        Object entryPropName = varMap.get("entryProp.name");
        if ("colsmap".equals(entryPropName)) {
            StringBuilder sb = new StringBuilder();
            // 判断，第几行不让参与操作
            for (int rowIndex : rowIndexs) {
                Boolean ispresit = (Boolean)this.getModel().getValue("ispresit", rowIndex);
                if (ispresit) {
                    // Row numbers are shown 1-based: deleting indexes 0 and 3, both preset, builds
                    // "1,4," and the trailing comma is removed below, giving "1,4".
                    sb.append((rowIndex + 1) + ",");
                }
            }
            if (sb != null && sb.length() > 0) {
                StringBuilder rowNumbers = sb.deleteCharAt(sb.length() - 1);
                // The row list fills the {0} placeholder of the localized message.
                String message = ResManager.loadKDString("第{0}行数据为预置行，不能删除。", "PurCheckBillMappingPlugin_6", "scm-pur-formplugin",
                    rowNumbers.toString(), new Object[0]);
                this.getView().showTipNotification(message);
                e.setCancel(true);
            }
        }
    }

    /**
     * Handles the field picker's return. Only a Map is processed; any other value, null included,
     * leaves the grids unchanged. The action id chooses the grid, whether the source or target
     * setter runs, and which cache template that setter reads.
     */
    private void callBackSourcebillcol(ClosedCallBackEvent e) {
        IDataModel model = this.getModel();
        Object returnData = e.getReturnData();
        if (returnData instanceof Map) {
            Map<String, Object> data = (Map)returnData;
            if ("colsmap_sourcebillcol_callback".equals(e.getActionId())) {
                this.setSourceObjCol("colsmap", PURCHECKBILLMAPPING, model, data);
            } else if ("colsmap_targetbillcol_callback".equals(e.getActionId())) {
                // colsmap targets are read with PURCHECKBILLMAPPING, matching the key written in
                // afterBindData; the two check grids use PUR_CHECKMAPPING.
                this.setTargetObjCol("colsmap", PURCHECKBILLMAPPING, model, data);
            } else if ("autofilterconditionmap_target_callback".equals(e.getActionId())) {
                this.setTargetObjCol(AUTOFILTERCONDITIONENTRYKEY, PUR_AUTOCHECKMAPPING, model, data);
            } else if ("manualfilterconditionmap_target_callback".equals(e.getActionId())) {
                this.setTargetObjCol(MANUALFILTERCONDITIONENTRYKEY, PUR_CHECKCENTERMAPPING, model, data);
            } else if ("checkcolsmap_targetbillcol_callback".equals(e.getActionId())) {
                this.setTargetObjCol(CHECKCOLSMAP, PUR_CHECKMAPPING, model, data);
            } else if ("autocheckcolsmap_targetbillcol_callback".equals(e.getActionId())) {
                this.setTargetObjCol(AUTOCHECKCOLSMAP, PUR_CHECKMAPPING, model, data);
            } else if ("autofilterconditionmap_sourcebillcol_callback".equals(e.getActionId())) {
                this.setSourceObjCol(AUTOFILTERCONDITIONENTRYKEY, PURCHECKBILLMAPPING, model, data);
            } else if ("manualfilterconditionmap_sourcebillcol_callback".equals(e.getActionId())) {
                this.setSourceObjCol(MANUALFILTERCONDITIONENTRYKEY, PURCHECKBILLMAPPING, model, data);
            } else if ("checkcolsmap_sourcebillcol_callback".equals(e.getActionId())) {
                this.setSourceObjCol(CHECKCOLSMAP, PURCHECKBILLMAPPING, model, data);
            } else if ("autocheckcolsmap_sourcebillcol_callback".equals(e.getActionId())) {
                this.setSourceObjCol(AUTOCHECKCOLSMAP, PURCHECKBILLMAPPING, model, data);
            }
        }
    }

    /**
     * Writes a chosen source field into one row. The candidate list is read from the cache under
     * the grid key plus "source", and the picker's key is matched against getSourcebillcol; the
     * key and its display name are stored together. A key not found in the cached list leaves the
     * row untouched.
     */
    private void setSourceObjCol(String entityKey, String cacheKey, IDataModel model, Map<String, Object> data) {
        List<PurCheckMappingFieldProp> sourceFieldProp = this.getCacheFieldProp(cacheKey, entityKey + "source");
        // $row is the row index passed to the picker in showSelectFieldForm; when it is absent,
        // row 0 is used.
        Integer row = (Integer)Optional.ofNullable(data.get("$row")).orElse(0);
        Object keyObj = data.get("key");
        if (keyObj == null) {
            return;// 如果取不到key,就直接返回
        }
        String key = (String)keyObj;
        Optional<PurCheckMappingFieldProp> findFirst = sourceFieldProp.stream().filter(f -> key.equals(f.getSourcebillcol())).findFirst();
        if (!findFirst.isPresent()) {
            return;
        }
        PurCheckMappingFieldProp fieldProp = findFirst.get();
        switch (entityKey) {
            case "colsmap":
                model.setValue("sourcebillcol", fieldProp.getSourcebillcol(), row);
                model.setValue("sourcebillcolno", fieldProp.getSourcebillcolno(), row);
                // Only the changed row of that grid is refreshed.
                this.getView().updateView(entityKey, row);
                break;
            case AUTOFILTERCONDITIONENTRYKEY:
                model.setValue("autosourcebillcol", fieldProp.getSourcebillcol(), row);
                model.setValue("autosourcebillcolno", fieldProp.getSourcebillcolno(), row);
                this.getView().updateView(entityKey, row);
                break;
            case MANUALFILTERCONDITIONENTRYKEY:
                model.setValue("manualsourcebillcol", fieldProp.getSourcebillcol(), row);
                model.setValue("manualsourcebillcolno", fieldProp.getSourcebillcolno(), row);
                this.getView().updateView(entityKey, row);
                break;
            case PurCheckBillMappingPlugin.CHECKCOLSMAP:
                model.setValue("checkbillcol", fieldProp.getSourcebillcol(), row);
                model.setValue("checkbillcolno", fieldProp.getSourcebillcolno(), row);
                this.getView().updateView(entityKey, row);
                break;
            case PurCheckBillMappingPlugin.AUTOCHECKCOLSMAP:
                model.setValue("autocheckbillcol", fieldProp.getSourcebillcol(), row);
                model.setValue("autocheckbillcolno", fieldProp.getSourcebillcolno(), row);
                this.getView().updateView(entityKey, row);
                break;
            default:
                break;
        }
    }

    /**
     * Writes a chosen target field into one row and clears that grid's preset flag, so a re-picked
     * colsmap row is no longer protected by beforeDeleteRow. The target list is read from the
     * cache under the grid key itself, with no "source" suffix.
     */
    private void setTargetObjCol(String entityKey, String cacheKey, IDataModel model, Map<String, Object> data) {
        List<PurCheckMappingFieldProp> tarFieldProp = this.getCacheFieldProp(cacheKey, entityKey);
        Integer row = (Integer)Optional.ofNullable(data.get("$row")).orElse(0);
        Object keyObj = data.get("key");
        if (keyObj == null) {
            return;// 如果取不到key,就直接返回
        }
        String key = (String)keyObj;
        // Matching is on getTargetobjcol, the key, not on the display name.
        Optional<PurCheckMappingFieldProp> findFirst = tarFieldProp.stream().filter(f -> key.equals(f.getTargetobjcol())).findFirst();
        if (!findFirst.isPresent()) {
            return;
        }
        PurCheckMappingFieldProp fieldProp = findFirst.get();
        switch (entityKey) {
            case "colsmap":
                model.setValue("targetobjcol", fieldProp.getTargetobjcol(), row);
                model.setValue("targetobjcolno", fieldProp.getTargetobjcolno(), row);
                model.setValue("ispresit", false, row);
                this.getView().updateView(entityKey, row);
                break;
            case AUTOFILTERCONDITIONENTRYKEY:
                model.setValue("autotargetobjcol", fieldProp.getTargetobjcol(), row);
                model.setValue("autotargetobjcolno", fieldProp.getTargetobjcolno(), row);
                model.setValue("autoispresit", false, row);
                this.getView().updateView(entityKey, row);
                break;
            case MANUALFILTERCONDITIONENTRYKEY:
                model.setValue("manualtargetobjcol", fieldProp.getTargetobjcol(), row);
                model.setValue("manualtargetobjcolno", fieldProp.getTargetobjcolno(), row);
                model.setValue("manualispresit", false, row);
                this.getView().updateView(entityKey, row);
                break;
            case PurCheckBillMappingPlugin.CHECKCOLSMAP:
                model.setValue("checktargetobjcol", fieldProp.getTargetobjcol(), row);
                model.setValue("checkargetobjcolno", fieldProp.getTargetobjcolno(), row);
                model.setValue("checkispresit", false, row);
                this.getView().updateView(entityKey, row);
                break;
            case PurCheckBillMappingPlugin.AUTOCHECKCOLSMAP:
                model.setValue("autochecktargetobjcol", fieldProp.getTargetobjcol(), row);
                model.setValue("autocheckargetobjcolno", fieldProp.getTargetobjcolno(), row);
                model.setValue("autocheckispresit", false, row);
                this.getView().updateView(entityKey, row);
                break;
            default:
                break;
        }
    }

    /**
     * Applies a formula editor result. The return value is parsed as JSON into a CRCondition; the
     * raw JSON goes to the grid's tag field, set without a row index, and the expression
     * description goes to the grid's current row. A null return, or one that parses to null,
     * changes nothing.
     */
    private void callBackFormula(ClosedCallBackEvent e) {
        Object returnData = e.getReturnData();
        if (returnData != null) {
            CRCondition formula = SerializationUtils.fromJsonString(returnData.toString(), CRCondition.class);
            if ("colsmap_formula_callback".equals(e.getActionId())) {
                // The row is the grid's current row when the editor closes; the editor's return
                // does not carry a row.
                int row = this.getModel().getEntryCurrentRowIndex("colsmap");
                if (formula != null) {
                    this.getModel().setValue("formula_tag", returnData.toString());
                    this.getModel().setValue("formuladesc", formula.getExprDesc(), row);
                    this.getView().updateView("colsmap", row);
                }
            } else if ("checkcolsmap_formula_callback".equals(e.getActionId())) {
                int row = this.getModel().getEntryCurrentRowIndex(CHECKCOLSMAP);
                if (formula != null) {
                    this.getModel().setValue("checkformula_tag", returnData.toString());
                    this.getModel().setValue("checkformuladesc", formula.getExprDesc(), row);
                    this.getView().updateView(CHECKCOLSMAP, row);
                }
            } else if ("autocheckcolsmap_formula_callback".equals(e.getActionId())) {
                int row = this.getModel().getEntryCurrentRowIndex(AUTOCHECKCOLSMAP);
                if (formula != null) {
                    this.getModel().setValue("autocheckformula_tag", returnData.toString());
                    this.getModel().setValue("autocheckformuladesc", formula.getExprDesc(), row);
                    this.getView().updateView(AUTOCHECKCOLSMAP, row);
                }
            }
        }
    }

    /**
     * 根据来源单据设置来源分录
     * 
     * @param formmeta
     */
    private void setSourceEntrykey(IFormView view, IDataModel model, FormMetadata formmeta) {

        // Lists the entries found in the source bill's metadata; each becomes a combo item that
        // shows name and key and stores the key, e.g. a name Lines with key materialentry shows as
        // Lines(materialentry). A null list leaves the combo as it was.
        List<PurCheckMappingFieldProp> entityAps = PurCheckMappingUtils.getEntityAp(formmeta);
        if (entityAps == null) {
            return;
        }
        // 设置单据标识
        ComboEdit comboEdit = (ComboEdit)view.getControl("sourceentrykey");
        List<ComboItem> list = new ArrayList<>(8);

        for (PurCheckMappingFieldProp entry : entityAps) {
            String key = entry.getSourcebillcol();
            String value = entry.getSourcebillcolno();
            ComboItem comboItem = new ComboItem(new LocaleString(value + "(" + key + ")"), key);
            list.add(comboItem);
        }

        comboEdit.setComboItems(list);
        // A stored entry key is kept if the source bill has that entry. Otherwise the first entry of
        // the source bill becomes the default.
        String sourceentrykey = view.getModel().getDataEntity().getString("sourceentrykey");
        if (StringUtils.isNotEmpty(sourceentrykey) && entityAps.stream().anyMatch(f -> sourceentrykey.equals(f.getSourcebillcol()))) {
            view.getModel().setValue("sourceentrykey", sourceentrykey);
        } else {
            // Example: if the stored key is materialentry and the new bill has no materialentry
            // entry, the first listed entry's key is set instead.
            view.getModel().setValue("sourceentrykey", entityAps.get(0).getSourcebillcol());
        }

    }

    /**
     * 获取缓存中的字段集合 不过滤
     */
    private List<PurCheckMappingFieldProp> getCacheFieldProp(String keyTemplate, String preKey) {
        // The first argument is the format template, and preKey fills the first
        // %S. For example, (PURCHECKBILLMAPPING, "colsmapsource") reads the key written in
        // setSourceFieldPropCache. Returns null when nothing was cached under the key.
        String cacheKey = String.format(keyTemplate, preKey, this.getView().getPageId());
        String cacheValue = this.getPageCache().get(cacheKey);
        return JSONArray.parseArray(cacheValue, PurCheckMappingFieldProp.class);
    }

    /**
     * Builds the source candidate list: header fields from getBillProkey, then the fields of the
     * chosen entry, with materialentry used when no entry key is stored. The same list is cached
     * under four keys, one for each source picker of colsmap, the two filter grids and
     * autocheckcolsmap, so changing the source bill or entry updates all four. checkcolsmap's
     * source list is cached separately in afterBindData.
     */
    private void setSourceFieldPropCache(FormMetadata formmeta) {
        IDataModel model = this.getModel();
        List<PurCheckMappingFieldProp> fieldProps = new ArrayList<>(8);
        PurCheckMappingUtils.getBillProkey(formmeta, fieldProps, false);
        String sourceentrykey = model.getDataEntity().getString("sourceentrykey");
        String materialEntryKey = StringUtils.isEmpty(sourceentrykey) ? "materialentry" : sourceentrykey;
        Map<String, List<ControlAp<?>>> entryAps = PurCheckMappingUtils.getProEntitykey(formmeta, materialEntryKey);
        PurCheckMappingUtils.getProItemMap(entryAps, fieldProps, new ArrayList<>(8), false, false);
        // 列参照
        String cacheKey = String.format(PURCHECKBILLMAPPING, "colsmapsource", this.getView().getPageId());
        this.getPageCache().remove(cacheKey);
        this.getPageCache().put(cacheKey, JSON.toJSONString(fieldProps));
        // 自动对账单
        String autocacheKey = String.format(PURCHECKBILLMAPPING, "autofilterconditionmapsource", this.getView().getPageId());
        this.getPageCache().remove(autocacheKey);
        this.getPageCache().put(autocacheKey, JSON.toJSONString(fieldProps));
        // 手工对账中心
        String manualcacheKey = String.format(PURCHECKBILLMAPPING, "manualfilterconditionmapsource", this.getView().getPageId());
        this.getPageCache().remove(manualcacheKey);
        this.getPageCache().put(manualcacheKey, JSON.toJSONString(fieldProps));
        // 自动对账单来源字段
        String autocheckPropFixedsPropsCacheKey = String.format(PURCHECKBILLMAPPING, "autocheckcolsmapsource", this.getView().getPageId());
        this.getPageCache().put(autocheckPropFixedsPropsCacheKey, JSON.toJSONString(fieldProps));
    }

    /**
     * 点击公式描述，打开公式编辑界面
     */
    private void clickFormuladesc(String fieldKey, Boolean showSourceBillEntryName, String purCheckBillEntryKey) {
        // Opens the formula editor for the current row of the given grid. When
        // showSourceBillEntryName is true a source bill is required and its number is passed on;
        // otherwise null is passed as the entity name.
        String sourcebillEntityName = null;
        int row = this.getModel().getEntryCurrentRowIndex(purCheckBillEntryKey);
        if (showSourceBillEntryName) {// 需要来源单据时
            DynamicObject sourceDyc = (DynamicObject)this.getModel().getValue("sourcebill");
            if (sourceDyc == null) {
                String message = ResManager.loadKDString("当前来源单据为空，请先选择“来源单据”。", "PurCheckBillMappingPlugin_3", "scm-pur-formplugin");
                this.getView().showTipNotification(message);
                return;
            } else {
                sourcebillEntityName = sourceDyc.getString("number");
            }

        }
        IPageCache pageCache = this.getPageCache();
        IFormView view = this.getView();
        PurCheckMappingUtils.showForm(this, view, pageCache, sourcebillEntityName, purCheckBillEntryKey, row);

    }

    /**
     * Treats both null and an empty string as cleared. Each change entry carries its own row
     * index, so a change set spanning several rows clears the key column on each of them.
     */
    private void doClearSourceFieldValue(String key, ChangeData[] changeDatas) {
        for (ChangeData changeData : changeDatas) {
            Object newValue = changeData.getNewValue();
            if (newValue == null || StringUtils.isEmpty(changeData.getNewValue().toString())) {
                this.getModel().setValue(key, null, changeData.getRowIndex());
            }
        }
    }

    /**
     * 点击【来源单据列】
     */
    private void clickSourceBillCol(String key, String cacheKey, String entryKey, String targetobjcol, List<String> excludeKeys) {

        // Checks before the source picker opens: a source bill must be chosen, a source list must
        // be cached for this grid, and the current row must already have a target. An empty cached
        // list gives the same message as a missing bill.
        DynamicObject source = this.getModel().getDataEntity().getDynamicObject("sourcebill");
        if (source == null) {
            String message = ResManager.loadKDString("当前来源单据为空，请先选择“来源单据”。", "PurCheckBillMappingPlugin_3", "scm-pur-formplugin");
            this.getView().showTipNotification(message);
            return;
        }
        List<PurCheckMappingFieldProp> sourceFieldProp = this.getCacheFieldProp(cacheKey, entryKey + "source");
        if (CollectionUtils.isEmpty(sourceFieldProp)) {
            String message = ResManager.loadKDString("当前来源单据为空，请先选择“来源单据”。", "PurCheckBillMappingPlugin_3", "scm-pur-formplugin");
            this.getView().showTipNotification(message);
            return;
        }
        IDataModel model = this.getModel();
        int index = model.getEntryCurrentRowIndex(entryKey);
        // targetobjcol is the name of the column that holds this row's target key, so a source can
        // be chosen only after the target.
        String prop = (String)model.getValue(targetobjcol, index);
        if (StringUtils.isEmpty(prop)) {
            String message = ResManager.loadKDString("当前行的“目标业务实体名称”为空，请先选择“目标业务实体名称”。", "PurCheckBillMappingPlugin_1", "scm-pur-formplugin");
            this.getView().showTipNotification(message);
            return;
        }
        // The callback id is the grid key plus _sourcebillcol_callback, e.g.
        // colsmap_sourcebillcol_callback, which closedCallBack routes to setSourceObjCol.
        this.showSelectFieldForm(sourceFieldProp, excludeKeys, entryKey + "_sourcebillcol_callback", index, "source");
    }

    /**
     * 点击【目标字段列】
     */
    private void clickTargetFixedBillCol(String key, String cacheKey, String entryKey, List<String> excludeKeys) {

        // Reads the cached target list for this grid and opens the picker with every target
        // already used in the grid excluded, so a mapped target is not offered again. The current
        // row's own target is excluded as well.
        List<PurCheckMappingFieldProp> fieldProp = this.getCacheFieldProp(cacheKey, entryKey);
        if (CollectionUtils.isEmpty(fieldProp)) {
            String message = ResManager.loadKDString("当前目标单据为空，请联系管理员。", "PurCheckBillMappingPlugin_4", "scm-pur-formplugin");
            this.getView().showTipNotification(message);
            return;
        }
        IDataModel model = this.getModel();
        int index = model.getEntryCurrentRowIndex(entryKey);

        DynamicObject dataEntity = model.getDataEntity(true);
        DynamicObjectCollection colsmapCol = dataEntity.getDynamicObjectCollection(entryKey);
        for (DynamicObject dy : colsmapCol) {
            // The key column differs per grid: targetobjcol for colsmap, autochecktargetobjcol for
            // autocheckcolsmap, and checktargetobjcol for any other grid, which among the callers
            // here is checkcolsmap.
            if ("colsmap".equals(entryKey)) {
                String targetKey = dy.getString("targetobjcol");
                excludeKeys.add(targetKey);
            } else if (PurCheckBillMappingPlugin.AUTOCHECKCOLSMAP.equals(entryKey)) {
                String targetKey = dy.getString("autochecktargetobjcol");
                excludeKeys.add(targetKey);
            } else {
                String targetKey = dy.getString("checktargetobjcol");
                excludeKeys.add(targetKey);
            }
        }
        // Example callback id: checkcolsmap_targetbillcol_callback.
        this.showSelectFieldForm(fieldProp, excludeKeys, entryKey + "_targetbillcol_callback", index, "target");
    }

    /**
     * 点击【目标字段列】自动对账单
     */
    private void clickAutoCheckTargetBillCol(String key, String cachekey, String entryKey, List<String> excludeKeys) {
        // Same flow as clickTargetFixedBillCol for the two filter-condition grids, but the key
        // parameter names the column read for used targets, e.g. autotargetobjcol, and the
        // callback suffix is _target_callback.
        List<PurCheckMappingFieldProp> fieldProp = this.getCacheFieldProp(cachekey, entryKey);
        if (CollectionUtils.isEmpty(fieldProp)) {
            String message = ResManager.loadKDString("当前目标单据为空，请联系管理员。", "PurCheckBillMappingPlugin_4", "scm-pur-formplugin");
            this.getView().showTipNotification(message);
            return;
        }
        IDataModel model = this.getModel();
        int index = model.getEntryCurrentRowIndex(entryKey);

        // 不可以重复选择目标字段
        DynamicObject dataEntity = model.getDataEntity(true);
        DynamicObjectCollection colsmapCol = dataEntity.getDynamicObjectCollection(entryKey);
        for (DynamicObject dy : colsmapCol) {
            String targetKey = dy.getString(key);
            excludeKeys.add(targetKey);
        }
        this.showSelectFieldForm(fieldProp, excludeKeys, entryKey + "_target_callback", index, "target");
    }

    /**
     * 通用字段选择界面
     * 
     * @param source target:目标字段，source:来源字段
     */
    private void showSelectFieldForm(List<PurCheckMappingFieldProp> fieldProps, List<String> excludeKeys, String callback, Integer row, String source) {
        // Opens pbd_select_prop as a modal dialog with the candidate tree under treenodes and the
        // grid row under $row; the close callback is registered on this plugin with the given
        // action id.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("pbd_select_prop");
        String nodesJson = bulidNodesJson(fieldProps, source, excludeKeys, "id");
        showParameter.getCustomParams().put("treenodes", nodesJson);
        showParameter.getCustomParams().put("$row", row);
        showParameter.setCloseCallBack(new CloseCallBack(this, callback));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }

    /**
     * 构建业务实体及属性对应的树形节点｛父级/属性｝
     */
    public static String bulidNodesJson(List<PurCheckMappingFieldProp> fieldProps, String source, List<String> excludeKeys, String key) {

        // Builds a one-level tree: a root node with id bill and one child for each candidate not
        // in excludeKeys. When source is "source", candidates are filtered and keyed by
        // getSourcebillcol; any other value uses getTargetobjcol. The tree is returned as JSON for
        // the picker's custom parameter.
        String billKDString = ResManager.loadKDString("单据字段列表", "PurCheckBillMappingPlugin_5", "scm-pur-formplugin");

        TreeNode treeNode = new TreeNode("", "bill", billKDString, true);
        List<Object> pkIds = new ArrayList<>(8);
        for (PurCheckMappingFieldProp prop : fieldProps) {
            // 如果excludeKeys存在则过滤
            if ("source".equals(source)) {
                // Example: with excludeKeys [curr, supplier], a candidate whose key is supplier
                // gets no node.
                if (!CollectionUtils.isEmpty(excludeKeys) && excludeKeys.contains(prop.getSourcebillcol())) {
                    continue;
                }
                buildSourceTree(fieldProps, excludeKeys, treeNode, pkIds, prop, key);
            } else {
                if (!CollectionUtils.isEmpty(excludeKeys) && excludeKeys.contains(prop.getTargetobjcol())) {
                    continue;
                }
                buildTargetTree(fieldProps, excludeKeys, treeNode, pkIds, prop, key);
            }
        }

        return SerializationUtils.toJsonString(treeNode);
    }

    private static void buildSourceTree(List<PurCheckMappingFieldProp> fieldProps, List<String> excludeKeys, TreeNode treeNode, List<Object> pkIds,
            PurCheckMappingFieldProp prop, String key) {
        // The child's parent id is bill, its id is the field key and its text is name(key), e.g.
        // Supplier(supplier).
        TreeNode parentNode = new TreeNode("bill", prop.getSourcebillcol(), prop.getSourcebillcolno() + "(" + prop.getSourcebillcol() + ")");
        treeNode.addChild(parentNode);
    }

    private static void buildTargetTree(List<PurCheckMappingFieldProp> fieldProps, List<String> excludeKeys, TreeNode treeNode, List<Object> pkIds,
            PurCheckMappingFieldProp prop, String key) {
        // Same node shape as buildSourceTree, built from the target key and target name.
        TreeNode parentNode = new TreeNode("bill", prop.getTargetobjcol(), prop.getTargetobjcolno() + "(" + prop.getTargetobjcol() + ")");
        treeNode.addChild(parentNode);
    }

    /**
     * 切换来源单据后，清空列映射中的来源字段和公式
     */
    private void clearSourceBill(IFormView view, IDataModel model) {
        // Empties sourcebillcolno, sourcebillcol and formuladesc on every colsmap row inside
        // beginInit/endInit, then refreshes that grid; target columns and the other grids keep
        // their values.
        model.beginInit();
        DynamicObjectCollection colsMap = model.getEntryEntity("colsmap");
        if (!colsMap.isEmpty()) {
            for (int i = 0; i < colsMap.size(); i++) {
                model.setValue("sourcebillcolno", null, i);
                model.setValue("sourcebillcol", null, i);
                model.setValue("formuladesc", null, i);
            }
        }
        model.endInit();
        view.updateView("colsmap");
    }

    /**
     * Target candidates for both check grids: pur_check header fields, then its materialentry
     * fields when the metadata is found.
     */
    private List<PurCheckMappingFieldProp> getCheckFieldProps() {
        FormMetadata formmeta = PurCheckMappingUtils.getFormMetaData(PUR_CHECK);
        List<PurCheckMappingFieldProp> fieldProps = new ArrayList<>(8);
        PurCheckMappingUtils.getBillProkey(formmeta, fieldProps, true);
        if (formmeta != null) {
            Map<String, List<ControlAp<?>>> materialEntryAps = PurCheckMappingUtils.getProEntitykey(formmeta, "materialentry");
            PurCheckMappingUtils.getProItemMap(materialEntryAps, fieldProps, new ArrayList<>(), false, true);
        }
        return fieldProps;
    }

    /**
     * Only the header fields of pur_autocheck; no entry fields are added.
     */
    private List<PurCheckMappingFieldProp> getAutoCheckMappingFieldProps() {
        FormMetadata formmeta = PurCheckMappingUtils.getFormMetaData(PUR_AUTOCHECK);
        List<PurCheckMappingFieldProp> fieldProps = new ArrayList<>(8);
        PurCheckMappingUtils.getBillProkey(formmeta, fieldProps, true);
        return fieldProps;
    }

    /**
     * Seeds the auto filter grid only when it has no rows, so rows already bound are kept each
     * time afterBindData runs.
     */
    private void initAutofilterconditionmapData(IDataModel model) {
        DynamicObjectCollection entryEntity = model.getEntryEntity(AUTOFILTERCONDITIONENTRYKEY);
        if (CollectionUtils.isEmpty(entryEntity)) {
            List<PurCheckMappingFieldProp> fieldProps = this.getAutoCheckMappingFieldProps();
            model.deleteEntryData(AUTOFILTERCONDITIONENTRYKEY);
            this.createAutoEntityProp(model, fieldProps, AUTOFILTERCONDITIONENTRYKEY);
        }
    }

    /**
     * Inserts one preset row, with autoispresit true, for each candidate not in
     * autoExcludeEntryKey. The index returned by insertEntryRow becomes the position of the next
     * insert.
     */
    private Map<String, Integer> createAutoEntityProp(IDataModel model, List<PurCheckMappingFieldProp> fieldProps, String entryKey) {
        Map<String, Integer> entityIndexMap = new HashMap<>(8);
        int rowIndex = 0;
        for (PurCheckMappingFieldProp fieldProp : fieldProps) {
            if (this.autoExcludeEntryKey.contains(fieldProp.getTargetobjcol())) {// 不允许的字段不生成映射关系
                continue;
            }
            rowIndex = model.insertEntryRow(entryKey, rowIndex);
            model.setValue("autotargetobjcol", fieldProp.getTargetobjcol(), rowIndex);
            model.setValue("autotargetobjcolno", fieldProp.getTargetobjcolno(), rowIndex);
            model.setValue("autoispresit", true, rowIndex);
        }
        return entityIndexMap;
    }

    /**
     * Only the header fields of pur_checkcenter.
     */
    private List<PurCheckMappingFieldProp> getmanualCheckMappingFieldProps() {
        FormMetadata formmeta = PurCheckMappingUtils.getFormMetaData(PUR_CHECKCENTER);
        List<PurCheckMappingFieldProp> fieldProps = new ArrayList<>(8);
        PurCheckMappingUtils.getBillProkey(formmeta, fieldProps, true);
        return fieldProps;
    }

    /**
     * Seeds the manual filter grid only when it has no rows, as initAutofilterconditionmapData
     * does for its grid.
     */
    private void initManualfilterconditionmapData(IDataModel model) {
        DynamicObjectCollection entryEntity = model.getEntryEntity(MANUALFILTERCONDITIONENTRYKEY);
        if (CollectionUtils.isEmpty(entryEntity)) {
            List<PurCheckMappingFieldProp> fieldProps = this.getmanualCheckMappingFieldProps();
            model.deleteEntryData(MANUALFILTERCONDITIONENTRYKEY);
            this.createManualEntityProp(model, fieldProps, MANUALFILTERCONDITIONENTRYKEY);
        }
    }

    /**
     * Same as createAutoEntityProp, but filters by manualExcludeEntryKey and writes the manual
     * target and preset columns.
     */
    private Map<String, Integer> createManualEntityProp(IDataModel model, List<PurCheckMappingFieldProp> fieldProps, String entryKey) {
        Map<String, Integer> entityIndexMap = new HashMap<>(8);
        int rowIndex = 0;
        for (PurCheckMappingFieldProp fieldProp : fieldProps) {
            if (this.manualExcludeEntryKey.contains(fieldProp.getTargetobjcol())) {// 不允许的字段不生成映射关系
                continue;
            }
            rowIndex = model.insertEntryRow(entryKey, rowIndex);
            model.setValue("manualtargetobjcol", fieldProp.getTargetobjcol(), rowIndex);
            model.setValue("manualtargetobjcolno", fieldProp.getTargetobjcolno(), rowIndex);
            model.setValue("manualispresit", true, rowIndex);
        }
        return entityIndexMap;
    }

    /**
     * Seeds checkcolsmap from getCheckFieldProps when it is empty; createEntityProp drops keys
     * listed in checkExcludeEntryKey.
     */
    private void initCheckcolsmapData(IDataModel model) {
        DynamicObjectCollection entryEntity = model.getEntryEntity(CHECKCOLSMAP);
        if (CollectionUtils.isEmpty(entryEntity)) {
            List<PurCheckMappingFieldProp> fieldProps = this.getCheckFieldProps();
            model.deleteEntryData(CHECKCOLSMAP);
            this.createEntityProp(model, fieldProps, CHECKCOLSMAP);
        }
    }

    /**
     * Same as initCheckcolsmapData but for autocheckcolsmap, so both grids start with the same
     * target rows.
     */
    private void initAutoCheckcolsmapData(IDataModel model) {
        DynamicObjectCollection entryEntity = model.getEntryEntity(AUTOCHECKCOLSMAP);
        if (CollectionUtils.isEmpty(entryEntity)) {
            List<PurCheckMappingFieldProp> fieldProps = this.getCheckFieldProps();
            model.deleteEntryData(AUTOCHECKCOLSMAP);
            this.createEntityProp(model, fieldProps, AUTOCHECKCOLSMAP);
        }
    }

    /**
     * 初始化列映射中固定的字段
     * 
     * @param model
     */
    private void initFixedData(IDataModel model) {
        // colsmap's preset rows are built from the fixedEntryKey names; they get ispresit true,
        // which beforeDeleteRow uses to refuse their deletion.
        DynamicObjectCollection entryEntity = model.getEntryEntity("colsmap");
        if (CollectionUtils.isEmpty(entryEntity)) {// 为空时才初始化
            List<PurCheckMappingFieldProp> fieldProps = PurCheckMappingUtils.getPurCheckMappingFieldProps(this.fixedEntryKey, true, true);
            model.deleteEntryData("colsmap");
            this.createEntityProp(model, fieldProps, "colsmap");
        }
    }

    /**
     * Inserts preset rows into one grid and picks the column names by grid key: colsmap rows are
     * not filtered, while autocheckcolsmap and any other grid skip keys in checkExcludeEntryKey. A
     * null candidate list inserts nothing and returns an empty map.
     */
    private Map<String, Integer> createEntityProp(IDataModel model, List<PurCheckMappingFieldProp> fieldProps, String entryKey) {
        Map<String, Integer> entityIndexMap = new HashMap<>(8);
        if (fieldProps == null) {
            return entityIndexMap;
        }
        if ("colsmap".equals(entryKey)) {
            int rowIndex = 0;
            for (PurCheckMappingFieldProp fieldProp : fieldProps) {
                rowIndex = model.insertEntryRow(entryKey, rowIndex);
                model.setValue("targetobjcol", fieldProp.getTargetobjcol(), rowIndex);
                model.setValue("targetobjcolno", fieldProp.getTargetobjcolno(), rowIndex);
                model.setValue("ispresit", true, rowIndex);
            }
        } else if (PurCheckBillMappingPlugin.AUTOCHECKCOLSMAP.equals(entryKey)) {
            int rowIndex = 0;
            for (PurCheckMappingFieldProp fieldProp : fieldProps) {
                if (this.checkExcludeEntryKey.contains(fieldProp.getTargetobjcol())) {// 不允许的字段不生成映射关系
                    continue;
                }
                rowIndex = model.insertEntryRow(entryKey, rowIndex);
                model.setValue("autochecktargetobjcol", fieldProp.getTargetobjcol(), rowIndex);
                model.setValue("autocheckargetobjcolno", fieldProp.getTargetobjcolno(), rowIndex);
                model.setValue("autocheckispresit", true, rowIndex);
            }
        } else {
            int rowIndex = 0;
            for (PurCheckMappingFieldProp fieldProp : fieldProps) {
                if (this.checkExcludeEntryKey.contains(fieldProp.getTargetobjcol())) {// 不允许的字段不生成映射关系
                    continue;
                }
                rowIndex = model.insertEntryRow(entryKey, rowIndex);
                model.setValue("checktargetobjcol", fieldProp.getTargetobjcol(), rowIndex);
                model.setValue("checkargetobjcolno", fieldProp.getTargetobjcolno(), rowIndex);
                model.setValue("checkispresit", true, rowIndex);
            }
        }
        return entityIndexMap;
    }
}
