/*
 * Matches electronic notes awaiting signing against enabled notification rules, and writes claim
 * data back and forth between electronic sign deals, receivable bills and cash receipt bills. Rule
 * lookup first tries rules whose org entry is the bill's company, then rules with no org. The
 * first rule found has its entries tested in order: each entry's serialized condition is evaluated
 * against a flat row of the bill. That row and the fldProperties map are built by
 * getElectRecBillDy from the paths dealSelProps collects. The other public methods clear the
 * written-back claim number on sign deals and attach a receivable bill to the cash receipt bill
 * made from its claim center bill.
 */
package kd.tmc.cdm.business.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.sdk.annotation.SdkDeprecated;
import kd.tmc.cdm.common.helper.CasHelper;
import kd.tmc.fbp.common.builder.FormulaGetHandle;
import kd.tmc.fbp.common.builder.ISingleTaskContext;
import kd.tmc.fbp.common.builder.SingleTaskContext;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

public class ElectRecClaimRuleHelper {

    /**
     * The logger is the only shared state; every method is static and keeps nothing between calls.
     */
    private static final Log logger = LogFactory.getLog(ElectRecClaimRuleHelper.class);

    /**
     *
     * 获取待签收票据适用的方案规则
     * @param sourceId 待签收票据Id
     * @param handleScheme 处理方案
     * @return 匹配的方案规则分录
     */
    @SdkDeprecated
    public static DynamicObject getClaimInfoByNoticeRule(Long sourceId, String handleScheme){
        // This map starts empty and is filled by getElectRecBillDy; isMatchRule reads it, so it
        // must be filled before any entry is evaluated.
        Map<String, DynamicProperty> fldProperties = new HashMap<>();
        QFilter filter = new QFilter("id", "=", sourceId);
        // Only id and company are loaded, because getRuleCommonFilter needs just the company to
        // choose org-specific or all-org rules.
        DynamicObject[] cdmElectRecBill = BusinessDataServiceHelper.load("cdm_electronic_sign_deal", "id,company", new QFilter[]{filter});
        // 根据待签收票据跟主体 查询签收方案
        DynamicObject eleNoticeRule = null;
        // If no bill has this id, eleNoticeRule stays null, and the null check after the row query
        // returns null.
        if(!ObjectUtils.isEmpty(cdmElectRecBill)) {
            eleNoticeRule = getEleNoticeRule(cdmElectRecBill[0], handleScheme);//签收规则
            if (eleNoticeRule == null)
                return null;
        }

        // The same id is queried again, this time as flat rows holding every path from
        // dealSelProps, so a rule condition can reference nested base-data fields such as
        // company.number.
        DynamicObjectCollection ElectRecBillDys = getElectRecBillDy(fldProperties,new QFilter[]{filter});
        // 根据规则中的过滤条件过滤单据
        if (ElectRecBillDys == null || ElectRecBillDys.isEmpty() || eleNoticeRule == null)
            return null;
        List<DynamicObject> entryEntity = new ArrayList<>(eleNoticeRule.getDynamicObjectCollection("rule_entity"));
        if (StringUtils.isNotEmpty(handleScheme)) {
            // The rule query only requires some entry with this scheme, so the entries are
            // filtered again here; otherwise an entry with a different scheme in the same rule
            // could match first.
            entryEntity = eleNoticeRule.getDynamicObjectCollection("rule_entity").stream().filter(o -> handleScheme.equals(o.getString("e_handlescheme"))).collect(Collectors.toList());
        }
        // Entries are tried in collection order and the first match is returned, so entry order
        // decides between overlapping conditions.
        for (DynamicObject entryRule : entryEntity) {
            // The query filters on a single id, so only the first row is evaluated.
            if (isMatchRule(entryRule, ElectRecBillDys.get(0), fldProperties)) {
                return entryRule;
            }
        }
        return null;
    }

