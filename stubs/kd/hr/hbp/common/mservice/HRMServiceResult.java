/*
 * Stand-in for the HR platform's service result: success, a message and the returned data; a
 * new one is a success.
 */
package kd.hr.hbp.common.mservice;

public class HRMServiceResult {
    private boolean success = true;
    private String message;
    private Object returnData;

    public static HRMServiceResult success() {
        return new HRMServiceResult();
    }

    public static HRMServiceResult success(Object returnData) {
        HRMServiceResult result = new HRMServiceResult();
        result.setReturnData(returnData);
        return result;
    }

    public static HRMServiceResult fail(String message) {
        HRMServiceResult result = new HRMServiceResult();
        result.success = false;
        result.message = message;
        return result;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public Object getReturnData() {
        return returnData;
    }

    public void setReturnData(Object returnData) {
        this.returnData = returnData;
    }
}
