/*
 * Turns electronic draft sign-deal records into receivable-bill registrations and saves them in
 * one batch. storage loads the records by id and filters them by note version, back flag, storage
 * flag and ticket status. It then picks a storage rule for each record, either an org-specific
 * rule or the rule with no org. Each record either updates an existing receivable bill, found by
 * source id or by draft number plus sub-range, or gets a new bill from buildReceivableBill. The
 * rule's entry filters, evaluated against a flattened query row from getElectRecBillDy, choose the
 * bill type and the auto-commit flag. batchDealBills then saves everything in one operation,
 * writes each new bill's id and number back onto its source record, triggers the write-back and
 * turns the outcomes into StorageResult entries.
 */
package kd.tmc.cdm.business.service.billstorage;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.StringJoiner;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.tmc.cdm.business.service.billstorage.bean.StorageResult;
import kd.tmc.cdm.business.writeback.ElcDraftBillWriteBackDraftBill;
import kd.tmc.cdm.common.constant.CdmBizConstant;
import kd.tmc.cdm.common.enums.BillEndorseTypeEnum;
import kd.tmc.cdm.common.enums.DraftBillStatusEnum;
import kd.tmc.cdm.common.enums.ElcDraftBillOpEnum;
import kd.tmc.cdm.common.enums.EleDraftBillStatusEnum;
import kd.tmc.cdm.common.enums.EleDraftCirStatusEnum;
import kd.tmc.cdm.common.enums.EleDraftIsNewECDS;
import kd.tmc.cdm.common.enums.EleDraftNoteStatusEnum;
import kd.tmc.cdm.common.enums.ReceivePayTypeEnum;
import kd.tmc.cdm.common.enums.SettleMentTypeEnum;
import kd.tmc.cdm.common.helper.DraftHelper;
import kd.tmc.cdm.common.helper.EleDraftHelper;
import kd.tmc.fbp.common.builder.FormulaGetHandle;
import kd.tmc.fbp.common.builder.ISingleTaskContext;
import kd.tmc.fbp.common.builder.SingleTaskContext;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.webapi.ebentity.biz.status.EbStatus;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * Holds only static methods and no instance state, so separate calls share nothing but the logger
 * and the status array below.
 */
public class RecEleBillStorageService {
    private static final Log logger = LogFactory.getLog(RecEleBillStorageService.class);
    /**
     * Ticket statuses that let an old-interface record through the filter in storage. needInsert
     * checks membership with a plain list scan, so order does not matter, and adding a value here
     * widens which records get stored.
     */
    private static final String[] NEED_INSERT_SIGN_ARR = new String[]{
            EleDraftBillStatusEnum.INVOICESIGNED.getValue(),
            EleDraftBillStatusEnum.RECITESIGNED.getValue(),
            EleDraftBillStatusEnum.NOTEDISCOUNTSIGNED.getValue(),
            EleDraftBillStatusEnum.PAYMENTSIGNED.getValue(),
            EleDraftBillStatusEnum.CLOSEDACCOUNT.getValue(),
            EleDraftBillStatusEnum.PROMISESEARCHFORSIGNED.getValue(),
            EleDraftBillStatusEnum.PLEDGESIGNED.getValue(),
            EleDraftBillStatusEnum.RELEASEOFPLEDGESIGNED.getValue()
    };

    /**
     * Passes false as the write-back flag, so batchDealBills treats the call as not coming from
     * the inner caller.
     */
    public static List<StorageResult> storage(List<Long> recEleBillIdS, DynamicObject company) {
        return storage(recEleBillIdS, company, false);
    }

