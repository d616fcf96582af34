/*
 * Handles the batchnoticeclaim operation on bei_transdetail_cas. It selects unclaimed details and
 * groups them by company. It then matches each detail's counterparty name (oppunit) to
 * bd_bizpartner records whose claim entries map a company to users. Matched details of each
 * company go through the pushandsave operation. Afterwards, the matched user ids are sent as claim
 * notices through RecClaimHelper, and each match is also written to a static app cache keyed by
 * detail id. The steps run in order: queryTransDetData, queryBizPartnerData with every collected
 * name, then push and noticeMessage per company.
 */
package shkd.tmc.bei.plugin.operate;

import com.alibaba.druid.support.json.JSONUtils;
import com.alibaba.nacos.common.utils.CollectionUtils;
import com.alibaba.nacos.common.utils.MapUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.tmc.bei.business.helper.RecClaimHelper;
import kd.tmc.fbp.common.helper.TmcAppCache;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;

import shkd.tmc.bei.model.PersonMappingInfo;
import shkd.tmc.bei.plugin.form.IntelrecOpPlugin;

/**
 * 被动付款入账中心单据自定义操作插件
 */
public class IntelpayOpPlugin  extends AbstractOperationServicePlugIn {

    /**
     * 认领通知用户缓存
     */
    private static IAppCache cache = TmcAppCache.get("cas", "intelrec", "claim");
    private static final Log logger = LogFactory.getLog(IntelrecOpPlugin.class);


