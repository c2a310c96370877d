// Stand-in for the platform's extension point of the hand check (SCM_PUR_HANDCHECK_SUPPORT): extra condition fields
// and parameters, filters, check groups and fields that an extension adds to the hand check.
package kd.sdk.scm.pur.extpoint;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public interface IPurHandCheckSupport {
    List<String> getExtendParams();

    Map<String, Object> getParamsMap(Map<String, Object> params);

    Map<String, Map<String, Object>> getFilterMap(Map<String, Object> params, String entity);

    void putCheckEntryFields(DynamicObject entry, DynamicObject detail);

    void putCheckHeadFields(DynamicObject head, DynamicObject detail);

    Map<String, List<String>> getExtendCheckGroups();

    List<String> removeCheckGroups();

    List<String> getExtendFields();

    Map<String, List<String>> getEntityExtendFieldsMap();
}
