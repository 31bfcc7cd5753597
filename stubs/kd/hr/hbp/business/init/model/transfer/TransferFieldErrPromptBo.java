/*
 * Stand-in for the HR platform's field error of a batch-import row: the top-level row's pk id,
 * the entity, the row holding the field, the field and the message.
 */
package kd.hr.hbp.business.init.model.transfer;

public class TransferFieldErrPromptBo {
    private Object rowPkId;
    private String entityNumber;
    private Object entryRowPkId;
    private String fieldName;
    private String errMsg;

    public Object getRowPkId() {
        return rowPkId;
    }

    public void setRowPkId(Object rowPkId) {
        this.rowPkId = rowPkId;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public Object getEntryRowPkId() {
        return entryRowPkId;
    }

    public void setEntryRowPkId(Object entryRowPkId) {
        this.entryRowPkId = entryRowPkId;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public void setErrMsg(String errMsg) {
        this.errMsg = errMsg;
    }
}
