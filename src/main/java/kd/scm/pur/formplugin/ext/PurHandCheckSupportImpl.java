/*
 * Default for the manual reconciliation extension point that adds nothing. Every list and map
 * getter returns a new, empty, changeable collection, and both put methods leave head and entry as
 * they are. Callers can therefore iterate over or add to any result without a null check.
 */
package kd.scm.pur.formplugin.ext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sdk.scm.pur.extpoint.IPurHandCheckSupport;

/**
 * 手工对账扩展的默认实现：不加条件字段、参数、过滤、分组和字段。
 */
public class PurHandCheckSupportImpl implements IPurHandCheckSupport {

    @Override
    public List<String> getExtendParams() {
        return new ArrayList<>();
    }

    @Override
    public Map<String, Object> getParamsMap(Map<String, Object> params) {
        // The incoming params are ignored, and no extra parameters are returned.
        return new HashMap<>();
    }

    @Override
    public Map<String, Map<String, Object>> getFilterMap(Map<String, Object> params, String entity) {
        return new HashMap<>();
    }

    @Override
    public void putCheckEntryFields(DynamicObject entry, DynamicObject detail) {
    }

    @Override
    public void putCheckHeadFields(DynamicObject head, DynamicObject detail) {
    }

    @Override
    public Map<String, List<String>> getExtendCheckGroups() {
        return new HashMap<>();
    }

    @Override
    public List<String> removeCheckGroups() {
        return new ArrayList<>();
    }

    @Override
    public List<String> getExtendFields() {
        return new ArrayList<>();
    }

    @Override
    public Map<String, List<String>> getEntityExtendFieldsMap() {
        return new HashMap<>();
    }
}
