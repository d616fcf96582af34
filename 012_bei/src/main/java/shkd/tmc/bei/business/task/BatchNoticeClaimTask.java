/*
 * Scheduled job that finds transaction-detail records still waiting for a receipt claim and passes
 * their ids to the batch notice-claim operation of the receipt claim center. execute first calls
 * queryTransDetData, which reads the id of each bei_transdetail_cas row that passes five filters.
 * Only when at least one id comes back does it run batchnoticeclaim on bei_intelrec with those ids
 * and log whether the operation succeeded.
 */
package shkd.tmc.bei.business.task;

import com.alibaba.nacos.common.utils.CollectionUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * @Description: 收款认领中心-批量认领过滤条件按钮定时任务
 */
public class BatchNoticeClaimTask extends AbstractTask {

    private static final Log logger = LogFactory.getLog(BatchNoticeClaimTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        logger.info("BatchNoticeClaimTask调试计划执行bei_transdetail_cas中batchnoticeclaim操作代码");
        // 1.筛选数据
        List<Long> billIds = queryTransDetData();
        // An empty list skips the operation call, so a run with no matching rows only writes its
        // log lines.
        if (!CollectionUtils.isEmpty(billIds)) {
            // 2.调用收款认领中心-批量认领按钮
            OperationResult operationResult = OperationServiceHelper.executeOperate("batchnoticeclaim",
                    "bei_intelrec", billIds.toArray(), OperateOption.create());
            // Only the overall success flag of the operation result is logged.
            logger.info("调度计划执行结果：{}", operationResult.isSuccess());
        }
    }

    /**
     * 筛选待批量认领的交易明细id
     */
    private List<Long> queryTransDetData() {
        // 筛选条件: 规则名称为空 且 认领通知单号为空 且 receredtype = 0 且 贷方金额 > 0 且 对方单位 不为空
        List<QFilter> qFilterList = new ArrayList<>();
        // The five filters are passed together as one array. The empty-string comparisons select
        // rows whose rule name and claim notice number are blank, and creditamount > 0 keeps only
        // credit amounts.
        qFilterList.add(new QFilter("rulename", QCP.equals, ""));
        qFilterList.add(new QFilter("claimnoticebillno", QCP.equals, ""));
        qFilterList.add(new QFilter("receredtype", QCP.equals, "0"));
        qFilterList.add(new QFilter("creditamount", QCP.large_than, BigDecimal.ZERO));
        qFilterList.add(new QFilter("oppunit", "<>", ""));
        // 查询
        DataSet transDetDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "bei_transdetail_cas", "id", qFilterList.toArray(new QFilter[0]), "");
        // num always equals billIds.size() and is used only in the log line below.
        int num = 0;
        List<Long> billIds = new ArrayList<>();
        while (transDetDataSet.hasNext()) {
            Row detRow = transDetDataSet.next();
            billIds.add(detRow.getLong("id"));
            num++;
        }
        // The DataSet is closed once every row has been read, before logging and returning.
        transDetDataSet.close();
        logger.info("定时任务，先查询数据，查询到{}条数据，再调用收款认领中心-批量认领按钮", num);
        return billIds;
    }
}
