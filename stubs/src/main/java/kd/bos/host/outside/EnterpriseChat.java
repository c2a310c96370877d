// Stand-in for the enterprise-chat server: a supplier has a chat account once it is listed in the store entity
// chat_account {supplier: supplier number}; opening a chat with it gives one open id per user and supplier.
package kd.bos.host.outside;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public final class EnterpriseChat {
    private EnterpriseChat() {
    }

    /** The open id of the chat between the user and the supplier, or null when the supplier has no account. */
    public static String openChat(String userId, String supplierNumber) {
        for (DynamicObject account : Store.all("chat_account")) {
            if (supplierNumber != null && supplierNumber.equals(account.getString("supplier"))) {
                return "chat-" + userId + "-" + supplierNumber;
            }
        }
        return null;
    }
}