    /**
     * The results follow outcomes rather than input ids. There is a single failure entry when
     * nothing passes the filters, no rule exists or nothing is built; otherwise there is one entry
     * per saved bill, per save error and per build exception. Only the first element of
     * frombebeenoser is read. The company argument limits the lookup of existing bills, while rule
     * selection uses each record's own company.
     */
    public static List<StorageResult> storage(List<Long> recEleBillIdS, DynamicObject company, Boolean... frombebeenoser) {
        logger.info("RecEleBillStorageService.storage eleRecIds = {}", JSON.toJSONString(recEleBillIdS));
        // Null or empty input returns an immutable empty list, so callers must not add to that
        // result.
        if (recEleBillIdS == null || recEleBillIdS.size() == 0) {
            return Collections.emptyList();
        } else {
            List<StorageResult> storageResults = new ArrayList(8);

            DynamicObject[] draftBillArr;
            String orgField;
            try {
                // The element at index 0 decides the old or new interface path for the whole
                // batch, so every record is treated like the first one. This step assumes at least
                // one record loads.
                draftBillArr = TmcDataServiceHelper.load(recEleBillIdS.toArray(), EntityMetadataCache.getDataEntityType("cdm_electronic_sign_deal"));
                String noteStatus = draftBillArr[0].getString("notestatus");
                String subRange = draftBillArr[0].getString("subrange");
                String isNewECDS = EleDraftHelper.isNewECDs(noteStatus,subRange);
                // New-interface path: keeps records whose backflag is not "1" and whose
                // isinsertpayorrec flag is set. It skips the ticket status check that the old path
                // applies.
                if(EleDraftIsNewECDS.NEW.getValue().equals(isNewECDS)){
                    draftBillArr = (DynamicObject[])Arrays.stream(draftBillArr).filter((o) -> {
                        return !((DynamicObject)o).getString("backflag").equals("1");
                    }).filter((o) -> {
                        return ((DynamicObject)o).getBoolean("isinsertpayorrec");
                    }).toArray((size) -> {
                        return new DynamicObject[size];
                    });
                    logger.info("新电票接口入库应收票据,draftBillArr.length = {}",draftBillArr.length);
                }else {
                    // Old-interface path: also applies needInsert, so a surviving record must have
                    // its isinsertpayorrec flag set and a ticketstatus listed in
                    // NEED_INSERT_SIGN_ARR.
                    draftBillArr = (DynamicObject[])Arrays.stream(draftBillArr).filter((o) -> {
                        return !((DynamicObject)o).getString("ticketstatus").equals("destroy") && !((DynamicObject)o).getString("backflag").equals("1");
                    }).filter((o) -> {
                        return ((DynamicObject)o).getBoolean("isinsertpayorrec");
                    }).filter((o) -> {
                        return needInsert(((DynamicObject)o).getString("ticketstatus"));
                    }).toArray((size) -> {
                        return new DynamicObject[size];
                    });
                    logger.info("过滤掉票据状态为票据已作废、已打回、待签收、提示承兑、是否入库应收应付票据为否的不入库draftBillArr.length = {}", draftBillArr.length);
                }

                // An empty filtered array ends the call with one NO_NEED_STORAGE failure entry and
                // no save attempt.
                if (draftBillArr.length == 0) {
                    logger.info("没有需要入库的数据draftBillArr=" + draftBillArr.length);
                    StorageResult sr = new StorageResult();
                    sr.setSuccess(Boolean.FALSE);
                    sr.setErrCode("NO_NEED_STORAGE");
                    sr.setErrMsg(ResManager.loadKDString("过滤掉票据状态为票据已作废、已打回、待签收、提示承兑、是否入库应收应付票据为否的数据，没有需要入库的数据", "RecEleBillStorageService_3", "tmc-cdm-business", new Object[0]));
                    storageResults.add(sr);
                    return storageResults;
                } else {
                    // The rule query takes rules whose org entry lists any of the records'
                    // companies, or rules with no org, and chains the enable condition after that
                    // org condition.
                    orgField = "orgentryentity.org";
                    Set<Object> orgSet = (Set)Stream.of(draftBillArr).map((o) -> {
                        return o.getDynamicObject("company");
                    }).map(DataEntityBase::getPkValue).collect(Collectors.toSet());
                    QFilter orgQFilter = new QFilter(orgField, "in", orgSet);
                    orgQFilter.or(QFilter.isNull(orgField));
                    orgQFilter.and(new QFilter("enable", "=", "1"));
                    DynamicObjectCollection idColl = QueryServiceHelper.query("cdm_billstoragerule", "id", new QFilter[]{orgQFilter});
                    // If no rule matches at all, the call returns a GET_RULE_FAILED entry with
                    // bill id 0 before any receivable bill is looked up.
                    if (idColl.size() == 0) {
                        StorageResult sr = new StorageResult();
                        sr.setSuccess(Boolean.FALSE);
                        sr.setBillId(0L);
                        sr.setErrCode("GET_RULE_FAILED");
                        sr.setErrMsg(ResManager.loadKDString("获取入库规则失败, 请维护后重试", "RecEleBillStorageService_1", "tmc-cdm-business", new Object[0]));
                        storageResults.add(sr);
                        return storageResults;
                    } else {
                        // Full rule objects are loaded by the distinct ids from the query, because
                        // the org collections and the rule entry collections are read later.
                        DynamicObject[] storageRuleArr = TmcDataServiceHelper.load(idColl.stream().map((o) -> {
                            return o.getLong("id");
                        }).distinct().toArray(), EntityMetadataCache.getDataEntityType("cdm_billstoragerule"));
                        // Splits the rules into two candidate groups. Rules with an org collection
                        // are searched first for each record. The first rule with no org value
                        // serves as the fallback.
                        final List<DynamicObject> orgNotNullStorageRule = Stream.of(storageRuleArr).filter((i) -> {
                            return i.getDynamicObjectCollection(orgField) != null;
                        }).collect(Collectors.toList());
                        final Optional<DynamicObject> first = Stream.of(storageRuleArr).filter((i) -> {
                            return i.get("orgentryentity.org") == null;
                        }).findFirst();
                        DynamicObject allOrgStorageRule = null;
                        if (first.isPresent()) {
                            allOrgStorageRule = (DynamicObject)first.get();
                        }

                        // Existing receivable bills are queried once for the whole batch. A bill
                        // must be registered, be of receive type and belong to the passed company.
                        // Its draft number must be among the records' billno values, and its bank
                        // account number must equal the first record's conectno.
                        Set<String> noteNoSet = (Set)Stream.of(draftBillArr).map((o) -> {
                            return o.getString("billno");
                        }).collect(Collectors.toSet());
                        QFilter orgFilter = new QFilter("company", "=", company.getLong("id"));
                        QFilter statusFilter = new QFilter("draftbillstatus", "=", DraftBillStatusEnum.REGISTERED.getValue());
                        QFilter noteNoFilter = new QFilter("draftbillno", "in", noteNoSet);
                        QFilter rpTypeFilter = new QFilter("rptype", "=", ReceivePayTypeEnum.RECEIVEBILL.getValue());
                        QFilter bankAccountFilter = new QFilter("bankaccount.number", "=", draftBillArr[0].getString("conectno"));
                        DynamicObjectCollection recBillColl = QueryServiceHelper.query("cdm_receivablebill", "id", new QFilter[]{orgFilter, statusFilter, noteNoFilter, rpTypeFilter, bankAccountFilter});
                        DynamicObject[] recBillArr = TmcDataServiceHelper.load(recBillColl.stream().map((o) -> {
                            return o.getLong("id");
                        }).distinct().toArray(), EntityMetadataCache.getDataEntityType("cdm_receivablebill"));
                        // Builds two indexes over the loaded bills. The first is keyed by id, for
                        // a record's sourceid. The second is keyed by draft number and sub-range
                        // joined with an underscore; draft number 123 with sub-range 0 gives
                        // "123_0". On duplicate keys the first bill is kept.
                        Map<Object, DynamicObject> recBillMap = (Map) Stream.of(recBillArr).collect(Collectors.toMap((o) -> {
                            return o.get("id");
                        }, Function.identity(),(k1, k2) -> k1));
                        Map<Object, DynamicObject> recBillNoToMap = (Map) Stream.of(recBillArr).collect(Collectors.toMap((o) -> {
                            return o.get("draftbillno") + "_" + o.get("subbillrange");
                        }, Function.identity(),(k1,k2) -> k1));
                        // recbillSaveList collects every bill to save. The two maps are keyed by
                        // bill id, so batchDealBills can map each saved id back to its source
                        // record and bill number.
                        List<DynamicObject> recbillSaveList = new ArrayList(8);
                        Map<Long, DynamicObject> recBillEleMap = new HashMap(8);
                        Map<Long, String> recBillNoMap = new HashMap(8);
                        DynamicObject needUpdateRecBill;
                        for (DynamicObject eleRecDraftBill : draftBillArr) {
                            logger.info("电票id_billNo = {},对应收票登记id = {}", eleRecDraftBill.getPkValue() + "_" + eleRecDraftBill.get("billno")
                                    , eleRecDraftBill.get("sourceid"));
                            // The fallback no-org rule applies unless an org-specific rule's org
                            // collection contains this record's company; the first such rule wins.
                            DynamicObject currApplyRule = allOrgStorageRule;
                            if (orgNotNullStorageRule.size() > 0) {
                                Optional<DynamicObject> currRuleOptional = orgNotNullStorageRule.stream().filter((o) -> {
                                    return o.getDynamicObjectCollection("org").contains(eleRecDraftBill.get("company"));
                                }).findFirst();
                                if (currRuleOptional.isPresent()) {
                                    currApplyRule = (DynamicObject)currRuleOptional.get();
                                }
                            }

                            // A record with no applicable rule is only logged and adds no
                            // StorageResult entry.
                            if (currApplyRule == null) {
                                logger.error("RecEleBillStorageService.storage storageRule is not exist eleRecId = {}", eleRecDraftBill.getPkValue());
                            } else {
                                // A positive sourceid means the record was stored before, so that
                                // bill is reloaded directly and the batch map is used only if the
                                // load returns nothing. Without a sourceid, the id map is tried
                                // first and then the draft number plus sub-range key. That way an
                                // already registered bill for the same draft and sub-range is
                                // reused rather than duplicated.
                                if (!ObjectUtils.isEmpty(eleRecDraftBill.get("sourceid")) && eleRecDraftBill.getLong("sourceid") > 0L) {
                                    DynamicObject[] existRecBill = TmcDataServiceHelper.load(new Object[]{eleRecDraftBill.getLong("sourceid")}, EntityMetadataCache.getDataEntityType("cdm_receivablebill"));
                                    if (existRecBill.length > 0) {
                                        needUpdateRecBill = existRecBill[0];
                                    } else {
                                        needUpdateRecBill = (DynamicObject)recBillMap.get(eleRecDraftBill.get("sourceid"));
                                    }
                                } else {
                                    needUpdateRecBill = (DynamicObject)recBillMap.get(eleRecDraftBill.get("sourceid"));
                                    if (needUpdateRecBill == null) {
                                        needUpdateRecBill = (DynamicObject)recBillNoToMap.get(eleRecDraftBill.get("billno") + "_" + eleRecDraftBill.get("subrange"));
                                    }
                                }

                                logger.info("RecEleBillStorageService storage needUpdateRecBill == null is {},eleRecDraftBill billNo = {},ebStatus = {},tradeType = {}", new Object[]{needUpdateRecBill == null, eleRecDraftBill.getString("billno"), eleRecDraftBill.getString("ebstatus"), eleRecDraftBill.getString("tradetype")});
                                // An existing bill is always rebuilt and saved. A new bill is
                                // created only when three things hold. The ticket status is none
                                // of PAYMENTSIGNED, CLOSEDACCOUNT, PLEDGESIGNED or
                                // RELEASEOFPLEDGESIGNED. The note and circulation pair is neither
                                // CS03 with TF0304 nor CS06 with TF0501. The bank result is
                                // success or no trade type is set. So a PAYMENTSIGNED record with
                                // no existing bill is only logged.
                                if (needUpdateRecBill != null || !EleDraftBillStatusEnum.PAYMENTSIGNED.getValue().equals(eleRecDraftBill.getString("ticketstatus")) && !EleDraftBillStatusEnum.CLOSEDACCOUNT.getValue().equals(eleRecDraftBill.getString("ticketstatus")) && !EleDraftBillStatusEnum.PLEDGESIGNED.getValue().equals(eleRecDraftBill.getString("ticketstatus")) && !EleDraftBillStatusEnum.RELEASEOFPLEDGESIGNED.getValue().equals(eleRecDraftBill.getString("ticketstatus")) && (!EleDraftNoteStatusEnum.CS03.getValue().equals(eleRecDraftBill.getString("notestatus")) || !EleDraftCirStatusEnum.TF0304.getValue().equals(eleRecDraftBill.getString("cirstatus"))) && (!EleDraftNoteStatusEnum.CS06.getValue().equals(eleRecDraftBill.getString("notestatus")) || !EleDraftCirStatusEnum.TF0501.getValue().equals(eleRecDraftBill.getString("cirstatus"))) && (EbStatus.BANK_SUCCESS.getName().equals(eleRecDraftBill.getString("ebstatus")) || !StringUtils.isNotEmpty(eleRecDraftBill.getString("tradetype")))) {
                                    logger.info("RecEleBillStorageService storage needUpdateRecBill is = {}, billNo_sourceBillId = {}", needUpdateRecBill == null, needUpdateRecBill == null ? null : needUpdateRecBill.get("billno") + "_" + needUpdateRecBill.get("sourcebillid"));
                                    // When a bill was found, buildReceivableBill fills and returns
                                    // that same loaded object instead of a copy.
                                    DynamicObject finalRecBill = buildReceivableBill(currApplyRule, needUpdateRecBill, eleRecDraftBill);
                                    logger.info("构建收票登记票据号 = {},电票交易状态 = {}", finalRecBill.getString("billno"), finalRecBill.getString("draftbilltranstatus"));

                                    try{
                                        boolean autoApprove = getIsAutoApprove(eleRecDraftBill, currApplyRule);

                                        String billStatus = finalRecBill.getString("billstatus");
                                        // Auto commit is flagged only on bills still in save
                                        // status, so a bill past save keeps its status even when
                                        // the rule says auto-approve.
                                        if (autoApprove && BillStatusEnum.SAVE.getValue().equals(billStatus)) {
                                            finalRecBill.set("isautocommit", "1");
                                        }
                                        recbillSaveList.add(finalRecBill);
                                        // Both maps use the bill id, which for a new bill is
                                        // generated inside buildReceivableBill, so the key exists
                                        // before the bill is saved.
                                        recBillEleMap.put(finalRecBill.getLong("id"), eleRecDraftBill);
                                        recBillNoMap.put(finalRecBill.getLong("id"), finalRecBill.getString("billno"));
                                    }catch (Exception e) {
                                        logger.error("RecEleBillStorageService.storage exception id = {},msg = {}", finalRecBill.getLong("id"), e);
                                        StorageResult srException = new StorageResult();
                                        srException.setSuccess(Boolean.FALSE);
                                        srException.setBillId(finalRecBill.getLong("id"));
                                        srException.setBillNo(finalRecBill.getString("billno"));
                                        srException.setErrCode("INTO_STORAGE_FAILED");
                                        srException.setErrMsg("error:" + e.getMessage());
                                        storageResults.add(srException);
                                    }

                                } else {
                                    logger.info("RecEleBillStorageService storage needUpdateRecBill == null ebStatus = {}", eleRecDraftBill.getString("ebstatus"));
                                }
                            }
                        }

                        if (EmptyUtil.isNoEmpty(recbillSaveList)) {
                            logger.info("start to batchDealBills");
                            // The write-back flag is true only when the variadic argument is
                            // present and its first element is true.
                            if(EmptyUtil.isNoEmpty(frombebeenoser) && frombebeenoser[0]){
                                batchDealBills(storageResults, recbillSaveList, recBillEleMap, recBillNoMap,true);
                            }else{
                                batchDealBills(storageResults, recbillSaveList, recBillEleMap, recBillNoMap,false);
                            }

                            logger.info("batchDealBills end");
                        } else {
                            logger.info("recbillSaveList is null");
                            StorageResult srNoData = new StorageResult();
                            srNoData.setSuccess(Boolean.FALSE);
                            srNoData.setErrCode("NO_DATA_STORAGE");
                            srNoData.setErrMsg("no data will save");
                            storageResults.add(srNoData);
                        }

                        return storageResults;
                    }
                }
            } catch (Exception e) {
                logger.error("电票数据自动入库到收票登记异常："+e);
                throw e;
            }
        }
    }

