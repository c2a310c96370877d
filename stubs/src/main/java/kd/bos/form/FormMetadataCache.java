// Stand-in for the platform's form metadata cache: a form's configuration, read from its form file.
package kd.bos.form;

import kd.bos.host.Metadata;

public class FormMetadataCache {
    public static FormConfig getFormConfig(String formId) {
        return new FormConfig(Metadata.entityOf(formId));
    }
}
