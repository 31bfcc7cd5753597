/*
 * Stand-in for the HR platform's batch-import row: its pk id and its fields.
 */
package kd.hr.hbp.business.init.model.transfer;

import java.util.ArrayList;
import java.util.List;

public class RowDataBean {
    private Object rowPkId;
    private List<FieldBean> fieldBeanList = new ArrayList<>(16);

    public Object getRowPkId() {
        return rowPkId;
    }

    public void setRowPkId(Object rowPkId) {
        this.rowPkId = rowPkId;
    }

    public List<FieldBean> getFieldBeanList() {
        return fieldBeanList;
    }

    public void setFieldBeanList(List<FieldBean> fieldBeanList) {
        this.fieldBeanList = fieldBeanList;
    }
}
