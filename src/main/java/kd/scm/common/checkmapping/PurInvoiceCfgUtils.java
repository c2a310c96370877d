package kd.scm.common.checkmapping;

import java.util.ArrayList;
import java.util.List;

import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.BarItemAp;

/**
 * 工作台列表配置工具
 */
public class PurInvoiceCfgUtils {

    /** 单据列表的字段（表头字段），放在目标字段上 */
    public static List<PurCheckMappingFieldProp> getListFieldProps(String formNumber) {
        List<PurCheckMappingFieldProp> fieldProps = new ArrayList<>(16);
        PurCheckMappingUtils.getBillProkey(PurCheckMappingUtils.getFormMetaData(formNumber), fieldProps, true);
        return fieldProps;
    }

    /** 单据列表的操作（工具栏按钮），放在目标字段上 */
    public static List<PurCheckMappingFieldProp> getListOpProps(String formNumber) {
        List<PurCheckMappingFieldProp> opProps = new ArrayList<>(16);
        FormMetadata formmeta = PurCheckMappingUtils.getFormMetaData(formNumber);
        if (formmeta != null) {
            for (ControlAp<?> ap : formmeta.getItems()) {
                if (ap instanceof BarItemAp) {
                    opProps.add(new PurCheckMappingFieldProp(ap.getId(), ap.getKey(), ap.getName().getLocaleValue(), null, null));
                }
            }
        }
        return opProps;
    }
}
