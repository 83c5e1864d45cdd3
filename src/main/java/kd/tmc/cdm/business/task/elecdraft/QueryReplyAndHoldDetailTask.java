/*
 * Queries draft bills through the bank service, making one call for each bank-category group of
 * the chosen bank accounts. execute reads the query signal, optional start and end dates, and
 * JSON-encoded account ids, draft types and interface-type map from the task parameters. It then
 * loads the accounts and passes them to getAccountByBanCate for grouping. For each group it logs a
 * QueryEleDraftParamProp and calls queryDraftBill with that group's account ids and the shared
 * dates, signal, draft types, map and task id. An exception in the loop is logged and rethrown, so
 * groups not yet reached are not queried.
 */
package kd.tmc.cdm.business.task.elecdraft;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.actions.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cdm.business.ebservice.api.EBServiceFacadeFactory;
import kd.tmc.cdm.business.ebservice.api.IEBServiceFacade;
import kd.tmc.cdm.common.helper.QueryRequestRecordHelper;
import kd.tmc.cdm.common.property.QueryEleDraftParamProp;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 查询时间段内回复结果及持票信息
 *
 */

public class QueryReplyAndHoldDetailTask extends AbstractTask {
	private static final Log logger = LogFactory.getLog(QueryReplyAndHoldDetailTask.class);
	private static final String QUERY_ELE_DRAFT_BILL = "queryEleDraftBill";

	@Override
	public void execute(RequestContext context, Map<String, Object> params) throws KDException {
		logger.info("当前任务id" + this.taskId);
		String querySignal = (String) params.get("querySignal");
		// The task is recorded before any other parameter is parsed, so the record exists even
		// when the parsing below throws.
		QueryRequestRecordHelper.saveQueryTaskInfo(Long.parseLong(this.taskId), querySignal, "hand");
		// Both dates are optional and parsed as yyyy-MM-dd. A missing key leaves null, which is
		// passed to queryDraftBill as it is.
		Date startdate = null != params.get("startdate") ? DateUtils.stringToDate((String) params.get("startdate"), "yyyy-MM-dd") : null;
		Date endDate = null != params.get("enddate") ? DateUtils.stringToDate((String) params.get("enddate"), "yyyy-MM-dd") : null;
		// accountIdSet, draftTypeEnums and interfaceTypeMap must be present: calling toString on a
		// missing value throws NullPointerException, and this happens outside the try block.
		List<Long> accountIdList = SerializationUtils.fromJsonString(params.get("accountIdSet").toString(), List.class);
		List<String> draftTypeList = SerializationUtils.fromJsonString(params.get("draftTypeEnums").toString(), List.class);
		Map<String, List<String>> interfaceTypeMap = SerializationUtils.fromJsonString(params.get("interfaceTypeMap").toString(), Map.class);
		logger.info("EBServiceFacadeImpl.queryDraftBill param = {}", draftTypeList.toString() + "_" + interfaceTypeMap.toString() + "_" + accountIdList.toString());
		try {

			DynamicObject[] objs = BusinessDataServiceHelper.load(accountIdList.toArray(), EntityMetadataCache.getDataEntityType("bd_accountbanks"));
			Map<String, List<DynamicObject>> bank_cateAndAccountBankMap = getAccountByBanCate(objs);
			// The groups are held in a HashMap, so the order in which they are queried is not
			// fixed.
			for (Map.Entry<String, List<DynamicObject>> bank_cateAndAccountBank : bank_cateAndAccountBankMap.entrySet()) {
				String key = bank_cateAndAccountBank.getKey();
				List<DynamicObject> bankAccountList = bank_cateAndAccountBank.getValue();
				QueryEleDraftParamProp queryEleDraftParamProp = new QueryEleDraftParamProp();
				queryEleDraftParamProp.setBank_cate(key);
				queryEleDraftParamProp.setQuerySignal(querySignal);
				queryEleDraftParamProp.getDraftTypeList().addAll(draftTypeList);
				queryEleDraftParamProp.getBankAccountList().addAll(bankAccountList);
				queryEleDraftParamProp.setTaskId(Long.parseLong(this.taskId));
				queryEleDraftParamProp.getInterfaceTypeMap().putAll(interfaceTypeMap);
				if (null != endDate) {
					queryEleDraftParamProp.setEndDate(endDate);
				}
				if (null != startdate) {
					queryEleDraftParamProp.setStartdate(startdate);
				}

				Long taskId = queryEleDraftParamProp.getTaskId();
				List<String> draftTypeEnums = queryEleDraftParamProp.getDraftTypeList();
				logger.info("QueryHoldByBankCateTask param is start:" + queryEleDraftParamProp.toString());
				IEBServiceFacade bankService = EBServiceFacadeFactory.getBankService();
				// Only this group's account ids are sent. In the example under
				// getAccountByBanCate, one call gets A and B and another gets C.
				List<Long> accountIdSet = bankAccountList.stream().map(e -> e.getLong("id")).collect(Collectors.toList());
				bankService.queryDraftBill(draftTypeEnums, interfaceTypeMap, accountIdSet,startdate,endDate,querySignal,taskId);
			}
		} catch (Exception ex) {
			// The same exception is rethrown after logging, so execute fails with it.
			logger.error("EBServiceFacadeImpl.queryDraftBill exception：", ex);
			throw ex;
		}
	}

