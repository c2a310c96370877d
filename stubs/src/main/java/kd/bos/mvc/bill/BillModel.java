// Stand-in for the platform's bill data model: loads a stored bill by id.
package kd.bos.mvc.bill;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.host.Store;

public class BillModel extends AbstractFormDataModel implements IBillModel {
    public BillModel(String entityKey) {
        super(entityKey);
    }

    @Override
    public Object getPKValue() {
        return data.getPkValue();
    }

    @Override
    public void load(Object pk) {
        DynamicObject stored = Store.copy(Store.get(type.getName(), pk));
        if (stored != null) {
            // base data saved as ids come back as the objects they name
            Store.resolve(stored);
            setDataEntity(stored);
        }
    }
}
