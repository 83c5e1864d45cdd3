/*
 * Audits an operation-status change document: for each document it locks the electronic bills
 * named by its entry rows, copies each row's non-empty "after" statuses onto the matching bill,
 * saves the bills, and then stores the bank-confirmed ones. Pay-side bills go to
 * PayEleBillStorageService in one batch; other source types are split and stored one by one
 * through RecEleBillStorageService, and the returned storage bill id and number are written back.
 * Entries are then marked successful, and processElectSourceBillData copies each entry's business
 * finish date onto the payable, receivable or trade bill behind the electronic bill. All work runs
 * in beforeProcess, and the locks taken there are released in its finally block.
 */
package kd.tmc.cdm.business.opservice.draftbill;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cdm.business.service.billstorage.PayEleBillStorageService;
import kd.tmc.cdm.business.service.billstorage.RecEleBillStorageService;
import kd.tmc.cdm.business.service.billstorage.bean.StorageResult;
import kd.tmc.cdm.common.enums.ElcDraftBillOpEnum;
import kd.tmc.cdm.common.enums.EleDraftExistCatEnum;
import kd.tmc.cdm.common.helper.EleDraftHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.MutexServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.service.ebservice.enums.BankReturnStatusEnum;
import kd.tmc.fbp.webapi.ebentity.biz.status.EbStatus;

public class EleEbStatusChangeAuditService extends AbstractTmcBizOppService {
    private static final Log LOGGER = LogFactory.getLog(EleEbStatusChangeAuditService.class);
    /**
     * Operation key used both when taking and when releasing the locks; both calls must pass the
     * same key and entity name or the release would not match the request.
     */
    private static final String OP_DRAFTSYNC = "draftSync";
    /**
     * Common prefix for the info log lines written by processElectSourceBillData.
     */
    private static final String LOG_PREFIX = "[EleStatusChange]";

    /**
     * Fields loaded on the change document before the operation runs; beforeProcess reads
     * sourcetype, the rows' billsourceid, after-statuses and bizfinishdate, and writes
     * operatestatus, so dropping any of them leaves it unloaded.
     */
    @Override
    public List<String> getSelector() {

        List<String> sic = new ArrayList<>();
        sic.add("sourceid");
        sic.add("sourcetype");
        sic.add("billno");
        sic.add("company");
        sic.add("entryentity.bankmsg");
        sic.add("entryentity.tradetype");
        sic.add("entryentity.ebstatus");
        sic.add("entryentity.ticketstatus");
        sic.add("entryentity.afterebstatus");
        sic.add("entryentity.afterticketstatus");
        sic.add("entryentity.operatestatus");
        sic.add("entryentity.afternotestatus");
        sic.add("entryentity.aftercirstatus");
        sic.add("entryentity.bizfinishdate");
        sic.add("entryentity.billsourceid");
        return sic;
    }

    /**
     * Left empty; the status copy, storage and write-back all happen in beforeProcess.
     */
    @Override
    public void process(DynamicObject[] dynamicObjects) throws KDException {

    }

