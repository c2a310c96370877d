// Stand-in for the platform's conversion rule, read from src/main/resources/botp/<source>.<target>.json: a JSON
// list of rules {id, name, enabled, defRule, billno (prefix of new bill numbers), fields {target path: source
// path}, values {target path: constant}}. A path "<entry>.<field>" is a field of an entry row; the selected source
// rows are those of the entry named in the selected rows, each giving one target row of the target entry named in
// "fields".
package kd.bos.entity.botp;

import com.alibaba.fastjson.JSONObject;

public class ConvertRuleElement {
    private final String sourceEntityNumber;
    private final String targetEntityNumber;
    private final JSONObject rule;

    public ConvertRuleElement(String sourceEntityNumber, String targetEntityNumber, JSONObject rule) {
        this.sourceEntityNumber = sourceEntityNumber;
        this.targetEntityNumber = targetEntityNumber;
        this.rule = rule;
    }

    public String getId() {
        return rule.getString("id");
    }

    public String getName() {
        return rule.getString("name");
    }

    public boolean isEnabled() {
        return rule.getBooleanValue("enabled");
    }

    public boolean isDefRule() {
        return rule.getBooleanValue("defRule");
    }

    public String getSourceEntityNumber() {
        return sourceEntityNumber;
    }

    public String getTargetEntityNumber() {
        return targetEntityNumber;
    }

    /** The rule as written (stand-in: read by the conversion). */
    public JSONObject getRule() {
        return rule;
    }
}
