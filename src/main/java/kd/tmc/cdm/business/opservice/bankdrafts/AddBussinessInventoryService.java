/*
 * Builds one bank-enterprise reconciliation bill (cdm_businessnventory) for each input record. It
 * compares bank flow rows from cdm_bankdraftdatasf7 with ledger draft bills whose ids come from
 * the QueryDraftBillIdsService business service. Flow rows for the record's org, data date and
 * currency are split into receive and pay unclaimed entries and marked with inventory status B.
 * Ledger bills for receive, plus pay when that check is on, are loaded and put into the
 * reconciliation entries. The header gets counts, totals and bank-minus-ledger differences. The
 * marked flow rows are saved, then the new bill goes through the save operation, and its id is put
 * into the operation result.
 */
package kd.tmc.cdm.business.opservice.bankdrafts;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cdm.common.property.DraftDynamicQueryParam;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.CodeRuleHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 
 * 	银企明细对账-生成银企余额对账表
 * 
 * 
 */
public class AddBussinessInventoryService extends AbstractTmcBizOppService {
    private static final Log logger = LogFactory.getLog(AddBussinessInventoryService.class);

	@Override
    public List<String> getSelector() {
        List<String> selectProperties = new ArrayList<>(16);
        selectProperties.add("inventorydate");
        selectProperties.add("org");
        selectProperties.add("bankaccount");
        selectProperties.add("currency");
        selectProperties.add("ischeckpaybill");
        selectProperties.add("isbybankaccount");
        selectProperties.add("datdate");
        selectProperties.add("inventorydate");
        return selectProperties;
    }

