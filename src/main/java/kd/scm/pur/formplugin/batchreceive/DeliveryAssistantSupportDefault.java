/*
 * Default delivery assistant extension that ignores its inputs and always returns null instead of
 * building BOTP source and target parameters.
 */
package kd.scm.pur.formplugin.batchreceive;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sdk.scm.pur.bean.PurDeliveryAssistantBotpParams;
import kd.sdk.scm.pur.extpoint.IDeliveryAssistantSupport;

public class DeliveryAssistantSupportDefault implements IDeliveryAssistantSupport {

    @Override
    public PurDeliveryAssistantBotpParams assembleBotpSrcTarParams(List<DynamicObject> datas, String callBack) {

        return null;
    }
}
