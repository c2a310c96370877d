/*
 * Backs the edit form of an automatic supplier reconciliation scheme. It narrows the settlement
 * organization and supplier pickers, opens a schedule-plan form from the exceplan control, and
 * stores the plan id and description that the form returns. It also fills the fetch dates and
 * period hints from the check start day. The sheduleplanid field ties the bill to its plan: click
 * reads it, closedCallBack writes it, and beforeClosed disables and deletes the plan when the bill
 * was never saved. setCheckDate runs after data binding and again whenever checkstartdate changes.
 */
package kd.scm.pur.formplugin;

import com.alibaba.fastjson.JSON;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.dlock.DLockInfo;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.lang.STConverter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.util.BillFormUtil;
import kd.scm.common.util.CommonUtil;
import kd.scm.common.util.EcSupplierUtils;
import kd.scm.common.util.OrgUtil;
import kd.scm.pur.business.PurAutocheckHelper;

/**
 * @Description 供应商协同自动对账编辑界面
 */
public class PurAutocheckEditPlugin extends AbstractBillPlugIn {

    /**
     * Form id of the schedule plan. It is used both to open the plan form in click and to disable
     * and delete plans in beforeClosed.
     */
    private static final String FORM_SCHEDULE = "sch_schedule";

    /**
     * 调度计划任务执行类名
     */
    public static final String EXETASKCLASS = "kd.scm.pur.business.PurAutocheckExeTask";

    /**
     * 执行器异常失败后的重试策略类型
     */
    private static final String FAIL_RETRY_STRATEGY_KEY = "failretrystrategy";

    /**
     * 执行器定义[供应商协同自动对账]
     */
    private static final String CLASS_DEFINEID = "eae607fb000152ac";

