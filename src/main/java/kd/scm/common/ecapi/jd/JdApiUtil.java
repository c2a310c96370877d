/*
 * Asks the JD order API for an order's remittance code, authenticating with a token issued for the
 * current tenant's id.
 */
package kd.scm.common.ecapi.jd;

import java.math.BigDecimal;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.scm.common.jd.util.JDAccessTokenUtil;
import kd.scm.common.jd.util.JDHttpsUtil;

/**
 * 京东订单接口
 */
public class JdApiUtil {

    /** 查询订单的汇款码，失败时为 null */
    public static String selectRemittanceCode(int payType, int companyId, String jdOrderId, int currency, int num,
                                              String remark, int flag, BigDecimal amount) {
        String token = JDAccessTokenUtil.getAccessTokenByKD(RequestContext.get().getTenantId());
        // Every argument goes into one form-style body along with the token; amount is written
        // with BigDecimal's toString.
        String body = "token=" + token + "&jdOrderId=" + jdOrderId + "&payType=" + payType + "&companyId=" + companyId
                + "&currency=" + currency + "&num=" + num + "&remark=" + remark + "&flag=" + flag + "&amount=" + amount;
        JSONObject json = JSON.parseObject(JDHttpsUtil.httpsJDPost("https://bizapi.jd.com/api/order/selectRemittanceCode", body));
        // A missing success field reads as false, so the method returns null both when the call
        // fails and when the field is absent.
        return json.getBooleanValue("success") ? json.getString("result") : null;
    }
}
