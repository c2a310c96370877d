/*
 * Holds the ordered tab key to bill number map built by findPurWobenchListConfig.
 */
package kd.scm.common.checkmapping;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 工作台列表配置：页签 → 页签里显示的列表单据
 */
public class PurWobenchListConfig {
    private Map<String, String> entryEntityMap = new LinkedHashMap<>();

    public Map<String, String> getEntryEntityMap() {
        return entryEntityMap;
    }

    public void setEntryEntityMap(Map<String, String> entryEntityMap) {
        this.entryEntityMap = entryEntityMap;
    }
}
