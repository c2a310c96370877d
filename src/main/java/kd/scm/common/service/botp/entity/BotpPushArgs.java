/*
 * Mutable argument bag read by both push services. ConvertBotpService reads entity numbers, rule,
 * report flag, selected rows and customParams. RemoteBotpService reads dataMap, ruleId, source and
 * actionName.
 */
package kd.scm.common.service.botp.entity;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.ListSelectedRow;

/**
 * 下推参数：源/目标实体、转换规则、选中的源单行和自定义参数（本系统转换）；接口名、来源和数据（外部系统）。
 */
public class BotpPushArgs {
    private String sourceEntityNumber;
    private String targetEntityNumber;
    /**
     * Used by both services: as the conversion rule locally and as botpNumber in the remote
     * payload.
     */
    private String ruleId;
    private boolean buildConvReport;
    private boolean autoSave;
    private String actionName;
    private String source;
    /**
     * Null or empty makes RemoteBotpService return null.
     */
    private Map<String, Object> dataMap;
    /**
     * Created with the object and never null; insertion order is kept, so when two keys target the
     * same field on the same row or header, the later one applied wins.
     */
    private final Map<String, String> customParams = new LinkedHashMap<>();
    /**
     * Null or empty makes ConvertBotpService return null.
     */
    private List<ListSelectedRow> selectedRows;

    public String getSourceEntityNumber() {
        return sourceEntityNumber;
    }

    public void setSourceEntityNumber(String sourceEntityNumber) {
        this.sourceEntityNumber = sourceEntityNumber;
    }

    public String getTargetEntityNumber() {
        return targetEntityNumber;
    }

    public void setTargetEntityNumber(String targetEntityNumber) {
        this.targetEntityNumber = targetEntityNumber;
    }

    public String getRuleId() {
        return ruleId;
    }

    public void setRuleId(String ruleId) {
        this.ruleId = ruleId;
    }

    public boolean isBuildConvReport() {
        return buildConvReport;
    }

    public void setBuildConvReport(boolean buildConvReport) {
        this.buildConvReport = buildConvReport;
    }

    public boolean isAutoSave() {
        return autoSave;
    }

    public void setAutoSave(boolean autoSave) {
        this.autoSave = autoSave;
    }

    public String getActionName() {
        return actionName;
    }

    public void setActionName(String actionName) {
        this.actionName = actionName;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public Map<String, Object> getDataMap() {
        return dataMap;
    }

    public void setDataMap(Map<String, Object> dataMap) {
        this.dataMap = dataMap;
    }

    /**
     * Returns the live map, so entries put into it go straight into these args.
     */
    public Map<String, String> getCustomParams() {
        return customParams;
    }

    /**
     * Keys are expected in "field_id" form, which ConvertBotpService splits at the last
     * underscore; a repeated key replaces the earlier value.
     */
    public void addCustomParam(String key, String value) {
        customParams.put(key, value);
    }

    public List<ListSelectedRow> getSelectedRows() {
        return selectedRows;
    }

    public void setSelectedRows(List<ListSelectedRow> selectedRows) {
        this.selectedRows = selectedRows;
    }
}
