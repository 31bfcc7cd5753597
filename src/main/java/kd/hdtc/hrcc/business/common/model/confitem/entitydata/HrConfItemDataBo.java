package kd.hdtc.hrcc.business.common.model.confitem.entitydata;

import java.util.List;

/**
 * The ids of an entity's rows that an export depends on.
 */
public class HrConfItemDataBo {
    private String entityNumber;
    private List<Object> idList;

    public HrConfItemDataBo(String entityNumber, List<Object> idList) {
        this.entityNumber = entityNumber;
        this.idList = idList;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public List<Object> getIdList() {
        return idList;
    }
}
