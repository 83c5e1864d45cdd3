/*
 * Finds the enabled receivable-bill notice rule that applies to one receivable bill and handling
 * scheme, then returns the first rule entry whose stored data filter the bill satisfies.
 * getClaimInfoByNoticeRule loads the bill's company, and getRecNoticeRule looks for a rule tied to
 * that company, falling back to rules with no organization. getDraftRecBillDy queries only the
 * bill fields that the rule's filters name and fills a shared field-property map. isMatchRule then
 * evaluates each entry's formula against that row through the same map, so the query must run
 * before any matching. getNoticeObjectExt separately lets an extension plugin replace the
 * notice-target data.
 */
package kd.tmc.cdm.business.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.property.BasedataProp;
import kd.bos.extplugin.PluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sdk.annotation.SdkDeprecated;
import kd.sdk.tmc.cdm.extpoint.noticeclaim.INoticeClaimSchemeInterface;
import kd.tmc.fbp.common.builder.FormulaGetHandle;
import kd.tmc.fbp.common.builder.ISingleTaskContext;
import kd.tmc.fbp.common.builder.SingleTaskContext;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * Stateless static helper; the logger is the only field and is used to record formula failures and
 * plugin results.
 */
public class RecBillAutoClaimNoticeHelper {
	private static final Log logger = LogFactory.getLog(RecBillAutoClaimNoticeHelper.class);
		
	/**
	 * Returns a matching row of rule_entity, not the rule header. It returns null when the bill is
	 * not found, no rule applies, the bill query returns no rows, or no entry with this scheme
	 * matches. Entries are tried in collection order, so the first match wins.
	 */
	public static DynamicObject getClaimInfoByNoticeRule(Long sourceId,String handleScheme){
		
		// Stays empty until getDraftRecBillDy maps each selected field path to its property in the
		// query result type; isMatchRule later reads it to resolve formula fields.
		Map<String, DynamicProperty> fldProperties = new HashMap<>();
		
        QFilter filter = new QFilter("id", "=", sourceId);
        
    	// Only id and company are loaded, which is all getRuleCommonFilter needs to find the
    	// company.
    	DynamicObject[] cdmRecBill = BusinessDataServiceHelper.load("cdm_receivablebill",
				"id,company",
				new QFilter[]{ filter});
    	DynamicObject recNoticeRule = null;
		if(!ObjectUtils.isEmpty(cdmRecBill)) {
			recNoticeRule = getRecNoticeRule(cdmRecBill[0], handleScheme);	
			DynamicObjectCollection recBillDys;
			
			if(recNoticeRule != null) {
				//按通知规则中用到的字段查询应收票据数据
				recBillDys = getDraftRecBillDy(recNoticeRule, fldProperties, new QFilter[] { filter });
			}else{
				return null;
			}
			
			//校验票据是否满足通知规则的分录条件
			if(!ObjectUtils.isEmpty(recBillDys) && !ObjectUtils.isEmpty(recNoticeRule)) {
				// The rule query only requires some entry to carry this scheme, so entries
				// belonging to other schemes of the same rule are dropped here.
				List<DynamicObject> entryEntity = (recNoticeRule==null) ? null
						: recNoticeRule.getDynamicObjectCollection("rule_entity").stream()
						.filter(o-> handleScheme.equals(o.getString("e_handlescheme"))).collect(Collectors.toList());
				
				if(null != entryEntity) {
					//逐次校验每条明细的分录
					for(DynamicObject entryRule:entryEntity) {
						// Only the first row is tested; the filter is on id, so one bill is
						// expected.
						if(isMatchRule(entryRule, recBillDys.get(0), fldProperties)) {
							return entryRule;
						}
					}
					
				}
			}
		}
		return null;

	}

