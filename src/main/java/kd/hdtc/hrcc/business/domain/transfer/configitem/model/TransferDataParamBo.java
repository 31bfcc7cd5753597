/*
 * Holds one query for rows of a config item entity. The four constructor values are fixed for the
 * life of the object. The compare operator, the value list and the target packet's id, number and
 * name are optional and are filled in by setters afterwards.
 */
package kd.hdtc.hrcc.business.domain.transfer.configitem.model;

import java.util.List;

/**
 * Which rows of a config item entity to load: fieldName compared by cp ("in" takes
 * fieldValueList, any other compare fieldValue), and the packet they are exported for.
 */
public class TransferDataParamBo {
    private final String confItemNumber;
    private final String entityNumber;
    private final String fieldName;
    private final Object fieldValue;
    /**
     * Defaults to equality, so a caller that never calls setCp compares fieldName with fieldValue.
     */
    private String cp = "=";
    /**
     * Stays null unless setFieldValueList is called, so a query switched to 'in' needs that call
     * as well.
     */
    private List<Object> fieldValueList;
    private Object dataPacketId;
    private String dataPacketNumber;
    private String dataPacketName;

    /**
     * Takes only the fixed part of the query. No argument is checked, so nulls are stored as
     * given.
     */
    public TransferDataParamBo(String confItemNumber, String entityNumber, String fieldName, Object fieldValue) {
        this.confItemNumber = confItemNumber;
        this.entityNumber = entityNumber;
        this.fieldName = fieldName;
        this.fieldValue = fieldValue;
    }

    public String getConfItemNumber() {
        return confItemNumber;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public String getFieldName() {
        return fieldName;
    }

    public Object getFieldValue() {
        return fieldValue;
    }

    public String getCp() {
        return cp;
    }

    /**
     * Replaces the '=' default with whatever string is passed, without checking it.
     */
    public void setCp(String cp) {
        this.cp = cp;
    }

    public List<Object> getFieldValueList() {
        return fieldValueList;
    }

    public void setFieldValueList(List<Object> fieldValueList) {
        this.fieldValueList = fieldValueList;
    }

    public void setDataPacketId(Object dataPacketId) {
        this.dataPacketId = dataPacketId;
    }

    public void setDataPacketNumber(String dataPacketNumber) {
        this.dataPacketNumber = dataPacketNumber;
    }

    public void setDataPacketName(String dataPacketName) {
        this.dataPacketName = dataPacketName;
    }
}
