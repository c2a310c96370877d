// Stand-in for the platform's enterprise-chat client plug-in: opening a chat shows the chat it opens.
package kd.bos.form.plugin;

import java.util.Map;

import kd.bos.host.Session;

public class YzjContextMenuClickPlugin extends AbstractFormPlugin {
    public void yzjInterface(String action, Map<String, Object> data) {
        Session.log("chat " + action + " " + Session.text(data));
    }
}
