// Stand-in for the SDK bean an extension of the delivery assistant's push returns.
package kd.sdk.scm.pur.bean;

/**
 * Nothing in this stub assigns these fields, so every getter returns null, unlike the SDK bean
 * that an extension fills.
 */
public class PurDeliveryAssistantBotpParams {
    private String sourceEntity;
    private String targetEntity;
    private String sourceentityname;
    private String targetEntityName;
    private String appid;
    private String pbdscenedefine;

    public String getSourceEntity() {
        return sourceEntity;
    }

    public String getTargetEntity() {
        return targetEntity;
    }

    public String getSourceentityname() {
        return sourceentityname;
    }

    public String getTargetEntityName() {
        return targetEntityName;
    }

    public String getAppid() {
        return appid;
    }

    public String getPbdscenedefine() {
        return pbdscenedefine;
    }
}
