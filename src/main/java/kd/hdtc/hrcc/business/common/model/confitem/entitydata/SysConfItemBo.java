package kd.hdtc.hrcc.business.common.model.confitem.entitydata;

import java.util.Set;

/**
 * The ids of the base data of an entity that is not a config item, referred to by exported rows.
 */
public class SysConfItemBo {
    private String confItemEntityNumber;
    private Set<Object> idValSet;

    public SysConfItemBo() {
    }

    public SysConfItemBo(String confItemEntityNumber, Set<Object> idValSet) {
        this.confItemEntityNumber = confItemEntityNumber;
        this.idValSet = idValSet;
    }

    public String getConfItemEntityNumber() {
        return confItemEntityNumber;
    }

    public void setConfItemEntityNumber(String confItemEntityNumber) {
        this.confItemEntityNumber = confItemEntityNumber;
    }

    public Set<Object> getIdValSet() {
        return idValSet;
    }

    public void setIdValSet(Set<Object> idValSet) {
        this.idValSet = idValSet;
    }
}
