// Stand-in for the platform's scheduled task: a schedule plan (sch_schedule) names a task class (taskclassname) and its
// parameters (paramjsonstr, a JSON object); the scheduler makes the class and calls execute with the request context and
// those parameters. A run that throws fails. A form's operation may run a task now (see runNow).
package kd.bos.schedule;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;

public abstract class AbstractTask {
    private String feedback;

    public abstract void execute(RequestContext ctx, Map<String, Object> params);

    /** What the run reports on its job (shown to the person who ran it now). */
    protected void feedback(String message) {
        this.feedback = message;
    }

    /** An operation that runs a task now ("operations": {"key": {"task": class, "params": {parameter: bill field}}}): the
     *  task runs once for each bill, with the parameters read from the bill. The result carries what the runs report;
     *  a run that throws fails the operation with its message. */
    public static OperationResult runNow(JSONObject rule, List<DynamicObject> bills) {
        OperationResult result = new OperationResult();
        for (DynamicObject bill : bills) {
            Map<String, Object> params = new HashMap<>();
            JSONObject fields = rule.getJSONObject("params") == null ? new JSONObject() : rule.getJSONObject("params");
            fields.forEach((name, field) -> params.put(name, bill.get(field.toString())));
            try {
                AbstractTask task = (AbstractTask) Class.forName(rule.getString("task")).getDeclaredConstructor().newInstance();
                task.execute(RequestContext.get(), params);
                result.setMessage(task.feedback);
                result.getSuccessPkIds().add(bill.getPkValue());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            } catch (RuntimeException e) {
                result.setSuccess(false);
                result.setMessage(e.getMessage());
            }
        }
        return result;
    }
}
