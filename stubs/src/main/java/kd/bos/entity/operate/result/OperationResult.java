// Stand-in of the host platform (not the platform): the outcome of an operation.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

public class OperationResult {

    private boolean success;
    private String message;
    private List<Object> successPkIds = new ArrayList<>();

    public static OperationResult success(List<Object> pks) {
        OperationResult result = new OperationResult();
        result.success = true;
        result.successPkIds = new ArrayList<>(pks);
        return result;
    }

    public static OperationResult failure(String message) {
        OperationResult result = new OperationResult();
        result.message = message;
        return result;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    @Override
    public String toString() {
        return (success ? "success " + successPkIds : "failed") + (message == null ? "" : ": " + message);
    }
}
