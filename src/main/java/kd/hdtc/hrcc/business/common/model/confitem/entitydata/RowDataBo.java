package kd.hdtc.hrcc.business.common.model.confitem.entitydata;

import java.util.ArrayList;
import java.util.List;

/**
 * One row of a packet: its id, its boid for an entity with history, and its fields.
 */
public class RowDataBo {
    private Object pkId;
    private Object boId;
    private List<FieldBo> fieldBoList = new ArrayList<>(16);

    public RowDataBo() {
    }

    public Object getPkId() {
        return pkId;
    }

    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }

    public Object getBoId() {
        return boId;
    }

    public void setBoId(Object boId) {
        this.boId = boId;
    }

    public List<FieldBo> getFieldBoList() {
        return fieldBoList;
    }

    public void setFieldBoList(List<FieldBo> fieldBoList) {
        this.fieldBoList = fieldBoList;
    }
}
