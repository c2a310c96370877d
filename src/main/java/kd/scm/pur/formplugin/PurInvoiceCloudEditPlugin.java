/*
 * Switches an invoice edit form between invoice-cloud mode and manual entry, depending on whether
 * the bound organization has an invoice-cloud configuration. After each bind the plugin toggles
 * buttons, fields and the entry grid to match that mode. It then sends four button operations to
 * inherited actions once the base class has handled each operation. Viewing the invoice list first
 * gathers the distinct serial numbers from the entry rows. Extension data for an imported invoice
 * is filled through a replaceable extension point, which writes its field values into a given row.
 */
package kd.scm.pur.formplugin;

import com.alibaba.fastjson.JSON;

import java.util.EventObject;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.extplugin.PluginProxy;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.scm.common.invcloud.AbstractInvoiceCloudPlugin;
import kd.scm.common.invcloud.InvoiceCloudHelper;
import kd.scm.common.invcloud.PurInvoiceCloudSupportImpl;
import kd.scm.common.invcloud.bean.InvoiceData;
import kd.sdk.scm.scp.bean.InvoiceDataVo;
import kd.sdk.scm.scp.extpoint.IScpInvoiceCloudSupport;

public class PurInvoiceCloudEditPlugin extends AbstractInvoiceCloudPlugin {

	private static final String BTN_SELECTINVOICE = "selectinvoice";

	private static final String BTN_VIEWINVOICE = "viewinvoice";

	private static final String BTN_VIEWSINGLEINV = "viewsingleinv";

	private static final String BTN_VALIDATEALLINVOICE = "validateallinvoice";

	/**
	 * When true, shows the four invoice-cloud buttons and the check status, hides the manual
	 * new-entry button, attachment and serial number, and locks the entry grid; when false, all of
	 * these flip.
	 */
	private void setVisible(boolean isInvCloud) {
		this.getView().setVisible(isInvCloud, new String[]{BTN_VIEWINVOICE, BTN_SELECTINVOICE, BTN_VIEWSINGLEINV, BTN_VALIDATEALLINVOICE});
		this.getView().setVisible(isInvCloud, new String[]{"invcheckstatus"});
		this.getView().setVisible(!isInvCloud, new String[]{"newinventry"});
		this.getView().setVisible(!isInvCloud, new String[]{"invattachment"});
		this.getView().setVisible(!isInvCloud, new String[]{"invserialnum"});
		// The grid is disabled in cloud mode, so rows cannot be edited by hand while the
		// invoice-cloud controls are shown.
		this.getView().setEnable(Boolean.valueOf(!isInvCloud), new String[]{this.getEntryentitykey()});
	}

	@Override
	public void afterBindData(EventObject e) {

		DynamicObject dataEntity = this.getModel().getDataEntity();
		DynamicObject org = dataEntity.getDynamicObject("org");

		// The organization is read from the freshly bound record, so the mode is decided again on
		// every bind, for example after moving to another record.
		setVisible(InvoiceCloudHelper.hasInvCloudConfig(org));
		super.afterBindData(e);
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);

		// The event source must be an AbstractOperate or this cast fails; only the four button
		// keys below trigger extra behaviour, and any other key falls through to default.
		String operateKey = ((AbstractOperate) afterDoOperationEventArgs.getSource()).getOperateKey();
		switch (operateKey) {
			case BTN_SELECTINVOICE:
				this.showSelectedInvoicePage();
				break;
			case BTN_VIEWINVOICE:
				this.showInvoiceList();
				break;
			case BTN_VIEWSINGLEINV:
				this.showInvoice();
				break;
			case BTN_VALIDATEALLINVOICE:
				this.validateInvoice();
				break;
			default:
				break;
		}
	}

	protected void showInvoiceList() {
		DynamicObject org = (DynamicObject)this.getModel().getValue("org");
		if (org == null) {
			this.getView().showErrorNotification(ResManager.loadKDString("请配置核算组织。", "AbstractImportInvoicePlugin_1", "scm-pur-formplugin", new Object[0]));
			return;
		}

		// An empty set means the entry has no rows, so a tip is shown instead of opening an empty
		// list.
		Set<String> serialNos = this.getAllSerialNos();
		if (serialNos.isEmpty()) {
			this.getView().showTipNotification(ResManager.loadKDString("请先导入发票。", "AbstractImportInvoicePlugin_2", "scm-pur-formplugin", new Object[0]));
		} else {
			InvoiceCloudHelper.showInvoiceList(this, this.getModel(), serialNos, "viewInvoiceList");
		}
	}

	private Set<String> getAllSerialNos() {
		AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
		DynamicObjectCollection dynamicObjectCols = model.getEntityEntity(this.getEntryentitykey());
		// The empty case returns a new mutable set rather than a shared constant, so callers may
		// add to either result.
		if (dynamicObjectCols.isEmpty()) {
			return new HashSet<>(8);
		} else {
			Set<String> serialNos = new HashSet<>(8);
			// Duplicate serial numbers collapse, so two rows both holding the same number produce
			// a one-element set.
			for (DynamicObject dynamicObject : dynamicObjectCols) {
				serialNos.add(dynamicObject.getString("invserialnum"));
			}

			return serialNos;
		}
	}

	public String getEntryentitykey() {
		return "entryentity";
	}

	public void setExtensionData(TableValueSetter vs, InvoiceData invoiceVO, int rowCount) {
		// The proxy wraps PurInvoiceCloudSupportImpl as the default under the extension key, and
		// callReplace lets a registered extension run in its place.
		PluginProxy<IScpInvoiceCloudSupport> pluginProxy = PluginProxy.create(new PurInvoiceCloudSupportImpl(), IScpInvoiceCloudSupport.class, "SCM_SCP_INVOICECLOUD_SUPPORT", null);
		pluginProxy.callReplace(support -> {
			// A JSON round trip copies the fields whose names match from InvoiceData into
			// InvoiceDataVo; fields with no matching name are dropped.
			String jsonString = JSON.toJSONString(invoiceVO);
			InvoiceDataVo dataVo = JSON.parseObject(jsonString, InvoiceDataVo.class);
			Map<String, Object> paramsMap = support.getExtensionData(dataVo);
			// Each returned key must name a field of the entry, since its value is written into
			// that field of row rowCount.
			for (Map.Entry<String, Object> entry : paramsMap.entrySet()) {
				vs.set(entry.getKey(), entry.getValue(), rowCount);
			}

			// The callback result is not used by this method, so null is returned.
			return null;
		});
	}

	public String getCloseCallBackKey() {
		return BTN_SELECTINVOICE;
	}
}
