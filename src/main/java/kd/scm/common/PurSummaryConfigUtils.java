package kd.scm.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.IFormView;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.MulComboEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.common.checkmapping.PurCheckMappingFieldProp;
import kd.scm.common.checkmapping.PurCheckMappingUtils;

/**
 * 汇总配置工具：汇总明细维度（pur_summary_dimension：来源单据、明细标识、可选的汇总维度和汇总值）与汇总方案。
 */
public class PurSummaryConfigUtils {

    private static final String PUR_SUMMARY_DIMENSION = "pur_summary_dimension";

    /** 来源单据与明细标识的汇总明细维度，没有时为 null */
    public static DynamicObject getPurSummaryDimension(String sourcebill, String entryKey) {
        QFilter filter = new QFilter("sourcebill.number", "=", sourcebill).and(new QFilter("sourceentrykey", "=", entryKey));
        DynamicObject[] dimensions = BusinessDataServiceHelper.load(PUR_SUMMARY_DIMENSION, "id,sourcebill,sourceentrykey,summarydimension,summaryfield",
                filter.toArray());
        return dimensions.length == 0 ? null : dimensions[0];
    }

    /** 汇总维度、汇总值多选下拉：取汇总明细维度可选的字段，名称取单据该分录的字段名称，显示为“名称(标识)” */
    public static void bulidMulComboList(IFormView view, DynamicObject summaryDimension, String entityKey, String entryKey) {
        List<PurCheckMappingFieldProp> fieldProps = new ArrayList<>(16);
        PurCheckMappingUtils.getProItemMap(PurCheckMappingUtils.getProEntitykey(PurCheckMappingUtils.getFormMetaData(entityKey), entryKey),
                fieldProps, null, false, false);
        Map<String, String> names = new HashMap<>(16);
        for (PurCheckMappingFieldProp prop : fieldProps) {
            names.put(prop.getSourcebillcol(), prop.getSourcebillcolno());
        }
        for (String field : new String[]{"summarydimension", "summaryfield"}) {
            List<ComboItem> items = new ArrayList<>(8);
            String keys = summaryDimension.getString(field);
            for (String key : keys == null ? new String[0] : keys.split(",")) {
                if (!key.trim().isEmpty()) {
                    items.add(new ComboItem(new LocaleString(names.getOrDefault(key.trim(), key.trim()) + "(" + key.trim() + ")"), key.trim()));
                }
            }
            ((MulComboEdit) view.getControl(field)).setComboItems(items);
        }
    }
}