    @Override
    public void beforeProcess(List<ExtendedDataEntity> dynamicObjects) throws KDException {

        for (ExtendedDataEntity extendedDataEntity : dynamicObjects) {
            DynamicObject data = extendedDataEntity.getDataEntity();
            DynamicObjectCollection entries = data.getDynamicObjectCollection("entryentity");
            // Indexes entry rows by billsourceid so each loaded bill finds its row by primary key;
            // two rows with the same billsourceid make Collectors.toMap throw
            // IllegalStateException, so a document can change each bill only once.
            Map<Object, DynamicObject> sourceIdAndChangeElectBillMap = entries.stream().collect(Collectors.toMap(entry -> entry.get("billsourceid"), Function.identity()));
            // String form of the same ids, needed by the lock service; they are parsed back to
            // Long when the bills are loaded.
            List<String> sourceIdList = entries.stream().map(entry -> entry.getLong("billsourceid")).map(Object::toString).collect(Collectors.toList());
            // The source type names the entity to load and also picks the storage path and the
            // write-back target further down.
            String sourceType = data.getString("sourcetype");
            //申请锁
            Map<String, Boolean> request = MutexServiceHelper.batchRequestWithLostTime(sourceIdList, "cdm_electronicbill", OP_DRAFTSYNC);
            List<OperateErrorInfo> errors = new ArrayList<>();
            // requestIds holds only the ids whose lock was obtained; an OperateErrorInfo is added
            // to errors for each one that was not.
            List<String> requestIds = MutexServiceHelper.getRequestResultList(sourceIdList, errors, request);
            try {
                // One missing lock aborts the whole document: with 3 ids and only 2 locked, the
                // sizes 3 and 2 differ and the message lists the pk values from errors. The
                // finally block releases only requestIds, so locks held by others are left alone.
                if (sourceIdList.size() != requestIds.size()) {
                    List<Object> errorIds = new ArrayList<>(10);
                    errors.forEach(error -> errorIds.add(error.getPkValue()));
                    throw new KDBizException(ResManager.loadKDString("操作状态变更单审核时申请分布式锁失败，失败的电票id“%s”。", "EleEbStatusChangeAuditService_2", "tmc-cdm-business", errorIds));
                }
                // Loads the bills of the source-type entity by id; an id that matches no bill
                // yields no element, so its entry row is never touched.
                DynamicObject[] electBillList = TmcDataServiceHelper.load(sourceIdList.stream().map(Long::parseLong).toArray(), MetadataServiceHelper.getDataEntityType(sourceType));
                for (DynamicObject electBill : electBillList) {
                    DynamicObject entryEntity = sourceIdAndChangeElectBillMap.get(electBill.getPkValue());
                    // Only non-empty after-values overwrite, so a blank after-status keeps the
                    // bill's current value; with afterebstatus blank and afterticketstatus set,
                    // only ticketstatus changes.
                    if (StringUtils.isNotEmpty(entryEntity.getString("afterebstatus"))) {
                        electBill.set("ebstatus", entryEntity.getString("afterebstatus"));
                    }
                    if (StringUtils.isNotEmpty(entryEntity.getString("afterticketstatus"))) {
                        electBill.set("ticketstatus", entryEntity.get("afterticketstatus"));
                    }
                    if (StringUtils.isNotEmpty(entryEntity.getString("afternotestatus"))) {
                        electBill.set("notestatus", entryEntity.get("afternotestatus"));
                    }
                    if (StringUtils.isNotEmpty(entryEntity.getString("aftercirstatus"))) {
                        electBill.set("cirstatus", entryEntity.get("aftercirstatus"));
                    }
                    // bankmsg is overwritten on every bill with fixed text marking the change as
                    // made by a status-change document.
                    electBill.set("bankmsg", ResManager.loadKDString("操作状态变更单修改。", "EleEbStatusChangeAuditService_1", "tmc-cdm-business"));
                }
                // The status changes are saved before storage, because the storage services
                // receive only ids (and, on the receive side, the company) rather than these
                // modified objects.
                SaveServiceHelper.save(electBillList);
                //付款类电票：银行处理成功的电票入库
                if ("cdm_electronic_pay_deal".equals(sourceType)) {
                    List<Long> successElectBillList = Arrays.stream(electBillList).filter(electBill -> EbStatus.BANK_SUCCESS.getName().equals(electBill.getString("ebstatus"))).map(electBill -> Long.parseLong(electBill.getPkValue().toString())).collect(Collectors.toList());
                    if (EmptyUtil.isNoEmpty(successElectBillList)) {
                        PayEleBillStorageService.storage(successElectBillList, Boolean.FALSE);
                    }
                } else {
                    //保存电票并更新回源单
                    for (DynamicObject electBill : electBillList) {
                        String ebStatus = electBill.getString("ebstatus");
                        String tradeType = electBill.getString("tradetype");
                        DynamicObject company = electBill.getDynamicObject("company");
                        // Bank success is stored except for the sign-in-reject and cancel trade
                        // types; those two match neither this branch nor the BANK_FAIL branch, so
                        // they are saved but not stored.
                        if (EbStatus.BANK_SUCCESS.getName().equals(ebStatus) && !ElcDraftBillOpEnum.NOTESIGNINREJECT.getValue().equals(tradeType) && !ElcDraftBillOpEnum.NOTECANCLE.getValue().equals(tradeType)) {
                            //票据拆分
                            EleDraftHelper.splitBill(electBill);
                            // A bill with a null pk is passed to storage as id 0.
                            List<StorageResult> results = RecEleBillStorageService.storage(Collections.singletonList(electBill.getPkValue() == null ? 0 : Long.parseLong(electBill.getPkValue().toString())), company);
                            if (EmptyUtil.isNoEmpty(results)) {
                                StorageResult storageResult = results.get(0);
                                // Only a successful result writes back sourceid and sourcenumber;
                                // an empty or failed result leaves the bill as it was saved above.
                                if (storageResult.getSuccess()) {
                                    electBill.set("sourceid", storageResult.getBillId());
                                    electBill.set("sourcenumber", storageResult.getBillNo());
                                    // Sign-in marks the draft as HOLD; endorsement, discount and
                                    // presentation for payment mark it HISTORYHOLD; any other
                                    // trade type keeps its current querydrafttype.
                                    if (ElcDraftBillOpEnum.NOTESIGNIN.getValue().equals(electBill.getString("tradetype"))) {
                                        electBill.set("querydrafttype", EleDraftExistCatEnum.HOLD.getValue());
                                    }
                                    if (ElcDraftBillOpEnum.NOTEENDORSE.getValue().equals(tradeType) || ElcDraftBillOpEnum.NOTEDISCOUNT.getValue().equals(tradeType) || ElcDraftBillOpEnum.PRESENTPAYMENT.getValue().equals(tradeType)) {
                                        electBill.set("querydrafttype", EleDraftExistCatEnum.HISTORYHOLD.getValue());
                                    }
                                    // Updates just this bill so that sourceid, sourcenumber and
                                    // querydrafttype persist.
                                    SaveServiceHelper.update(new DynamicObject[]{electBill});
                                }
                            }
                        } else if (EbStatus.BANK_FAIL.getName().equals(ebStatus)) {
                            List<StorageResult> results = RecEleBillStorageService.storage(Collections.singletonList(electBill.getPkValue() == null ? 0 : Long.parseLong(electBill.getPkValue().toString())), company);
                            if (EmptyUtil.isNoEmpty(results)) {
                                StorageResult storageResult = results.get(0);
                                if (storageResult.getSuccess()) {
                                    electBill.set("sourceid", storageResult.getBillId());
                                    electBill.set("sourcenumber", storageResult.getBillNo());
                                    SaveServiceHelper.update(new DynamicObject[]{electBill});
                                }
                            }
                        }
                    }
                }

                // Rows are marked success only after every bill write above has finished; an
                // exception skips this loop and leaves operatestatus unchanged.
                for (DynamicObject electBill : electBillList) {
                    DynamicObject entryEntity = sourceIdAndChangeElectBillMap.get(electBill.getPkValue());
                    entryEntity.set("operatestatus", "success");
                }
                // Must run after storage, since the write-back finds source bills through the
                // sourceid that storage may just have set.
                processElectSourceBillData(sourceType, entries, electBillList);
            } catch (Exception e) {
                if (sourceIdList.size() != requestIds.size() && e instanceof KDBizException) {
                    throw (KDBizException) e;
                }
                LOGGER.error("操作状态变更单审核时写入电票异常。", e);
                SaveServiceHelper.update(new DynamicObject[]{data});
                throw new KDBizException(ResManager.loadKDString("操作状态变更单审核时写入电票异常。", "EleEbStatusChangeAuditService_0", "tmc-cdm-business"));
            } finally {
                // Runs on success and failure alike, so locks never outlive this document's
                // processing.
                MutexServiceHelper.batchRelease(requestIds, "cdm_electronicbill", OP_DRAFTSYNC);
            }

        }
    }


