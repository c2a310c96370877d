/*
 * Immutable, serializable value holding an id, a material number and a material id for blueprint
 * sharing.
 */
package kd.scm.pur.common.blueprintshare.po;

import java.io.Serializable;

/**
 * 工艺路线共享的物料
 */
public class BluePrintMateriel implements Serializable {

    private static final long serialVersionUID = 1L;

    private final long id;

    private final String materielNumber;

    private final long materielId;

    public BluePrintMateriel(long id, String materielNumber, long materielId) {
        this.id = id;
        this.materielNumber = materielNumber;
        this.materielId = materielId;
    }

    @Override
    public String toString() {
        // Example: id 1, number "M01" and material id 2 print as "1 M01 2".
        return id + " " + materielNumber + " " + materielId;
    }
}