    /**
     *
     * 获取收款认领规则
     * @param cdmElectRecBill 电票单据
     * @param handleScheme 处理方案
     * @return 匹配的方案规则分录
     */
    @SdkDeprecated
    public static DynamicObject getClaimInfoByNoticeRule(DynamicObject cdmElectRecBill, String handleScheme) {
        // This overload evaluates the passed object itself instead of querying by id, so
        // conditions see only the fields loaded on that object.
        Map<String, DynamicProperty> fldProperties = new HashMap<>(8);
        // 根据待签收票据跟主体 查询签收方案
        DynamicObject eleNoticeRule = null;
        if(!ObjectUtils.isEmpty(cdmElectRecBill)) {
            eleNoticeRule = getEleNoticeRule(cdmElectRecBill, handleScheme);//签收规则
            if (eleNoticeRule == null)
                return null;
        }
        DynamicObjectCollection ElectRecBillDys = getElectRecBillDy(fldProperties, cdmElectRecBill);
        // 根据规则中的过滤条件过滤单据
        if (ElectRecBillDys == null || ElectRecBillDys.isEmpty() || eleNoticeRule == null)
            return null;
        // Unlike the id-based overload, entries are not filtered by handleScheme here, so any
        // entry of the chosen rule may match.
        DynamicObjectCollection entryEntity = eleNoticeRule.getDynamicObjectCollection("rule_entity");//子单据体
        if (null != entryEntity) {
            for (DynamicObject entryRule : entryEntity) {
                if (isMatchRule(entryRule, ElectRecBillDys.get(0), fldProperties)) {
                    return entryRule;
                }
            }
        }
        return null;
    }

    /**
     *
     * 获取通知规则
     * @param cdmElectRecBill 电票单对象
     * @param handleScheme 处理方案
     */
    private static DynamicObject getEleNoticeRule(DynamicObject cdmElectRecBill, String handleScheme) {
        // 适用组织为单据所属主体
        QFilter ruleCommonFilter = getRuleCommonFilter(cdmElectRecBill, false, handleScheme);
        // The rule_entity fields listed here are the values a caller can read from the returned
        // entry.
        String properties = "org_entry.u_org,rule_entity.e_rulesname,rule_entity.e_datafilterdesc,rule_entity.e_datafilter_TAG,rule_entity.e_datafilter," +
                "rule_entity.e_remark,rule_entity.e_savenotifi,rule_entity.e_savenotifi_TAG,rule_entity.e_handlescheme,rule_entity.e_refuseremark";
        DynamicObject[] rules = BusinessDataServiceHelper.load("cdm_ele_notice_rule",
                properties, new QFilter[]{ruleCommonFilter});
        // No rule names the company, so the query is repeated for rules whose org entry is empty,
        // which apply to every company.
        if (rules.length == 0) {
            // 适用组织为空，即面向所有主体
            ruleCommonFilter = getRuleCommonFilter(cdmElectRecBill, true, handleScheme);
            rules = BusinessDataServiceHelper.load("cdm_ele_notice_rule",
                    properties, new QFilter[]{ruleCommonFilter});
        }
        if (rules.length == 0)
            return null;
        // When several rules qualify, the first one load returns wins; no ordering is requested.
        return rules[0];
    }

    private static QFilter getRuleCommonFilter(DynamicObject cdmElectRecBill, Boolean isFaceAllOrg, String handleScheme) {
        Object company = cdmElectRecBill.get("company.id");
        QFilter filter = new QFilter("enable", "=", "1");
        if (StringUtils.isNotEmpty(handleScheme)) {
            filter.and(new QFilter("rule_entity.e_handlescheme", "=", handleScheme));
        }

        // isFaceAllOrg is unboxed here; both callers in this class pass literal true or false.
        if (!isFaceAllOrg)
            filter.and(new QFilter("org_entry.u_org", "=", company));
        else
            filter.and(QFilter.isNull("org_entry.u_org"));

        return filter;
    }

