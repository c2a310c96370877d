// Stand-in for the platform's client proxy: the actions it sends to the browser are shown in the run's output.
package kd.bos.mvc.form;

import java.util.Arrays;

import kd.bos.form.IClientViewProxy;
import kd.bos.host.Session;

public class ClientViewProxy implements IClientViewProxy {
    @Override
    public void invokeControlMethod(String key, String methodName, Object... args) {
        Session.log("control " + key + " " + methodName + " " + Session.text(Arrays.asList(args)));
    }

    @Override
    public void setEntryProperty(String entryKey, String property, Object value, int row) {
        Session.log("grid " + entryKey + " row " + row + " " + property + "=" + Session.text(value));
    }

    @Override
    public void addAction(String action, Object params) {
        Session.log("client " + action + " " + Session.text(params));
    }

    @Override
    public void setEntryFieldValue(kd.bos.form.control.AbstractGrid grid, String field, int row, Object value) {
        Session.log("grid " + grid.getKey() + " row " + row + " shows " + field + "=" + Session.text(value));
    }
}
