// Stand-in for the platform's operation result: success, message, the bills done and the errors met.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidateResultCollection;

public class OperationResult {
    private boolean success = true;
    private String message;
    private boolean showMessage = true;
    private List<Object> successPkIds = new ArrayList<>();
    private final Map<Object, String> billNos = new LinkedHashMap<>();
    private final ValidateResultCollection validateResult = new ValidateResultCollection();
    private kd.bos.entity.operate.interaction.InteractionContext interactionContext;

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

    public boolean isShowMessage() {
        return showMessage;
    }

    public void setShowMessage(boolean showMessage) {
        this.showMessage = showMessage;
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public void setSuccessPkIds(List<Object> successPkIds) {
        this.successPkIds = successPkIds;
    }

    public Map<Object, String> getBillNos() {
        return billNos;
    }

    public int getBillCount() {
        return successPkIds.size() + getAllErrorInfo().size();
    }

    public kd.bos.entity.operate.interaction.InteractionContext getInteractionContext() {
        return interactionContext;
    }

    public void setInteractionContext(kd.bos.entity.operate.interaction.InteractionContext interactionContext) {
        this.interactionContext = interactionContext;
    }

    public ValidateResultCollection getValidateResult() {
        return validateResult;
    }

    public List<OperateErrorInfo> getAllErrorInfo() {
        List<OperateErrorInfo> all = new ArrayList<>();
        for (ValidateResult r : validateResult.getValidateErrors()) {
            all.addAll(r.getAllErrorInfo());
        }
        return all;
    }

    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        return new ArrayList<>(getAllErrorInfo());
    }

    /** Marks the result failed with an error about one bill (stand-in's way to report a failure). */
    public void addError(Object pk, String text) {
        ValidateResult r = new ValidateResult();
        r.addErrorInfo(new OperateErrorInfo(text, pk));
        validateResult.addValidateError(r);
        success = false;
        if (message == null) {
            message = text;
        }
    }
}
