/*
 * Checks write-back and check requests from downstream payment bills, then hands them to
 * general-ledger write-back or check helpers. The list-based methods read sourceentity, sourcepk,
 * sourceentrypk and operate from each map, and accept only the salary-grant entity key. The
 * agent-pay methods read an info array and operate from one map, and require info[0] to have a
 * non-empty entry collection. When input passes, operate picks the helper: save, submit and delete
 * go to the when-save writers, other operations go to the task writers, and only save and submit
 * run the checks. Parsed values live in instance fields that each call overwrites.
 */
package shkd.fi.fr.mservice;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.fi.fr.business.helper.OperationResultHelper;

import shkd.fi.fr.business.writeback.GLPayBillCheck;
import shkd.fi.fr.business.writeback.GLPayBillCheckByAgentPay;
import shkd.fi.fr.business.writeback.GLPayBillWriteBackByAgentPayTask;
import shkd.fi.fr.business.writeback.GLPayBillWriteBackByAgentPayWhenSave;
import shkd.fi.fr.business.writeback.GLPayBillWriteBackTask;
import shkd.fi.fr.business.writeback.GLPayBillWriteBackWhenSave;

/**
 * 
 * 总账付款单回写服务
 * 
 *
 */
public class GLPayBillWriteBackServiceImpl implements GLPayBillWriteBackService {
	private static final Log log = LogFactory.getLog(GLPayBillWriteBackServiceImpl.class);

	/**
	 * Scratch state filled by every call. After a list loop these hold the last row's values, and
	 * the dispatch and log lines that follow read them from here.
	 */
	private String sourceEntity = null;
	private Long sourceId = 0L;
	private Long sourceEntryId = 0L;
	private String operate = null;
	private Object[] info = null;
	/**
	 * Holds the same key as AppflgConstant.ENTRY_SHKD_ER_SALARYGRANT. It is compared
	 * case-insensitively against sourceentity and used as the entity key of failed agent-pay
	 * results.
	 */
	private String ENTRY_SHKD_ER_SALARYGRANT = "shkd_er_salarygrant";
	