    /**
     * 判断是否适用与当前所传的任务规则
     */
    private static boolean isMatchRule(DynamicObject entryRule, DynamicObject ElectRecBillDy, Map<String, DynamicProperty> fldProperties) {

        // The result stays false unless the entry has no condition, the condition builds to an
        // empty formula, or the formula evaluates to true.
        boolean isMatchRule = false;
        String filterStr = entryRule.getString("e_datafilter_TAG");
        // An entry with no stored condition matches every bill.
        if (!ObjectUtils.isEmpty(filterStr)) {
            CRCondition filterObj = SerializationUtils.fromJsonString(
                    filterStr, CRCondition.class);
            MainEntityType mainEntityType = MetadataServiceHelper
                    .getDataEntityType("cdm_electronic_sign_deal");
            // The condition is turned into formula text against the sign-deal entity; empty text
            // means no effective filter, so the entry matches.
            String baseFilterStr = filterObj.buildFullFormula(mainEntityType);
            ISingleTaskContext taskContext = new SingleTaskContext();
            taskContext.setSrcEntityType(mainEntityType);
            if (!"".equals(baseFilterStr)) {
                // Any error while evaluating is logged and the entry counts as not matching, so
                // the caller goes on to the next entry.
                try {
                    FormulaGetHandle<Boolean> basebillFilterHandle = new FormulaGetHandle(
                            taskContext, baseFilterStr, false);
                    Boolean baseBoolean = basebillFilterHandle
                            .GetVchFldValue(fldProperties, ElectRecBillDy, null);
                    if (baseBoolean) {
                        isMatchRule = true;
                    }
                } catch (Exception ee) {
                    logger.error(ee);
                }
            } else {
                isMatchRule = true;
            }
        } else {
            isMatchRule = true;
        }
        return isMatchRule;

    }


    /**
     * 待签收票据单据类型对应的属性集合，从元数据结构获取
     */
    private static DynamicObjectCollection getElectRecBillDy(Map<String, DynamicProperty> fldProperties, QFilter[] filters) {
        DynamicObjectCollection rows;

        MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType("cdm_electronic_sign_deal");
        DataEntityPropertyCollection properties = mainEntityType.getProperties();
        List<String> selProps = dealSelProps(properties);

        // The paths are joined with commas into a select string, for example
        // "billno,company.number,company.name".
        String selectString = StringUtils.join(selProps.toArray(new Object[selProps.size()]), ",");
        // try-with-resources closes the DataSet once it has been copied into plain objects.
        try (DataSet dsn = QueryServiceHelper.queryDataSet(ElectRecClaimRuleHelper.class.getName(), "cdm_electronic_sign_deal",
                selectString, filters, null)) {
            rows = ORM.create().toPlainDynamicObjectCollection(dsn);
        }

        // fldProperties is filled only when rows came back; with no rows the caller returns null
        // and never evaluates it.
        if (EmptyUtil.isNoEmpty(rows)) {
            DynamicObjectType dType = rows.getDynamicObjectType();
            for (String prop : selProps) {
                fldProperties.put(prop, dType.getProperty(prop));
            }
        }
        int rowSize = rows == null ? 0 : rows.size();
        logger.info("得到转换后的待签收票据数量为: " + rowSize + "");
        return rows;
    }

    private static DynamicObjectCollection getElectRecBillDy(Map<String, DynamicProperty> fldProperties, DynamicObject cdmElectRecBill ) {
        DynamicObjectCollection rows = null;
        MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType("cdm_electronic_sign_deal");
        DataEntityPropertyCollection properties = mainEntityType.getProperties();
        List<String> selProps = dealSelProps(properties);
        rows = new DynamicObjectCollection();
        rows.add(cdmElectRecBill);
        // Properties are looked up on the passed object's own type, which may differ from the full
        // entity type the paths were built from.
        DynamicObjectType dType = cdmElectRecBill.getDynamicObjectType();
        for (String prop : selProps) {
            fldProperties.put(prop, dType.getProperty(prop));
        }
        int rowSize = rows == null ? 0 : rows.size();
        logger.info("得到转换后的待签收票据数量为: " + rowSize + "");
        return rows;
    }