    /**
     * 根据当前入库规则获取是否自动审核
     * @param eleRecDraftBill
     * @param currApplyRule
     * @return
     */
    private static boolean getIsAutoApprove(DynamicObject eleRecDraftBill, DynamicObject currApplyRule) {
        boolean autoApprove = false;
        String draftBillType = eleRecDraftBill.getString("drafttype");
        boolean storageAc99 = currApplyRule.getBoolean("storageac");
        String draftType = eleRecDraftBill.getString("drafttype");
        // An AC99 record is treated as AC01 when the rule's storageac flag is set and as AC02
        // otherwise, so it falls into one of the two branches below. Any other draft type keeps
        // its own value.
        if (storageAc99 && "AC99".equals(draftType)) {
            draftBillType = "AC01";
        } else if ("AC99".equals(draftType)) {
            draftBillType = "AC02";
        }
        Map<String, DynamicProperty> fldProperties = new HashMap<>();
        // Rule filters are evaluated against the flattened query row rather than the loaded
        // record. If that query returns no row, auto-approve stays false whatever the rule says.
        DynamicObjectCollection detailAllDys = getElectRecBillDy(eleRecDraftBill, fldProperties);
        if (detailAllDys != null && detailAllDys.size() > 0){
            // AC01 uses the bank rule entries. The rule's autoapprove value is the default, and
            // the first entry by Seq whose bankdatafilter_tag matches overrides it with
            // bankautoapprove. An entry with an empty filter matches every record and ends the
            // search.
            if ("AC01".equals(draftBillType)) {
                DynamicObjectCollection smartmatchDCs = currApplyRule.getDynamicObjectCollection("bankruleentryentity");
                if (CollectionUtils.isNotEmpty(smartmatchDCs)) {
                    // The sort reorders the rule's own entry collection in place, so the first
                    // match found is the one with the lowest Seq.
                    Collections.sort(smartmatchDCs, new Comparator<DynamicObject>() {
                        @Override
                        public int compare(DynamicObject arg0, DynamicObject arg1) {
                            Long date1 = arg0.getLong("Seq");
                            Long date2 = arg1.getLong("Seq");
                            return date1.compareTo(date2);
                        }
                    });
                    //取基础资料设置
                    autoApprove = currApplyRule.getBoolean("autoapprove");
                    for (DynamicObject entryRule :
                            smartmatchDCs) {
                        boolean isMatch = isMatchRule(entryRule, detailAllDys.get(0), fldProperties, "bankdatafilter_tag");
                        //已经匹配
                        if (isMatch) {
                            autoApprove = entryRule.getBoolean("bankautoapprove");
                            break;
                        }
                    }
                } else {
                    //取基础资料设置
                    autoApprove = currApplyRule.getBoolean("autoapprove");
                }
            }else if ("AC02".equals(draftBillType)) {
                // AC02 mirrors the bank branch using the business entries, with autoautite as the
                // default and businessautoautite as the override. Draft types other than AC01 and
                // AC02 leave auto-approve false.
                DynamicObjectCollection smartmatchDCs = currApplyRule.getDynamicObjectCollection("businessruleentryentity");
                if (CollectionUtils.isNotEmpty(smartmatchDCs)) {
                    Collections.sort(smartmatchDCs, new Comparator<DynamicObject>() {
                        @Override
                        public int compare(DynamicObject arg0, DynamicObject arg1) {
                            Long date1 = arg0.getLong("Seq");
                            Long date2 = arg1.getLong("Seq");
                            return date1.compareTo(date2);
                        }
                    });
                    //取基础资料设置
                    autoApprove = currApplyRule.getBoolean("autoautite");
                    for (DynamicObject entryRule :
                            smartmatchDCs) {
                        boolean isMatch = isMatchRule(entryRule, detailAllDys.get(0), fldProperties, "businessdatafilter_tag");
                        //已经匹配
                        if (isMatch) {
                            autoApprove = entryRule.getBoolean("businessautoautite");
                            break;
                        }
                    }
                } else {
                    //取基础资料设置
                    autoApprove = currApplyRule.getBoolean("autoautite");
                }
            }

        }
        return autoApprove;
    }

