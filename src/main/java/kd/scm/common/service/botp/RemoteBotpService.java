/*
 * Sends a push to an external system of the given config type through ApiUtil.call. The request
 * carries actionName as both service name and "action", and the caller's dataMap plus ruleId and
 * source under "data". The external reply text is returned as the result message.
 */
package kd.scm.common.service.botp;

import java.util.HashMap;
import java.util.Map;

import kd.scm.common.service.botp.entity.BotpPushArgs;
import kd.scm.common.service.botp.entity.BotpResult;
import kd.scm.common.util.ApiUtil;

/**
 * 发给外部系统（对接配置的类型）生单：接口名为下推参数的 actionName，数据为 dataMap 加上规则号和来源；
 * 结果消息是对方的应答（JSON，按分录id给出生成的单号或错误）。
 */
public class RemoteBotpService implements BotpService {
    /**
     * Passed to ApiUtil.call, which picks the enabled pbd_apiconfig row of this type for the url.
     */
    private final String configType;

    public RemoteBotpService(String configType) {
        this.configType = configType;
    }

    @Override
    public BotpResult push(BotpPushArgs args) {
        // Null or empty dataMap returns null without any remote call.
        if (args.getDataMap() == null || args.getDataMap().isEmpty()) {
            return null;
        }
        // The copy keeps the added botpNumber and source keys out of the caller's dataMap; nested
        // values are shared, not copied.
        Map<String, Object> data = new HashMap<>(args.getDataMap());
        data.put("botpNumber", args.getRuleId());
        data.put("source", args.getSource());
        Map<String, Object> param = new HashMap<>();
        param.put("data", data);
        param.put("action", args.getActionName());
        param.put("code", "200");
        BotpResult result = new BotpResult();
        result.setMessage(ApiUtil.call(new String[]{configType}, args.getActionName(), param));
        // Success is set whenever call returns; the reply is not parsed here, and an exception
        // from call propagates without a result.
        result.setSucced(Boolean.TRUE);
        return result;
    }
}