    /**
     * Builds dotted property paths for queries and formulas, for example company.number, or
     * company.org.name when a base-data field itself points to base data. Expansion stops at the
     * third level.
     */
    private static List<String> dealSelProps(DataEntityPropertyCollection properties) {
        List<String> selProps = new ArrayList<>();
        for (IDataEntityProperty property : properties) {
            // 字段名称
            if (StringUtils.isBlank(property.getAlias())) {
                continue;
            }
            String propName = property.getName();
            // Any name containing "_id" anywhere is skipped, not only names that end with it.
            if (propName.contains("_id")){
                continue;
            }

            // 二级基础资料
            if (property instanceof BasedataProp) {
                BasedataProp bdProp = (BasedataProp) property;
                DataEntityPropertyCollection bdProperties = bdProp.getComplexType().getProperties();
                for (IDataEntityProperty prop : bdProperties) {
                    if (StringUtils.isBlank(prop.getAlias())) {
                        continue;
                    }

                    String secPropName = propName + "." + prop.getName();
                    // 三级基础资料
                    if (prop instanceof BasedataProp) {
                        BasedataProp tProp = (BasedataProp) prop;
                        DataEntityPropertyCollection tProperties = tProp.getComplexType().getProperties();
                        for (IDataEntityProperty tp : tProperties) {
                            if (StringUtils.isBlank(tp.getAlias())) {
                                continue;
                            }
                            selProps.add(secPropName + "." + tp.getName());
                        }
                        continue;
                    }

                    selProps.add(secPropName);
                }
                continue;
            }
            selProps.add(propName);
        }
        return selProps;
    }