    /**
     * Saves all built bills with one save operation on cdm_receivablebill, with ishasright set and
     * without throwing. Each successful id writes its id and bill number back onto its source
     * record, and those records are updated together. validateAndWriteBack then runs for each id
     * with isCallByInner. Every error or validation info adds a SAVE_EVENT_FAIL entry keyed by its
     * pk value.
     */
    private static void batchDealBills(List<StorageResult> storageResults, List<DynamicObject> recbillSaveList, Map<Long, DynamicObject> recBillEleMap, Map<Long, String> recBillNoMap,Boolean isCallByInner) {
        OperateOption option = OperateOption.create();
        option.setVariableValue("ishasright", "true");
        OperationResult operationResult = TmcOperateServiceHelper.execOperateWithoutThrow("save", "cdm_receivablebill", (DynamicObject[])recbillSaveList.toArray(new DynamicObject[0]), option);

        // A null result adds one SAVE_EVENT_EXCEPTION entry and skips the write-back completely.
        if (EmptyUtil.isEmpty(operationResult)) {
            logger.info("operationResult is null");
            StorageResult sr = new StorageResult();
            sr.setSuccess(Boolean.FALSE);
            sr.setErrCode("SAVE_EVENT_EXCEPTION");
            sr.setErrMsg(ResManager.loadKDString("保存操作异常，请排查monitor日志", "RecEleBillStorageService_2_1", "tmc-cdm-business", new Object[0]));
            storageResults.add(sr);
            logger.error("收票登记保存事件流任务执行异常失败！返回结果为空");
        } else if (EmptyUtil.isNoEmpty(operationResult)) {
            logger.info("operationResult is isSuccess?" + operationResult.isSuccess());
            List<Object> successPkIds = operationResult.getSuccessPkIds();
            StringJoiner resultStr = new StringJoiner(";");
            resultStr.add("data total count:" + recbillSaveList.size());
            if (EmptyUtil.isNoEmpty(successPkIds)) {
                logger.info("RecEleBillStorageService.batchDealBills successPkIds = {}", successPkIds.toString());
                List<String> billNoList = new ArrayList(8);
                List<DynamicObject> needUpdateEleBills = new ArrayList(8);
                // Bill numbers are read again from the saved objects; recBillNoMap only decides
                // which returned ids belong to this batch.
                Map<Long,String> recBillMap =  recbillSaveList.stream().collect(Collectors.toMap(x -> x.getLong("id"), x -> x.getString("billno"), (k1, k2) -> k1));

                for (Object successId : successPkIds) {
                    // Success ids are cast straight to Long, so the operation must return them as
                    // Long values.
                    long id = ((Long)successId).longValue();
                    if (recBillNoMap.containsKey(id)) {
                        String billnoStr = recBillMap.get(id);
                        billNoList.add(billnoStr);

                        DynamicObject eleRecDraftBill = recBillEleMap.get(id);
                        // Setting sourceid lets a later call reload this bill directly instead of
                        // searching for it by draft number.
                        eleRecDraftBill.set("sourceid", id);
                        eleRecDraftBill.set("sourcenumber",billnoStr);
                        needUpdateEleBills.add(eleRecDraftBill);
                    }
                }

                logger.info("RecEleBillStorageService.batchDealBills save event success,recBillNos = {},ids = {} ",
                        SerializationUtils.toJsonString(billNoList), SerializationUtils.toJsonString(successPkIds));
                // All linked source records are updated in a single call before any write-back
                // runs.
                SaveServiceHelper.update((DynamicObject[])needUpdateEleBills.toArray(new DynamicObject[0]));
                logger.info("RecEleBillStorageService.batchDealBills ele bills update over");
                for (Object successId : successPkIds) {
                    try {
                        // A write-back failure is logged and rethrown as RuntimeException. The ids
                        // after it get no success entry, and the error entries below are never
                        // added.
                        ElcDraftBillWriteBackDraftBill.validateAndWriteBack(Long.valueOf(Long.parseLong(successId.toString())),isCallByInner);
                    } catch (Exception e) {
                        logger.error("validateAndWriteBack error data id = {},billNo = {},msg = {}",
                                successId, recBillNoMap.get(Long.valueOf(Long.parseLong(successId.toString()))), e);
                        throw new RuntimeException(e);
                    }
                    // A success entry is added only after its write-back returns without an
                    // exception.
                    StorageResult storageResult = new StorageResult();
                    storageResult.setSuccess(Boolean.TRUE);
                    long id = Long.parseLong(successId.toString());
                    storageResult.setBillId(id);
                    storageResult.setBillNo(recBillMap.get(id));
                    storageResults.add(storageResult);
                }

                resultStr.add("success count:" + successPkIds.size());
            }
            // Errors are processed even when some bills succeeded, so a mixed batch yields both
            // success and failure entries.
            List<IOperateInfo> allErrorInfo = operationResult.getAllErrorOrValidateInfo();
            logger.info("RecEleBillStorageService.batchDealBills recBillNoMap is:" + SerializationUtils.toJsonString(recBillNoMap));
            if (EmptyUtil.isNoEmpty(allErrorInfo)) {
                List<String> errorMsyList = new ArrayList(8);
                for (IOperateInfo errorInfo : allErrorInfo) {
                    StorageResult srFail = new StorageResult();
                    srFail.setSuccess(Boolean.FALSE);
                    // The pk value is parsed through its string form, so each error info must
                    // carry a numeric bill id. The bill number is null when that id is not in
                    // recBillNoMap.
                    long id = Long.parseLong(String.valueOf(errorInfo.getPkValue()));
                    String billNoStr = (String) recBillNoMap.get(id);
                    srFail.setBillNo(billNoStr);
                    srFail.setBillId(id);
                    srFail.setErrMsg(errorInfo.getMessage());
                    srFail.setErrCode("SAVE_EVENT_FAIL");
                    String msgStr = "fail billno:" + billNoStr + ",id:" + id + ",error msg:" + errorInfo.getMessage();
                    errorMsyList.add(msgStr);
                    storageResults.add(srFail);
                    logger.info("errorInfo is:" + SerializationUtils.toJsonString(errorInfo));
                }

                // resultStr is used only for the log line below and never reaches the callers.
                resultStr.add("fail count:" + allErrorInfo.size());
                logger.error("RecEleBillStorageService.batchDealBills recBill save event fail AllErrorOrValidateInfo = {}",
                        SerializationUtils.toJsonString(errorMsyList));
            }
            logger.info("resultStr is:" + resultStr.toString());
        }
    }