	private static DynamicObject getRecNoticeRule(DynamicObject CdmElectRecBill,String handleScheme) {
		// The company-specific lookup runs first, so a rule assigned to the company takes
		// precedence over a rule with no organization.
		QFilter commonFilter = getRuleCommonFilter(CdmElectRecBill, false, handleScheme);
		String properties = "org_entry.u_org,rule_entity,rule_entity.e_rulesname,rule_entity.e_datafilterdesc,rule_entity.e_datafilter_TAG,rule_entity.e_datafilter,rule_entity.e_remark,rule_entity.e_savenotifi,rule_entity.e_savenotifi_TAG,rule_entity.e_handlescheme,rule_entity.e_receivingtype,rule_entity.e_payertype,rule_entity.e_payerbasetype,rule_entity.e_payerid,rule_entity.e_payer,rule_entity.e_fundflowitem,rule_entity.e_settletype,rule_entity.e_explain,rule_entity.e_noticegroup";
		DynamicObject[] rules = BusinessDataServiceHelper.load("cdm_recbill_noticerule", properties, new QFilter[] { commonFilter });
		if (rules.length == 0) {
			//未找到公司适用的规则时，查询未指定组织的规则
			commonFilter = getRuleCommonFilter(CdmElectRecBill, true, handleScheme);
			rules = BusinessDataServiceHelper.load("cdm_recbill_noticerule", properties, new QFilter[] { commonFilter });
		}
		if (rules.length == 0) {
			return null;
		} 
		// When several rules qualify, the first one returned by load is used; no ordering is
		// requested.
		return rules[0];
	}
	/**
	 * An empty handleScheme adds no scheme condition. With isFaceAllOrg true the filter matches
	 * rules whose org entry is null instead of the bill's company.
	 */
	private static QFilter getRuleCommonFilter(DynamicObject cdmElectRecBill, Boolean isFaceAllOrg, String handleScheme) {
		Object company = cdmElectRecBill.get("company.id");
		QFilter filter = new QFilter("enable", "=", "1");
		if (StringUtils.isNotEmpty(handleScheme)){
			filter.and(new QFilter("rule_entity.e_handlescheme","=",handleScheme));
		}
		if (!isFaceAllOrg) {
			filter.and(new QFilter("org_entry.u_org","=",company));
		} else {
			filter.and(QFilter.isNull("org_entry.u_org"));
		}
		return filter;
	}
	/**
	 * Returns true when the entry has no filter or its built formula is an empty string. Returns
	 * false when the formula evaluates to false or throws; the exception is logged and not
	 * rethrown.
	 */
	private static boolean isMatchRule(DynamicObject entryRule,DynamicObject ElectRecBillDy,Map<String, DynamicProperty> fldProperties) {
			boolean isMatchRule = false;
			String filterStr = entryRule.getString("e_datafilter_TAG");
			if(!ObjectUtils.isEmpty(filterStr)){
				CRCondition filterObj = (CRCondition)SerializationUtils.fromJsonString(filterStr, CRCondition.class);
				MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType("cdm_receivablebill");
				// Turns the stored condition into formula text over cdm_receivablebill fields,
				// which FormulaGetHandle evaluates against the queried row.
				String baseFilterStr = filterObj.buildFullFormula(mainEntityType);
				//准备当前任务上下文
		        ISingleTaskContext taskContext = new SingleTaskContext();
		        taskContext.setSrcEntityType(mainEntityType);
		        
		        if(!"".equals(baseFilterStr)){
			        try{
			        	FormulaGetHandle<Boolean> basebillFilterHandle = new FormulaGetHandle(taskContext,baseFilterStr, false);
			        	Boolean baseBoolean = (Boolean)basebillFilterHandle.GetVchFldValue(fldProperties, ElectRecBillDy, null);
			        	// A null result would throw NullPointerException on unboxing, and the
			        	// catch below would then treat it as no match.
			        	if(baseBoolean)
			        		isMatchRule = true;
			        }catch(Exception ee) {
			        	logger.error(ee);
			        }
		        }else {
		        	isMatchRule = true;
		        }
			}else{
				isMatchRule = true;
			}
		return isMatchRule;
	}
	
