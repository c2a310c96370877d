/*
 * Shared base logic for purchase bill edit forms that have a materialentry grid. On bind it
 * activates the status tab named through getStatusTabVal, resets the dirty flag and sets the
 * decimal places of the tax-rate and discount-rate columns from the currency. Field changes are
 * forwarded row by row to the dynamic calculator. Supplier and material changes are also handed to
 * their utility classes, and qty changes on receipt bills trigger a sum recalculation. A toolbar
 * item and the sendlogquery operation open log views for the current bill, keyed by its primary
 * key and entity type name.
 */
package kd.scm.pur.formplugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.LoadDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.mvc.form.ClientViewProxy;
import kd.scm.common.util.BillFormUtil;
import kd.scm.common.util.MaterialUtil;
import kd.scm.common.util.SupplierChangeUtil;
import kd.scm.common.util.caldynamic.CalDynamicFactory;
import kd.scm.common.util.caldynamic.ICalDynamic;
import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public class PurCoreBillEditPlugin extends AbstractBillPlugIn {

    /**
     * Calculator used by all change handlers of this form instance; it is created once, when the
     * plugin is constructed.
     */
    private ICalDynamic iCalDynamic = new CalDynamicFactory().createCal();
    //物料分录标识
    protected static String MATERIAL_ENTRY_KEY = "materialentry";
    //默认初始化单据行数量
    protected static int DEFAULT_ENTRY_COUNT = 1;


    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        IDataModel dataModel = this.getModel();
        String clickKey = evt.getItemKey();
        Map<String, Object> customFilter = new HashMap();
        // The log view receives this bill's primary key in a one-element array, plus its entity
        // name under ENTRY_KEY.
        customFilter.put("pkidcoll", new Object[]{dataModel.getDataEntity().getPkValue()});
        customFilter.put("ENTRY_KEY", dataModel.getDataEntity().getDataEntityType().getName());
        FormShowParameter param = null;
        switch (clickKey) {
            case "bar_loginput":
                //打开单据的消息记录视图
                param = BillFormUtil.assembleShowDynamicFormParam("scp_loginfo", customFilter, null, ShowType.NonModal);
                break;
            default:
                break;
        }
        // Clicks on other items leave param null and open nothing.
        if (param != null) {
            this.getView().showForm(param);
        }
    }

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The tab key is getStatusTabVal() plus "tab"; with the base value "" this is just "tab",
        // so subclasses override getStatusTabVal to select their status page.
        BillFormUtil.activeTab(this.getView(), "status_tabap", this.getStatusTabVal()+"tab");
        //绑定完数据后，数据变动状态为false
        this.getModel().setDataChanged(false);
        // The column scale follows the currency's priceprecision; with no currency set, both
        // columns keep their current setting.
        Object curr = this.getModel().getValue("curr");
        if (curr != null) {
            setDiscountRateScale(curr, "materialentry", "taxrate");
            setDiscountRateScale(curr, "materialentry", "dctrate");
        }
    }
	/**
	 * Prefix for the status tab key used by afterBindData and afterDoOperation; empty in this base
	 * class.
	 */
	protected String getStatusTabVal() {
		return "";
	}
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }

    public void loadData(LoadDataEventArgs e) {

        e.getDataEntity();
    }

    @Override
    public void afterLoadData(EventObject e) {
        e.getSource();
    }

    public void initEntryDefaultData(DynamicObject entry) {

    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        String propertyName = e.getProperty().getName();
        String entityKey = this.getView().getEntityId();
        IDataModel model = this.getModel();
        int rowIndex = 0;

        // Sales outbound bills skip the dynamic calculation. For other bills each changed row is
        // recalculated, and rowIndex ends up holding the last changed row.
        if (!entityKey.equals("pur_saloutstock")) {
            ChangeData[] changeSets = e.getChangeSet();
            for (ChangeData changeSet : changeSets) {
                rowIndex = changeSet.getRowIndex();
                iCalDynamic.proChanged(model.getDataEntity(true), "materialentry", propertyName, rowIndex);
            }
        }

		Object modelValue = null;
		switch (propertyName) {
            case "supplier":
                //供应商变更处理
                rowIndex = e.getChangeSet()[0].getRowIndex();
                // Only the first entry of the change set is used; a cleared value, which is not a
                // DynamicObject, is ignored.
                modelValue = model.getValue(propertyName, rowIndex);
                if (modelValue instanceof DynamicObject) {
                    SupplierChangeUtil.supplierChange(model, (DynamicObject) modelValue);
                }
                break;
            case "material":
                //物料变更处理
                rowIndex = e.getChangeSet()[0].getRowIndex();
                // As with supplier, only the first changed row is passed on, and a cleared
                // material is ignored.
                modelValue = model.getValue(propertyName, rowIndex);
                if (modelValue instanceof DynamicObject) {
                    MaterialUtil.materialChanged(model, propertyName, (DynamicObject) modelValue, "materialentry", rowIndex);
                }
                break;
        }

        // Receipt and receipt-return bills recompute totals on a qty change, then redraw the row
        // left in rowIndex by the loop above; a single change on row 2 redraws row 2.
        if ("qty".equals(propertyName) && (entityKey.equals("pur_receipt") || entityKey.equals("pur_receipt_return"))) {
            iCalDynamic.calSum(model.getDataEntity(true), "materialentry");
            this.getView().updateView("materialentry", rowIndex);
        }

    }


    public void beforePropertyChanged(PropertyChangedArgs e) {

        e.getProperty().getName();

    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);

        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // Tab and log handling run only when the operation reports success.
        if (null!=afterDoOperationEventArgs.getOperationResult() && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            switch (operateKey) {
                // Audit and unaudit repeat the same status-tab activation that afterBindData
                // performs.
                case "audit":
                    BillFormUtil.activeTab(this.getView(), "status_tabap", this.getStatusTabVal()+"tab");
                    break;
                case "unaudit":
                    BillFormUtil.activeTab(this.getView(), "status_tabap", this.getStatusTabVal()+"tab");
                    break;
                case "sendlogquery":
                    IDataModel dataModel = this.getModel();
                    Map<String, Object> customFilter = new HashMap<>(2);
                    customFilter.put("pkidcoll", new Object[]{dataModel.getDataEntity().getPkValue()});
                    customFilter.put("ENTRY_KEY", dataModel.getDataEntity().getDataEntityType().getName());
                    FormShowParameter param = null;
                    // Same filter as the toolbar log view plus isFromSupplier set to false; the
                    // query form opens as a new main tab.
                    customFilter.put("isFromSupplier", Boolean.FALSE);
                    param = BillFormUtil.assembleShowDynamicFormParam("pur_logquery", customFilter, null, ShowType.MainNewTabPage);
                    this.getView().showForm(param);
                    break;

            }

        }
    }


    /**
     * The empty body means the base class's beforeClosed is not called.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
    }

    /**
     * Defaults to 4 decimals when newValue is not a DynamicObject, otherwise uses its
     * priceprecision; a currency with priceprecision 2 sets the column to two decimals. The value
     * goes to the client grid through setColEditorProp with property sc.
     */
    protected void setDiscountRateScale(Object newValue, String entryKey, String fieldKey) {
        int pricePrecision = 4;
        if (newValue instanceof DynamicObject) {
            // 获取币别精度
            DynamicObject settleCurrency = (DynamicObject) newValue;
            pricePrecision = settleCurrency.getInt("priceprecision");
        }
        ClientViewProxy clientViewProxy = ((ClientViewProxy) this.getView().getService(IClientViewProxy.class));
        clientViewProxy.invokeControlMethod(entryKey, "setColEditorProp", new Object[]{fieldKey, "sc", pricePrecision});
    }

}