    /**
     * Runs inside the operation's transaction; only the batchnoticeclaim key triggers any work.
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        String operateKey = e.getOperationKey();
        if ("batchnoticeclaim".equals(operateKey)) {
            batchNoticeClaim();
        }
    }

    /**
     * 本方法为 被动付款入账中心单据点击【批量通知认领】调用
     */
    private void batchNoticeClaim() {

        // 1. 查询被动付款入账中心明细，条件：入账状态-0[未入账单据]、认领通知单-空、匹配规则-空
        Map<Long, List<PersonMappingInfo>> transDetMap = queryTransDetData();
        // With no qualifying details there is nothing to match, so the operation ends after
        // logging.
        if (MapUtil.isEmpty(transDetMap)) {
            logger.info("被动付款入账中心无满足条件数据需要自动认领处理！");
            return;
        }

        // 2. 查询 公司-认领与人员映射关系
        // 2.1 将明细按公司和对应户名进行分类放到Map中，同时设置用于数据通知请求的明细ids和对应的对应户名；(供后续使用)
        Map<Long, Set<Long>> tranMap = new HashMap<>();

        // Detail id to counterparty name, across all companies, used to look up each detail's name
        // in the loop below.
        Map<Long, String> transAndOppMap = new HashMap<>();

        // Union of the names of every company, so the partner query runs once with all of them.
        Set<String> oppUnitNames = new HashSet<>();

        // Only companies with at least one counterparty name get an entry; the others are skipped
        // in the loop.
        Map<Long, Set<String>> comMap = new HashMap<>();
        for (Long companyid : transDetMap.keySet()) {
            List<PersonMappingInfo> personMappingInfos = transDetMap.get(companyid);

            // 当前公司下的明细ids
            Set<Long> detailIds = personMappingInfos.stream().map(PersonMappingInfo::getTransDetailId).collect(Collectors.toSet());
            // 以公司维度为key，进行记录
            tranMap.put(companyid, detailIds);

            // 商务伙伴查询需要的依赖数据
            Set<String> oppUnits = personMappingInfos.stream().map(PersonMappingInfo::getOppunit).collect(Collectors.toSet());
            // 用于查询过滤
            oppUnitNames.addAll(oppUnits);
            // 用于 明细数据遍历筛选
            if (CollectionUtils.isNotEmpty(oppUnits)) {
                comMap.put(companyid, oppUnits);
            }


            // If the same detail id occurs twice, the later oppunit is kept.
            Map<Long, String> detailOppUnits = personMappingInfos.stream().collect(Collectors.toMap(PersonMappingInfo::getTransDetailId, info1 -> info1.getOppunit(), (v1, v2) -> v2));
            transAndOppMap.putAll(detailOppUnits);
        }

        Map<String, Map<Long, PersonMappingInfo>> bizPartnerMap = queryBizPartnerData(oppUnitNames);
        // Without any matching partner, no detail can be matched, so nothing is pushed or
        // notified.
        if (MapUtil.isEmpty(bizPartnerMap)) {
            logger.info("未查询到配置【认领与人员映射关系】的商务伙伴，请配置！");
            return;
        }

        // 3. 主要逻辑：遍历明细数据进行通知
        for (Long companyid : transDetMap.keySet()) {

            // Companies absent from comMap are skipped with a log line.
            if (CollectionUtils.isEmpty(comMap.get(companyid))) {
                logger.info("公司【{}】下的商务伙伴为空！",companyid);
                continue;
            }

            // 1. 当前公司[被动付款单据id]集合
            Set<Long> transDetIds = tranMap.get(companyid);

            // Detail ids matched to users; these are the only ones passed to pushandsave.
            Set<Long> trdIds = new HashSet<>();
            // 用于存放数据和通知被动付款单据通知的用户
            Map<String, String> ruleNotice = new HashMap<>();


            // 2遍历当前公司，所有[被动付款单据id]
            for (Long transDetailId : transDetIds) {

                // 2.1 获取当前明细对应的对方户名，通过对方户名判断是否需要进行通知
                String oppUnitName = transAndOppMap.get(transDetailId);
                // Details with an empty counterparty name cannot be matched and are skipped.
                if (StringUtils.isEmpty(oppUnitName)) {
                    logger.info("被动付款入账中心【{}】的对方户名为空！",transDetailId);
                    continue;
                }

                // 2.2 获取对方户名，所对应的【人员ids】计划进行通知
                Map<String, Object> data = new HashMap<>(16);

                // 根据 对方户名，进行商务伙伴-认领与人员映射关系中找寻用户。
                if (bizPartnerMap.containsKey(oppUnitName)) {

                    // The match needs both the partner name and the detail's company. Detail 1001
                    // of company 10 with oppunit X matches only if bizPartnerMap has X with an
                    // entry for 10; that entry's user ids and names become the JSON for 1001. An
                    // entry only for company 20 falls through to the no-match log.
                    Map<Long, PersonMappingInfo> mappingInfoMap = bizPartnerMap.get(oppUnitName);
                    // company
                    if (mappingInfoMap.containsKey(companyid)) {

                        PersonMappingInfo personMappingInfo = mappingInfoMap.get(companyid);

                        data.put("userids",personMappingInfo.getUserIds());
                        data.put("usernames",personMappingInfo.getUserNames());

                        // The JSON holds only userids and usernames; noticeMessage later reads
                        // userids from it.
                        String jsonString = SerializationUtils.toJsonString(data);

                        // 存入Map集合，用于后续通知中使用
                        ruleNotice.put(String.valueOf(transDetailId), jsonString);

                        // 用于生包下游通知
                        trdIds.add(transDetailId);

                        // 用于追溯
                        cache.put(String.valueOf(transDetailId), jsonString);

                        logger.info("公司【{}】下对方户名(商务伙伴)为【{}】通知认领的人为：【{}】", companyid, oppUnitName, jsonString);

                        // Skips the no-match log for a matched detail.
                        continue;
                    }
                }

                logger.info("公司【{}】下对方户名(商务伙伴)为【{}】未匹配到通知认领的人",companyid,oppUnitName);


            }


            if (CollectionUtils.isNotEmpty(trdIds)) {

                // Pushes and saves the matched details of this company in one operation, and the
                // result is then inspected.
                OperationResult result = TmcOperateServiceHelper.execOperateWithoutThrow("pushandsave", "bei_transdetail_cas",
                        trdIds.toArray(), OperateOption.create());
                logger.info("bei_transdetail_cas->pushandsave共执行数据【{}】,成功数据【{}】,失败信息：",trdIds,result.getSuccessPkIds(),result.getAllErrorOrValidateInfo());
                // On failure the errors are logged and the whole method returns, so later
                // companies are not processed and this company gets no notices.
                if (!result.isSuccess()) {
                    logger.info("批量自动认领保存失败:{}", result.getMessage());
                    for (OperateErrorInfo info : result.getAllErrorInfo()) {
                        logger.info(info.getMessage());
                    }
                    return;
                }
                List<Object> successPkIdList = result.getSuccessPkIds();

                StringBuilder pkIdBuilder = new StringBuilder();

                // Success ids are turned into strings so they line up with the ruleNotice keys,
                // which were built with String.valueOf on the detail id.
                for (Object obj : successPkIdList) {
                    String pkId = String.valueOf(obj);
                    pkIdBuilder.append(pkId).append(",");

                    if (!ruleNotice.containsKey(pkId)) {
                        // 删除搜集好的 明细id
                        ruleNotice.remove(pkId);
                    }
                }

                // Notices are sent only when the push reported successes and ruleNotice still
                // holds entries.
                if (!CollectionUtils.isEmpty(successPkIdList) && !MapUtil.isEmpty(ruleNotice)) {
                    // 生包方法 下游接受前调用生包，发送数据通知
                    noticeMessage(ruleNotice);
                }
            }


        }


    }