	//查询应收票据中通知规则过滤条件用到的字段数据
	private static DynamicObjectCollection getDraftRecBillDy(DynamicObject noticeRule,Map<String, DynamicProperty> fldProperties,QFilter[] filters) {
		
		DynamicObjectCollection entryentity = noticeRule.getDynamicObjectCollection("rule_entity");
		// Collects every field name used by any entry's filter rows. id and company.id are always
		// included, so the selection is never empty.
		Set<String> ruleFieldSet =new HashSet<String>(8);
		ruleFieldSet.add("company.id");
		ruleFieldSet.add("id");
		if(!EmptyUtil.isEmpty(entryentity)) {
			for(DynamicObject entryrule : entryentity) {
				String filterStr = entryrule.getString("e_datafilter_TAG");
				if(!EmptyUtil.isEmpty(filterStr)) {
					CRCondition filterObj = (CRCondition) SerializationUtils.fromJsonString(filterStr,CRCondition.class);
					FilterCondition filterCondition = filterObj.getFilterCondition();
					if(EmptyUtil.isNoEmpty(filterCondition)) {
						List<SimpleFilterRow> filterRows = filterCondition.getFilterRow();
						for(SimpleFilterRow filterRow : filterRows) {
							ruleFieldSet.add(filterRow.getFieldName());
						}
					}
				}
			}
		}
        // Walks the bill metadata to build candidate field paths, which are then narrowed to the
        // fields the rules use.
        MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType("cdm_receivablebill");
	
		List<String> selProps = new ArrayList<String>();
        DataEntityPropertyCollection properties = mainEntityType.getProperties();
		for (IDataEntityProperty property : properties) {
			// Properties without an alias are never selected.
			if(StringUtils.isBlank(property.getAlias()))
				continue;
			String propName = property.getName();
			if(propName.contains("_id"))
				continue;
			// A base-data property is expanded into "prop.sub" paths, and a base-data sub-property
			// one level further into "prop.sub.leaf" paths. For example, company yields
			// company.id. The base-data property's own name is not added.
			if (property instanceof BasedataProp) {
				BasedataProp bdProp = (BasedataProp)property;
				DataEntityPropertyCollection bdProperties = bdProp.getComplexType().getProperties();
				for (IDataEntityProperty prop:bdProperties){
					if(StringUtils.isBlank(prop.getAlias()))
						continue;
					
				 	String secPropName = propName+"."+prop.getName();
				 	if ( prop instanceof BasedataProp){
				 		BasedataProp tProp = (BasedataProp)prop;
						DataEntityPropertyCollection tProperties = tProp.getComplexType().getProperties();
						for (IDataEntityProperty tp:tProperties){
							if(StringUtils.isBlank(tp.getAlias()))
								continue;
							
							selProps.add(secPropName+"."+tp.getName());
						}
				 		continue;
				 	}
				 	selProps.add(secPropName);
				}
				
				continue;
			}
			selProps.add(propName);
		}
		// Keeps only candidate paths that appear exactly in ruleFieldSet. With the set {id,
		// company.id}, the candidates [id, company.id, company.name] become [id, company.id]. A
		// rule field absent from the expanded candidates is not queried.
		selProps.retainAll(ruleFieldSet);
		String selectString = StringUtils.join(selProps.toArray(new Object[selProps.size()]),",");
		
		// Stays null when the data set is null or empty; the caller checks this with
		// ObjectUtils.isEmpty.
		DynamicObjectCollection rows = null;
		DataSet dsn = QueryServiceHelper.queryDataSet(RecBillAutoClaimNoticeHelper.class.getName(),
				"cdm_receivablebill", 
				selectString,
				filters, null);
		if (dsn != null && !dsn.isEmpty()) {
			rows = ORM.create().toPlainDynamicObjectCollection(dsn);
			if(rows != null && rows.size()>0) {
				DynamicObjectType dType= rows.getDynamicObjectType();

				// Keys are the same dotted paths that the rule formulas reference, so isMatchRule
				// can resolve them against the plain row.
				for (String prop:selProps){
					fldProperties.put(prop, dType.getProperty(prop));
				}
			}
		} 
		if (dsn != null) {
			dsn.close();
		}
		return rows;
	}
	/**
	 * Changes and returns the caller's map by default. It clears the user-group, org, role and
	 * user targets, sets isneednotice to true and records bizType, then offers the map to the
	 * plugin.
	 */
	@SdkDeprecated
	public static Map<String, Object> getNoticeObjectExt(Map<String, Object> data, String bizType){
		data.put("usergroupids", null);
		data.put("orgids", null);
		data.put("roleids", null);
		data.put("userids", null);
		data.put("isneednotice", true);
		data.put("biztype", bizType);
		PluginProxy<INoticeClaimSchemeInterface> pluginProxy = PluginProxy
                .create(INoticeClaimSchemeInterface.class, "kd.sdk.tmc.cdm.extpoint.noticeclaim.INoticeClaimSchemeInterface");
        // Only the first plugin result is used, and only when it is non-empty; otherwise the
        // prepared data map is returned.
        List<Map<String, Object>> resultList = pluginProxy.callReplace(scheme -> scheme.noticeObjectExt(data));
        if (EmptyUtil.isNoEmpty(resultList) && EmptyUtil.isNoEmpty(resultList.get(0))) {
        	logger.info("RecBillAutoClaimNoticeHelper.getNoticeObjectExt:"+resultList.get(0));
            return resultList.get(0);
        } else {
        	logger.info("INoticeClaimSchemeInterface.noticeObjectExt result is empty");
           return data;
        }
	}
}
