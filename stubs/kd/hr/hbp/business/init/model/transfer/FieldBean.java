/*
 * Stand-in for the HR platform's batch-import field: name, type, value and custom value (the
 * key-field values of the data a reference field points at). An entry field's value holds its
 * rows.
 */
package kd.hr.hbp.business.init.model.transfer;

public class FieldBean {
    private String fieldName;
    private String fieldType;
    private Object fieldValue;
    private Object customValue;

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldType() {
        return fieldType;
    }

    public void setFieldType(String fieldType) {
        this.fieldType = fieldType;
    }

    public Object getFieldValue() {
        return fieldValue;
    }

    public void setFieldValue(Object fieldValue) {
        this.fieldValue = fieldValue;
    }

    public Object getCustomValue() {
        return customValue;
    }

    public void setCustomValue(Object customValue) {
        this.customValue = customValue;
    }
}
