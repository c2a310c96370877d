/*
 * Form logic for a consignment-material bill that narrows two lookup pickers and ties the supplier
 * contact to the supplier. The supperson picker is limited to users linked through pur_supuser to
 * the selected supplier's business partner, and the field is disabled on bind when no supplier is
 * set. Choosing a supplier clears supperson, fills it with that partner's first admin user if one
 * exists, and enables the field. The material picker is limited to materials that appear, directly
 * or through their material group, in inventory-level plans now in effect under certain plan
 * dimensions. An audit triggers a refresh of the form.
 */
package kd.scm.pur.formplugin;

import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.scm.common.util.BizPartnerUtil;
import kd.scm.common.util.MaterialUtil;

public  class PurConsmatreialPlugin  extends AbstractBillPlugIn implements BeforeF7SelectListener {

	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		IDataModel model = getModel();
		Object supplier = model.getValue("supplier");
		// Without a supplier there is no partner to filter contacts by, so the field starts
		// disabled; propertyChanged enables it once a supplier is chosen.
		if(null==supplier) {
			this.getView().setEnable(false, "supperson");
		}
	}
	public void registerListener(EventObject e) {
		super.registerListener(e);
		getModel();
		getView();
		this.addItemClickListeners(new String[] { "tbmain" });
		BasedataEdit material = this.getControl("material");
		// Both pickers route to beforeF7Select, which dispatches by field name.
		material.addBeforeF7SelectListener(this);
		BasedataEdit supperson = this.getControl("supperson");
		supperson.addBeforeF7SelectListener(this);
	}
	/**
	 * Collects the user ids from pur_supuser rows for the supplier's business partner that are
	 * status C and enabled, and limits the picker list to those ids. When no supplier is set, the
	 * picker is left unfiltered.
	 */
	public void suppersonFilter(BeforeF7SelectEvent beforeF7SelectEvent) {
		IDataModel model = getModel();
		Object supplier = model.getValue("supplier");
		if(null!=supplier) {
			 Set<Long> users = new HashSet<Long>(1024);
			DynamicObject supDyn = (DynamicObject) supplier;
			Long bizPartnerBySupplier = BizPartnerUtil.getBizPartnerBySupplier(supDyn.getLong("id"));
			QFilter qFilter = new QFilter("bizpartner.id", "=", bizPartnerBySupplier);
			qFilter.and(new QFilter("status", "=", "C"));
			qFilter.and(new QFilter("enable", "=", "1"));
			DynamicObjectCollection supUsers = QueryServiceHelper.query("pur_supuser", "user.id", qFilter.toArray());
			for(DynamicObject supuser:supUsers) {
				Long userId = supuser.getLong("user.id");
				users.add(userId);
			}
			ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
			qFilter = new QFilter("id", QCP.in,users);
			formShowParameter.getListFilterParameter().getQFilters().add(qFilter);
			formShowParameter.setCustomParam("externalUserType", "3");
			formShowParameter.setCustomParam("isIncludeAllSub", true);
		}
		
	}
	/**
	 * Two queries decide the allowed materials: first the plan dimensions whose associated objects
	 * form an accepted combination, then the currently valid inventory levels under those
	 * dimensions.
	 */
	public void materialFilter(BeforeF7SelectEvent beforeF7SelectEvent) {
		QFilter qFilter = new QFilter("status", "=", "C");
		qFilter.and(new QFilter("enable", "=", "1"));
		Set<String> objectNum = new HashSet<String>(1024);
		objectNum.add("bd_material");
		objectNum.add("bd_warehouse");
		objectNum.add("bos_org");
		objectNum.add("bd_materialgroup");
		objectNum.add("bd_materialgroupstandard");
		// Limits the loaded dimensions to those that reference at least one of these five object
		// ids.
		qFilter.and(new QFilter("entryentity.associationobject.id", QCP.in, objectNum));
		DynamicObject[] planDimensions = BusinessDataServiceHelper.load("msplan_plan_dimension",
				"entryentity.associationobject,id", qFilter.toArray());
		Set<Long> dimensionIdSet = new HashSet<Long>(1024);
		for (DynamicObject dyn : planDimensions) {
			DynamicObjectCollection entrys = dyn.getDynamicObjectCollection("entryentity");
			// The association-object ids of one dimension; they are compared below against entity
			// names such as bos_org.
			Set<String> associateSet = new HashSet<String>(1024);
			for (DynamicObject entry : entrys) {

				associateSet.add(entry.getDynamicObject("associationobject").getString("id"));

			}
			// A set is accepted by exact size and content: {org, material}; {org, warehouse,
			// material} or {org, material group standard, material group}; or {org, warehouse,
			// material group standard, material group}. For example, {bos_org, bd_warehouse,
			// bd_material} passes the size-3 check, while {bos_org, bd_warehouse} fails the size-2
			// check because material is missing.
			if (associateSet.size() == 2) {
				if (associateSet.contains("bos_org") && associateSet.contains("bd_material")) {
					dimensionIdSet.add(dyn.getLong("id"));
				}

			}
			if (associateSet.size() == 3) {
				if ((associateSet.contains("bos_org") && associateSet.contains("bd_warehouse")
						&& associateSet.contains("bd_material"))
						|| (associateSet.contains("bos_org") && associateSet.contains("bd_materialgroupstandard")
								&& associateSet.contains("bd_materialgroup"))) {
					dimensionIdSet.add(dyn.getLong("id"));
				}

			}
			if (associateSet.size() == 4) {
				if (associateSet.contains("bos_org") && associateSet.contains("bd_warehouse")
						&& associateSet.contains("bd_materialgroupstandard")
						&& associateSet.contains("bd_materialgroup")) {
					dimensionIdSet.add(dyn.getLong("id"));
				}

			}

		}
		qFilter = new QFilter("status", "=", "C");
		qFilter.and(new QFilter("enable", "=", "1"));
		qFilter.and(new QFilter("dimension.id", QCP.in, dimensionIdSet));
		Date currentSystemTime = TimeServiceHelper.getCurrentSystemTime();
		// Inventory levels must be status C, enabled, and have an entry whose start is before and
		// whose end is after the current server time, with both bounds strict.
		qFilter.and(new QFilter("entryentity.datestart", QCP.less_than, currentSystemTime));
		qFilter.and(new QFilter("entryentity.dateend", QCP.large_than, currentSystemTime));
		String selectors = "number,status,enable," + "entryentity.bd_material bd_material,"
				+ "entryentity.bd_materialgroup bd_materialgroup";
		DynamicObjectCollection invLevels = QueryServiceHelper.query("msplan_invlevel", selectors,
				qFilter.toArray());
		Set<Long> materialIdSet = new HashSet<Long>(1024);
		Set<Long> materialGroupIdSet = new HashSet<Long>(1024);
		for (DynamicObject dyn : invLevels) {
			// Zero ids are skipped so that each set holds only filled references.
			if (dyn.getLong("bd_material") != 0) {
				materialIdSet.add(dyn.getLong("bd_material"));
			}
			if (dyn.getLong("bd_materialgroup") != 0) {
				materialGroupIdSet.add(dyn.getLong("bd_materialgroup"));
			}
		}
		// Material groups are expanded into their materials through MaterialUtil, and those ids
		// are merged into the same set.
		if (!CollectionUtils.isEmpty(materialGroupIdSet)) {
			List<Object> materialIds = MaterialUtil.getMaterialByGroup(materialGroupIdSet.toArray());
			for (Object materialIdObj : materialIds) {
				materialIdSet.add((Long) materialIdObj);
			}

		}
		ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
		// The picker list shows only materials whose id is in the collected set.
		formShowParameter.getListFilterParameter().getQFilters().add(new QFilter("id", QCP.in, materialIdSet));

	}

	/**
	 * Reloads the bill after the audit operation.
	 */
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
		String operateKey = e.getOperateKey();
		if ("audit".equals(operateKey)) {
			getView().invokeOperation("refresh");
		}
	}

	public void propertyChanged(PropertyChangedArgs e) {

		String name = e.getProperty().getName();
		
		// Clearing the supplier does nothing here; setting one resets supperson before a default
		// is looked up.
		if (name.equals("supplier")) {
			IDataModel model = getModel();
			Object supplier = model.getValue("supplier");
			if(null!=supplier) {
				getModel().setValue("supperson",null);
			DynamicObject supDyn = (DynamicObject) supplier;
			Long bizPartnerBySupplier = BizPartnerUtil.getBizPartnerBySupplier(supDyn.getLong("id"));
			QFilter qFilter = new QFilter("bizpartner.id", "=", bizPartnerBySupplier);
			qFilter.and(new QFilter("status", "=", "C"));
			qFilter.and(new QFilter("enable", "=", "1"));
			// Only admin users qualify as the default contact; when several exist, the first row
			// returned is taken.
			qFilter.and(new QFilter("isadmin", "=", "1"));
			DynamicObjectCollection supUsers = QueryServiceHelper.query("pur_supuser", "user.id", qFilter.toArray());
			if(supUsers.size()>0) {
				DynamicObject supuser=supUsers.get(0);
				Long userId = supuser.getLong("user.id");
				qFilter = new QFilter("id", "=",userId);
				// The filter matches a single user id, so the loop below sets supperson at most
				// once.
				Map<Object, DynamicObject> users = BusinessDataServiceHelper.loadFromCache("bos_user", "id,number,name",qFilter.toArray());
				if (!CollectionUtils.isEmpty(users)) {
					for (Map.Entry<Object, DynamicObject> user : users.entrySet()) {
						getModel().setValue("supperson",user.getValue());
					}
			}
			}
			// The field is enabled whether or not an admin user was found.
			this.getView().setEnable(true, "supperson");
		}
		}
	
	}

	/**
	 * Sends each picker to its filter method by field name; other fields pass through unchanged.
	 */
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
		String name = beforeF7SelectEvent.getProperty().getName();
		ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
		if("material".equals(name)) {
			materialFilter(beforeF7SelectEvent);
		}
		if("supperson".equals(name)) {
			suppersonFilter(beforeF7SelectEvent);
		}
	}
	
	
}
