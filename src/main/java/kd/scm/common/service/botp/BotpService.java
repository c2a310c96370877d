/*
 * Contract implemented by ConvertBotpService and RemoteBotpService and chosen through
 * BotpServiceFactory.
 */
package kd.scm.common.service.botp;

import kd.scm.common.service.botp.entity.BotpPushArgs;
import kd.scm.common.service.botp.entity.BotpResult;

/**
 * 单据下推服务；没有可推的数据时返回 null
 */
public interface BotpService {
    BotpResult push(BotpPushArgs args);
}
