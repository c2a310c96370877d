// Stand-in for the SDK extension point of the delivery assistant's push.
package kd.sdk.scm.pur.extpoint;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sdk.scm.pur.bean.PurDeliveryAssistantBotpParams;

public interface IDeliveryAssistantSupport {
    PurDeliveryAssistantBotpParams assembleBotpSrcTarParams(List<DynamicObject> datas, String callBack);
}
