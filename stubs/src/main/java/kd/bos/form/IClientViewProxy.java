// Stand-in for the platform's client proxy: actions sent to the browser.
package kd.bos.form;

public interface IClientViewProxy {
    void invokeControlMethod(String key, String methodName, Object... args);

    void setEntryProperty(String entryKey, String property, Object value, int row);

    void addAction(String action, Object params);

    void setEntryFieldValue(kd.bos.form.control.AbstractGrid grid, String field, int row, Object value);
}