    /**
     * Builds or refreshes a receivable bill from one record. With no existing bill, it creates one
     * under a fresh id and fills the whole registration: status, dates, bill type, parties, banks,
     * amounts and grades. For new and existing bills alike, it then syncs the source link,
     * endorsement entries, trade and bank status, draft number, description and sub-range, and
     * sets the code info last.
     */
    private static DynamicObject buildReceivableBill(DynamicObject currApplyRule, DynamicObject recBill, DynamicObject eleRecDraftBill) {
        DynamicObject result = recBill;
        boolean isExist = recBill != null;
        if (recBill == null) {
            MainEntityType recBillEntityType = EntityMetadataCache.getDataEntityType("cdm_receivablebill");
            // The id is generated up front so the bill can be keyed in storage's maps before it is
            // saved.
            long pkId = DB.genLongId(recBillEntityType.getAlias());
            result = new DynamicObject(recBillEntityType, Long.valueOf(pkId));
        }

        String tradetype = eleRecDraftBill.getString("tradetype");
        String ebstatus = eleRecDraftBill.getString("ebstatus");
        if (!isExist) {
            logger.info("RecEleBillStorageService.buildReceivableBill not exist eleRecId = {}", eleRecDraftBill.getPkValue());
            result.set("billstatus", BillStatusEnum.SAVE.getValue());
            result.set("rptype", ReceivePayTypeEnum.RECEIVEBILL.getValue());
            result.set("draftbillstatus", DraftBillStatusEnum.REGISTERED.getValue());
            // The business date falls back to the current time when the record has no sign or
            // refuse time.
            result.set("bizdate", eleRecDraftBill.getDate("signalorrefusetime") == null ? new Date() : eleRecDraftBill.getDate("signalorrefusetime"));
            String draftType = eleRecDraftBill.getString("drafttype");
            DynamicObject draftBillType = getDraftBillType(draftType, eleRecDraftBill, currApplyRule);
            // When getDraftBillType returns null, the field is set to 0 instead of a bill type
            // object.
            result.set("draftbilltype", null == draftBillType ? 0 : draftBillType);
            // The deliver is normally the previous holder; for invoice and invoicesigned records
            // the issuer text is used instead.
            String deliverName = eleRecDraftBill.getString("preholdername");
            String ticketStatus = eleRecDraftBill.getString("ticketstatus");
            if ("invoice".equals(ticketStatus) || "invoicesigned".equals(ticketStatus)) {
                deliverName = eleRecDraftBill.getString("issueticketertext");
            }

            // findComparableBD searches by name for a customer, org, supplier and user, in that
            // order. The left side names the entity found and is reused for both payeetype and
            // delivertype.
            Pair<String, Object> comparableBD = findComparableBD(deliverName, eleRecDraftBill.getDynamicObject("company"));
            String bankNo = eleRecDraftBill.getString("conectno");
            // The bank account is matched by number against the record's conectno and then
            // reloaded in full. If no account matches, the field is left unset.
            DynamicObject bankAcct = BusinessDataServiceHelper.loadSingle("bd_accountbanks", "id", new QFilter[]{new QFilter("number", "=", bankNo)});
            if (bankAcct != null) {
                DynamicObject bankaccount = BusinessDataServiceHelper.loadSingle(bankAcct.getPkValue(), "bd_accountbanks");
                result.set("bankaccount", bankaccount);
            }

            result.set("payeetype", comparableBD.getLeft());
            logger.info("RecEleBillStorageService.buildReceivableBill payeetype:" + result.getString("payeetype"));
            result.set("delivertype", comparableBD.getLeft());
            result.set("issuedate", eleRecDraftBill.get("issueticketdate"));
            result.set("acceptdate", eleRecDraftBill.get("promisedate"));
            result.set("draftbillexpiredate", eleRecDraftBill.get("exchangebillexpiredate"));
            result.set("istransfer", eleRecDraftBill.getBoolean("istransfer") ? "1" : "0");
            result.set("company", eleRecDraftBill.getDynamicObject("company"));
            if (null == eleRecDraftBill.get("company")) {
                logger.info("RecEleBillStorageService.buildReceivableBill bill company is null eleRecId = {}", eleRecDraftBill.getPkValue());
            }

            result.set("createtime", new Date());
            // The creator is taken from the sign or refuse operator only after a successful note
            // sign-in trade.
            if (EbStatus.BANK_SUCCESS.getName().equals(ebstatus) && ElcDraftBillOpEnum.NOTESIGNIN.getValue().equals(tradetype)) {
                result.set("creator", eleRecDraftBill.getDynamicObject("signalorrefuseoper"));
            }

            result.set("delivername", deliverName);
            // A name that matched nothing is kept only in delivername. For any found entity,
            // deliver gets that entity, or 0 when the found value is empty.
            if (!"other".equals(comparableBD.getLeft())) {
                result.set("deliver", ObjectUtils.isEmpty(comparableBD.getRight()) ? 0 : comparableBD.getRight());
            }

            result.set("deliveraccounttext", eleRecDraftBill.getString("holderaccno"));
            result.set("deliveraccountbase", eleRecDraftBill.getString("holderaccno"));
            String deliverOpenBankNum = eleRecDraftBill.getString("holdercnapscode");
            result.set("deliveropenbanknum", deliverOpenBankNum);
            // Each bank is looked up by union number when one is given and by bank name otherwise.
            // The same pattern repeats for the issuer bank and the collection bank.
            DynamicObject deliverOpenBank;
            if (EmptyUtil.isNoEmpty(deliverOpenBankNum)) {
                deliverOpenBank = findBeBankByUnionNumber(deliverOpenBankNum);
            } else {
                deliverOpenBank = findBeBankByName(eleRecDraftBill.getString("holderbankname"));
            }

            result.set("deliveropenbank", deliverOpenBank);
            result.set("drawername", StringUtils.isEmpty(eleRecDraftBill.getString("issueticketertext")) ? " " : eleRecDraftBill.getString("issueticketertext"));
            result.set("draweraccountname", eleRecDraftBill.get("issueticketacctext"));
            String issueTicketBankNo = eleRecDraftBill.getString("issueticketbankno");
            DynamicObject issueBank;
            if (EmptyUtil.isNoEmpty(issueTicketBankNo)) {
                issueBank = findBeBankByUnionNumber(issueTicketBankNo);
            } else {
                issueBank = findBeBankByName(eleRecDraftBill.getString("issueticketbanktext"));
            }

            if (issueBank != null) {
                result.set("drawerbank", issueBank);
            }

            result.set("drawerbankno", eleRecDraftBill.get("issueticketbankno"));
            result.set("receivername", eleRecDraftBill.get("collectionertext"));
            result.set("receiveraccount", eleRecDraftBill.get("collectionacctext"));
            String collectionBankNo = eleRecDraftBill.getString("collectionbankno");
            DynamicObject recBank;
            if (EmptyUtil.isNoEmpty(collectionBankNo)) {
                recBank = findBeBankByUnionNumber(collectionBankNo);
            } else {
                recBank = findBeBankByName(eleRecDraftBill.getString("collectionbanktext"));
            }

            if (recBank != null) {
                result.set("receiverbank", recBank);
            }

            // The receiver bank number prefers the union number of the bank found and falls back
            // to the raw collection bank number.
            result.set("receiverbankno", recBank == null ? eleRecDraftBill.get("collectionbankno") : recBank.getString("union_number"));
            result.set("acceptername", eleRecDraftBill.get("promisertext"));
            // accepterbebank searches by the acceptor name first and then by the acceptor bank
            // number, while accepterbank uses the union number alone, so the two fields can hold
            // different banks.
            DynamicObject promiseBank = findBeBankByNameAndNo(eleRecDraftBill.getString("promisertext"), eleRecDraftBill.getString("promiserbankno"));
            result.set("accepterbebank", promiseBank == null ? 0 : promiseBank);
            result.set("accepteraccount", eleRecDraftBill.get("promiseracctext"));
            DynamicObject promiseBankNo = findBeBankByUnionNumber(eleRecDraftBill.getString("promiserbankno"));
            if (promiseBankNo != null) {
                result.set("accepterbank", promiseBankNo);
            }

            result.set("accepterbankname", eleRecDraftBill.getString("promiserbanktext"));
            result.set("accepterbankno", eleRecDraftBill.get("promiserbankno"));
            DynamicObject currencyObj = eleRecDraftBill.getDynamicObject("currency");
            if (currencyObj != null) {
                result.set("currency", currencyObj);
            }

            // A new bill starts as a whole draft with sub-range "0", and the same amount goes into
            // both amount fields. A split sub-range is applied further down for new and existing
            // bills alike.
            result.set("amount", eleRecDraftBill.get("amount"));
            result.set("supperbillamount", eleRecDraftBill.get("amount"));
            result.set("standardbillamount", 0.01);
            result.set("subbillrange", "0");
            // Each grade field is filled by a bank name lookup on the grade text and left unset
            // when nothing matches.
            DynamicObject issueGrade = findBeBankByName(eleRecDraftBill.getString("issueticketgrade"));
            if (issueGrade != null) {
                result.set("issueticketgrade", issueGrade);
            }

            result.set("issueticketcreditlevel", eleRecDraftBill.get("issueticketcreditlevel"));
            result.set("issueticketexpiredate", eleRecDraftBill.get("issueticketexpiredate"));
            DynamicObject promiseGrade = findBeBankByName(eleRecDraftBill.getString("promisegrade"));
            if (promiseGrade != null) {
                result.set("promisegrade", promiseGrade);
            }

            result.set("promisecreditlevel", eleRecDraftBill.get("promisecreditlevel"));
            result.set("promiseexpiredate", eleRecDraftBill.get("promiseexpiredate"));
            // Auto commit starts as "0"; storage switches it to "1" only when the rule allows
            // auto-approve.
            result.set("isautocommit", "0");
            // setBillType reads the draft bill type set above, so it must run after that
            // assignment. addNewendorseentry adds a transfer entry only when the record has no
            // endorsement rows.
            setBillType(result);
            addNewendorseentry(eleRecDraftBill, result);
        }

        // For new and existing bills, the transfer flag is refreshed after a successful
        // non-negotiable cancel, and electag is cleared on a bank failure.
        if (EbStatus.BANK_SUCCESS.getName().equals(ebstatus) && ElcDraftBillOpEnum.NONNEGOTIABLECANCLE.getValue().equals(tradetype)) {
            result.set("istransfer", eleRecDraftBill.getBoolean("istransfer") ? "1" : "0");
        }

        if (EbStatus.BANK_FAIL.getName().equals(ebstatus)) {
            result.set("electag", Boolean.FALSE);
        }

        result.set("sourcebillid", eleRecDraftBill.get("id"));
        logger.info("RecEleBillStorageService.buildReceivableBill eleRecDraftBill id = {},pkValue = {}", eleRecDraftBill.get("id"), eleRecDraftBill.getPkValue());
        result.set("sourcebilltype", "cdm_electronicbill");
        result.set("source", "bei");
        result.set("modifytime", new Date());
        // When the record has endorsement rows, the bill's entries are cleared and rebuilt from
        // them; with no rows, the existing entries are kept.
        DynamicObjectCollection endorseEntry = result.getDynamicObjectCollection("endorseentry");
        DynamicObjectCollection endorseInfoColl = eleRecDraftBill.getDynamicObjectCollection("entryentity");
        if (endorseInfoColl != null && !endorseInfoColl.isEmpty()) {
            endorseEntry.clear();

            for(int i = 0; i < endorseInfoColl.size(); ++i) {
                DynamicObject endorseInfo = (DynamicObject)endorseInfoColl.get(i);
                DynamicObject newEntry = endorseEntry.addNew();
                newEntry.set("seq", i + 1);
                String businessCode = endorseInfo.getString("businesscode");
                // Business codes map to endorse types: 10 to TRANSFER, 18 to PLEDGE, 02 to
                // ACCEPTANCE and 03 to INVOICE. Rows with any other code are not filled beyond
                // their seq.
                if ("10".equals(businessCode)) {
                    newEntry.set("endorsetype", BillEndorseTypeEnum.TRANSFER.getValue());
                } else if ("18".equals(businessCode)) {
                    newEntry.set("endorsetype", BillEndorseTypeEnum.PLEDGE.getValue());
                } else if ("02".equals(businessCode)) {
                    newEntry.set("endorsetype", BillEndorseTypeEnum.ACCEPTANCE.getValue());
                } else if ("03".equals(businessCode)) {
                    newEntry.set("endorsetype", BillEndorseTypeEnum.INVOICE.getValue());
                } else {
                    continue;
                }
                // The transfer flag is "1" whenever isendorsetransfer holds any value and "0" only
                // when it is null.
                newEntry.set("endorseistransfer", endorseInfo.get("isendorsetransfer") == null ? "0" : "1");
                // Transfer rows take endorsedate as it is. Other rows parse the signdate text:
                // yyyyMMdd when it has eight characters, yyyy-MM-dd otherwise. Empty text leaves
                // signdate unset.
                if ("10".equals(businessCode)) {
                    newEntry.set("signdate", endorseInfo.getDate("endorsedate"));
                } else {
                    String signDate = endorseInfo.getString("signdate");
                    if (StringUtils.isNotEmpty(signDate)) {
                        Date date;
                        if (signDate.length() == 8) {
                            date = DateUtils.stringToDate(signDate, "yyyyMMdd");
                        } else {
                            date = DateUtils.stringToDate(signDate, "yyyy-MM-dd");
                        }
                        newEntry.set("signdate", date);
                    }
                }
                newEntry.set("initiatorname", endorseInfo.get("initiatorname"));
                newEntry.set("opponentname", endorseInfo.get("opponentname"));
            }
            // After the copied rows, afterCopyAddNewendorseentry may append one more transfer
            // entry.
            afterCopyAddNewendorseentry(eleRecDraftBill, result);
        }

        result.set("tradetype", eleRecDraftBill.get("tradetype"));
        result.set("ebstatus", eleRecDraftBill.get("ebstatus"));
        logger.info("RecEleBillStorageService.buildReceivableBill sync eleRecId = {},ticketStatus = {},ebStatus = {}",
                eleRecDraftBill.getPkValue(), eleRecDraftBill.getString("ticketstatus"), eleRecDraftBill.getString("ebstatus"));
        // The transfer status comes from ebstatus through getDraftBillTranStatus, which returns an
        // empty string for unlisted values.
        result.set("draftbilltranstatus", getDraftBillTranStatus(eleRecDraftBill.getString("ebstatus")));
        logger.info("RecEleBillStorageService.buildReceivableBill sync id = {},draftBillTranStatus = {}",
                result.getString("id"), result.getString("draftbilltranstatus"));
        result.set("eledraftstatus", eleRecDraftBill.get("ticketstatus"));
        result.set("eledraftstatusnew",eleRecDraftBill.get("notestatus"));
        result.set("elccirculatestatus",eleRecDraftBill.get("cirstatus"));
        result.set("draftbillno", eleRecDraftBill.get("billno"));
        result.set("returnnotetag",eleRecDraftBill.get("returnnotetag"));
        result.set("bankmsg",eleRecDraftBill.get("bankmsg"));


        String signNoticeBillStr = eleRecDraftBill.getString("signnoticebill");
        if (EmptyUtil.isNoEmpty(signNoticeBillStr)) {
            result.set("claimnoticebillno",signNoticeBillStr);
        }

        String explain = eleRecDraftBill.getString("explain");
        String remark = eleRecDraftBill.getString("remark");
        // The remark wins over the explain text whenever the remark is non-empty.
        result.set("description", StringUtils.isEmpty(remark) ? explain : remark);
        //增加赋值是否拆票
        result.set("issplit",eleRecDraftBill.get("grdbag"));

        // Take a sub-range of "1-100" on a bill whose own sub-range has no dash. It sets start 1,
        // end 100 and quantity 100, computed as end minus start plus one. A bill that already has
        // a dashed sub-range keeps it. Both parts must parse as long values.
        String subRange = eleRecDraftBill.getString("subrange");
        if(EmptyUtil.isNoEmpty(subRange) && subRange.contains("-")) {
            if (!result.getString("subbillrange").contains("-")) {
                long subBillStartFlag = Long.parseLong(subRange.split("-")[0]);
                long subBillEndFlag = Long.parseLong(subRange.split("-")[1]);
                result.set("subbillrange", subRange);
                result.set("subbillstartflag", subBillStartFlag);
                result.set("subbillendflag", subBillEndFlag);
                result.set("subbillquantity", subBillEndFlag - subBillStartFlag + 1);
            }
        }
        // Called last, after every field including the sub-range has been set.
        DraftHelper.setBillCodeinfo(result);
        return result;
    }
    /**
     * Used only for new bills. When the record has no endorsement rows, it adds one transfer entry
     * if the previous holder and the issuer are both given and differ. Null inputs return without
     * any change.
     */
    private static void addNewendorseentry(DynamicObject eleRecDraftBill, DynamicObject result){
        if (EmptyUtil.isEmpty(eleRecDraftBill) ||  EmptyUtil.isEmpty(result)  ){
            return;
        }
        String preholdername = eleRecDraftBill.getString("preholdername");
        String issueticketertext = eleRecDraftBill.getString("issueticketertext");

        DynamicObjectCollection endorseInfoColl = eleRecDraftBill.getDynamicObjectCollection("entryentity");
        if (endorseInfoColl == null || endorseInfoColl.isEmpty()){
            if(StringUtils.isNotEmpty(preholdername) && StringUtils.isNotEmpty(issueticketertext) && !preholdername.equals(issueticketertext)) {
                creatEndorseEntryInfo( eleRecDraftBill,  result );
            }
        }

    }
    /**
     * Looks at the copied row with the highest seq. A transfer entry is added when four conditions
     * hold: the row's endorsee is set, holder and issuer are given, they differ, and no org with
     * the endorsee's name has fisbankroll set to 1. Called only when the row collection is
     * non-empty.
     */
    private static void afterCopyAddNewendorseentry(DynamicObject eleRecDraftBill, DynamicObject result){
        if (EmptyUtil.isEmpty(eleRecDraftBill) ||  EmptyUtil.isEmpty(result)  ){
            return;
        }
        String preholdername = eleRecDraftBill.getString("preholdername");
        String issueticketertext = eleRecDraftBill.getString("issueticketertext");

        DynamicObjectCollection endorseInfoColl = eleRecDraftBill.getDynamicObjectCollection("entryentity");
        Optional<DynamicObject> maxEndorse = endorseInfoColl.stream().max(Comparator.comparingInt(s -> s.getInt("seq")));
        if(maxEndorse.isPresent()) {
            DynamicObject endorse = maxEndorse.get();
            String endorsee = endorse.getString("endorsee");
            if(StringUtils.isNotEmpty(endorsee) && StringUtils.isNotEmpty(preholdername) && StringUtils.isNotEmpty(issueticketertext) && !preholdername.equals(issueticketertext)) {
                QFilter qFilter = new QFilter ("name","=",endorsee);
                qFilter.and   ("fisbankroll","=","1");
                DynamicObject[] orgs = TmcDataServiceHelper.load("bos_org", "id", new QFilter[]{qFilter});
                if(orgs == null || orgs.length == 0) {
                    creatEndorseEntryInfo( eleRecDraftBill,  result );
                }
            }
        }

    }
    /**
     * Adds a transfer entry with Seq 0, from the previous holder to the record's company name. It
     * is dated by tradetypetime, or by bizdate when that is null. The record must have a company,
     * because its name is read directly.
     */
    private static void creatEndorseEntryInfo(DynamicObject eleRecDraftBill, DynamicObject result){
        String preholdername = eleRecDraftBill.getString("preholdername");
        Date tradetypetime = eleRecDraftBill.getDate("tradetypetime");
        Date bizdate = eleRecDraftBill.getDate("bizdate");
        String company = eleRecDraftBill.getDynamicObject("company").getString("name");
        DynamicObjectCollection endorseEntry = result.getDynamicObjectCollection("endorseentry");
        DynamicObject newendorseEntry = endorseEntry.addNew();
        newendorseEntry.set("endorsetype", BillEndorseTypeEnum.TRANSFER.getValue());
        newendorseEntry.set("Seq", 0);
        if (tradetypetime != null){
            newendorseEntry.set("signdate", tradetypetime);
        }else {
            newendorseEntry.set("signdate", bizdate);
        }

        newendorseEntry.set("initiatorname", preholdername);
        newendorseEntry.set("opponentname", company);
        newendorseEntry.set("endorseistransfer", "1");
    }