    /**
     * 查询被动付款入账中心[明细]数据
     * 条件：入账状态-0[未入账单据]、认领通知单-空、匹配规则-空
     * @return
     */
    private Map<Long, List<PersonMappingInfo>> queryTransDetData() {
        // The filters select details with an empty rule name, no claim-notice bill number, receipt
        // status 0, a debit amount above zero and a non-empty counterparty name.
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("rulename", "=", ""));
        filters.add(new QFilter("claimnoticebillno", "=", ""));
        //入账状态：未入账
        filters.add(new QFilter("receredtype", "=", "0"));
        // 借方金额>0 且 对方户名 不为空
        filters.add(new QFilter("debitamount",">",BigDecimal.ZERO));
        filters.add(new QFilter("oppunit","<>",""));

        // The query is named after this class, and an empty order string is passed, so no order is
        // requested.
        DataSet transDetails = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bei_transdetail_cas", "id,company.id as companyid,oppunit,rulename,claimnoticebillno,receredtype,creditamount", filters.toArray(new QFilter[]{}), "");

        // 查询结果集数量
        int num = 0;

        Map<Long,List<PersonMappingInfo>> transDetMap = new HashMap<>();

        while (transDetails.hasNext()) {

            num++;

            Row next = transDetails.next();
            //  id,companyid,oppunit,rulename,claimnoticebillno,receredtype,creditamount
            Long id = next.getLong("id");
            Long companyId = next.getLong("companyid");
            String oppunit = next.getString("oppunit");

            PersonMappingInfo info = new PersonMappingInfo();
            // Each info carries the company, the detail id and the counterparty name for the
            // grouping and lookups in batchNoticeClaim.
            info.setTransDetail(companyId,id,oppunit);

            // Groups the details by company id, creating the list on the first detail of each
            // company.
            if (transDetMap.containsKey(companyId)) {
                List<PersonMappingInfo> personMappingInfos = transDetMap.get(companyId);

                personMappingInfos.add(info);
            } else {
                List<PersonMappingInfo> list = new ArrayList<>();
                list.add(info);
                transDetMap.put(companyId,list);
            }

        }
        // The DataSet is closed after the loop has read every row.
        transDetails.close();

        logger.info("查询被动付款入账中心数据，条件：入账状态-0、认领通知单-空、匹配规则-空、对应户名不为空，查询结果为【{}】条数据",num);

