/*
 * Picks the push implementation from the caller's two flags and the enabled api configs.
 */
package kd.scm.common.service.botp;

import kd.scm.common.util.ApiConfigUtil;

/**
 * 下推服务的选择：商品采购（商城）和本系统供应链在本系统按转换规则下推；不动产系统、其它外部ERP把数据发给对方生单。
 */
public class BotpServiceFactory {

    /**
     * Checks run in order: goods purchase wins over everything, then the caller's REPC flag, then
     * a CQSCM config; otherwise a remote service typed XKSCM if that config exists, else EAS. E.g.
     * not goods purchase, no REPC, only XKSCM configured gives RemoteBotpService("XKSCM").
     */
    public static BotpService getBotpService(boolean isGoodsPurchase, boolean hasRepcConfig) {
        if (isGoodsPurchase) {
            return new ConvertBotpService();
        }
        if (hasRepcConfig) {
            return new RemoteBotpService("REPC");
        }
        if (ApiConfigUtil.hasCQScmConfig()) {
            return new ConvertBotpService();
        }
        return new RemoteBotpService(ApiConfigUtil.hasXKScmConfig() ? "XKSCM" : "EAS");
    }
}