    /**
     * Resolves a party name to an enabled entity. Customers and suppliers are queried as base data
     * for the company, using id 0 when there is no company, while orgs and users are matched by
     * name only. The first hit, in the order customer, org, supplier, user, is loaded in full and
     * returned with its entity name. With no hit, the result is "other" with the raw name.
     */
    private static Pair<String, Object> findComparableBD(String value, DynamicObject company) {
        QFilter nameQFilter = (new QFilter("name", "=", value)).and("enable", "=", "1");
        Long companyId = company != null ? company.getLong("id") : 0L;
        DynamicObjectCollection customerArr = BaseDataServiceHelper.queryBaseData("bd_customer",companyId,nameQFilter, "id");
        if (customerArr.size() > 0) {
            DynamicObject bdCustomer = TmcDataServiceHelper.loadSingle(customerArr.get(0).get("id"), "bd_customer");
            return Pair.of("bd_customer", bdCustomer);
        } else {
            DynamicObject[] orgArr = TmcDataServiceHelper.load("bos_org", "id", new QFilter[]{nameQFilter});
            if (orgArr.length > 0) {
                DynamicObject bosOrg = TmcDataServiceHelper.loadSingle(orgArr[0].getPkValue(), "bos_org");
                return Pair.of("bos_org", bosOrg);
            } else {
                DynamicObjectCollection supplierArr = BaseDataServiceHelper.queryBaseData("bd_supplier",companyId, nameQFilter, "id");
                if (supplierArr.size() > 0) {
                    DynamicObject bdSupplier = TmcDataServiceHelper.loadSingle(supplierArr.get(0).get("id"), "bd_supplier");
                    return Pair.of("bd_supplier", bdSupplier);
                } else {
                    DynamicObject[] userArr = TmcDataServiceHelper.load("bos_user", "id", new QFilter[]{nameQFilter});
                    if (userArr.length > 0) {
                        DynamicObject bosUser = TmcDataServiceHelper.loadSingle(userArr[0].getPkValue(), "bos_user");
                        return Pair.of("bos_user", bosUser);
                    } else {
                        return Pair.of("other", value);
                    }
                }
            }
        }
    }

