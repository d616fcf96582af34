/*
 * Runs the batch notice-claim operation inside the operation transaction, for operation key
 * batchnoticeclaim only. It first reads every bei_transdetail_cas receipt detail that has no rule
 * name, no claim notice bill number, receredtype 0, a positive credit amount and a non-empty
 * counterparty name, grouped by company. The distinct counterparty names are then looked up in
 * audited business partners (status C), whose entry lines map each org to claiming users. For each
 * company, a detail is matched when both its counterparty and its company appear in that mapping.
 * Its users are serialized to JSON, cached under the detail id and collected. The matched ids go
 * through one pushandsave call, and on success the collected JSON drives a claim notice message.
 */
package shkd.tmc.bei.plugin.form;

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

/**
 * <B>智能收款节点【自动认领】按钮全公司批量生效插件</B>
 */
public class IntelrecOpPlugin extends AbstractOperationServicePlugIn {
    /**
     * Shared app cache keyed by detail id as a string; each value is the userids/usernames JSON
     * written in batchNoticeClaim, so a later run overwrites the entry for the same detail.
     */
    private static IAppCache cache = TmcAppCache.get("cas", "intelrec", "claim");
    private static final Log logger = LogFactory.getLog(IntelrecOpPlugin.class);

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        String operateKey = e.getOperationKey();
        // Only this key triggers the batch work; every other operation key gets just the base
        // behaviour.
        if ("batchnoticeclaim".equals(operateKey)) {
            batchNoticeClaim();
        }
    }

    /**
     * 批量通知认领
     */
    private void batchNoticeClaim() {
        //全公司查询收款入账中心没有匹配到认领通知单、入账状态-0、匹配规则为空、对方户名不为空的数据
        Map<Long, List<PersonMappingInfo>> transDetMap = queryTransDetData();
        // An empty map means no detail passed the filters, so the partner query is never made.
        if (MapUtil.isEmpty(transDetMap)) {
            logger.info("收款入账中心无满足条件数据需要自动认领处理！");
            return;
        }
        // tranMap holds detail ids per company, transAndOppMap maps each detail id to its
        // counterparty name across all companies, oppUnitNames feeds the single partner query, and
        // comMap keeps counterparty names per company.
        Map<Long, Set<Long>> tranMap = new HashMap<>();
        Map<Long, String> transAndOppMap = new HashMap<>();
        Set<String> oppUnitNames = new HashSet<>();
        Map<Long, Set<String>> comMap = new HashMap<>();
        for (Long companyid : transDetMap.keySet()) {
            List<PersonMappingInfo> personMappingInfos = transDetMap.get(companyid);
            Set<Long> detailIds = personMappingInfos.stream().map(PersonMappingInfo::getTransDetailId).collect(Collectors.toSet());
            tranMap.put(companyid, detailIds);
            Set<String> oppUnits = personMappingInfos.stream().map(PersonMappingInfo::getOppunit).collect(Collectors.toSet());
            oppUnitNames.addAll(oppUnits);
            if (CollectionUtils.isNotEmpty(oppUnits)) {
                comMap.put(companyid, oppUnits);
            }

            // If a detail id repeats, the merge function keeps the later counterparty name.
            Map<Long, String> detailOppUnits = personMappingInfos.stream().collect(Collectors.toMap(PersonMappingInfo::getTransDetailId, info1 -> info1.getOppunit(), (v1, v2) -> v2));
            transAndOppMap.putAll(detailOppUnits);
        }
        //查询业务伙伴---人员映射数据
        Map<String, Map<Long, PersonMappingInfo>> bizPartnerMap = queryBizPartnerData(oppUnitNames);
        // With no mapped partner, no company can be notified, so the whole run stops here.
        if (MapUtil.isEmpty(bizPartnerMap)) {
            logger.info("未查询到配置【认领与人员映射关系】的商务伙伴，请配置！");
            return;
        }
        for (Long companyid : transDetMap.keySet()) {
            if (CollectionUtils.isEmpty(comMap.get(companyid))) {
                logger.info("公司【{}】下的商务伙伴为空！", companyid);
                continue;
            }
            Set<Long> transDetIds = tranMap.get(companyid);
            // trdIds collects only the details that found users for this company; ruleNotice keeps
            // their JSON under the detail id string for the message step.
            Set<Long> trdIds = new HashSet<>();

            //通知单
            Map<String, String> ruleNotice = new HashMap<>();
            for (Long transDetailId : transDetIds) {
                String oppUnitName = transAndOppMap.get(transDetailId);
                if (StringUtils.isEmpty(oppUnitName)) {
                    logger.info("收款入账中心【{}】的对方户名为空！", transDetailId);
                    continue;
                }
                Map<String, Object> data = new HashMap<>(16);
                // A match needs both the counterparty name and this company. For example, partner
                // X mapped only for org 100 gives no users to a company 200 detail whose
                // counterparty is X.
                if (bizPartnerMap.containsKey(oppUnitName)) {
                    Map<Long, PersonMappingInfo> mappingInfoMap = bizPartnerMap.get(oppUnitName);
                    if (mappingInfoMap.containsKey(companyid)) {
                        PersonMappingInfo personMappingInfo = mappingInfoMap.get(companyid);
                        data.put("userids", personMappingInfo.getUserIds());
                        data.put("usernames", personMappingInfo.getUserNames());
                        String jsonString = SerializationUtils.toJsonString(data);

                        ruleNotice.put(String.valueOf(transDetailId), jsonString);
                        trdIds.add(transDetailId);
                        //缓存当前收款单号，通知的人员
                        cache.put(String.valueOf(transDetailId), jsonString);

                        logger.info("公司【{}】下对方户名(商务伙伴)为【{}】通知认领的人为：【{}】", companyid, oppUnitName, jsonString);
                    } else {
                        logger.info("公司【{}】下对方户名(商务伙伴)为【{}】未匹配到通知认领的人", companyid, oppUnitName);
                    }
                } else {
                    logger.info("公司【{}】下对方户名(商务伙伴)为【{}】未匹配到通知认领的人", companyid, oppUnitName);
                }
            }
            //执行推单+保存操作
            if (CollectionUtils.isNotEmpty(trdIds)) {
                // One pushandsave call per company covers all of its matched ids; failure is read
                // from result.isSuccess() below.
                OperationResult result = TmcOperateServiceHelper.execOperateWithoutThrow("pushandsave", "bei_transdetail_cas", trdIds.toArray(), OperateOption.create());
                logger.info("bei_transdetail_cas->pushandsave共执行数据【{}】,成功数据【{}】,失败信息：", trdIds, result.getSuccessPkIds(), result.getAllErrorOrValidateInfo());
                if (!result.isSuccess()) {
                    logger.info("批量自动认领保存失败:{}", result.getMessage());
                    for (OperateErrorInfo info : result.getAllErrorInfo()) {
                        logger.info(info.getMessage());
                    }
                    // Returning here, rather than continuing, ends the whole run. Later companies
                    // are neither saved nor notified, and cache entries already written for this
                    // company stay.
                    return;
                }
                List<Object> successPkIdList = result.getSuccessPkIds();
                StringBuilder pkIdBuilder = new StringBuilder();
                // Success ids are turned into strings so they compare with ruleNotice keys, which
                // are String.valueOf of the Long detail ids.
                for (Object obj : successPkIdList) {
                    String pkId = String.valueOf(obj);
                    pkIdBuilder.append(pkId).append(",");
                    if (!ruleNotice.containsKey(pkId)) {
                        ruleNotice.remove(pkId);
                    }
                }
                // A message is sent only when at least one id saved and some notice JSON is
                // present.
                if (!CollectionUtils.isEmpty(successPkIdList) && !MapUtil.isEmpty(ruleNotice)) {
                    noticeMessage(ruleNotice);
                }
            }
        }
    }

    /**
     * 查询收款入账中心没有匹配到认领通知单、入账状态-0、匹配规则为空、贷方金额大于0、对方户名不为空的数据
     */
    private Map<Long, List<PersonMappingInfo>> queryTransDetData() {
        // These filters are passed together as one array, so a row must satisfy all five
        // conditions to be returned.
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("rulename", "=", ""));
        filters.add(new QFilter("claimnoticebillno", "=", ""));
        filters.add(new QFilter("receredtype", "=", "0"));
        filters.add(new QFilter("creditamount", ">", BigDecimal.ZERO));
        filters.add(new QFilter("oppunit", "<>", ""));

        // company.id is aliased to companyid so the row reader can fetch it by that name; the
        // empty order string imposes no sort.
        DataSet transDetails = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bei_transdetail_cas", "id,company.id as companyid,oppunit,rulename,claimnoticebillno,receredtype,creditamount", filters.toArray(new QFilter[0]), "");
        int num = 0;
        //key -- 公司Id
        Map<Long, List<PersonMappingInfo>> transDetMap = new HashMap<>();
        // Each row becomes one PersonMappingInfo holding company, detail id and counterparty name,
        // appended to its company's list. Every list in the map therefore has at least one
        // element.
        while (transDetails.hasNext()) {
            num++;
            Row next = transDetails.next();
            Long id = next.getLong("id");
            Long companyId = next.getLong("companyid");
            String oppunit = next.getString("oppunit");
            PersonMappingInfo info = new PersonMappingInfo();
            info.setTransDetail(companyId, id, oppunit);
            if (transDetMap.containsKey(companyId)) {
                List<PersonMappingInfo> personMappingInfos = transDetMap.get(companyId);
                personMappingInfos.add(info);
            } else {
                //没有存在此公司，新增初始值key
                List<PersonMappingInfo> list = new ArrayList<>();
                list.add(info);
                transDetMap.put(companyId, list);
            }
        }
        transDetails.close();
        logger.info("查询收款入账中心数据，条件：入账状态-0、认领通知单-空、匹配规则-空、对应户名不为空，查询结果为【{}】条数据", num);
        return transDetMap;
    }

    /**
     * 查询业务伙伴---人员映射数据
     */
    private Map<String, Map<Long, PersonMappingInfo>> queryBizPartnerData(Set<String> oppUnitNames) {
        // Selecting entry fields yields one row per shkd_claentryentity line, so a partner with
        // three entry lines produces three rows carrying the same partner name.
        List<String> selecctFields = new ArrayList<>();
        selecctFields.add("id");
        selecctFields.add("name");
        selecctFields.add("shkd_claentryentity.shkd_org.id as orgid");
        selecctFields.add("shkd_claentryentity.shkd_org.name as orgname");
        selecctFields.add("shkd_claentryentity.shkd_user.id as userid");
        selecctFields.add("shkd_claentryentity.shkd_user.name as username");
        List<QFilter> filters = new ArrayList<>();
        // oppUnitNames is non-empty here, because every company contributed at least one name
        // before this query.
        filters.add(new QFilter("name", "in", oppUnitNames));
        filters.add(new QFilter("status", "=", "C"));
        logger.info("查询商务伙伴的查询条件为，name in [{}]", JSONUtils.toJSONString(oppUnitNames));
        DataSet partnerData = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_bizpartner",
                String.join(",", selecctFields), filters.toArray(new QFilter[0]), "");
        //key -- 商务伙伴名称，key -- 公司Id
        Map<String, Map<Long, PersonMappingInfo>> result = new HashMap<>();
        int num = 0;
        while (partnerData.hasNext()) {
            num++;
            Row next = partnerData.next();
            Long orgId = next.getLong("orgid");
            String orgName = next.getString("orgname");
            Long userId = next.getLong("userid");
            String userName = next.getString("username");
            // Rows whose org or user id is 0 are dropped; a null id is not caught by these checks.
            if (orgId != null && orgId.longValue() == 0) {
                continue;
            }
            if (userId != null && userId.longValue() == 0) {
                continue;
            }
            String partName = next.getString("name");
            logger.info("商务伙伴名称：{},公司：{}，用户：{}", partName, orgName, userName);
            // The result is nested as partner name → org id → PersonMappingInfo. Repeated rows for
            // the same partner and org pass their user to setUser on the same info object instead
            // of creating a new one.
            if (result.containsKey(partName)) {
                Map<Long, PersonMappingInfo> perMap = result.get(partName);
                if (perMap.containsKey(orgId)) {
                    PersonMappingInfo perMappInfo = perMap.get(orgId);
                    perMappInfo.setUser(userId, userName);
                } else {
                    PersonMappingInfo info = new PersonMappingInfo();
                    info.setUser(userId, userName);
                    perMap.put(orgId, info);
                }
            } else {
                //不存在初始值
                Map<Long, PersonMappingInfo> perMap = new HashMap<>();
                result.put(partName, perMap);
                PersonMappingInfo info = new PersonMappingInfo();
                info.setUser(userId, userName);
                perMap.put(orgId, info);
            }
        }
        partnerData.close();
        logger.info("根据查询条件，共查询到商务伙伴数据：{} 条", num);
        return result;
    }

    /**
     * 发送提醒消息
     */
    private void noticeMessage(Map<String, String> ruleNotice) {
        //key -- 收款明细Id
        Map<Object, Map<String, List<Object>>> claimTypeMap = new HashMap<>();
        // Each JSON value is parsed back into a map and split into the four recipient lists
        // RecClaimHelper receives, keyed by detail id. Keys not written by batchNoticeClaim, which
        // stores userids and usernames, come back as null.
        for (Map.Entry<String, String> rule : ruleNotice.entrySet()) {
            Map<String, Object> map = (Map) SerializationUtils.fromJsonString(rule.getValue(), Map.class);
            Map<String, List<Object>> typeValue = new HashMap<>();
            typeValue.put("usergroupids", (List) map.get("usergroupids"));
            typeValue.put("orgids", (List) map.get("orgids"));
            typeValue.put("roleids", (List) map.get("roleids"));
            typeValue.put("userids", (List) map.get("userids"));
            claimTypeMap.put(rule.getKey(), typeValue);
        }
        RecClaimHelper.sendClaimNoticeMessage(claimTypeMap, "notice");
    }

}