        return transDetMap;

    }

    /**
     * 查询商务伙伴 明细映射关系
     * 此查询方法，主要用于过滤 可以直接通知的对方户名 和 对应用户信息。
     * @param oppUnitNames 对方户名集合
     */
    private Map<String, Map<Long, PersonMappingInfo>> queryBizPartnerData(Set<String> oppUnitNames) {

        // The entry fields flatten the claim entries, so a partner with three entries yields three
        // rows, one for each organisation and user pair.
        List<String> selecctFields = new ArrayList<>();
        selecctFields.add("id");
        selecctFields.add("name");
        selecctFields.add("shkd_claentryentity.shkd_org.id as orgid");
        selecctFields.add("shkd_claentryentity.shkd_org.name as orgname");
        selecctFields.add("shkd_claentryentity.shkd_user.id as userid");
        selecctFields.add("shkd_claentryentity.shkd_user.name as username");




        List<QFilter> filters = new ArrayList<>();
        // Limits the query to partners named in the details and with status C.
        filters.add(new QFilter("name", "in", oppUnitNames));
		filters.add(new QFilter("status","=","C"));

        logger.info("查询商务伙伴的查询条件为，name in [{}]", JSONUtils.toJSONString(oppUnitNames));

        DataSet partnerData = QueryServiceHelper.queryDataSet(this.getClass().getName(),"bd_bizpartner",String.join(",",selecctFields),
                filters.toArray(new QFilter[]{}), "");

        Map<String, Map<Long, PersonMappingInfo>> result = new HashMap<>();

        int num = 0;
        while (partnerData.hasNext()) {

            num++;

            Row next = partnerData.next();
            // id,name,orgid,orgname,userid,username
            Long orgId = next.getLong("orgid");
            String orgName = next.getString("orgname");
            Long userId = next.getLong("userid");
            String userName = next.getString("username");

            // Rows whose organisation or user id is 0 carry no usable mapping and are skipped.
            if ((orgId != null && orgId == 0) || (userId != null && userId == 0)) {
                continue;
            }

            String partName = next.getString("name");
            logger.info("商务伙伴名称：{},公司：{}，用户：{}",partName,orgName,userName);

            // Builds partner name, then organisation id, then PersonMappingInfo. A repeated
            // organisation for the same partner reuses the existing info and calls setUser on it
            // again. Partners that share a name merge into one entry.
            if (result.containsKey(partName)) {
                Map<Long, PersonMappingInfo> perMap = result.get(partName);
                if (perMap.containsKey(orgId)) {
                    PersonMappingInfo perMappInfo = perMap.get(orgId);
                    perMappInfo.setUser(userId,userName);
                } else {
                    PersonMappingInfo info = new PersonMappingInfo();
                    info.setUser(userId,userName);
                    perMap.put(orgId,info);
                }
            } else {
                Map<Long, PersonMappingInfo> perMap = new HashMap<>();
                result.put(partName, perMap);

                PersonMappingInfo info = new PersonMappingInfo();
                info.setUser(userId,userName);
                perMap.put(orgId,info);
            }

        }
        // Closed after all rows are read, before the map is returned.
        partnerData.close();
        logger.info("根据查询条件，共查询到商务伙伴数据：{} 条",num);

        return result;
    }

    /**
     * 本方法实现通知消息的发送
     * @param ruleNotice 明细对应的通知用户数据信息。<明细id,描述信息>
     */
    private void noticeMessage(Map<String, String> ruleNotice) {
        // 调用消息通知推送服务,找到对应明细信息
        Map<Object, Map<String, List<Object>>> claimTypeMap = new HashMap<>();

        // Each value is the JSON from batchNoticeClaim. Since that JSON only holds userids and
        // usernames, the usergroupids, orgids and roleids lookups get null from the map. The
        // result is keyed by the detail id string and passed to RecClaimHelper with the notice
        // type.
        Set<Map.Entry<String, String>> ruleNoticeSet = ruleNotice.entrySet();
        for (Map.Entry<String, String> rule : ruleNoticeSet) {
            // 从描述中提取集合
            Map<String,Object> map = (Map) SerializationUtils.fromJsonString(rule.getValue(), Map.class);
            // 解析出userids 封装为消息通知格式传入
            Map<String, List<Object>> typeValue = new HashMap<>();
            typeValue.put("usergroupids", (List) map.get("usergroupids"));
            typeValue.put("orgids", (List) map.get("orgids"));
            typeValue.put("roleids", (List) map.get("roleids"));
            typeValue.put("userids", (List) map.get("userids"));
            claimTypeMap.put(rule.getKey(), typeValue);
        }
        // 发送认领通知消息
        RecClaimHelper.sendClaimNoticeMessage(claimTypeMap, "notice");
    }

}