    // 撤销回写收款认领单上的认领单号至电子票据单据
    public static void cancelWriteClaimNo(Object[] electSignIds) {
        // A null or empty array does nothing.
        if (electSignIds != null && electSignIds.length != 0) {
            DynamicObjectType type = EntityMetadataCache.getDataEntityType("cdm_electronic_sign_deal");
            Long[] longElectSignIds = new Long[electSignIds.length];

            int i = 0;
            for (Object electSignId : electSignIds) {
                // A non-blank String is parsed with Long.valueOf, and a non-numeric string throws
                // NumberFormatException. Anything else, including a blank string, is cast to Long;
                // the assert only runs when assertions are enabled.
                if (electSignId instanceof String && !StringUtils.isBlank(electSignId)) {
                    longElectSignIds[i] = Long.valueOf((String)electSignId);
                } else {
                    assert electSignId instanceof Long;

                    longElectSignIds[i] = (Long)electSignId;
                }
                i++;
            }

            // Full objects are loaded by id so that the save writes complete bills.
            DynamicObject[] electSigns = BusinessDataServiceHelper.load(longElectSignIds, type);

            for (DynamicObject electSign : electSigns) {
                // The claim number is cleared by setting an empty string, not null.
                electSign.set("signnoticebill", "");
            }

            // A null or empty save result is treated as failure and raised as a business
            // exception.
            Object[] objects = SaveServiceHelper.save(electSigns);
            if (objects == null || objects.length == 0) {
                throw new KDBizException(ResManager.loadKDString("收款认领单更新失败", "RecClaimBillHelper_2", "tmc-cdm-common", new Object[0]));
            }
        }
    }
    //电票信息回写收款单
    public static void  recBillNoticeFromEle(Long cdmRecBillId){
       //根据id查询应收票据
        DynamicObject[] existRecBill =  TmcDataServiceHelper.load(new Object[]{cdmRecBillId}, EntityMetadataCache.getDataEntityType("cdm_receivablebill"));
        // A missing receivable bill is logged and skipped without error.
        if (existRecBill.length == 0){
            logger.info("ElectRecClaimRuleHelper.RecBillNoticeFromEle existRecBill.length = {}",existRecBill.length);
            return;
        }
        DynamicObject cdmRecBill = existRecBill[0];
        String draftBillNo = cdmRecBill.getString("draftbillno");
        String source = cdmRecBill.getString("source");
        long sourceBillId = cdmRecBill.getLong("sourcebillid");
        String sourceBillType = cdmRecBill.getString("sourcebilltype");
        String claimNoticeBillNo = cdmRecBill.getString("claimnoticebillno");
        // Only bills sourced from "bei" with source type cdm_electronicbill, a positive source id
        // and a claim notice number are written back.
        if("bei".equals(source)&&"cdm_electronicbill".equals(sourceBillType)&& sourceBillId>0&&StringUtils.isNotEmpty(claimNoticeBillNo)){
            // sourceid is compared as a string, so the long id is converted first.
            QFilter claimFilter = new QFilter("sourceid","=",String.valueOf(sourceBillId));
            claimFilter.and(new QFilter("datasource","=","elerecticket"));
            // Only claim center bills from the electronic-ticket data source, with a claim status
            // in the listed codes, are considered.
            claimFilter.and(new QFilter("claimstatus","in",new String[]{"2","3","4","5"}));
            DynamicObject[] claimCenterBills =BusinessDataServiceHelper.load("cas_claimcenterbill","id,billno,datasource,sourceid,sourcetype",new QFilter[]{claimFilter});
            logger.info("ElectRecClaimRuleHelper.RecBillNoticeFromEle draftBillNo ={},claimCenterBills.length = {}",draftBillNo,claimCenterBills.length);
            if(claimCenterBills.length>0){
                // When several claim center bills match, only the first is used.
                long claimCenterBillId = claimCenterBills[0].getLong("id");
                QFilter  casRecBillFilter = new QFilter("sourcebillid", "=", claimCenterBillId);
                casRecBillFilter.and(new QFilter("sourcebilltype", "=", "cas_claimcenterbill"));
                DynamicObject[] casRecBills =    BusinessDataServiceHelper.load("cas_recbill","id,billno,settletnumber,cas_draftinfo,draftbill,cas_draftinfo.draftbillinfo,cas_draftinfo.transamount,cas_draftinfo.recbillcurrency"
                        ,new QFilter[]{casRecBillFilter});
                logger.info("ElectRecClaimRuleHelper.RecBillNoticeFromEle draftBillNo ={},casRecBills.length = {}",draftBillNo,casRecBills.length);
                if(casRecBills.length>0){
                    // The first load fetched only selected fields, so the bill is reloaded in full
                    // by its primary key before it is changed and saved.
                    casRecBills =  BusinessDataServiceHelper.load( new Object[]{casRecBills[0].getPkValue()}, EntityMetadataCache.getDataEntityType("cas_recbill"));
                    DynamicObject casRecBill = casRecBills[0];
                    DynamicObjectCollection draftBills = casRecBill.getDynamicObjectCollection("draftbill");
                    // The draft number becomes the settlement number, and a new draftbill row
                    // points to the receivable bill by both object and id.
                    casRecBill.set("settletnumber",draftBillNo);
                    DynamicObject payEntry = draftBills.addNew();
                    payEntry.set("fbasedataid",cdmRecBill);
                    payEntry.set("fbasedataid_id",cdmRecBill.getPkValue());
                    //汇票信息分录
                    DynamicObjectCollection draftInfoEntries = casRecBill.getDynamicObjectCollection("cas_draftinfo");
                    // Draft information rows for the receivable bill are added by CasHelper to the
                    // cas_draftinfo collection.
                    CasHelper.addCasRecDraftInfoEntry(draftInfoEntries,new DynamicObject[]{cdmRecBill});
                    // The save runs in a new transaction separate from the caller's. Its result is
                    // only logged, so a failed save does not reach the caller.
                    try (TXHandle tx = TX.requiresNew()) {
                        OperateOption operateOption = OperateOption.create();
                        operateOption.setVariableValue("fromRecClaim", "true");
                        OperationResult operationResult=   TmcOperateServiceHelper.executeOperate("save", "cas_recbill", new DynamicObject[]{casRecBill}, operateOption);
                        logger.info("ElectRecClaimRuleHelper.RecBillNoticeFromEle casRecBill = {},operationResult.isSuccess = {},operationResult = {}",
                                casRecBill.getString("billno"),operationResult.isSuccess(),decodeMultiErrorMessage(operationResult));
                    }
                }
            }
        }
    }


    // 解析操作中多个错误信息
    private static String decodeMultiErrorMessage(OperationResult operationResult) {
        // Each error becomes "pk:message;", for example "1001:Amount is required;". With no errors
        // the result is an empty string.
        List<IOperateInfo> errorInfos = operationResult.getAllErrorOrValidateInfo();
        StringBuilder stringBuilder = new StringBuilder();
        for (IOperateInfo iOperateInfo : errorInfos) {
            String message = iOperateInfo.getMessage();
            // The primary key is cast to Long, so this formatting expects bills with long keys.
            Long pkValue = (Long)iOperateInfo.getPkValue();
            stringBuilder.append(pkValue).append(":");
            stringBuilder.append(message).append(";");
        }
        return stringBuilder.toString();
    }
}