    /**
     * Returns the first bd_bebank whose name matches exactly, reloaded in full, or null when there
     * is none.
     */
    private static DynamicObject findBeBankByName(String bankName) {
        QFilter nameQFilter = new QFilter("name", "=", bankName);
        DynamicObject[] load = TmcDataServiceHelper.load("bd_bebank", "id,union_number", new QFilter[]{nameQFilter});
        if (load.length > 0) {
            return TmcDataServiceHelper.loadSingle(load[0].getPkValue(), "bd_bebank");
        } else {
            return null;
        }
    }

    /**
     * Tries the name first and the union number only after that, so a name match wins even if its
     * union number differs from bankNo.
     */
    private static DynamicObject findBeBankByNameAndNo(String bankName, String bankNo) {
        QFilter nameQFilter = new QFilter("name", "=", bankName);
        DynamicObject[] load = TmcDataServiceHelper.load("bd_bebank", "id,union_number", new QFilter[]{nameQFilter});
        if (load.length > 0) {
            return TmcDataServiceHelper.loadSingle(load[0].getPkValue(), "bd_bebank");
        } else {
            QFilter noQFilter = new QFilter("union_number", "=", bankNo);
            DynamicObject[] load2 = TmcDataServiceHelper.load("bd_bebank", "id,union_number", new QFilter[]{noQFilter});
            if (load2.length > 0) {
                return TmcDataServiceHelper.loadSingle(load2[0].getPkValue(), "bd_bebank");
            } else {
                return null;
            }
        }
    }

    /**
     * Works like the name lookup but keyed on union_number, returning the first full bank or null.
     */
    private static DynamicObject findBeBankByUnionNumber(String unionNumber) {
        QFilter unionNumberQFilter = new QFilter("union_number", "=", unionNumber);
        DynamicObject[] load = TmcDataServiceHelper.load("bd_bebank", "id,union_number", new QFilter[]{unionNumberQFilter});
        if (load.length > 0) {
            return TmcDataServiceHelper.loadSingle(load[0].getPkValue(), "bd_bebank");
        } else {
            return null;
        }
    }

    /**
     * Returns the first bd_currency whose number matches, as loaded with only the id field, or
     * null.
     */
    private static DynamicObject findCurrencyByName(String currencyCode) {
        QFilter numberQFilter = new QFilter("number", "=", currencyCode);
        DynamicObject[] load = TmcDataServiceHelper.load("bd_currency", "id", new QFilter[]{numberQFilter});
        if (load.length > 0) {
            return load[0];
        } else {
            return null;
        }
    }

    /**
     * Maps the bank status to a transfer status. Processing, exception, EB processing and unknown
     * all become handleing, and unlisted values give an empty string. A null ebstatus makes the
     * string switch throw.
     */
    private static String getDraftBillTranStatus(String ebstatus) {
        String tranStatus;
        switch (ebstatus) {
            case "BANK_PROCESSING":
                tranStatus = "handleing";
                break;
            case "BANK_SUCCESS":
                tranStatus = "success";
                break;
            case "BANK_FAIL":
                tranStatus = "failing";
                break;
            case "BANK_EXCEPTION":
                tranStatus = "handleing";
                break;
            case "EB_PROCESSING":
                tranStatus = "handleing";
                break;
            case "BANK_UNKNOWN":
                tranStatus = "handleing";
                break;
            default:
                tranStatus = "";
        }

        return tranStatus;
    }

    /**
     * Chooses the receivable bill type for a new bill, using the same AC99 mapping and entry
     * matching as getIsAutoApprove. The first entry by Seq that matches and names a warehousing
     * type decides; otherwise the rule's default bank or business bill type is used. Returns null
     * when the flattened row is missing, and loads with id 0 for draft types outside AC01 and
     * AC02.
     */
    private static DynamicObject getDraftBillType(String draftBillType, DynamicObject eleRecDraftBill, DynamicObject currApplyRule) {
        Object billTypeId = 0;
        Map<String, DynamicProperty> fldProperties = new HashMap();
        boolean storageAc99 = currApplyRule.getBoolean("storageac");
        String draftType = eleRecDraftBill.getString("drafttype");
        if (storageAc99 && "AC99".equals(draftType)) {
            draftBillType = "AC01";
        } else if ("AC99".equals(draftType)) {
            draftBillType = "AC02";
        }

        DynamicObjectCollection detailAllDys = getElectRecBillDy(eleRecDraftBill, fldProperties);
        if (detailAllDys != null && detailAllDys.size() > 0) {
            if ("AC01".equals(draftBillType)) {
                DynamicObjectCollection smartmatchDCs = currApplyRule.getDynamicObjectCollection("bankruleentryentity");
                // When entries exist, the default bankbilltype is read without a null check, so
                // the rule must have it set; the empty-entries branch tolerates it being missing.
                if (CollectionUtils.isNotEmpty(smartmatchDCs)) {
                    Collections.sort(smartmatchDCs, new Comparator<DynamicObject>() {
                        @Override
                        public int compare(DynamicObject arg0, DynamicObject arg1) {
                            Long date1 = arg0.getLong("Seq");
                            Long date2 = arg1.getLong("Seq");
                            return date1.compareTo(date2);
                        }
                    });
                    //取基础资料设置
                    billTypeId = currApplyRule.getDynamicObject("bankbilltype").getPkValue();
                    for (DynamicObject entryRule :
                            smartmatchDCs) {
                        boolean isMatch = isMatchRule(entryRule, detailAllDys.get(0), fldProperties, "bankdatafilter_tag");
                        //已经匹配
                        if (isMatch) {
                            // A matching entry with no warehousing type does not end the search,
                            // so a later entry can still decide the type.
                            DynamicObject billType = entryRule.getDynamicObject("bankwarehousingtype");
                            if (billType != null) {
                                billTypeId = billType.getPkValue();
                                return TmcDataServiceHelper.loadSingle(billTypeId, "cdm_billtype");
                            }
                        }
                    }
                } else {
                    //取基础资料设置
                    billTypeId = currApplyRule.getDynamicObject("bankbilltype") == null ? 0 : currApplyRule.getDynamicObject("bankbilltype").getPkValue();
                }
            }else if ("AC02".equals(draftBillType)) {
                DynamicObjectCollection smartmatchDCs = currApplyRule.getDynamicObjectCollection("businessruleentryentity");
                if (CollectionUtils.isNotEmpty(smartmatchDCs)) {
                    Collections.sort(smartmatchDCs, new Comparator<DynamicObject>() {
                        @Override
                        public int compare(DynamicObject arg0, DynamicObject arg1) {
                            Long date1 = arg0.getLong("Seq");
                            Long date2 = arg1.getLong("Seq");
                            return date1.compareTo(date2);
                        }
                    });
                    //取基础资料设置
                    billTypeId = currApplyRule.getDynamicObject("businessbilltype").getPkValue();
                    for (DynamicObject entryRule :
                            smartmatchDCs) {
                        boolean isMatch = isMatchRule(entryRule, detailAllDys.get(0), fldProperties, "businessdatafilter_tag");
                        //已经匹配
                        if (isMatch) {
                            DynamicObject dynamicObject = entryRule.getDynamicObject("businesswarehousingtype");
                            if (dynamicObject != null) {
                                billTypeId = dynamicObject.getPkValue();
                                return TmcDataServiceHelper.loadSingle(billTypeId, "cdm_billtype");
                            }
                        }
                    }
                } else {
                    //取基础资料设置
                    billTypeId = currApplyRule.getDynamicObject("businessbilltype") == null ? 0 : currApplyRule.getDynamicObject("businessbilltype").getPkValue();
                }
            }
            return TmcDataServiceHelper.loadSingle(billTypeId, "cdm_billtype");
        }else {
            return null;
        }
    }

