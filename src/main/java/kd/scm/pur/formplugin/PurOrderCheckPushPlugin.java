/*
 * Dialog that turns the chosen pur_ordercheck bills into pur_check statements. afterCreateNewData
 * copies summary values from the custom parameters into fields and preselects a conversion rule.
 * On "confirm" or "agree", beforeDoOperation checks that there are orders to reconcile and that a
 * rule is chosen, then asks for confirmation. When the user answers Yes, confirmCallBack runs
 * confirm() and closes the dialog. confirm pushes the selected entry rows through the conversion
 * rule and fills dates, remark and origin on the targets. It then saves, submits and audits them
 * in that order, writing back to the source bills after a successful audit and deleting the
 * targets if the submit fails.
 */
package kd.scm.pur.formplugin;

import java.sql.Date;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.IRefrencedataProvider;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.ConvertMetaServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.common.util.ExceptionUtil;
import kd.scm.common.util.check.HandCheckUtil;

public class PurOrderCheckPushPlugin extends AbstractFormPlugin{
	/**
	 * Records caught NullPointerExceptions and the conversion report of a failed push.
	 */
	private static Log log = LogFactory.getLog(PurOrderCheckPushPlugin.class);
	private static final String KEY_CONFIRM = "confirm";
	/**
	 * Callback id that links the confirmation box opened in beforeDoOperation to confirmCallBack.
	 */
	private static final String CONFIRMCALLBACK = "ConfirmCallBack";
	@Override
	public void afterCreateNewData(EventObject e) {
        FormShowParameter parameter = this.getView().getFormShowParameter();
        // A missing parameter makes toString throw, and the catch below then skips the remaining
        // fields and the rule; e.g. without "datefrom", the fields ordernum to sup_orgnum are set,
        // but the dates and the rule stay empty.
        try {
        	  IDataModel model = this.getModel();
              Map<String,Object> param = parameter.getCustomParams();
              model.setValue("ordernum",param.get("ordernum").toString());
              model.setValue("supnum",param.get("supnum").toString());
              model.setValue("orgnum",param.get("orgnum").toString());
              model.setValue("orderamt",param.get("orderamt").toString());
              model.setValue("settleamt",param.get("settleamt").toString());
              model.setValue("saloutamt",param.get("saloutamt").toString());
              model.setValue("sup_currnum",param.get("sup_currnum").toString());
              model.setValue("sup_orgnum",param.get("sup_orgnum").toString());
              model.setValue("datefrom",param.get("datefrom").toString());
              model.setValue("dateto",param.get("dateto").toString());
              List<ConvertRuleElement> rules = ConvertMetaServiceHelper.loadRules("pur_ordercheck", "pur_check");
              if(rules.size() == 0) {
              		return;
              }
              Object ruleId = null;
              // An enabled default rule wins and ends the loop; otherwise the last enabled rule is
              // kept; if none is enabled, the first rule is used. Example: A enabled, B default
              // but disabled, C enabled gives C.
              for(ConvertRuleElement  convertRuleElement:rules){
            	  if(convertRuleElement.isEnabled()){
            		  ruleId = convertRuleElement.getId();
            	  }
                  if(convertRuleElement.isDefRule() && convertRuleElement.isEnabled()){
                  	//设置默认规则
                  	ruleId = convertRuleElement.getId();
                	break;
                }
              }
              if(ruleId == null) {
            	  ruleId = rules.get(0).getId();
      		  }
              this.getModel().setValue("rule", ruleId);
		}catch(NullPointerException exp) {
			log.warn(exp);
		}
	}
	
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		AbstractOperate operate = (AbstractOperate) args.getSource();
		String operateKey = operate.getOperateKey();
		switch (operateKey) {
		case "confirm":
		case "agree":
			// The casts expect Integer field values; when both counts are zero there is nothing to
			// reconcile, so no confirmation is shown.
			Integer sup_orgnum = (Integer)this.getModel().getValue("sup_orgnum");
			Integer sup_currnum = (Integer)this.getModel().getValue("sup_currnum");
			if((sup_orgnum.intValue() == 0) && (sup_currnum.intValue() == 0)) {
				this.getView().showErrorNotification(ResManager.loadKDString("Sorry，没有符合条件的订单，不需要生成对账单。",
						"PurOrderCheckPushPlugin_0", "scm-pur-formplugin", new Object[0]));
					return;
			}
			Object rule = this.getModel().getValue("rule");
			if(null == rule) {
				this.getView().showErrorNotification(ResManager.loadKDString("请选择一条生成规则，否则无法生成对账单。",
						"PurOrderCheckPushPlugin_1", "scm-pur-formplugin", new Object[0]));
				return;
			}
			String cfmInfo = "";

			// The chosen rule's localized name is placed into the confirmation text.
			DynamicObject ruleObj = getModel().getDataEntity().getDynamicObject("rule");
			cfmInfo = MessageFormat.format(ResManager.loadKDString("按规则“{0}”生成对账单，是否继续？",
					"PurOrderCheckPushPlugin_2", "scm-pur-formplugin", new Object[0]), 
			ruleObj.getLocaleString("name").getLocaleValue());


			this.getView().showConfirm(cfmInfo, MessageBoxOptions.OKCancel, new ConfirmCallBackListener(CONFIRMCALLBACK));
			break;
		default:
			break;
		}
	}
	
	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);
		String callBackId = messageBoxClosedEvent.getCallBackId();
		// Only Yes continues; any other answer leaves the dialog open and unchanged.
		if (CONFIRMCALLBACK.equals(callBackId) && messageBoxClosedEvent.getResult().compareTo(MessageBoxResult.Yes) == 0){
			confirm();
			// The dialog closes once confirm returns, whether the statements were created or not.
			this.getView().close();
		}	
	}
	
	private void confirm() {
	  FormShowParameter parameter = this.getView().getFormShowParameter();
      List<Long> idLists = new ArrayList<>();
      Map<String,Object> param = new HashMap<>();
      try {
      	// A missing "billlist" parameter leaves idLists null, and the check below then returns
      	// without pushing anything.
      	param = parameter.getCustomParams();
      	idLists = (List<Long>) param.get("billlist");
	  }catch(NullPointerException exp){
		  log.warn(exp);
      }
      if(idLists == null || idLists.size() == 0) {
    	return;  
      }

      QFilter[] filters = new QFilter[1];
      filters[0] = new QFilter("id", "in", idLists);
      // Querying the entry id yields one row per source entry, plus a row with entry id 0 for a
      // bill without entries.
      DynamicObjectCollection orderObjs = QueryServiceHelper.query("pur_ordercheck","id,entryentity.id",filters);
      if(orderObjs== null ||orderObjs.size() == 0) {
      	return;
      }
      PushArgs pushArgs = new PushArgs();
      pushArgs.setSourceEntityNumber("pur_ordercheck");      
      pushArgs.setTargetEntityNumber("pur_check");   
      
      // The rule's primary key is cast to String for PushArgs.
      String ruleId = (String)this.getModel().getDataEntity().getDynamicObject("rule").getPkValue();
      pushArgs.setRuleId(ruleId);       
      List<ListSelectedRow> selectedRowList =  new ArrayList<>();
      for (DynamicObject obj:orderObjs) {
    	  // Rows with entry id "0" are skipped; e.g. bill 10 with entries 101 and 102 becomes the
    	  // two selected rows (10, 101) and (10, 102).
    	  if(!obj.getString("entryentity.id").equalsIgnoreCase("0")) {
    		  ListSelectedRow row =   new ListSelectedRow();  
    		  row.setEntryEntityKey("entryentity");
    		  row.setEntryPrimaryKeyValue(Long.valueOf(obj.getString("entryentity.id")));
    		  row.setPrimaryKeyValue(obj.getLong("id"));
    		  selectedRowList.add(row);
    	  }
      }

      pushArgs.setSelectedRows(selectedRowList);      
      // The conversion report supplies the detail text shown when the push fails.
      pushArgs.setBuildConvReport(true); //是否需要转换报告
      ConvertOperationResult result= ConvertServiceHelper.push(pushArgs);
	   // load targetBillData
	      MainEntityType mainType = EntityMetadataCache.getDataEntityType("pur_check");
	      // Used when the pushed targets are loaded, so that their referenced data is filled in.
	      IRefrencedataProvider refDataProvider = new IRefrencedataProvider() {
	          @Override
	          public void fillReferenceData(Object[] dataEntitys, IDataEntityType dType) {
	              BusinessDataServiceHelper.loadRefence(dataEntitys, dType);
	          }
	      };
	      
	      if(result.isSuccess()) {
		      OperateOption option = OperateOption.create();
		      // The same options are used for save, submit, audit and the delete on failure.
		      option.setVariableValue("isStrict", "false");
		      option.setVariableValue("ishasright", String.valueOf(true));
		      List<DynamicObject> targetData = result.loadTargetDataObjects(refDataProvider, mainType);
		      Integer billNum = 0;
		      for(DynamicObject obj :targetData) {
		    	  // java.sql.Date.valueOf expects yyyy-[m]m-[d]d and throws
		    	  // IllegalArgumentException otherwise; a null or empty value keeps the date set
		    	  // by the conversion.
		    	  String dateFrom = (String) param.get("datefrom");
		    	  if(dateFrom != null && !dateFrom.equalsIgnoreCase("")) {
		    		  obj.set("datefrom", java.sql.Date.valueOf(dateFrom)); 
		    	  }
		    	  String dateTo = (String) param.get("dateto");
		          if(dateTo != null && !dateTo.equalsIgnoreCase("")) {
		        	 obj.set("dateto",java.sql.Date.valueOf(dateTo) );
		          }
		        obj.set("remark",this.getModel().getDataEntity().getString("remark"));
		        obj.set("origin","2");//原始单据是对账方案
		        // Counts the generated statements for the success message.
		        billNum++;
		      }
		      OperationResult opResult = SaveServiceHelper.saveOperate("pur_check",targetData.toArray(new DynamicObject[0]),option);
		      String billNo = DynamicObjectUtil.getBillPro2Str(targetData.toArray(new DynamicObject[0]), "billno");
		      if(opResult.isSuccess()) {
		          //保存成功，自动提交，并写下游单据号到订单
				OperationResult submitResult = OperationServiceHelper.executeOperate("submit", "pur_check", targetData.toArray(new DynamicObject[0]), option);
				if (submitResult.isSuccess()) {
					OperationResult auditResult = OperationServiceHelper.executeOperate("audit", "pur_check", targetData.toArray(new DynamicObject[0]), option);
					if (auditResult.isSuccess()) {
						// Writes the audited statements back to their source bills, using the
						// "materialentry" entries.
						HandCheckUtil.writeBackSrcBill(targetData.toArray(new DynamicObject[0]), "audit", "materialentry", "");
						this.getView().showMessage(MessageFormat
		       		            .format(ResManager.loadKDString("已顺利生成{0}张对账单。","PurOrderCheckPushPlugin_3", "scm-pur-formplugin", new Object[] {}), 
		       		            billNum),
		   		                MessageFormat.format(ResManager.loadKDString("单据编号：{0}","PurOrderCheckPushPlugin_4", "scm-pur-formplugin", new Object[] {}), billNo), 
		   		                MessageTypes.Default);
					}
					else {
		        		this.getView().showMessage(ResManager.loadKDString("生成对账单失败，请看详情。",
								   		        		   "PurOrderCheckPushPlugin_5", "scm-pur-formplugin", new Object[] {}),
								   		        		   auditResult.getMessage() + ExceptionUtil.getErrorInfoDetails(auditResult.getAllErrorOrValidateInfo()),
								   		        		   MessageTypes.Default);

					}
				} else {
	        		this.getView().showMessage(ResManager.loadKDString("生成对账单失败，请看详情。",
					   		        		   "PurOrderCheckPushPlugin_5", "scm-pur-formplugin", new Object[] {}),
					   		        		   submitResult.getMessage() + ExceptionUtil.getErrorInfoDetails(submitResult.getAllErrorOrValidateInfo()),
					   		        		   MessageTypes.Default);
	                //删除单据
	                OperationServiceHelper.executeOperate("delete", "pur_check", targetData.toArray(new DynamicObject[0]), option);

				}
	        }else {
	        		this.getView().showMessage(ResManager.loadKDString("生成对账单失败，请看详情。",
		   		        		   "PurOrderCheckPushPlugin_5", "scm-pur-formplugin", new Object[] {}),
		   		        		   opResult.getMessage() + ExceptionUtil.getErrorInfoDetails(opResult.getAllErrorOrValidateInfo()),
		   		        		   MessageTypes.Default);
	        }
	      }else {
				// When the push fails nothing is saved; the conversion report is logged and shown
				// to the user.
				log.info(result.getMessage());
				log.info(result.getBillReports().toString());
	        	this.getView().showMessage(ResManager.loadKDString("生成对账单失败，请看详情。",
		   		        		   "PurOrderCheckPushPlugin_5", "scm-pur-formplugin", new Object[] {}),
		   		        		   result.getBillReports().toString(),
		   		        		   MessageTypes.Business);
	       
	      }
	}
}