	/**
	 * 
	 * 下游付款单业务数据进行总账回写
	 * 
	 * 保存、提交、删除时执行保存反写，其余操作执行反写任务；保存校验、提交校验时不执行操作
	 *
	 * @param paramList
	 * @return java.lang.String
	 */
	@Override
	public String writeBackPayPlan(List<Map<String, Object>> paramList) {

		// Stays null when a validate operation ends the loop early.
		String opResult = null;
		
		// A null or empty list is not turned into a result; it is thrown as KDException with code
		// fi.fr.GLPayBillWriteBack_0.
		if(paramList == null || paramList.size() == 0) {
			log.error(GLPayBillWriteBackServiceImpl.class + ".writeBackPayPlan() exception, paramList = " + paramList);
			//接口入参为空时抛出异常
			ErrorCode code = new ErrorCode("fi.fr.GLPayBillWriteBack_0", ResManager.loadKDString(
				"接口入参异常",
				    "GLPayBillWriteBackServiceImpl_0", "shkd-fi-fr-mservice", new Object[0]));
		    throw new KDException(code, ResManager.loadKDString(
				"下游单据反写总账付款单异常",
				    "GLPayBillWriteBackServiceImpl_1", "shkd-fi-fr-mservice", new Object[0]));
		}
		
		//判断参数是否正确
		boolean validateResult = true;
		// Starts with the class simple name; each row that fails a check appends its own problems
		// to it.
		StringBuilder sb = new StringBuilder(GLPayBillWriteBackServiceImpl.class.getSimpleName());
		for(int i = 0, len = paramList.size(); i < len; i++) {
			// Collects one row's problems, so only rows with at least one failed check are written
			// to sb.
			StringBuilder tempSb = new StringBuilder();
			Map<String, Object> paramMap = paramList.get(i);
			sourceEntity = (String)paramMap.get("sourceentity");
	        // sourcepk and sourceentrypk must be Long values, because any other boxed type fails
	        // these casts with ClassCastException.
	        sourceId = (Long)paramMap.get("sourcepk");
			sourceEntryId = (Long)paramMap.get("sourceentrypk");
			operate = (String)paramMap.get("operate");
			//判断源单标识是否为空或者是正确的
			if(StringUtils.isEmpty(sourceEntity)) {
				tempSb.append(" sourceEntity = ").append(sourceEntity).append(';');
				validateResult = false;
			} else if (!ENTRY_SHKD_ER_SALARYGRANT.equalsIgnoreCase(sourceEntity)) {
				tempSb.append(" the value of paramter sourceEntity is wrong, sourceEntity = ").append(sourceEntity).append(';');
				validateResult = false;
			}
			
			// The first row whose operate is saveValidate or submitValidate returns null at once,
			// and later rows are not examined. For example, rows [save, saveValidate] stop at
			// index 1.
			if ("saveValidate".equals(operate) || "submitValidate".equals(operate)) {
				return opResult;// 校验时不执行操作
			}
			//判断源单ID是否为空或者0
			if(sourceId == null || sourceId == 0) {
				tempSb.append(" sourceId = 0;");
				validateResult = false;
			}
			
			//判断源单分录行ID是否为空或者0
			if(sourceEntryId == null || sourceEntryId == 0) {
				tempSb.append(" sourceEntryId = 0;");
				validateResult = false;
			}
			
			//判断下游单据操作参数是否为空
			if(StringUtils.isEmpty(operate)) {
				tempSb.append(" operate = ").append(operate).append(';');
				validateResult = false;
			}
			
			// Example: if row 1 has sourcepk 0, sb becomes
			// "GLPayBillWriteBackServiceImplentryRowIndex: 1; sourceId = 0;".
			if(tempSb.length() > 0) {
				sb.append("entryRowIndex: ").append(i).append(';').append(tempSb);
			}
		}
		
		// Every row must pass before any write-back runs; a single bad row sends the whole list to
		// the error branch.
		if(validateResult) {
			// operate here is the value from the last row in the list. save, submit and delete go
			// to GLPayBillWriteBackWhenSave, and any other operation goes to
			// GLPayBillWriteBackTask; both receive the full list.
			if(!"save".equals(operate) && !"submit".equals(operate) && !"delete".equals(operate)){
				 log.info("开始执行operate反写 源单ID:" + sourceId +"源单分录ID:" + sourceEntryId + "操作" + operate);
				GLPayBillWriteBackTask writeBackTask = new GLPayBillWriteBackTask(paramList);
				opResult = writeBackTask.writeBack();
			} else {
				log.info("开始执行operate反写 源单ID:" + sourceId +"源单分录ID:" + sourceEntryId + "操作" + operate);
				GLPayBillWriteBackWhenSave writeBackWhenSave = new GLPayBillWriteBackWhenSave(paramList);
				opResult = writeBackWhenSave.writeBack();
			}
			
		} else {
			//拼接日志
			log.error(sb.toString());
			// Invalid input does not throw here; the caller receives a localized error message as
			// the result string.
			opResult = ResManager.loadKDString("接口入参解析异常", "GLPayBillWriteBackTask_0", "fi-fr-business", new Object[0]);
		}

		return opResult;
	}