    /**
     * Queries the record's row with every aliased property, expanding base-data fields into their
     * subfields and one level further for nested base data. It also fills fldProperties with each
     * selected name and its type in the result, which isMatchRule needs to evaluate formulas.
     * Returns the plain rows, which may be empty.
     */
    private static DynamicObjectCollection getElectRecBillDy(DynamicObject eleRecDraftBill, Map<String, DynamicProperty> fldProperties) {
        Object pkValue = eleRecDraftBill.getPkValue();
        QFilter filter = new QFilter("id", "=", pkValue);
        MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType("cdm_electronic_sign_deal");
        List<String> selProps = new ArrayList();
        DataEntityPropertyCollection properties = mainEntityType.getProperties();
        // 收集查询字段，基础资料字段向下展开两层
        for (IDataEntityProperty property : properties) {
            if (StringUtils.isBlank(property.getAlias())) {
                continue;
            }
            String propName = property.getName();
            // Property names containing _id are skipped, so base data is selected through its
            // subfields instead.
            if (propName.contains("_id")) {
                continue;
            }
            if (property instanceof BasedataProp) {
                BasedataProp bdProp = (BasedataProp)property;
                DataEntityPropertyCollection bdProperties = bdProp.getComplexType().getProperties();
                for (IDataEntityProperty prop : bdProperties) {
                    if (StringUtils.isBlank(prop.getAlias())) {
                        continue;
                    }
                    // The useorg_id field of bd_accountbanks is left out of the expansion.
                    if ("bd_accountbanks".equals(bdProp.getBaseEntityId()) && "useorg_id".equals(prop.getName())) {
                        continue;
                    }
                    // Selected names are dotted paths such as company.name, or a three-part path
                    // for a second base-data level, where only aliased leaf fields are kept.
                    String secPropName = propName + "." + prop.getName();
                    if (prop instanceof BasedataProp) {
                        BasedataProp tProp = (BasedataProp)prop;
                        DataEntityPropertyCollection tProperties = tProp.getComplexType().getProperties();
                        for (IDataEntityProperty tp : tProperties) {
                            if (!StringUtils.isBlank(tp.getAlias())) {
                                selProps.add(secPropName + "." + tp.getName());
                            }
                        }
                    } else {
                        selProps.add(secPropName);
                    }
                }
                continue;
            }
            selProps.add(propName);
        }

        String selectString = StringUtils.join(selProps.toArray(new Object[selProps.size()]), ",");
        DynamicObjectCollection rows = null;
        // The try/finally closes the data set in every case, and attaches a close error as
        // suppressed when a query error is already propagating.
        DataSet dsn = QueryServiceHelper.queryDataSet(RecEleBillStorageService.class.getName(), "cdm_electronic_sign_deal", selectString, new QFilter[]{filter}, (String)null);
        Throwable e = null;

        try {
            rows = ORM.create().toPlainDynamicObjectCollection(dsn);
        } catch (Throwable queryError) {
            e = queryError;
            throw queryError;
        } finally {
            if (dsn != null) {
                if (e != null) {
                    try {
                        dsn.close();
                    } catch (Throwable closeError) {
                        e.addSuppressed(closeError);
                    }
                } else {
                    dsn.close();
                }
            }

        }

        // fldProperties is filled only when a row came back, which is why callers check the row
        // count before matching.
        if (rows != null && rows.size() > 0) {
            DynamicObjectType dType = rows.getDynamicObjectType();
            for (String prop : selProps) {
                fldProperties.put(prop, dType.getProperty(prop));
            }
        }

        return rows;
    }

    //行规则校验
    private static boolean isMatchRule(DynamicObject entryRule, DynamicObject ElectRecBillDy, Map<String, DynamicProperty> fldProperties, String fileterType) {
        // An entry matches when its filter text is empty, when the built formula is empty, or when
        // the formula evaluates to true against the row. A formula that throws is logged and
        // counts as no match.
        boolean isMatchRule = false;
        String filterStr = entryRule.getString(fileterType);
        if (!kd.bos.dataentity.utils.ObjectUtils.isEmpty(filterStr)) {
            // The filter is stored as a CRCondition in JSON and turned into a full formula for the
            // sign-deal entity before it is evaluated.
            CRCondition filterObj = (CRCondition) SerializationUtils.fromJsonString(filterStr, CRCondition.class);
            MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType("cdm_electronic_sign_deal");
            String baseFilterStr = filterObj.buildFullFormula(mainEntityType);
            ISingleTaskContext taskContext = new SingleTaskContext();
            taskContext.setSrcEntityType(mainEntityType);
            if (!"".equals(baseFilterStr)) {
                try {
                    FormulaGetHandle<Boolean> basebillFilterHandle = new FormulaGetHandle(taskContext, baseFilterStr, Boolean.FALSE);
                    Boolean baseBoolean = (Boolean) basebillFilterHandle.GetVchFldValue(fldProperties, ElectRecBillDy, (Object) null);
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
     * True only for statuses listed in NEED_INSERT_SIGN_ARR; a null status gives false.
     */
    private static boolean needInsert(String electDraftStatus) {
        return Arrays.asList(NEED_INSERT_SIGN_ARR).contains(electDraftStatus);
    }
    /**
     * Sets billtype from the settlement type of the chosen draft bill type: bank, business, check
     * or promissory. Any other value leaves billtype unset. draftbilltype must hold an object,
     * because its settlementtype is read directly.
     */
    private static void setBillType(DynamicObject  receivableBill){
        if (EmptyUtil.isNoEmpty(receivableBill)){
            DynamicObject draftbilltypeDO = receivableBill.getDynamicObject("draftbilltype");
            String settlementtype = draftbilltypeDO.getString("settlementtype");
            if (StringUtils.equals(settlementtype, SettleMentTypeEnum.BANK.getValue())) {
                receivableBill.set("billtype", CdmBizConstant.RECEIVABLEBILL_BANK);
            } else if (StringUtils.equals(settlementtype, SettleMentTypeEnum.BUSINESS.getValue())) {
                receivableBill.set("billtype", CdmBizConstant.RECEIVABLEBILL_BUSINESS);
            } else if (StringUtils.equals(settlementtype, SettleMentTypeEnum.CHECK.getValue())) {
                receivableBill.set("billtype", CdmBizConstant.RECEIVABLEBILL_CHECK);
            } else if (StringUtils.equals(settlementtype, SettleMentTypeEnum.PROMISSORY.getValue())) {
                receivableBill.set("billtype", CdmBizConstant.RECEIVABLEBILL_PROMISSORY);
            }
        }
    }
}