	/**
	 * 账户按银行类别划分
	 *
	 * @param objs
	 * @return
	 */
	private Map<String, List<DynamicObject>> getAccountByBanCate(DynamicObject[] objs) {
		// Collects the distinct category ids of accounts whose bank has a category. Every account
		// must have a non-null bank, or the chained getDynamicObject call throws.
		Set<Long> bank_cateIdSet = Arrays.stream(objs).filter(e -> EmptyUtil.isNoEmpty(e.getDynamicObject("bank").getDynamicObject("bank_cate"))).map(e -> e.getDynamicObject("bank").getDynamicObject("bank_cate").getLong("id")).collect(Collectors.toSet());
		Map<Long, String> bankSettingTypeMap = new HashMap<>(16);
		// When no account has a category, the settings query is skipped and every account lands in
		// the "emptycatearr" group.
		if (EmptyUtil.isNoEmpty(bank_cateIdSet)) {
			DynamicObjectCollection bd_bankcgsettingSet = QueryServiceHelper.query("bd_bankcgsetting", "id,type_code", new QFilter[]{new QFilter("id", "in", bank_cateIdSet)});
			// Maps each category id to its type_code, which becomes the grouping key.
			bankSettingTypeMap = bd_bankcgsettingSet.stream().collect(Collectors.toMap(e1 -> e1.getLong("id"), e1 -> e1.getString("type_code")));
		}
		// 银行账户按银行类型进行分组
		Map<String, List<DynamicObject>> bank_cateAndAccountBankMap = new HashMap<>(16);
		// Grouping is by type_code, not by category id. For example, accounts A and B whose
		// categories map to type_code T1, and account C with no category, give {T1: [A, B],
		// emptycatearr: [C]}.
		for (DynamicObject accountBank : objs) {
			DynamicObject bank = accountBank.getDynamicObject("bank");
			DynamicObject bank_cate = bank.getDynamicObject("bank_cate");
			if (EmptyUtil.isNoEmpty(bank_cate)) {
				long bank_cateId = bank_cate.getLong("id");
				// If no setting row matched the id, typeStr is null, and those accounts are
				// grouped under a null key, which HashMap allows.
				String typeStr = bankSettingTypeMap.get(bank_cateId);
				List<DynamicObject> bankAccountList = bank_cateAndAccountBankMap.get(typeStr);
				if (EmptyUtil.isNoEmpty(bankAccountList)) {
					bankAccountList.add(accountBank);
				} else {
					List<DynamicObject> list = new ArrayList<>(16);
					list.add(accountBank);
					bank_cateAndAccountBankMap.put(typeStr, list);
				}
			} else {
				// All accounts without a category share the fixed "emptycatearr" key, and that key
				// becomes the bank category of their property object.
				List<DynamicObject> bankAccountList = bank_cateAndAccountBankMap.get("emptycatearr");
				if (EmptyUtil.isNoEmpty(bankAccountList)) {
					bankAccountList.add(accountBank);
				} else {
					List<DynamicObject> list = new ArrayList<>(16);
					list.add(accountBank);
					bank_cateAndAccountBankMap.put("emptycatearr", list);
				}
			}

		}
		return bank_cateAndAccountBankMap;
	}
}