	/**
	 * 
	 * 下游付款单业务数据按工资发放进行总账回写
	 * 
	 * 保存、提交、删除时执行保存反写，其余操作执行反写任务
	 *
	 * @param param
	 * @return java.lang.String
	 */
	@Override
	public String writeBackPayPlanByAgentPay(Map<String, Object> param) {
		
		// Stays null only if the chosen helper returns null, because the failure branch always
		// builds a result.
		OperationResult opResult = null;
		log.info("下游反写");
		if(CollectionUtils.isEmpty(param)) {
			log.error(GLPayBillWriteBackServiceImpl.class + ".writeBackPayPlanByAgentPay() exception, param = " + param);
			//接口入参为空时抛出异常
			ErrorCode code = new ErrorCode("fi.fr.GLAgentPayBillWriteBack_0", ResManager.loadKDString(
				"接口入参异常",
				    "GLPayBillWriteBackServiceImpl_0", "shkd-fi-fr-mservice", new Object[0]));
		    throw new KDException(code, ResManager.loadKDString(
				"下游单据反写总账付款单异常",
				    "GLPayBillWriteBackServiceImpl_1", "shkd-fi-fr-mservice", new Object[0]));
		}
		
	    //判断参数是否正确
	    boolean validateResult = true;
		// sb1 records problems with info or operate, and sb2 records an empty entry collection.
		StringBuilder sb1 = new StringBuilder(GLPayBillWriteBackServiceImpl.class.getSimpleName());
		StringBuilder sb2 = new StringBuilder(GLPayBillWriteBackServiceImpl.class.getSimpleName());
		
		// 获取info参数
		info = (Object[])param.get("info");
		// 获取下游单据操作参数
		operate = (String)param.get("operate");
		
		// An empty info array fails validation. operate is checked only when info is non-empty, so
		// at most one problem goes into sb1.
		if(CollectionUtils.isEmpty(Arrays.asList(info))) {
			sb1.append(" info = ").append(Arrays.toString(info)).append(';');
			validateResult = false;
		} else if(StringUtils.isEmpty(operate)) {
			sb1.append(" operate = ").append(operate).append(';');
			validateResult = false;
		}
		
		if(!validateResult) {
			//拼接日志
			log.error(sb1.toString());
		} else {
			// Only the first element of info is read, and it must be a DynamicObject that has an
			// entry collection.
			DynamicObject infoDyo = (DynamicObject)info[0];
			DynamicObjectCollection entry = infoDyo.getDynamicObjectCollection("entry");		
			if(CollectionUtils.isEmpty(entry)) {
				sb2.append("entry = ").append(entry).append(';');
				validateResult = false;
			}
		}
		
		//判断参数完整性
		if(!validateResult) {
			//拼接日志
			log.error(sb2.toString());
			// Failed validation becomes a failed OperationResult under the salary-grant entity
			// key, so the caller still gets JSON back instead of an exception.
			opResult = OperationResultHelper.buildFailedOpResult(ENTRY_SHKD_ER_SALARYGRANT, "fi.fr.GLPayBillWriteBackByAgentPayWhenSave_0", ResManager.loadResFormat("接口入参解析异常", "GLPayBillWriteBackTask_0", "fi-fr-business", new Object[0]));
		} else {
			//非保存、提交、删除操作执行反写任务
			if(!"save".equals(operate) && !"submit".equals(operate) && !"delete".equals(operate)){
				 // Operations other than save, submit and delete go to the task writer, which
				 // receives the whole parameter map.
				 log.info("开始执行operate反写 源单ID:" + sourceId +"源单分录ID:" + sourceEntryId + "操作" + operate);
				GLPayBillWriteBackByAgentPayTask writeBackByAgentPayTask = new GLPayBillWriteBackByAgentPayTask(param);
				opResult = writeBackByAgentPayTask.writeBackPayPlan();
			//保存、提交、删除时执行保存反写
			} else {
				log.info("开始执行operate反写 源单ID:" + sourceId +"源单分录ID:" + sourceEntryId + "操作" + operate);
				GLPayBillWriteBackByAgentPayWhenSave writeBackByAgentPayWhenSave = new GLPayBillWriteBackByAgentPayWhenSave(param);
				opResult = writeBackByAgentPayWhenSave.writeBack();
			}
		}
		log.info("执行operate反写结束: " + opResult);
		// The OperationResult is serialized to a JSON string for the caller, and a null result
		// stays null.
		return opResult == null ? null : SerializationUtils.toJsonString(opResult);
	}

	/**
	 * 
	 * 下游付款单数据校验，保存、提交时执行check()
	 *
	 * @param paramList
	 * @return java.lang.String
	 */
	@Override
	public String checkPayBill(List<Map<String, Object>> paramList) {
		
		// Stays null unless every row is valid and operate is save or submit.
		String opResult = null;
		
		// An empty list throws KDException with code fi.fr.checkPayBill_0.
		if(paramList.size() == 0) {
			log.error(GLPayBillWriteBackServiceImpl.class + ".checkPayBill() exception, paramMap = " + paramList);
			ErrorCode code = new ErrorCode("fi.fr.checkPayBill_0", ResManager.loadKDString(
				"接口入参异常",
				    "GLPayBillWriteBackServiceImpl_0", "shkd-fi-fr-mservice", new Object[0]));
		    throw new KDException(code, ResManager.loadKDString(
				"下游单据校验数据异常",
				    "GLPayBillWriteBackServiceImpl_2", "shkd-fi-fr-mservice", new Object[0]));
		}
		
		//判断参数是否正确
		boolean validateResult = true;
		StringBuilder sb = new StringBuilder(GLPayBillWriteBackServiceImpl.class.getSimpleName());
		for(int i = 0, len = paramList.size(); i < len; i++) {
			StringBuilder tempSb = new StringBuilder();
			Map<String, Object> paramMap = paramList.get(i);
			sourceEntity = (String)paramMap.get("sourceentity");
	        sourceId = (Long)paramMap.get("sourcepk");
			sourceEntryId = (Long)paramMap.get("sourceentrypk");
			operate = (String)paramMap.get("operate");
			//判断源单标识是否为空或者是正确的
			if(StringUtils.isEmpty(sourceEntity)) {
				tempSb.append(" sourceEntity = ").append(sourceEntity).append(';');
				validateResult = false;
			} else if (!ENTRY_SHKD_ER_SALARYGRANT.equalsIgnoreCase(sourceEntity)) {
				tempSb.append(" the value of paramter sourceEntity is wrong, sourceEntity = ").append(sourceEntity).append(';');
				validateResult = false;
			}
			
			
			//判断源单ID是否为空或者0
			if(sourceId == null || sourceId == 0) {
				tempSb.append(" sourceId = 0;");
				validateResult = false;
			}
			
			//判断源单分录行ID是否为空或者0
			if(sourceEntryId == null || sourceEntryId == 0) {
				tempSb.append(" sourceEntryId = 0;");
				validateResult = false;
			}
			
			//判断下游单据操作参数是否为空
			if(StringUtils.isEmpty(operate)) {
				tempSb.append(" operate = ").append(operate).append(';');
				validateResult = false;
			}
			
			if(tempSb.length() > 0) {
				sb.append("entryRowIndex: ").append(i).append(';').append(tempSb);
			}
		}
		
		// Invalid rows are only logged here, so the caller gets null in the same way as for
		// operations that skip the check.
		if(validateResult) {
			//提交和保存时才执行校验
			if("save".equals(operate) || "submit".equals(operate)) {
				// The check runs only for save and submit, decided by the last row's operate, and
				// it receives every row.
				GLPayBillCheck checkResult = new GLPayBillCheck(paramList);
				opResult = checkResult.check();
			}
		} else {
			//拼接日志
			log.error(sb.toString());
		}

		return opResult;
	}

