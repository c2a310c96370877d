/*
 * Carries one form field's key and display name on either the source side or the target side,
 * together with the form control id. PurCheckMappingUtils fills one side per instance and leaves
 * the other pair null. The JSON parsing in its showForm rebuilds instances from the page cache
 * through the no-argument constructor and the setters.
 */
package kd.scm.common.checkmapping;

/**
 * 映射字段：来源字段（sourcebillcol 标识，sourcebillcolno 名称）与目标字段（targetobjcol 标识，targetobjcolno 名称）。
 */
public class PurCheckMappingFieldProp {
    /**
     * The id of the form design control the field was read from, not the id of a data record.
     */
    private String id;
    private String targetobjcol;
    private String targetobjcolno;
    private String sourcebillcol;
    private String sourcebillcolno;

    public PurCheckMappingFieldProp() {
    }

    public PurCheckMappingFieldProp(String id, String targetobjcol, String targetobjcolno, String sourcebillcol, String sourcebillcolno) {
        this.id = id;
        this.targetobjcol = targetobjcol;
        this.targetobjcolno = targetobjcolno;
        this.sourcebillcol = sourcebillcol;
        this.sourcebillcolno = sourcebillcolno;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTargetobjcol() {
        return targetobjcol;
    }

    public void setTargetobjcol(String targetobjcol) {
        this.targetobjcol = targetobjcol;
    }

    public String getTargetobjcolno() {
        return targetobjcolno;
    }

    public void setTargetobjcolno(String targetobjcolno) {
        this.targetobjcolno = targetobjcolno;
    }

    public String getSourcebillcol() {
        return sourcebillcol;
    }

    public void setSourcebillcol(String sourcebillcol) {
        this.sourcebillcol = sourcebillcol;
    }

    public String getSourcebillcolno() {
        return sourcebillcolno;
    }

    public void setSourcebillcolno(String sourcebillcolno) {
        this.sourcebillcolno = sourcebillcolno;
    }
}
