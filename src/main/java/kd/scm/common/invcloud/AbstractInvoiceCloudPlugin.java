/*
 * Base bill plugin that links a bill's invoice entry to the invoice cloud of the bill's org.
 * Subclasses name the entry and the callback key, and may fill extra columns in setExtensionData.
 * showSelectedInvoicePage opens a modal page; when it closes, closedCallBack matches the key and
 * passes the returned serial numbers to importInvoices, which posts them and adds new rows.
 * showInvoice and validateInvoice work on rows through their invserialnum field, and each entry
 * point first resolves the org, stopping with an error when it is empty.
 */
package kd.scm.common.invcloud;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.invcloud.bean.InvoiceData;
import kd.scm.common.util.BillFormUtil;

/**
 * 发票云：从发票云选择发票导入发票分录、查看发票、查验发票
 */
public abstract class AbstractInvoiceCloudPlugin extends AbstractBillPlugIn {

    /** 发票分录标识 */
    public abstract String getEntryentitykey();

    /** 选择发票页面关闭时的回调标识 */
    public abstract String getCloseCallBackKey();

    /** 导入发票时给分录行带出扩展字段 */
    public void setExtensionData(TableValueSetter vs, InvoiceData invoiceVO, int rowCount) {
    }

    private DynamicObject getOrg() {
        // An empty org field shows the error and returns null, and every public entry point then
        // stops.
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        if (org == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("请配置核算组织。", "AbstractImportInvoicePlugin_1", "scm-pur-formplugin"));
        }
        return org;
    }

    /** 打开发票云的选择发票页面，关闭时导入选中的发票 */
    protected void showSelectedInvoicePage() {
        DynamicObject org = getOrg();
        if (org == null) {
            return;
        }
        Map<String, Object> params = new HashMap<>();
        // The page URL is the org's cloud base URL followed by "/invoice/select".
        params.put("url", InvoiceCloudHelper.getUrl(org) + "/invoice/select");
        this.getView().showForm(BillFormUtil.assembleShowDynamicFormParam(InvoiceCloudHelper.PAGE_FORM, params,
                new CloseCallBack(this, getCloseCallBackKey()), ShowType.Modal));
    }

    /** 在发票云查看当前行的发票 */
    protected void showInvoice() {
        DynamicObject org = getOrg();
        if (org == null) {
            return;
        }
        int row = this.getModel().getEntryCurrentRowIndex(getEntryentitykey());
        // With no current row the entry is null, which leads to the same tip as a row without a
        // serial number.
        DynamicObject entry = this.getModel().getEntryRowEntity(getEntryentitykey(), row);
        String serialNo = entry == null ? null : entry.getString("invserialnum");
        if (StringUtils.isBlank(serialNo)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择一行已导入的发票。", "AbstractInvoiceCloudPlugin_0", "scm-pur-formplugin"));
            return;
        }
        this.getView().openUrl(InvoiceCloudHelper.getUrl(org) + "/invoice/view?serialNo=" + serialNo);
    }

    /** 到发票云查验分录中的全部发票，回写查验状态（1 通过，2 不通过） */
    protected void validateInvoice() {
        DynamicObject org = getOrg();
        if (org == null) {
            return;
        }
        DynamicObjectCollection entries = this.getModel().getEntryEntity(getEntryentitykey());
        List<String> serialNos = new ArrayList<>();
        for (DynamicObject entry : entries) {
            // Rows without a serial number are not sent for checking.
            if (StringUtils.isNotBlank(entry.getString("invserialnum"))) {
                serialNos.add(entry.getString("invserialnum"));
            }
        }
        if (serialNos.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("请先导入发票。", "AbstractImportInvoicePlugin_2", "scm-pur-formplugin"));
            return;
        }
        // All serial numbers go in one comma-joined request; the reply is read as a JSON object
        // keyed by serial number, with a status code as each value.
        JSONObject result = JSON.parseObject(InvoiceCloudHelper.post(org, "/check", String.join(",", serialNos)));
        List<String> failed = new ArrayList<>();
        for (int i = 0; i < entries.size(); i++) {
            String serialNo = entries.get(i).getString("invserialnum");
            // Only rows whose serial number is a key in the reply get a status written, so rows
            // without an answer keep their old value.
            if (result.containsKey(serialNo)) {
                this.getModel().setValue("invcheckstatus", result.getString(serialNo), i);
                // Any status other than "1" counts as a failure and is named in the tip.
                if (!"1".equals(result.getString(serialNo))) {
                    failed.add(serialNo);
                }
            }
        }
        if (failed.isEmpty()) {
            this.getView().showSuccessNotification(ResManager.loadKDString("发票查验通过。", "AbstractInvoiceCloudPlugin_1", "scm-pur-formplugin"));
        } else {
            this.getView().showTipNotification(String.format(ResManager.loadKDString("以下发票查验不通过：%s", "AbstractInvoiceCloudPlugin_2", "scm-pur-formplugin"), String.join(",", failed)));
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        Object data = e.getReturnData();
        // Other callbacks and empty returns are ignored.
        if (getCloseCallBackKey().equals(e.getActionId()) && data != null) {
            // A returned collection is joined with commas, e.g. ["A1","B2"] becomes "A1,B2";
            // anything else is sent as its string form.
            importInvoices(data instanceof Collection ? StringUtils.join((Collection<?>) data, ",") : data.toString());
        }
    }

    /** 按流水号从发票云取发票，未导入过的新增到发票分录 */
    private void importInvoices(String serialNos) {
        String entryKey = getEntryentitykey();
        List<String> imported = new ArrayList<>();
        // Serial numbers already on the entry, used to skip invoices imported before.
        for (DynamicObject entry : this.getModel().getEntryEntity(entryKey)) {
            imported.add(entry.getString("invserialnum"));
        }
        List<InvoiceData> invoices = JSON.parseArray(InvoiceCloudHelper.post(getOrg(), "/invoices", serialNos), InvoiceData.class);
        TableValueSetter vs = new TableValueSetter();
        // Counts only the new rows, so it is both the next row index in the setter and the number
        // of rows to create.
        int row = 0;
        for (InvoiceData invoice : invoices) {
            if (imported.contains(invoice.getSerialNo())) {
                continue;
            }
            // Missing amounts count as zero, so invoiceamount never reads a null value.
            BigDecimal total = invoice.getTotalAmount() == null ? BigDecimal.ZERO : invoice.getTotalAmount();
            BigDecimal tax = invoice.getTotalTax() == null ? BigDecimal.ZERO : invoice.getTotalTax();
            vs.set("invserialnum", invoice.getSerialNo(), row);
            // The invoice type is found by number, one query per invoice; an unknown number leaves
            // the type empty.
            DynamicObject type = QueryServiceHelper.queryOne("bd_invoicetype", "id", new QFilter("number", "=", invoice.getInvoiceType()).toArray());
            vs.set("invoicetype", type == null ? null : type.get("id"), row);
            vs.set("invamount", total, row);
            vs.set("invtax", tax, row);
            // Amount without tax is total minus tax, e.g. 113 - 13 = 100.
            vs.set("invoiceamount", total.subtract(tax), row);
            // Runs after the standard columns, on the same row index.
            setExtensionData(vs, invoice, row);
            row++;
        }
        // If every invoice was already on the bill, no rows are created and the view is not
        // refreshed.
        if (row > 0) {
            this.getModel().batchCreateNewEntryRow(entryKey, vs);
            this.getView().updateView(entryKey);
        }
    }
}
