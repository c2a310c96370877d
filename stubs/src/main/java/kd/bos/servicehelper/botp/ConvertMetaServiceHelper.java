// Stand-in for the platform's conversion metadata: the rules from a source entity to a target entity.
package kd.bos.servicehelper.botp;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.botp.ConvertRuleElement;

public class ConvertMetaServiceHelper {
    public static List<ConvertRuleElement> loadRules(String sourceEntity, String targetEntity) {
        List<ConvertRuleElement> rules = new ArrayList<>();
        // Rules come only from the classpath file /botp/<source>.<target>.json, and the list is
        // empty when that file is absent, whereas the platform reads its conversion-rule metadata.
        try (InputStream in = ConvertMetaServiceHelper.class.getResourceAsStream("/botp/" + sourceEntity + "." + targetEntity + ".json")) {
            if (in != null) {
                for (Object rule : JSON.parseArray(new String(in.readAllBytes(), StandardCharsets.UTF_8))) {
                    rules.add(new ConvertRuleElement(sourceEntity, targetEntity, (JSONObject) rule));
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return rules;
    }
}
