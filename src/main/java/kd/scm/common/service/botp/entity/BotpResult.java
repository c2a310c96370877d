/*
 * Mutable result of a push, filled by the two services. Local pushes fill success, message, failed
 * row count and unsaved targets; remote pushes fill only success and the external reply.
 */
package kd.scm.common.service.botp.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 下推结果：是否成功、消息（外部系统时为它的应答）、转换失败的行数、生成的目标单（未保存）和调用方放入的数据。
 */
public class BotpResult {
    /**
     * Boxed, so it stays null until set.
     */
    private Boolean succed;
    private String message;
    /**
     * Starts at 0, so a remote push reports no failed rows.
     */
    private Integer rowFailCount = 0;
    /**
     * Starts as an empty list; ConvertBotpService replaces it with the loaded targets, while a
     * remote push leaves it empty.
     */
    private List<DynamicObject> targetData = new ArrayList<>();
    /**
     * Stays null unless a caller sets it.
     */
    private List<Object> data;

    public Boolean getSucced() {
        return succed;
    }

    public void setSucced(Boolean succed) {
        this.succed = succed;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Integer getRowFailCount() {
        return rowFailCount;
    }

    public void setRowFailCount(Integer rowFailCount) {
        this.rowFailCount = rowFailCount;
    }

    public List<DynamicObject> getTargetData() {
        return targetData;
    }

    public void setTargetData(List<DynamicObject> targetData) {
        this.targetData = targetData;
    }

    public List<Object> getData() {
        return data;
    }

    public void setData(List<Object> data) {
        this.data = data;
    }
}
