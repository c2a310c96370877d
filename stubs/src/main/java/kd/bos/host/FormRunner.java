// Stand-in platform: the start. Reads one run file (JSON), fills the store, opens the form with the plug-ins
// its metadata registers, plays the steps a person would take, and prints what the person sees after opening and
// after each step: messages, forms opened, operations and their results, visibility and enable changes, then the
// form's data (or, for a list, its rows).
//   mvn -q compile exec:java -Dexec.mainClass=kd.bos.host.FormRunner -Dexec.args=<run file>
package kd.bos.host;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Tab;
import kd.bos.form.control.AbstractGrid;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;

public final class FormRunner {
    private FormRunner() {
    }

    public static void main(String[] args) throws IOException {
        System.out.print(run(new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8)));
    }

    /** Plays a run file and returns what FormRunner prints. */
    public static String run(String runFile) {
        JSONObject run = JSON.parseObject(runFile, Feature.OrderedField);
        Store.reset();
        Session.drain();
        RequestContext ctx = RequestContext.reset();
        ctx.setCurrUserId(run.getLongValue("user") == 0 ? 1L : run.getLongValue("user"));
        ctx.setOrgId(run.getLongValue("org") == 0 ? 100L : run.getLongValue("org"));
        if (run.getDate("now") != null) {
            ctx.setNow(run.getDate("now"));
        }
        if (run.getJSONObject("data") != null) {
            Store.load(run.getJSONObject("data"));
        }
        String form = run.getString("form");
        boolean list = run.getBooleanValue("list");
        FormShowParameter p = list ? new ListShowParameter() : new BillShowParameter();
        p.setFormId(form);
        p.setAppId(run.getString("app"));
        p.setStatus(OperationStatus.valueOf(run.getString("status") == null ? (run.get("pk") == null ? "ADDNEW" : "EDIT") : run.getString("status")));
        if (run.getJSONObject("params") != null) {
            p.setCustomParams(run.getJSONObject("params"));
        }
        if (run.getJSONArray("custPlugins") != null) {
            run.getJSONArray("custPlugins").forEach(c -> p.addCustPlugin(c.toString()));
        }
        if (p instanceof BillShowParameter) {
            ((BillShowParameter) p).setPkId(run.get("pk") == null ? null : Store.key(run.get("pk")));
        }
        FormView view = list ? new ListView(p) : new FormView(p);
        if (run.getString("parent") != null) {
            // the page the form was opened from (not opened itself): forms shown on it are printed too
            FormShowParameter pp = new FormShowParameter();
            pp.setFormId(run.getString("parent"));
            view.setParent(new FormView(pp));
        }
        StringBuilder out = new StringBuilder("== open " + (list ? "list " : "") + form + " (" + p.getStatus() + ")\n");
        boolean opened;
        try {
            opened = view.open();
        } catch (RuntimeException e) {
            Session.log("exception: " + e);
            opened = false;
        }
        print(out, view, opened);
        if (opened && run.getJSONArray("steps") != null) {
            for (Object s : run.getJSONArray("steps")) {
                JSONObject step = (JSONObject) s;
                out.append("> ").append(step.toJSONString()).append('\n');
                try {
                    view.beginRequest();
                    step(view, step);
                } catch (RuntimeException e) {
                    if (System.getenv("RUNDEBUG") != null) e.printStackTrace();
                    Session.log("exception: " + e);
                }
                print(out, view, true);
            }
        }
        return out.toString();
    }

    static void print(StringBuilder out, FormView view, boolean opened) {
        for (String line : Session.drain()) {
            out.append(line).append('\n');
        }
        if (opened) {
            for (String line : view.describe()) {
                out.append(line).append('\n');
            }
        }
    }

    static void step(FormView view, JSONObject step) {
        int row = step.getIntValue("row");
        if (step.containsKey("set")) {
            String field = step.getString("set");
            if (step.containsKey("row")) {
                view.getModel().setValue(field, step.get("value"), row);
            } else {
                view.getModel().setValue(field, step.get("value"));
            }
        } else if (step.containsKey("click")) {
            view.clickItem(step.getString("click"));
        } else if (step.containsKey("operate")) {
            view.invokeOperation(step.getString("operate"));
        } else if (step.containsKey("button")) {
            view.getControl(step.getString("button")).click();
        } else if (step.containsKey("select")) {
            if (view instanceof ListView) {
                ((ListView) view).select(step.getJSONArray("select"));
            } else {
                int[] rows = step.getJSONArray("select").stream().mapToInt(o -> ((Number) o).intValue()).toArray();
                ((AbstractGrid) view.getControl(step.getString("entry"))).selectRows(rows, rows.length == 0 ? -1 : rows[0]);
                if (step.containsKey("field")) {
                    ((AbstractGrid) view.getControl(step.getString("entry"))).setFocusField(step.getString("field"));
                }
            }
        } else if (step.containsKey("rowclick")) {
            if (view instanceof ListView && "billlistap".equals(step.getString("rowclick"))) {
                ((ListView) view).rowClick(row, step.containsKey("rows")
                        ? step.getJSONArray("rows").stream().mapToInt(o -> ((Number) o).intValue()).toArray() : new int[]{row});
            } else {
                AbstractGrid grid = view.getControl(step.getString("rowclick"));
                if (step.containsKey("rows")) {
                    grid.rowClick(row, step.getJSONArray("rows").stream().mapToInt(o -> ((Number) o).intValue()).toArray());
                } else {
                    grid.rowClick(row);
                }
            }
        } else if (step.containsKey("link")) {
            String field = step.getString("link");
            if (view instanceof ListView) {
                ((ListView) view).hyperLink(field, row, step.get("entry"));
            } else {
                String entry = ((kd.bos.entity.datamodel.AbstractFormDataModel) view.getModel()).entryOf(field);
                ((AbstractGrid) view.getControl(step.getString("entry") == null ? entry : step.getString("entry"))).hyperLinkClick(field, row);
            }
        } else if (step.containsKey("f7")) {
            view.f7(step.getString("f7"), row);
        } else if (step.containsKey("closed")) {
            Object data = step.get("data");
            if (step.containsKey("entity")) {
                data = Store.fromJson(Metadata.entityType(step.getString("entity")), step.getJSONObject("data"));
            }
            if (step.containsKey("rows")) {
                kd.bos.entity.datamodel.ListSelectedRowCollection rows = new kd.bos.entity.datamodel.ListSelectedRowCollection();
                step.getJSONArray("rows").forEach(pk -> rows.add(new kd.bos.entity.datamodel.ListSelectedRow(Store.key(pk))));
                data = rows;
            }
            view.closed(step.getString("closed"), data);
        } else if (step.containsKey("clientcallback")) {
            view.clientCallBack(step.getString("clientcallback"));
        } else if (step.containsKey("confirm")) {
            view.confirmed(step.getString("confirm"), MessageBoxResult.valueOf(step.getString("result") == null ? "Yes" : step.getString("result")));
        } else if (step.containsKey("tab")) {
            ((Tab) view.getControl(step.getString("tab"))).select(step.getString("page"));
        } else if (step.containsKey("node")) {
            ((kd.bos.form.control.TreeView) view.getControl(step.getString("node"))).nodeClick(step.getString("id"));
        } else if (step.containsKey("addrow")) {
            view.getModel().createNewEntryRow(step.getString("addrow"));
        } else if (step.containsKey("deleterows")) {
            int[] rows = step.getJSONArray("rows").stream().mapToInt(o -> ((Number) o).intValue()).toArray();
            view.getModel().deleteEntryRows(step.getString("deleterows"), rows);
        } else if (step.containsKey("fill")) {
            kd.bos.entity.datamodel.AbstractFormDataModel model = (kd.bos.entity.datamodel.AbstractFormDataModel) view.getModel();
            model.batchFillEntry(model.entryOf(step.getString("fill")), step.getString("fill"), row);
        } else if (step.containsKey("paste")) {
            java.util.Map<String, java.util.List<kd.bos.dataentity.Tuple<Integer, Object>>> values = new java.util.LinkedHashMap<>();
            JSONObject cells = step.getJSONObject("values");
            for (String field : cells.keySet()) {
                java.util.List<kd.bos.dataentity.Tuple<Integer, Object>> pairs = new java.util.ArrayList<>();
                for (Object pair : cells.getJSONArray(field)) {
                    pairs.add(new kd.bos.dataentity.Tuple<>(((com.alibaba.fastjson.JSONArray) pair).getInteger(0), ((com.alibaba.fastjson.JSONArray) pair).get(1)));
                }
                values.put(field, pairs);
            }
            ((kd.bos.form.control.EntryGrid) view.getControl(step.getString("paste"))).setRowData(values);
        } else if (step.containsKey("import")) {
            view.importData(step.getJSONObject("import"));
        } else if (step.containsKey("upload")) {
            ((kd.bos.form.control.AttachmentPanel) view.getControl(step.getString("upload"))).upload(step.getJSONArray("files"));
        } else if (step.containsKey("clear")) {
            view.getModel().deleteEntryData(step.getString("clear"));
        } else if (step.containsKey("close")) {
            view.close();
        } else {
            throw new IllegalArgumentException("unknown step " + step);
        }
    }
}
