// Stand-in for the platform's interaction context of an operation (a question the operation puts to the user).
package kd.bos.entity.operate.interaction;

public class InteractionContext {
    private String simpleMessage;

    public String getSimpleMessage() {
        return simpleMessage;
    }

    public void setSimpleMessage(String simpleMessage) {
        this.simpleMessage = simpleMessage;
    }
}
