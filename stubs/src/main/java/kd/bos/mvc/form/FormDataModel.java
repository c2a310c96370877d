// Stand-in for the platform's data model of a dynamic (non-bill) form. An application parameter form (metadata
// "appParams": <app id>) opens with the stored parameter values of that app (bos_parameter {appid, org, key, value}:
// the current org's value, else the value for all orgs, org 0); a base-data value names the stored object by id.
package kd.bos.mvc.form;

import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.host.Metadata;
import kd.bos.host.Store;

public class FormDataModel extends AbstractFormDataModel {
    public FormDataModel(String entityKey) {
        super(entityKey);
    }

    @Override
    public void createNewData() {
        super.createNewData();
        JSONObject form = Metadata.form(type.getName());
        String appId = form == null ? null : form.getString("appParams");
        if (appId == null) {
            return;
        }
        long org = RequestContext.get().getOrgId();
        for (long o : new long[]{0L, org}) {
            for (DynamicObject param : Store.all("bos_parameter")) {
                IDataEntityProperty p = type.getProperty(param.getString("key"));
                if (p != null && appId.equals(param.getString("appid")) && param.getLong("org") == o) {
                    Object value = param.get("value");
                    String ref = ((DynamicProperty) p).getRefEntity();
                    data.set(p.getName(), ref == null ? value : Store.copy(Store.get(ref, value)));
                }
            }
        }
    }
}
