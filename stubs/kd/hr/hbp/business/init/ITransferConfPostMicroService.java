/*
 * Stand-in for the HR platform's post-processing service of batch-import rows.
 */
package kd.hr.hbp.business.init;

import java.util.List;
import java.util.Map;

import kd.hr.hbp.business.init.model.transfer.RowDataBean;
import kd.hr.hbp.common.mservice.HRMServiceResult;

public interface ITransferConfPostMicroService {
    HRMServiceResult specialFieldPackaging(String entityNumber, List<RowDataBean> rowDataBeanList,
        Map<String, String> fieldRelBaseEntityMap);

    HRMServiceResult validationConversionData(String entityNumber, List<RowDataBean> rowDataBeanList,
        Map<String, List<RowDataBean>> relEntityRowDataListMap, Map<String, String> fieldRelBaseEntityMap);
}
