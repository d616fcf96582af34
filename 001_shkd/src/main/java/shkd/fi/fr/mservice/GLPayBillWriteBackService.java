package shkd.fi.fr.mservice;

import java.util.List;
import java.util.Map;

/**
 * 下游付款单业务数据进行总账回写
 * 
 *
 */
public interface GLPayBillWriteBackService {

	/**
	 * 下游付款单业务数据进行总账回写
	 *
	 * @param paramList
	 * @return java.lang.String
	 */
	String writeBackPayPlan(List<Map<String, Object>> paramList);

	/**
	 * 
	 * 下游付款单业务数据按工资发放进行总账回写
	 *
	 * @param paramMap
	 * @return java.lang.String
	 */
	String writeBackPayPlanByAgentPay(Map<String, Object> paramMap);
	
	/**
	 * 
	 * 下游付款单数据校验
	 *
	 * @param paramList
	 * @return java.lang.String
	 */
	String checkPayBill(List<Map<String, Object>> paramList);

	/**
	 * 
	 * 下游付款单按工资发放进行数据校验
	 *
	 * @param paramMap
	 * @return java.lang.String
	 */
	String checkAgentPayBill(Map<String, Object> paramMap);
}
