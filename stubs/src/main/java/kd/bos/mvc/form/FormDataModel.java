// Stand-in for the platform's data model of a dynamic (non-bill) form.
package kd.bos.mvc.form;

import kd.bos.entity.datamodel.AbstractFormDataModel;

public class FormDataModel extends AbstractFormDataModel {
    public FormDataModel(String entityKey) {
        super(entityKey);
    }
}
