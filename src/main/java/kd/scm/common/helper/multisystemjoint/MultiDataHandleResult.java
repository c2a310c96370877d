/*
 * Carries the outcome of a multi-system hand-off: a success flag, a JSON message and an error
 * text.
 */
package kd.scm.common.helper.multisystemjoint;

/**
 * 多系统数据处理结果：是否执行成功、异常信息和返回的消息（JSON）
 */
public class MultiDataHandleResult {

    /**
     * executeManualSceneHandle sets this to true as soon as every channel has been handled; the
     * per-channel result is the succed flag inside message.
     */
    private boolean success;
    private String message;
    private String exceptionMessage;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getExceptionMessage() {
        return exceptionMessage;
    }

    public void setExceptionMessage(String exceptionMessage) {
        this.exceptionMessage = exceptionMessage;
    }
}
