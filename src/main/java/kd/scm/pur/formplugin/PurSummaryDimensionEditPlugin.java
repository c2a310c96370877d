/*
 * Drives the summary dimension configuration form: it reads the form metadata of the chosen source
 * bill and fills three dropdowns from it. The sourceentrykey list gets the bill's entry entities.
 * The summarydimension and summaryfield multi-selects get the fields of the chosen entry; any data
 * field can be a dimension, but only decimal fields can be summary values. It runs after data
 * binding and again when sourcebill or sourceentrykey changes. getSourceBillFormMeta clears the
 * dependent values whenever no source bill is set. setSourceEntrykey must run before
 * setSummaryField, because the latter reads the entry key the former may have just chosen.
 */
package kd.scm.pur.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.MulComboEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.entity.commonfield.DecimalField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.BillFormAp;
import kd.bos.metadata.form.ContainerAp;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.BarItemAp;
import kd.bos.metadata.form.control.ButtonAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.metadata.form.control.VectorAp;
import kd.bos.util.StringUtils;
import kd.scm.common.checkmapping.PurCheckMappingFieldProp;
import kd.scm.common.checkmapping.PurCheckMappingUtils;

/**
 * 汇总明细维度配置界面插件
 *
 */
public final class PurSummaryDimensionEditPlugin extends AbstractFormPlugin {

	/**
	 * 初始化数据后，动态加载
	 */
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		IDataModel model = this.getModel();
		IFormView view = this.getView();
		FormMetadata formmeta = this.getSourceBillFormMeta(model, view);
		// Without a source bill the dependent values were already cleared by
		// getSourceBillFormMeta, so there is nothing to load.
		if (formmeta == null) {
			return;
		}
		// 动态加载表体字段
		this.setSourceEntrykey(view, model, formmeta);