	/**
	 * 
	 * 下游付款单按工资发放进行数据校验，保存、提交时执行check()
	 *
	 * @param param
	 * @return java.lang.String
	 */
	@Override
	public String checkAgentPayBill(Map<String, Object> param) {
		// Returned as null when validation fails or when operate is neither save nor submit.
		String opResult = null;
			
		// An empty parameter map throws KDException with code fi.fr.checkAgentPayBill_0.
		if(param.size() == 0) {
			log.error(GLPayBillWriteBackServiceImpl.class + ".checkAgentPayBill() exception, paramMap = " + param);
			ErrorCode code = new ErrorCode("fi.fr.checkAgentPayBill_0", ResManager.loadKDString(
				"接口入参异常",
				    "GLPayBillWriteBackServiceImpl_0", "shkd-fi-fr-mservice", new Object[0]));
		    throw new KDException(code, ResManager.loadKDString(
				"下游单据校验数据异常",
				    "GLPayBillWriteBackServiceImpl_2", "shkd-fi-fr-mservice", new Object[0]));
		}
		
		//判断参数是否正确
		boolean validateResult = true;
		StringBuilder sb1 = new StringBuilder(GLPayBillWriteBackServiceImpl.class.getSimpleName());
		StringBuilder sb2 = new StringBuilder(GLPayBillWriteBackServiceImpl.class.getSimpleName());
		
		//获取info参数
		info = (Object[])param.get("info");
		//获取下游单据操作参数
		operate = (String)param.get("operate");
		
		// This uses the same info/operate validation as writeBackPayPlanByAgentPay, so both
		// methods accept and reject the same maps.
		if(CollectionUtils.isEmpty(Arrays.asList(info))) {
			sb1.append(" info = ").append(Arrays.toString(info)).append(';');
			validateResult = false;
		} else if(StringUtils.isEmpty(operate)) {
			sb1.append(" operate = ").append(operate).append(';');
			validateResult = false;
		}
		
		if(!validateResult) {
			//拼接日志
			log.error(sb1.toString());
		} else {
			DynamicObject infoDyo = (DynamicObject)info[0];
			DynamicObjectCollection entry = infoDyo.getDynamicObjectCollection("entry");		
			// An empty entry fails validation and is logged, as in writeBackPayPlanByAgentPay.
			if(CollectionUtils.isEmpty(entry)) {
				sb2.append("entry = ").append(entry).append(';');
				validateResult = false;
			}
		}
		
		//判断参数完整性
		if(!validateResult) {
			//拼接日志
			log.error(sb2.toString());
		} else {
			//提交和保存时才执行校验
			if("save".equals(operate) || "submit".equals(operate)) {
				// GLPayBillCheckByAgentPay gets the original map, not the extracted info, so it
				// reads info and entry by itself.
				GLPayBillCheckByAgentPay checkResult = new GLPayBillCheckByAgentPay(param);
				opResult = checkResult.check();
			}
		}
		
		// The check helper's string is passed through unchanged.
		return opResult;		
		
	}
}
