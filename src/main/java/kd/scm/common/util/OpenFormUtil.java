/*
 * Opens a dynamic form from a view. BillFormUtil.assembleShowDynamicFormParam builds the show
 * parameter from the form id, parameters, callback and show type.
 */
package kd.scm.common.util;

import java.util.Map;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;

/**
 * 打开界面
 */
public class OpenFormUtil {

    /** 打开动态表单 */
    public static void openDynamicPage(IFormView view, String formId, ShowType showType, Map<String, Object> params, CloseCallBack closeCallBack) {
        view.showForm(BillFormUtil.assembleShowDynamicFormParam(formId, params, closeCallBack, showType));
    }
}
