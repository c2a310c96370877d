/*
 * Provides buttons that each run one data-upgrade routine against the pur database route. The
 * click key selects a helper from one of three utility classes. Each helper writes its messages
 * into a shared StringBuilder and returns whether it succeeded. The six line-type and
 * business-type upgrades run only when ApiConfigUtil.hasCQScmConfig() is true. A failed upgrade
 * shows the collected messages as a tip, and a successful one shows either a background-processing
 * message or a completion message.
 */
package kd.scm.pur.formplugin;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.scm.common.util.ApiConfigUtil;
import kd.scm.pur.common.upgrade.DataUpgradePluginUtils;
import kd.scm.pur.common.upgrade.LineTypeBussiTypeUpgradePluginUtils;
import kd.scm.pur.common.upgrade.RelateInvoiceQtyUpgradePluginUtils;

/**
 * @Description 采购单据升级
 */
public class PurLinetypeBusitypeUpgradePlugin extends AbstractFormPlugin {


	@Override
	public void registerListener(final EventObject evt) {
		super.registerListener(evt);
		// Each key here must match a case in click exactly, spelling included; a button not
		// registered here never reaches the switch.
		this.addClickListeners("purorderupgarde", "purreceiptupgarde",
				"purinstockupgarde","purreturnupgarde","purcheckupgarde","purinvioceupgarde",
				"discounttypeupgarde","actcheckupgarde","purstockorgupgarde",
				"purinvchecknoupgarde","purinvinvoiceupgarde","purrelateinvoiceqtyupgard",
				"purinvoiceactchecktax","purorderreavailableqty");
	}

	@Override
	public void click(final EventObject evt) {
		Control control = (Control) evt.getSource();
		String clickKey = control.getKey();
		// The configuration check covers only these six keys; the other eight upgrades run
		// regardless of the configuration.
		if(("purorderupgarde".equals(clickKey) || "purreceiptupgarde".equals(clickKey) 
				|| "purinstockupgarde".equals(clickKey) || "purreturnupgarde".equals(clickKey) ||"purcheckupgarde".equals(clickKey)
				|| "purinvioceupgarde".equals(clickKey)) && !ApiConfigUtil.hasCQScmConfig()){
			this.getView().showTipNotification(ResManager.loadKDString("只升级星瀚，EAS和星空不升级。", "PurLineTypeBussiTypeUpgradePlugin_2", "scm-pur-formplugin"));
			return;
		}
		// The helpers append their progress or error text here; it is displayed only when the
		// upgrade returns false.
		StringBuilder processInfo = new StringBuilder();
		boolean upgradeResult = false;
		// Every helper below receives this same route key.
		String dbKey = "pur";
		
		switch(clickKey){
		case "purorderupgarde" : 
			upgradeResult = LineTypeBussiTypeUpgradePluginUtils.upgradeOrderData(processInfo, dbKey);
			break;
		case "purreceiptupgarde" : 
			upgradeResult = LineTypeBussiTypeUpgradePluginUtils.upgradeReceiptData(processInfo, dbKey);
			break;
		case "purinstockupgarde" : 
			upgradeResult = LineTypeBussiTypeUpgradePluginUtils.upgradeInstockData(processInfo, dbKey);
			break;
		case "purreturnupgarde" : 
			upgradeResult = LineTypeBussiTypeUpgradePluginUtils.upgradePurReturnData(processInfo, dbKey);
			break;
		case "purcheckupgarde" : 
			upgradeResult = LineTypeBussiTypeUpgradePluginUtils.upgradeCheckData(processInfo, dbKey);
			break;
		case "purinvioceupgarde" : 
			upgradeResult = LineTypeBussiTypeUpgradePluginUtils.upgradeInvioceData(processInfo, dbKey);
			break;
		case "discounttypeupgarde":
			// Several DataUpgradePluginUtils helpers take a third argument, and this class always
			// passes null for it.
			upgradeResult = DataUpgradePluginUtils.upgradeDiscounttype(dbKey, processInfo, null);
			break;
		case "actcheckupgarde":
			upgradeResult = DataUpgradePluginUtils.upgradeActcheckpriceOrAmount(dbKey, processInfo, null);
			break;
		case "purstockorgupgarde":
			upgradeResult = DataUpgradePluginUtils.upgradePurStockOrg(dbKey, processInfo);
			break;
		case "purinvchecknoupgarde":
			upgradeResult = DataUpgradePluginUtils.updateInvoiceCheckNo(dbKey, processInfo, null);
			break;
		case "purinvinvoiceupgarde":
			upgradeResult = DataUpgradePluginUtils.updateInvoiceInvoiceType(dbKey, processInfo);
			break;
		case "purrelateinvoiceqtyupgard":
			upgradeResult = RelateInvoiceQtyUpgradePluginUtils.upgradeCheckData(processInfo, dbKey);
			break;
		case "purinvoiceactchecktax":
			upgradeResult = RelateInvoiceQtyUpgradePluginUtils.upgradeInvoiceActchecktaxData(processInfo,dbKey);
			break;
		case "purorderreavailableqty":
			upgradeResult = DataUpgradePluginUtils.updatePurorderreavailableqty(dbKey, processInfo, null);
			break;
		// An unmatched key leaves upgradeResult false, which shows a tip built from the
		// still-empty processInfo.
		default:
			break;
		}
		if(!upgradeResult) {
			this.getView().showTipNotification(processInfo.toString());
		}else if ("purorderreavailableqty".equals(clickKey)) {
			this.getView().showSuccessNotification(ResManager.loadKDString("后台正在进行数据升级，请稍后检查协同采购订单的剩余可发数量。", "PurLinetypeBusitypeUpgradePlugin_3", "scm-pur-formplugin"));
		} else {
			this.getView().showSuccessNotification(ResManager.loadKDString("旧数据升级完毕。", "PurLinetypeBusitypeUpgradePlugin_1", "scm-pur-formplugin"));
		}
		
	}


}