    /**
     * Shared by both picker listeners to log the id lists they filter on.
     */
    private static Log log = LogFactory.getLog(PurAutocheckEditPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Clicks on the exceplan control reach click, which opens the schedule plan form.
        this.addClickListeners("exceplan");
        BasedataEdit settleOrg = this.getControl("settleorg");
        settleOrg.addBeforeF7SelectListener(new BeforeF7SelectListener() {
            @Override
            public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
                // The org ids go into a set so that the "in" filter gets no duplicates, even if
                // the org list repeats an id.
                HashSet<Long> orgSet = new HashSet<Long>(1024);
                // Only organizations that have settlement permission on pur_check stay selectable.
                List<Long> orgList = OrgUtil.getHasSettlePermissionOrgs("pur_check");
                orgSet.addAll(orgList);
                log.info("###核算组织过滤组织信息：" + CommonUtil.objs2str(orgList.toArray()));
                ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                // The filter is added to the list's existing filters, so it narrows the choices
                // further and keeps the filters already there.
                formShowParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", orgSet));
            }
        });
        BasedataEdit supplier = this.getControl("supplier");
        supplier.addBeforeF7SelectListener(new BeforeF7SelectListener() {
            @Override
            public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
                // 排除电商供应商
                List<Long> ecSupplierids = EcSupplierUtils.getEcSupplieridList();
                // The ids are logged before filtering, to help trace why a supplier is missing
                // from the picker.
                log.info("###供应商信息：" + CommonUtil.objs2str(ecSupplierids.toArray()));
                // The supplier list gets a "not in" filter on these ids, so every listed id is
                // hidden from the picker.
                ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                formShowParameter.getListFilterParameter().getQFilters()
                        .add(new QFilter("id", "not in", ecSupplierids));
            }
        });
    }

    @Override
    public void click(EventObject evt) {
        Object source = evt.getSource();
        String key = ((Control) source).getKey();
        // Only the exceplan control is handled; clicks on any other registered control do nothing.
        if ("exceplan".equalsIgnoreCase(key)) {
            IBillModel billmodel = (IBillModel) this.getModel();
            long id = (Long) billmodel.getValue("id");
            // A bill that was never saved has no id yet. One is drawn from the id generator for
            // the entity's table and written into the data entity, so the schedule parameters
            // below can refer to the bill before it is saved.
            if (StringUtils.isBlank(id) || id == 0) {
                String tableName = billmodel.getDataEntityType().getAlias();
                long[] ids = DBServiceHelper.genLongIds(tableName, 1);
                id = ids[0];
                billmodel.getDataEntity().set("id", id);
            }
            BillShowParameter parameter = new BillShowParameter();
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setFormId(FORM_SCHEDULE);

            // An existing plan id means the schedule plan form opens in edit mode. A blank one
            // means a new plan is created.
            String scheduleId = (String) this.getView().getModel().getValue("sheduleplanid");
            if (StringUtils.isNotEmpty(scheduleId)) {
                // checkScheduleOrTips returns true when the stored plan no longer exists; it has
                // already shown a tip by then. Clearing scheduleId makes the code below create a
                // fresh plan.
                if (checkScheduleOrTips(id, scheduleId)) {
                    // 调度计划已被删除，重新新增调度计划
                    scheduleId = null;
                }
            }
            String taskname = ResManager.loadKDString("供应商协同自动对账","PurAutocheckEditPlugin_0",
                    "scm-pur-formplugin", new Object[0]);
            // 没有设置调度计划，则弹出默认的方案
            if (scheduleId == null || scheduleId.trim().length() == 0) {
                // For a new plan, the task number and names come from the bill's number and name.
                // For example, number 001 gives task number pur_autocheck_001.
                parameter.setStatus(OperationStatus.ADDNEW);
                String idJson = "{\"intellSchemaidList\":[{\"Id\":" + id + "}]}";
                parameter.setCustomParam("paramjsonstr", idJson);
                parameter.setCustomParam("taskclassname", EXETASKCLASS);
                parameter.setCustomParam("taskdefineid", CLASS_DEFINEID);
                parameter.setCustomParam("tasknumber", "pur_autocheck_" + billmodel.getValue("number"));
                parameter.setCustomParam("taskname", taskname +"_" + billmodel.getValue("name"));
                parameter.setCustomParam("schedulename", taskname + "_" + billmodel.getValue("name"));
                // paramjsonstr is set again here, this time to a JSON map that holds only
                // monitornumber. The value set last is the one that stays for this key.
                Map<String, Object> params = new HashMap<>(8);
                params.put("monitornumber", billmodel.getValue("number"));
                parameter.setCustomParam("paramjsonstr", JSON.toJSONString(params));
            } else {
                // 编辑调度计划
                parameter.setPkId(scheduleId);
                parameter.setStatus(OperationStatus.EDIT);
                parameter.setCustomParam("taskname", taskname + "_" + billmodel.getValue("name"));
                parameter.setCustomParam("schedulename", taskname + "_" + billmodel.getValue("name"));
            }
            // These parameters apply to both the new and the edit case. taskdefineid is set again
            // with the id that getTaskDefineId looks up or creates for the pur app.
            String appId = "pur";
            parameter.setCustomParam("taskappnumber", appId);
            parameter.setCustomParam("taskdefineid", this.getTaskDefineId(appId));
            parameter.setHasRight(true);
            parameter.setCustomParam("frombiz", "true");
            parameter.setCustomParam(FAIL_RETRY_STRATEGY_KEY, "tryagain");
            // The close callback id newshedule must match the action id that closedCallBack
            // checks; otherwise the returned plan is ignored.
            parameter.setCloseCallBack(new CloseCallBack(this, "newshedule"));
            // The modal size is fixed at 800 by 700 for the schedule plan form.
            StyleCss css1 = new StyleCss();
            css1.setWidth("800");
            css1.setHeight("700");
            parameter.getOpenStyle().setInlineStyleCss(css1);
            this.getView().showForm(parameter);
        }
    }

    /**
     * 获取自动对账执行类对应的任务定义id，不存在则新建
     *
     * @param appid appid
     * @return 任务定义id
     */
    private String getTaskDefineId(String appid) {
        // Looks up the task definition by execution class name and app id, and takes the first
        // match when there are several. If there is none, it saves a new definition with those
        // values and returns the id it was saved under. Later calls then find that record instead
        // of creating another.
        String taskdefineid;
        QFilter filter = new QFilter("classname", "=", EXETASKCLASS);
        filter.and("appid", "=", appid);
        DynamicObject[] load = BusinessDataServiceHelper.load("sch_taskdefine", "id", filter.toArray(), null);
        if (null != load && load.length > 0) {
            taskdefineid = load[0].getString("id");
        } else {
            DynamicObject taskDyn = BusinessDataServiceHelper.newDynamicObject("sch_taskdefine");
            taskDyn.set("name", "PurAutocheckExeTask-" + appid);
            taskDyn.set("number", "PurAutocheckExeTask-" + appid);
            taskDyn.set("classname", EXETASKCLASS);
            taskDyn.set("appid", appid);
            // The id of the new definition is read from the saved copy that the save call returns.
            DynamicObject[] save = (DynamicObject[]) SaveServiceHelper.save(new DynamicObject[] {taskDyn});
            taskdefineid = save[0].getString("id");
        }
        return taskdefineid;
    }

    /**
     * 判断调度计划是否存在，不存在弹出提示
     *
     * @param id id
     * @param scheduleId scheduleId
     * @return boolean boolean
     */
    private boolean checkScheduleOrTips(Long id, String scheduleId) {
        // Returns true and shows a tip when the plan is gone, and false when it still exists.
        // click uses true to start a new plan.
        if (!PurAutocheckHelper.isExistSchedule(id, scheduleId)) {
            String msg = ResManager.loadKDString("自动对账方案的调度计划已被删除，请重新设置调度计划。",
                    "PurAutocheckEditPlugin_1", "scm-pur-formplugin", new Object[0]);
            this.getView().showTipNotification(msg);
            return true;
        } else {
            // 存在，则不做处理
            return false;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        // The form closed without returning data, so the stored plan id and description stay as
        // they are.
        if (e.getReturnData() == null) {
            return;
        }
        if (e.getActionId().equals("newshedule")) {
            Object rtn = e.getReturnData();
            if (rtn != null) {
                DynamicObject scheduleInfo = (DynamicObject) rtn;
                // Saves the returned plan id into the bill, so the next click edits this plan and
                // beforeClosed can remove it.
                String planid = (String) scheduleInfo.get("id");
                this.getModel().setValue("sheduleplanid", planid);
                String txtdesc = (String) scheduleInfo.get("txtdesc");
                // A description longer than 153 characters is cut to its first 150 characters plus
                // "...". For example, 200 characters become 153, while text of exactly 153
                // characters is kept whole.
                if (StringUtils.isNotBlank(txtdesc) && txtdesc.length() > 153) {
                    txtdesc = txtdesc.substring(0, 150) + "...";
                }
                if (StringUtils.isNotBlank(txtdesc)) {
                    this.getModel().setValue("exceplan", txtdesc);
                    LocaleString localeString = new LocaleString(txtdesc);
                    localeString.setLocaleValue(STConverter.sc2tc(txtdesc));
                    // Refreshes the exceplan control so the new description shows at once.
                    this.getView().updateView("exceplan");
                }
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        IDataModel model = this.getModel();
        DynamicObject dataEntity = model.getDataEntity(true);
        String propertyName = e.getProperty().getName();
        // Only a change to checkstartdate triggers any action; changes to every other field fall
        // through unchanged.
        switch (propertyName) {
            case "checkstartdate":
                // 对账周期改变时自动带出取数日期以及对账提示
                setCheckDate(model, dataEntity);
                break;
            default:
                break;
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        // Runs the date calculation after the data is bound, so the dates and hints match the
        // current day whenever the form opens.
        super.afterBindData(e);
        IDataModel model = this.getModel();
        DynamicObject dataEntity = model.getDataEntity(true);
        setCheckDate(model, dataEntity);
    }

    /**
     * 根据对账起始日设置取数日期及对账区间提示
     *
     * @param model model
     * @param dataEntity dataEntity
     */
    private void setCheckDate(IDataModel model, DynamicObject dataEntity) {
        // Does nothing when no start day is chosen, so the date and hint fields keep their values.
        String checkstartdate = dataEntity.getString("checkstartdate");
        if (StringUtils.isNotBlank(checkstartdate)) {
            Date nowdate = new Date();
            String zhi = ResManager.loadKDString("至", "PurAutocheckEditPlugin_3", "scm-pur-formplugin",
                    new Object[0]);
            // The option last is treated as day 31, which the helper methods receive as the start
            // day.
            if ("last".equals(checkstartdate)) {
                checkstartdate = "31";
            }
            // Takes the start date from the helper with offset -1 and the end date with offset 0,
            // both relative to today. The day-of-month of each result then drives the hint text
            // below.
            Date curMonthStartdate = PurAutocheckHelper.getPreMonthDay(nowdate, checkstartdate, -1);
            Date curMonthEnddate = PurAutocheckHelper.getCurMonthDay(nowdate, checkstartdate, 0);
            model.setValue("startdate", curMonthStartdate);
            model.setValue("enddate", curMonthEnddate);
            // Date.getDate gives the day of the month, from 1 to 31, and the branch below depends
            // on it.
            Integer checkstartday = curMonthStartdate.getDate();
            Integer checkendday = curMonthEnddate.getDate();
            String lastmonth = ResManager.loadKDString("上月", "PurAutocheckEditPlugin_4",
                "scm-pur-formplugin", new Object[0]);
            String ri = ResManager.loadKDString("日", "PurAutocheckEditPlugin_5",
                "scm-pur-formplugin", new Object[0]);
            String nowmonth = ResManager.loadKDString("本月", "PurAutocheckEditPlugin_6",
                "scm-pur-formplugin", new Object[0]);
            String beforelastmonth = ResManager.loadKDString("上上月", "PurAutocheckEditPlugin_7",
                "scm-pur-formplugin", new Object[0]);
            String nextmonth = ResManager.loadKDString("下月", "PurAutocheckEditPlugin_8",
                "scm-pur-formplugin", new Object[0]);
            // When the start day is 1, each period lies inside one month. For example, the current
            // period reads last month 1st to last month end day, the previous one uses the month
            // before last, and the next one uses this month.
            if (checkstartday == 1) {
                StringBuilder curSb = new StringBuilder();
                curSb.append(lastmonth).append(checkstartday).append(ri).append(" 00:00:00 ").append(zhi)
                        .append(" ").append(lastmonth).append(checkendday).append(ri).append(" 23:59:59 ");
                model.setValue("curcheckdate", curSb);
                StringBuilder lastSb = new StringBuilder();
                lastSb.append(beforelastmonth).append(checkstartday).append(ri).append(" 00:00:00 ").append(zhi)
                        .append(" ").append(beforelastmonth).append(checkendday).append(ri).append(" 23:59:59 ");
                model.setValue("lastcheckdate", lastSb);
                StringBuilder nextSb = new StringBuilder();
                nextSb.append(nowmonth).append(checkstartday).append(ri).append(" 00:00:00 ")
                        .append(zhi).append(" ").append(nowmonth).append(checkendday).append(ri)
                        .append(" 23:59:59 ");
                model.setValue("nextcheckdate", nextSb);
            } else {
                StringBuilder curSb = new StringBuilder();
                curSb.append(lastmonth).append(checkstartday).append(ri).append(" 00:00:00 ").append(zhi)
                        .append(" ").append(nowmonth).append(checkendday).append(ri).append(" 23:59:59 ");
                model.setValue("curcheckdate", curSb);
                StringBuilder lastSb = new StringBuilder();
                lastSb.append(beforelastmonth).append(checkstartday).append(ri).append(" 00:00:00 ")
                        .append(zhi).append(" ").append(lastmonth).append(checkendday).append(ri)
                        .append(" 23:59:59 ");
                model.setValue("lastcheckdate", lastSb);
                StringBuilder nextSb = new StringBuilder();
                nextSb.append(nowmonth).append(checkstartday).append(ri).append(" 00:00:00 ")
                        .append(zhi).append(" ").append(nextmonth).append(checkendday).append(ri)
                        .append(" 23:59:59 ");
                model.setValue("nextcheckdate", nextSb);
            }
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        String sheduleplanid = dataEntity.getString("sheduleplanid");
        // Schedule cleanup happens only when a plan id was set during this session.
        if (StringUtils.isNotBlank(sheduleplanid)) {
            Object pkValue = dataEntity.getPkValue();
            // If the bill's primary key does not exist in pur_autocheck, the bill was never saved.
            // The plan created for it is then disabled and then deleted, so it does not stay
            // behind without its bill.
            boolean exists = QueryServiceHelper.exists("pur_autocheck", pkValue);
            if (!exists) {
                Set<String> sheduleplanids = new HashSet<String>(1);
                sheduleplanids.add(sheduleplanid);
                // isStrict is false and ishasright is true on both operations. Both options apply
                // to the disable and to the delete call.
                OperateOption operateOption = OperateOption.create();
                operateOption.setVariableValue("isStrict", "false");
                operateOption.setVariableValue("ishasright", "true");
                OperationServiceHelper.executeOperate("disable", FORM_SCHEDULE, sheduleplanids.toArray(),
                        operateOption);
                OperationServiceHelper.executeOperate("delete", FORM_SCHEDULE, sheduleplanids.toArray(),
                        operateOption);
            }
        }
        // Turns off the unsaved-change check, so the form closes without asking to save.
        e.setCheckDataChange(false);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        switch (operateKey) {
            // Opens the pur_autocheck_log list with empty parameters and no extra filter.
            case "querylog":
                Map<String, Object> params = new HashMap<String, Object>(8);
                // 打开自动对账日志列表
                ListShowParameter listParam =
                        BillFormUtil.assembleShowListFormParam("pur_autocheck_log", params, null);
                this.getView().showForm(listParam);
                break;
            case "unlock":
                // 自动对账服务锁存在时强制解锁
                DLockInfo lockInfo = DLock.getLockInfo("/scm/pur/serivce/purautocheck/");
                if (lockInfo != null) {
                    DLock.forceUnlock(new String[] {"/scm/pur/serivce/purautocheck/"});
                }
                break;
            default:
                break;
        }
    }

}