		// 选择单据明细标识后设置汇总维度的下拉内容
		this.setSummaryField(view, model, formmeta);
	}

	/**
	 * 字段值改变后，动态加载
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String key = e.getProperty().getName();
		IDataModel model = this.getModel();
		IFormView view = this.getView();
		// This runs before the switch, so a change to any property on a form with no source bill
		// clears sourceentrykey, summarydimension and summaryfield.
		FormMetadata formmeta = this.getSourceBillFormMeta(model, view);
		switch (key) {
		case "sourcebill":
		case "sourceentrykey":
			// 判断源单是否存在
			if (formmeta == null) {
				return;
			}

			// 源单变化，动态加载表体字段
			if ("sourcebill".equals(key)) {
				this.setSourceEntrykey(view, model, formmeta);
			}
			// 明细标识变化，清空汇总维度、汇总值(汇总维度、汇总值menu数据变化)
			if ("sourceentrykey".equals(key)) {
				// Only the first change row is read; the old selections are cleared only when a
				// new entry key was chosen, not when it became null.
				Object newValue = e.getChangeSet()[0].getNewValue();
				if (newValue != null) {
					view.getModel().setValue("summarydimension", null);
					view.getModel().setValue("summaryfield", null);
				}
			}
			// 汇总维度、汇总值下拉
			this.setSummaryField(view, model, formmeta);
			break;
		default:
			break;
		}
	}

	/**
	 * 获取源单form
	 * @param model
	 * @param view
	 */
	private FormMetadata getSourceBillFormMeta(IDataModel model, IFormView view) {
		// 获取源单名称
		DynamicObject source = model.getDataEntity()
				.getDynamicObject("sourcebill");
		// 源单未选择，清空相关数据
		if (source == null) {
			// The entry key and the two values picked from its fields are all cleared together,
			// because none of them means anything without a source bill.
			view.getModel().setValue("sourceentrykey", null);
			view.getModel().setValue("summarydimension", null);
			view.getModel().setValue("summaryfield", null);
			return null;
		}
		// 获取源单编码
		String entityKey = source.getString("number");
		// 获取源单meta
		return PurCheckMappingUtils.getFormMetaData(entityKey);
	}

	/**
	 * 设置sourceentrykey下拉内容。规则：只加载表体字段，按源单表体字段顺序
	 * @param view
	 * @param model
	 * @param formmeta
	 */
	private void setSourceEntrykey(IFormView view, IDataModel model, FormMetadata formmeta) {
		// 查询源单表体
		List<PurCheckMappingFieldProp> entityAps = PurCheckMappingUtils.getEntityAp(formmeta);
		// A null list leaves the current dropdown items untouched.
		if (entityAps == null) {
			return;
		}
		// 下拉框赋值
		ComboEdit comboEdit = view.getControl("sourceentrykey");
		List<ComboItem> list = new ArrayList<>(8);
		PurCheckMappingFieldProp entry;
		for (int i = 0, len = entityAps.size(); i < len; i++) {
			entry = entityAps.get(i);
			String key = entry.getSourcebillcol();
			String value = entry.getSourcebillcolno();
			// 显示名称中带上标识key，选项值为key
			ComboItem comboItem = new ComboItem(new LocaleString(value + "(" + key + ")"), key);
			list.add(comboItem);
		}
		comboEdit.setComboItems(list);
		// 若sourceentrykey有值，则按sourceentrykey赋值，无则默认选第一个
		String sourceentrykey = view.getModel().getDataEntity().getString("sourceentrykey");
		// An existing entry key is set again so it stays selected after the items are replaced; an
		// empty one defaults to the first entry, and an empty list leaves it unset.
		if (StringUtils.isNotEmpty(sourceentrykey)) {
			view.getModel().setValue("sourceentrykey", sourceentrykey);
		} else if (!entityAps.isEmpty()) {
			view.getModel().setValue("sourceentrykey", entityAps.get(0).getSourcebillcol());
		}
	}

	/**
	 * 设置汇总维度(summarydimension)、汇总值(summaryfield)可选字段
	 * @param view
	 * @param model
	 * @param formmeta
	 */
	private void setSummaryField(IFormView view, IDataModel model, FormMetadata formmeta) {
		// 获取选择的源单明细标识
		String sourceentrykey = "";
		// When no entry is selected, an empty string is passed to the field lookup.
		Object sourceentrykeyObj = model.getValue("sourceentrykey");
		if (sourceentrykeyObj != null) {
			sourceentrykey = (String) sourceentrykeyObj;
		}

		// 根据所选的源单明细标识，获取表体的所有字段
		Map<String, List<ControlAp<?>>> entryFieldAps = PurCheckMappingUtils.getProEntitykey(formmeta, sourceentrykey);

		// 将能作为维度、值的字段，加入集合
		List<PurCheckMappingFieldProp> fieldDimensionProps = new ArrayList<>(8);
		List<PurCheckMappingFieldProp> fieldSummaryProps = new ArrayList<>(8);
		// The map keys are ignored; the controls from every list are gathered into one pool.
		for (Map.Entry<String, List<ControlAp<?>>> entry : entryFieldAps.entrySet()) {
			List<ControlAp<?>> items = entry.getValue();
			for (ControlAp<?> ap : items) {
				PurCheckMappingFieldProp prop = new PurCheckMappingFieldProp();
				// 只能选择已有字段
				if (!(ap instanceof FieldAp)
						// 排除容器、按钮等控件
						|| (ap instanceof BillFormAp) || (ap instanceof ContainerAp) || (ap instanceof ButtonAp)
						|| (ap instanceof BarItemAp) || (ap instanceof FlexPanelAp) || (ap instanceof VectorAp)) {
					continue;
				}

				prop.setSourcebillcol(ap.getKey());
				prop.setSourcebillcolno(ap.getName().getLocaleValue());
				// Every field that passes the filter becomes a dimension option, in the order the
				// lookup returned it.
				fieldDimensionProps.add(prop);

				Field<?> field = ((FieldAp) ap).getField();
				// 只有数值字段可作为汇总值
				if (!(field instanceof DecimalField)) {
					continue;
				}
				fieldSummaryProps.add(prop);
			}
		}

		// 汇总维度多选
		MulComboEdit summarydimensionComboEdit = view.getControl("summarydimension");
		List<ComboItem> listSummaryDimension = new ArrayList<>(8);
		for (PurCheckMappingFieldProp entry : fieldDimensionProps) {
			String key = entry.getSourcebillcol();
			String value = entry.getSourcebillcolno();
			ComboItem comboItem = new ComboItem(new LocaleString(value + "(" + key + ")"), key);
			listSummaryDimension.add(comboItem);
		}
		// The items are rebuilt on each call; clearing stale selections is left to
		// propertyChanged.
		summarydimensionComboEdit.setComboItems(listSummaryDimension);

		// 汇总值多选
		MulComboEdit summaryfieldComboEdit = view.getControl("summaryfield");
		List<ComboItem> listSummaryField = new ArrayList<>(8);
		for (PurCheckMappingFieldProp entry : fieldSummaryProps) {
			String key = entry.getSourcebillcol();
			String value = entry.getSourcebillcolno();
			ComboItem comboItem = new ComboItem(new LocaleString(value + "(" + key + ")"), key);
			listSummaryField.add(comboItem);
		}
		summaryfieldComboEdit.setComboItems(listSummaryField);
	}
}
