package kd.hdtc.hrcc.business.common.model.confitem.entitydata;

/**
 * A field name and its value; a multi-language value is a list of FieldBo(language, text).
 */
public class FieldBo {
    private String fieldName;
    private Object fieldValue;

    public FieldBo() {
    }

    public FieldBo(String fieldName, Object fieldValue) {
        this.fieldName = fieldName;
        this.fieldValue = fieldValue;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public Object getFieldValue() {
        return fieldValue;
    }

    public void setFieldValue(Object fieldValue) {
        this.fieldValue = fieldValue;
    }
}
