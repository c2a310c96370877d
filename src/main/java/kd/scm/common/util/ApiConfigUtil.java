/*
 * Answers whether an enabled api config exists per system type. Every method goes through
 * getConfig with a type string such as "EAS", "EASSCM", "CQSCM", "XKSCM" or "REPC", and each call
 * runs a fresh query.
 */
package kd.scm.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 对接配置：启用的对接配置存于 pbd_apiconfig（type, enable, url），按对接系统类型判断。
 */
public class ApiConfigUtil {

    /** 外部ERP（财务） */
    public static boolean hasEASConfig() {
        return getConfig("EAS") != null;
    }

    /** 外部ERP（供应链协同） */
    public static boolean hasEASScmConfig() {
        return getConfig("EASSCM") != null;
    }

    /** 本系统供应链（苍穹） */
    public static boolean hasCQScmConfig() {
        return getConfig("CQSCM") != null;
    }

    /** 星空供应链 */
    public static boolean hasXKScmConfig() {
        return getConfig("XKSCM") != null;
    }

    /** 不动产系统 */
    public static boolean hasRepcConfig() {
        return getConfig("REPC") != null;
    }

    /**
     * Returns the same row hasEASConfig tests for, or null.
     */
    public static DynamicObject getEasConfig() {
        return getConfig("EAS");
    }

    /** 该类型启用的对接配置（id, type, url, username, password），没有时为 null */
    public static DynamicObject getConfig(String type) {
        // Only enabled rows of this exact type match; queryOne yields a single row or null.
        QFilter filter = new QFilter("type", "=", type).and(new QFilter("enable", "=", Boolean.TRUE));
        return QueryServiceHelper.queryOne("pbd_apiconfig", "id,type,url,username,password", filter.toArray());
    }
}