    public void process(DynamicObject[] dataEntities) throws KDException {
    	MainEntityType bankDraftF7 = EntityMetadataCache.getDataEntityType("cdm_bankdraftdatasf7");
    	MainEntityType draftbillF7 = EntityMetadataCache.getDataEntityType("cdm_draftbillf7");
    	//银行流水
    	//过滤出银行流水数据
    	//结存余额组织、币种、日期
    	for(DynamicObject data: dataEntities) {
	    	//雪花
	    	long pkId = DB.genGlobalLongId();
	    	// Org and currency are dereferenced below without checks, so an input lacking either
	    	// throws a NullPointerException.
	    	DynamicObject orgDy = data.getDynamicObject("org");
	    	DynamicObject bankaccountDy = data.getDynamicObject("bankaccount");
	    	Date dataDate = data.getDate("datdate");
	    	Date inventoryDate = data.getDate("inventorydate");
	    	DynamicObject currenDy = data.getDynamicObject("currency");
            // isbybankaccount adds the bank account to the ledger query. ischeckpaybill decides
            // whether the pay side is processed at all.
            boolean isbyBankAccount = data.getBoolean("isbybankaccount");
            boolean ischeckPaybill = data.getBoolean("ischeckpaybill");
	    	logger.info("dataDate is:" + dataDate);
	    	long orgId = orgDy.getLong("id");
	    	long curreyId = currenDy.getLong("id");
	    	QFilter orgIdQFilterF7 = new QFilter("e_org","=",orgId);
	    	QFilter dateIdQFilterF7 = new QFilter("e_datadate","=",dataDate);
	    	QFilter curreyIdQFilterF7 = new QFilter("e_billcurrency","=",curreyId);
	    	// The flow-row filter matches this org, exactly this data date and this currency.
	    	QFilter paramQFliterF7 = orgIdQFilterF7.and(dateIdQFilterF7).and(curreyIdQFilterF7);
	    	if(isbyBankAccount) {
	    		long bankAccountid = bankaccountDy.getLong("id");
	    		QFilter accountIdQFilterF7 = new QFilter("e_bankaccount","=",bankAccountid);
	    		paramQFliterF7.and(accountIdQFilterF7);
	    	}
	    	
			// Only ids are queried first. When any are found, the full rows are loaded by id with
			// the F7 type, and an empty result leaves bankDraftArr empty so no flow entries are
			// built.
			DynamicObject[] bankDraftIdArr = BusinessDataServiceHelper.load("cdm_bankdraftdatasf7", "id", new QFilter[]{
					paramQFliterF7,});
			DynamicObject[] bankDraftArr = new DynamicObject[0];
	       
	        if (EmptyUtil.isNoEmpty(bankDraftIdArr)) {
	        	Set<Long> bankDraftIdSet = Arrays.stream(bankDraftIdArr).map(e->e.getLong("id")).collect(Collectors.toSet());
	        	bankDraftArr = BusinessDataServiceHelper.load(bankDraftIdSet.toArray(), bankDraftF7);
	        }
	        //银企明细对账表
	        DynamicObject bussinessInventoryDy = BusinessDataServiceHelper.newDynamicObject("cdm_businessnventory");
	        //ID
	        bussinessInventoryDy.set("id", pkId);
	        //单据编号
	        String generateNumber = CodeRuleHelper.generateNumber("cdm_businessnventory", bussinessInventoryDy, (String)null, (String)null);
	        bussinessInventoryDy.set("billno", generateNumber);
	        //组织
	        bussinessInventoryDy.set("company", orgDy);
	        //银行账号
	        bussinessInventoryDy.set("bankaccount", bankaccountDy);
	        //币种
	        bussinessInventoryDy.set("currency", currenDy);
	        //余额对账日期
	        bussinessInventoryDy.set("inventorydate", inventoryDate);
	        //余额结存日期
	        bussinessInventoryDy.set("bizdate", dataDate);
	        //按银行账号计算
	        bussinessInventoryDy.set("isbybankaccount", isbyBankAccount);
	        //校验付款单
	        bussinessInventoryDy.set("ischeckpaybill", ischeckPaybill);
	        //单据状态
	        bussinessInventoryDy.set("billstatus", "A");
	        //创建人
	        bussinessInventoryDy.set("creator", RequestContext.get().getCurrUserId());
	        //银企无认领明细(收)
	        DynamicObjectCollection bank_ncd_entryentity = bussinessInventoryDy.getDynamicObjectCollection("bank_ncd_entryentity");
	        //银企对账明细(收)
	        DynamicObjectCollection rec_ncd_entryentity = bussinessInventoryDy.getDynamicObjectCollection("rec_ncd_entryentity");
	        //银企无认领明细(付)
	        DynamicObjectCollection bank_ncd_payentryentity = bussinessInventoryDy.getDynamicObjectCollection("bank_ncd_payentryentity");
	        //银企对账明细(付)
	        DynamicObjectCollection pay_ncd_entryentity = bussinessInventoryDy.getDynamicObjectCollection("pay_ncd_entryentity");
	        
	        //银企无认领金额(收)
	        BigDecimal ncd_bankRecAmountTotal = BigDecimal.ZERO;
	        //银企对账金额(收)
	        BigDecimal ncd_recAmountTotal = BigDecimal.ZERO;
	        //银企无认领金额(付)
	        BigDecimal ncd_bankPayAmountTotal = BigDecimal.ZERO;
	        //银企对账金额(付)
	        BigDecimal ncd_payAmountTotal = BigDecimal.ZERO;
	        //需要更新的流水数据
	        Set<DynamicObject> needUpdateBankDraftSet = new HashSet<>(16);
	        // 组装 银司流水 明细
	        for (DynamicObject bankDraft : bankDraftArr) {
	        	
	        	String draftType = bankDraft.getString("e_biztype");
	        	// A biztype of "pay", in any letter case, goes to the pay side. Any other value,
	        	// null included, goes to the receive side.
	        	if("pay".equalsIgnoreCase(draftType)) {
	        		// When pay bills are not checked, pay flow rows are skipped entirely: they are
	        		// not added, not marked B and not saved.
	        		if(ischeckPaybill) {
		        		DynamicObject bank_ncd_payentry = bank_ncd_payentryentity.addNew();
		        		bank_ncd_payentry.set("e_ncd_paybankdraft", bankDraft);
				    	
		        		// The status change is kept in memory and saved in one batch after the
		        		// bill is built; the set stops the same object from being saved twice.
		        		bankDraft.set("e_inventorystatus", "B");
		        		needUpdateBankDraftSet.add(bankDraft);
		        		ncd_bankPayAmountTotal = ncd_bankPayAmountTotal.add(bankDraft.getBigDecimal("e_draftamount"));
		        	}
	        	}else {
	        		DynamicObject bank_ncd_entry = bank_ncd_entryentity.addNew();
	        		bank_ncd_entry.set("e_ncd_bankdraft", bankDraft);
			    	
	        		bankDraft.set("e_inventorystatus", "B");
	        		needUpdateBankDraftSet.add(bankDraft);
	        		ncd_bankRecAmountTotal = ncd_bankRecAmountTotal.add(bankDraft.getBigDecimal("e_draftamount"));
	        	}
	        	
	        }
	        
        	//业务台账 收
        	DraftDynamicQueryParam draftDynamicQueryParam = new DraftDynamicQueryParam();
	        // The ledger query uses receive type, the same org and currency, and the data date as
	        // its end date. The bank account is added only when the by-account flag is on.
	        draftDynamicQueryParam.setRpType("receivebill");
	        draftDynamicQueryParam.setOrgId(orgId);
	        draftDynamicQueryParam.setCurrencyId(curreyId);
	        draftDynamicQueryParam.setQueryEndDate(dataDate);
            if(isbyBankAccount) {
        		long bankAccountid = bankaccountDy.getLong("id");
        		draftDynamicQueryParam.setBankAccountId(bankAccountid);
        	}
	        // The parameter object is sent as JSON text, and the service returns the matching
	        // draft bill ids as a set.
	        Set<Long> draftIdSet = (Set<Long>)DispatchServiceHelper.invokeBizService("tmc", "cdm", 
	        		"QueryDraftBillIdsService", "queryDraftBillIds", new Object[] {JSON.toJSONString(draftDynamicQueryParam)});
	        if(ischeckPaybill) {
		        // The same parameter object is reused with only the rp type changed, so the pay
		        // query shares every other filter.
		        draftDynamicQueryParam.setRpType("paybill");
	        	Set<Long> payDraftIdSet = (Set<Long>)DispatchServiceHelper.invokeBizService("tmc", "cdm", 
	        			"QueryDraftBillIdsService", "queryDraftBillIds", new Object[] {JSON.toJSONString(draftDynamicQueryParam)});
	        	if (EmptyUtil.isNoEmpty(payDraftIdSet)) {
	                // Pay ids are merged into the receive set, so one load below covers both sides
	                // and each id appears once.
	                draftIdSet.addAll(payDraftIdSet);
	        	}
	        }
	        
	        
	         // 组装 业务台账 明细
	        if(EmptyUtil.isNoEmpty(draftIdSet)) {
		        // Each loaded bill is routed by its own rptype, not by which query returned it.
		        DynamicObject[] draftsArr = BusinessDataServiceHelper.load(draftIdSet.toArray(), draftbillF7);
		        for (DynamicObject draft : draftsArr) {
		        	String rpType = draft.getString("rptype");
		        	// Receive bills become receive entries with check status A. All other types
		        	// become pay entries, and only when pay bills are checked.
		        	if("receivebill".equalsIgnoreCase(rpType)) {
	        			DynamicObject rec_ncd_entry = rec_ncd_entryentity.addNew();
	        			rec_ncd_entry.set("e_ncd_recdraft", draft);
	        			rec_ncd_entry.set("e_ncd_reccheckstatus", "A");
				    	ncd_recAmountTotal = ncd_recAmountTotal.add(draft.getBigDecimal("amount"));
		        	}else {
		        		if(ischeckPaybill) {
		        			DynamicObject pay_ncd_entry = pay_ncd_entryentity.addNew();
			        		pay_ncd_entry.set("e_ncd_paydraft", draft);
			        		pay_ncd_entry.set("e_ncd_paycheckstatus", "A");
			        		ncd_payAmountTotal = ncd_payAmountTotal.add(draft.getBigDecimal("amount"));
		        		}
		        	}
		        }
	        }
	    	// Counts are taken from the entry sizes, and the difference is bank minus ledger. For
	    	// example, 3 flow rows totalling 500 against ledger bills totalling 450 give a
	    	// recdiffereamount of 50.
	    	int bankDraftCount = bank_ncd_entryentity.size();
	    	//银企无认领数量(收)
	        bussinessInventoryDy.set("recbankdraftcount", bankDraftCount);
		    //银企无认领金额(收)
	        bussinessInventoryDy.set("recbankdraftamount", ncd_bankRecAmountTotal);
	        int recDraftCount = rec_ncd_entryentity.size();
	        //业务台账数量(收)
	        bussinessInventoryDy.set("recdraftcount", recDraftCount);
	        //台账金额(收)
	        bussinessInventoryDy.set("recdraftamount", ncd_recAmountTotal);
	        //差异金额(收)
	        bussinessInventoryDy.set("recdiffereamount", ncd_bankRecAmountTotal.subtract(ncd_recAmountTotal));
	        
	        // The pay-side header fields are set only when pay bills are checked. Otherwise they
	        // keep the new object's defaults.
	        if(ischeckPaybill) {
	        	//银企无认领数量(付)
		        int bankPayDraftCount = bank_ncd_payentryentity.size();
		        bussinessInventoryDy.set("paybankdraftcount", bankPayDraftCount);
		        //银企无认领金额(付)
		        bussinessInventoryDy.set("paybankdraftamount", ncd_bankPayAmountTotal);
		        int payDraftCount = pay_ncd_entryentity.size();
		        //业务台账数量(付)
		        bussinessInventoryDy.set("paydraftcount", payDraftCount);
		        //台账金额(付)
		        bussinessInventoryDy.set("paydraftamount", ncd_payAmountTotal);
		        //差异金额(付)
		        bussinessInventoryDy.set("paydiffereamount", ncd_bankPayAmountTotal.subtract(ncd_payAmountTotal));
	        }
	        
	        // The marked flow rows are saved directly, before the new bill's save operation runs.
	        if (EmptyUtil.isNoEmpty(needUpdateBankDraftSet)) {
	        	SaveServiceHelper.save(needUpdateBankDraftSet.toArray(new DynamicObject[0]));
	        }
	        //保存
	        TmcOperateServiceHelper.execOperate("save", "cdm_businessnventory", new DynamicObject[] { bussinessInventoryDy },
	                    OperateOption.create());
	        //返回生成的对账表id
	        operationResult.setSuccess(true);
	        // The id generated at the start of the loop is exposed under inventoryBillId. With
	        // several inputs each pass overwrites the key, so only the last bill's id remains.
	        operationResult.getBillNos().put("inventoryBillId", String.valueOf(pkId));
    	}
    	
    }


	
	
	

}
