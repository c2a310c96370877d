package kd.bos.host;

import java.util.EventObject;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.context.RequestContext;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;

/**
 * Test helper for a list whose opening a licence check refuses (FormRunner shows the refusal). The test stands
 * behind the check: the list is set up as it would be once open (its list plug-ins created, initialised and
 * registered, its rows loaded), without passing or changing the check, and the run file's steps are played and
 * printed as FormRunner plays them.
 */
public final class Behind {
    private Behind() {
    }

    public static String run(String runFile) {
        JSONObject run = JSON.parseObject(runFile, Feature.OrderedField);
        Store.reset();
        Session.drain();
        RequestContext.reset();
        if (run.getJSONObject("data") != null) {
            Store.load(run.getJSONObject("data"));
        }
        String form = run.getString("form");
        ListShowParameter p = new ListShowParameter();
        p.setFormId(form);
        ListView view = new ListView(p);
        try {
            for (Object name : Metadata.form(form).getJSONArray("listPlugins")) {
                java.lang.reflect.Constructor<?> c = Class.forName(name.toString()).getDeclaredConstructor();
                c.setAccessible(true);
                IFormPlugin plugin = (IFormPlugin) c.newInstance();
                plugin.setView(view);
                view.getPlugins().add(plugin);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        view.getPlugins().forEach(IFormPlugin::initialize);
        view.getPlugins().forEach(plugin -> plugin.registerListener(new EventObject(view)));
        view.refresh();
        StringBuilder out = new StringBuilder("== behind the licence check: list " + form + "\n");
        FormRunner.print(out, view, true);
        for (Object s : run.getJSONArray("steps")) {
            out.append("> ").append(((JSONObject) s).toJSONString()).append('\n');
            try {
                view.beginRequest();
                FormRunner.step(view, (JSONObject) s);
            } catch (RuntimeException e) {
                Session.log("exception: " + e);
            }
            FormRunner.print(out, view, true);
        }
        return out.toString();
    }
}