    /**
     * 处理电票源单信息
     */
    private void processElectSourceBillData(String sourceType, DynamicObjectCollection entries, DynamicObject[] electBillList) {
        // Only bills with a non-empty sourceid take part, keyed by their own id; entry rows reach
        // them through billsourceid, which holds that id.
        Map<Long, DynamicObject> idAndElectBillMap = Arrays.stream(electBillList)
                .filter(electBill -> EmptyUtil.isNoEmpty(electBill.getLong("sourceid")))
                .collect(Collectors.toMap(entry -> entry.getLong("id"), Function.identity()));
        // Source ids used to load the payable, receivable or trade bills below.
        List<Long> electBillSourceIdList = Arrays.stream(electBillList)
                .filter(electBill -> EmptyUtil.isNoEmpty(electBill.getLong("sourceid")))
                .map(electBill -> electBill.getLong("sourceid")).collect(Collectors.toList());
        LOGGER.info(LOG_PREFIX + "从数据库查询的电票信息列表大小（过滤电票源单id为空）：{}, 电票源单id：{}", electBillSourceIdList.size(), electBillSourceIdList);
        if ("cdm_electronic_pay_deal".equals(sourceType)) {
            // 查询应付单数据
            DynamicObject[] payableBillArray =
                    TmcDataServiceHelper.load(electBillSourceIdList.toArray(), MetadataServiceHelper.getDataEntityType("cdm_payablebill"));
            // Nothing loaded means nothing to write back, so the method returns early.
            if (EmptyUtil.isEmpty(payableBillArray)) {return;}
            LOGGER.info(LOG_PREFIX + "应付票据列表大小：{}", payableBillArray.length);
            Map<Long, DynamicObject> idAndPayBillMap = Arrays.stream(payableBillArray)
                    .collect(Collectors.toMap(entry -> entry.getLong("id"), Function.identity()));
            List<DynamicObject> updateResultList = new ArrayList<>(10);
            for (DynamicObject entryEntity : entries) {
                String afterebStatus = entryEntity.getString("afterebstatus");
                Date bizFinishDate = entryEntity.getDate("bizfinishdate");
                // A row qualifies only if its afterebstatus equals the
                // BankReturnStatusEnum.BANK_SUCCESS value and it has a bizfinishdate; rows with a
                // blank date change nothing.
                if (StringUtils.equals(afterebStatus, BankReturnStatusEnum.BANK_SUCCESS.getValue()) && !EmptyUtil.isEmpty(bizFinishDate)) {
                    // getLong is boxed to Long so the lookup matches the Long keys of
                    // idAndElectBillMap.
                    Object sourceId = entryEntity.getLong("billsourceid");
                    DynamicObject electBill = idAndElectBillMap.get(sourceId);
                    // Skips rows whose bill had no sourceid or was never loaded.
                    if (EmptyUtil.isEmpty(electBill)) {continue;}
                    DynamicObject payableBill = idAndPayBillMap.get(electBill.getLong("sourceid"));
                    if (EmptyUtil.isEmpty(payableBill)) {continue;}
                    // The payable bill's issuedate takes the row's business finish date.
                    payableBill.set("issuedate", bizFinishDate);
                    updateResultList.add(payableBill);
                }
            }
            if (EmptyUtil.isNoEmpty(updateResultList)) {
                LOGGER.info(LOG_PREFIX + "最后反写结果大小：{}，id：{}", updateResultList.size(), updateResultList.stream().map(e -> e.getLong("id")).collect(Collectors.toList()));
                // All qualifying payable bills are written in one update call.
                SaveServiceHelper.update(updateResultList.toArray(new DynamicObject[]{}));
            }
        } else if ("cdm_electronic_sign_deal".equals(sourceType)) {
            // 查询应收单数据
            DynamicObject[] receivableBillArray =
                    TmcDataServiceHelper.load(electBillSourceIdList.toArray(), MetadataServiceHelper.getDataEntityType("cdm_receivablebill"));
            // Same flow as the pay branch, but against receivable bills.
            if (EmptyUtil.isEmpty(receivableBillArray)) {return;}
            LOGGER.info(LOG_PREFIX + "应收票据列表大小：{}", receivableBillArray.length);
            Map<Long, DynamicObject> idAndReceiveBillMap = Arrays.stream(receivableBillArray)
                    .collect(Collectors.toMap(entry -> entry.getLong("id"), Function.identity()));
            List<DynamicObject> updateResultList = new ArrayList<>(10);
            for (DynamicObject entryEntity : entries) {
                String afterebStatus = entryEntity.getString("afterebstatus");
                Date bizFinishDate = entryEntity.getDate("bizfinishdate");
                if (StringUtils.equals(afterebStatus, BankReturnStatusEnum.BANK_SUCCESS.getValue()) && !EmptyUtil.isEmpty(bizFinishDate)) {
                    Object sourceId = entryEntity.getLong("billsourceid");
                    DynamicObject electBill = idAndElectBillMap.get(sourceId);
                    if (EmptyUtil.isEmpty(electBill)) {continue;}
                    DynamicObject receivableBill = idAndReceiveBillMap.get(electBill.getLong("sourceid"));
                    if (EmptyUtil.isEmpty(receivableBill)) {continue;}
                    // On the receivable bill the finish date goes into bizdate rather than
                    // issuedate.
                    receivableBill.set("bizdate", bizFinishDate);
                    updateResultList.add(receivableBill);
                }
            }
            if (EmptyUtil.isNoEmpty(updateResultList)) {
                LOGGER.info(LOG_PREFIX + "最后反写结果大小：{}，id：{}", updateResultList.size(), updateResultList.stream().map(e -> e.getLong("id")).collect(Collectors.toList()));
                SaveServiceHelper.update(updateResultList.toArray(new DynamicObject[]{}));
            }
        } else if ("cdm_electronic_rec_deal".equals(sourceType)) {
            // 查询业务处理单数据
            DynamicObject[] draftTradeBills = TmcDataServiceHelper.load("cdm_drafttradebill",
                    "id,bizfinishdate,entrys,entrys.draftbill",
                    new QFilter[]{
                            new QFilter("entrys.draftbill.id", "in", electBillSourceIdList)
                    });
            // Trade bills are found through their entries' draftbill id, not by primary key, and
            // only id, bizfinishdate and the entries are loaded.
            if (EmptyUtil.isEmpty(draftTradeBills)) {return;}
            LOGGER.info(LOG_PREFIX + "业务处理单列表大小：{}", draftTradeBills.length);
            // A set, so a trade bill matched by several rows is updated once; the date set by the
            // last matching row is the one saved.
            Set<DynamicObject> updateResultSet = new HashSet<>(10);
            for (DynamicObject entryEntity : entries) {
                String afterebStatus = entryEntity.getString("afterebstatus");
                Date bizFinishDate = entryEntity.getDate("bizfinishdate");
                if (StringUtils.equals(afterebStatus, BankReturnStatusEnum.BANK_SUCCESS.getValue()) && !EmptyUtil.isEmpty(bizFinishDate)) {
                    Object sourceId = entryEntity.getLong("billsourceid");
                    DynamicObject electBill = idAndElectBillMap.get(sourceId);
                    if (EmptyUtil.isEmpty(electBill)) {continue;}
                    long eleBillSourceId = electBill.getLong("sourceid");
                    // Every loaded trade bill is scanned; each one with an entry referencing this
                    // draft gets the date, so a draft in two trade bills updates both.
                    for (DynamicObject tradeBill : draftTradeBills) {
                        boolean exist = false;
                        DynamicObjectCollection tradeBillEntries = tradeBill.getDynamicObjectCollection("entrys");
                        for (DynamicObject entry : tradeBillEntries) {
                            DynamicObject draft = entry.getDynamicObject("draftbill");
                            // Entries without a draftbill are skipped; the inner break stops at
                            // the first match in a trade bill.
                            if (EmptyUtil.isNoEmpty(draft) && eleBillSourceId == draft.getLong("id")) {
                                tradeBill.set("bizfinishdate", bizFinishDate);
                                exist = true;
                                break;
                            }
                        }
                        if (exist) { updateResultSet.add(tradeBill); }
                    }
                }
            }
            if (EmptyUtil.isNoEmpty(updateResultSet)) {
                LOGGER.info(LOG_PREFIX + "最后反写结果大小：{}，id：{}", updateResultSet.size(), updateResultSet.stream().map(e -> e.getLong("id")).collect(Collectors.toList()));
                // All changed trade bills are written in one update call.
                SaveServiceHelper.update(updateResultSet.toArray(new DynamicObject[]{}));
            }
        }
    }

    /**
     * Left empty; the write-back to source bills is already done in beforeProcess.
     */
    @Override
    public void afterProcess(DynamicObject[] dataEntities) throws KDException {

    }
}
