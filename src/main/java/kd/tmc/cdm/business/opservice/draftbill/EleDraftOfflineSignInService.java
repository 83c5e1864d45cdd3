/*
 * Signs in electronic draft bills offline, then registers each one in the receivable bill ledger
 * and links it to related internal bills with the same bill number. For each bill, process sets
 * the trade type, sign time and user, advances the status and query type, and saves the bill. It
 * then calls dealSameBillNo, which updates the matching receivable or payable sign records of the
 * previous holder's company and may tag a trade bill from a draft allocation. Finally the bill is
 * stored in the ledger, and the ledger id and number are written back to it. If a trade bill was
 * found, the ledger bill is also linked to that trade bill. Bills are handled and saved one at a
 * time.
 */
package kd.tmc.cdm.business.opservice.draftbill;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cdm.business.service.billstorage.PayEleBillStorageService;
import kd.tmc.cdm.business.service.billstorage.RecEleBillStorageService;
import kd.tmc.cdm.business.service.billstorage.bean.StorageResult;
import kd.tmc.cdm.common.enums.ElcDraftBillOpEnum;
import kd.tmc.cdm.common.enums.EleDraftBillStatusEnum;
import kd.tmc.cdm.common.enums.EleDraftCirStatusEnum;
import kd.tmc.cdm.common.enums.EleDraftExistCatEnum;
import kd.tmc.cdm.common.enums.EleDraftIsNewECDS;
import kd.tmc.cdm.common.enums.EleDraftNoteStatusEnum;
import kd.tmc.cdm.common.enums.ReceivePayTypeEnum;
import kd.tmc.cdm.common.helper.EleDraftHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.webapi.ebentity.biz.status.EbStatus;

/**
 * @description 电票线下签收
 */
public class EleDraftOfflineSignInService extends AbstractTmcBizOppService {

    private static final Log logger = LogFactory.getLog(EleDraftOfflineSignInService.class);

    @Override
    public List<String> getSelector() {
        // Only these fields are loaded into the bills passed to process, so any field that process
        // or dealSameBillNo reads from or writes to the signed bill must be listed here.
        List<String> selector = new ArrayList<>(16);
        selector.add("id");
        selector.add("tradetype");
        selector.add("ticketstatus");
        selector.add("ebstatus");
        selector.add("company");
        selector.add("sourceid");
        selector.add("sourcenumber");
        selector.add("querydrafttype");
        selector.add("billno");
        selector.add("preholdername");
        selector.add("grdbag");
        selector.add("bankmsg");
        selector.add("notestatus");
        selector.add("subrange");
        selector.add("cirstatus");
        selector.add("amount");
        selector.add("locamt");
        selector.add("initsubrange");
        selector.add("usedamount");
        selector.add("operationcode");
        selector.add("signalorrefusetime");
        selector.add("signalorrefuseoper");
        return selector;
    }

    public void process(DynamicObject[] dataEntities) throws KDException {
        for (DynamicObject signDealBill : dataEntities) {
            try {
                // dealSameBillNo compares tradetype with ElcDraftBillOpEnum.NOTESIGNIN and
                // ebstatus with bank success, so these values, set here and below, must be in
                // place before it is called.
                signDealBill.set("tradetype", "notesignin");
                signDealBill.set("signalorrefusetime", new Date());
                signDealBill.set("signalorrefuseoper", RequestContext.get().getCurrUserId());
                String noteStatus = signDealBill.getString("notestatus");
                String subRange = signDealBill.getString("subrange");
                // Bills that EleDraftHelper.isNewECDs judges new get note status CS03 and
                // circulation status TF0301 and keep their ticket status; all other bills instead
                // move ticketstatus to the next value from EleDraftBillStatusEnum.
                if (EleDraftIsNewECDS.NEW.getValue().equals(EleDraftHelper.isNewECDs(noteStatus, subRange))) {
                    signDealBill.set("notestatus", EleDraftNoteStatusEnum.CS03.getValue());
                    signDealBill.set("cirstatus", EleDraftCirStatusEnum.TF0301.getValue());
                } else {
                    // 获取下一个状态
                    String nextTicketStatus = EleDraftBillStatusEnum.getNextDraftBillStatus(signDealBill.getString("ticketstatus"));
                    signDealBill.set("ticketstatus", nextTicketStatus);
                    logger.info("EleDraftOfflineSignInService process start eleBillId = {},billNo = {},ticketStatus = {}", signDealBill.getLong("id"), signDealBill.getString("billno"), nextTicketStatus);
                }
                // The bank status is set to bank success even though no bank message was received
                // for an offline sign-in.
                signDealBill.set("ebstatus", EbStatus.BANK_SUCCESS.getName());
                // 持票查询类型
                String operationCode = signDealBill.getString("operationcode");
                // Operation codes 02, 20 and 21 give the acceptance query type; any other code,
                // null included, gives the hold type.
                if ("02".equals(operationCode) || "20".equals(operationCode) || "21".equals(operationCode)) {
                    // 承兑查询
                    signDealBill.set("querydrafttype", EleDraftExistCatEnum.ACCEPTNOTE.getValue());
                } else {
                    signDealBill.set("querydrafttype", EleDraftExistCatEnum.HOLD.getValue());
                }
                // The bank message records the current user name followed by the localized offline
                // sign-in text.
                signDealBill.set("bankmsg", RequestContext.get().getUserName() + " " + ResManager.loadKDString("离线签收", "EleDraftOfflineSignInService_0", "tmc-cdm-business"));
                // The status changes are saved before dealSameBillNo and the ledger storage run,
                // because those steps are given only ids or query other records by bill number.
                SaveServiceHelper.save(new DynamicObject[]{signDealBill});
                // dealSameBillNo uses this list as an out parameter and adds at most one trade
                // bill id to it.
                List<Long> innerTradeBillIdSet = new ArrayList<>(1);
                boolean isFromAlloc = dealSameBillNo(signDealBill, innerTradeBillIdSet);
                // 自动生成来账票据（持票台账）
                List<Long> billIds = new ArrayList<>(1);
                billIds.add(signDealBill.getLong("id"));
                // The bill is stored under its own company, and the result list is read by
                // position below.
                List<StorageResult> storage = RecEleBillStorageService.storage(billIds, signDealBill.getDynamicObject("company"));
                logger.info("EleDraftOfflineSignInService process RecEleBillStorageService storage result = " + storage.size() + "-" + (storage.size() > 0 ? storage.get(0).getBillId() + "-" + storage.get(0).getSuccess() : ""));
                // Only the first result is checked. If the list is empty or the first result
                // failed, sourceid stays unset and the trade bill link is skipped, with only the
                // log line above to show it.
                if (storage.size() > 0 && storage.get(0).getSuccess()) {
                    signDealBill.set("sourceid", storage.get(0).getBillId());
                    signDealBill.set("sourcenumber", storage.get(0).getBillNo());
                    // A second save writes the ledger id and number back onto the signed bill.
                    SaveServiceHelper.save(new DynamicObject[]{signDealBill});
                    if (EmptyUtil.isNoEmpty(innerTradeBillIdSet)) {
                        StorageResult storageResult = storage.get(0);
                        Long billId = storageResult.getBillId();
                        // The ledger bill is loaded with only the fields that are changed below or
                        // needed to make those changes.
                        DynamicObject[] recBills = BusinessDataServiceHelper.load("cdm_receivablebill", "id,company,innerendorsecaspayid,isfromalloc,billpool,poollockorg,poollockstatus,innerendorsetradeid", new QFilter[]{new QFilter("id", "=", billId)});
                        if (EmptyUtil.isNoEmpty(recBills)) {
                            DynamicObject recBill = recBills[0];
                            // Only the first collected id is used, which matches dealSameBillNo
                            // adding at most one.
                            Long tradeBillId = innerTradeBillIdSet.get(0);
                            recBill.set("innerendorsetradeid", tradeBillId);
                            // For allocation bills, the chain is followed from the trade bill's
                            // sourcebillid to the allocation, and from the allocation's
                            // sourcebillid to a pay bill.
                            if (isFromAlloc) {
                                recBill.set("isfromalloc", true);
                                //放款单id
                                DynamicObjectCollection tradeBillIdColl = QueryServiceHelper.query("cdm_drafttradebill", "id,sourcebillid", new QFilter[]{new QFilter("id", "=", tradeBillId)});
                                long allocBillId = tradeBillIdColl.get(0).getLong("sourcebillid");
                                //放款单的sourcebillid
                                DynamicObjectCollection allocBillColl = QueryServiceHelper.query("cdm_draftallocation", "id,sourcebillid", new QFilter[]{new QFilter("id", "=", allocBillId)});
                                long allocSourceBillId = allocBillColl.get(0).getLong("sourcebillid");
                                //付款单id是放款单来源且来账票据公司 和付款公司一致,付款单id赋值
                                DynamicObjectCollection casPayBillColl = QueryServiceHelper.query("cas_paybill", "id,org", new QFilter[]{new QFilter("id", "=", allocSourceBillId)});
                                if (EmptyUtil.isNoEmpty(casPayBillColl)) {
                                    DynamicObject casPayBill = casPayBillColl.get(0);
                                    long casOrgId = casPayBill.getLong("org");
                                    long draftBillCompanyId = recBill.getDynamicObject("company").getLong("id");
                                    // Company and org ids are compared directly. For example, if
                                    // the pay bill org is 100 and the ledger company is 100,
                                    // innerendorsecaspayid is set; if the org is 200, it is left
                                    // as it was.
                                    if (casOrgId == draftBillCompanyId) {
                                        recBill.set("innerendorsecaspayid", casPayBill.getLong("id"));
                                    }
                                }
                                // Allocation bills have their bill pool, pool lock status and pool
                                // lock org cleared before saving.
                                recBill.set("billpool", null);
                                recBill.set("poollockstatus", "");
                                recBill.set("poollockorg", null);
                            }
                            TmcDataServiceHelper.save(new DynamicObject[]{recBill});
                        }
                    }
                }
            } catch (Exception e) {
                // The exception is logged and then rethrown, so the bills after this one in the
                // array are not processed.
                logger.error("EleDraftOfflineSignInService error：" + e);
                throw e;
            }
        }
    }

    /**
     * 自身电子票据签收、对应单位同票号电子票据处理
     *
     * @param electBill
     */
    private boolean dealSameBillNo(DynamicObject electBill, List<Long> innerTradeBillIdSet) {
        // Returns true only when a trade bill from a draft allocation is found for the receivable
        // counterpart; that trade bill's id is added to innerTradeBillIdSet.
        boolean isFromAlloc = false;
        String tradeType = electBill.getString("tradetype");
        String ebStatus = electBill.getString("ebstatus");
        logger.info("EleDraftOfflineSignInService.dealSameBillNo.dealSameBillNo noteNo = {}, tradeType = {} ,ebStatus = {}", electBill.getString("billno"), tradeType, ebStatus);

        // When the trade type or bank status does not match, nothing is updated and false is
        // returned.
        if (ElcDraftBillOpEnum.NOTESIGNIN.getValue().equals(tradeType) && EbStatus.BANK_SUCCESS.getName().equals(ebStatus)) {
            // 对方在线背书签收，收到签收成功报文之后，如果发生内部背书，则s更新电子票据r的信息
            QFilter eleRecQFilter = new QFilter("id", "!=", electBill.getLong("id"));
            eleRecQFilter.and("billno", "=", electBill.getString("billno"));
            eleRecQFilter.and(new QFilter("company.name", "=", electBill.getString("preholdername")));
            eleRecQFilter.and(new QFilter("querydrafttype", "=", EleDraftExistCatEnum.HOLD.getValue()));
            eleRecQFilter.and(new QFilter("tradetype", "=", ElcDraftBillOpEnum.NOTEENDORSE.getValue()));
            eleRecQFilter.and(new QFilter("ticketstatus", "=", EleDraftBillStatusEnum.RECITE.getValue()).or(new QFilter("notestatus", "=", EleDraftNoteStatusEnum.CS03.getValue())));
            eleRecQFilter.and(new QFilter("rptype", "=", ReceivePayTypeEnum.RECEIVEBILL.getValue()));     // 应收
            DynamicObjectCollection electRecBills = QueryServiceHelper.query("cdm_electronic_sign_deal", "id", new QFilter[]{eleRecQFilter});
            // Exactly one match is required. When none or several are found, the receivable branch
            // is skipped and the payable search still runs.
            if (electRecBills.size() == 1) {
                long existEleRecId = electRecBills.get(0).getLong("id");
                logger.info(String.format("内部调票背书待签收更新操作结果，查询同票号id = %s", existEleRecId));
                DynamicObject[] existElectRecBills = BusinessDataServiceHelper.load(new Object[]{existEleRecId}, EntityMetadataCache.getDataEntityType("cdm_electronic_sign_deal"));
                if (existElectRecBills.length == 0) {
                    return isFromAlloc;
                }
                for (DynamicObject existElectBill : existElectRecBills) {
                    // Records with grdbag set get the note and circulation statuses; all others
                    // get the RECITESIGNED ticket status.
                    if (existElectBill.getBoolean("grdbag")) {
                        existElectBill.set("notestatus", EleDraftNoteStatusEnum.CS03.getValue());
                        existElectBill.set("cirstatus", EleDraftCirStatusEnum.TF0301.getValue());
                    } else {
                        existElectBill.set("ticketstatus", EleDraftBillStatusEnum.RECITESIGNED.getValue());
                    }
                    existElectBill.set("ebstatus", electBill.getString("ebstatus"));
                    // 持票类型设为历史持有
                    if (EbStatus.BANK_SUCCESS.getName().equals(electBill.getString("ebstatus"))) {
                        existElectBill.set("querydrafttype", EleDraftExistCatEnum.HISTORYHOLD.getValue());
                    }
                }

                SaveServiceHelper.save(existElectRecBills);
                EleDraftHelper.splitBill(electBill);

                logger.info(String.format("内部调票背书待签收更新操作结果调用收票登记入库接口id = %s", existEleRecId));
                // 是放款单生成的背书信息且未进行过背书
                long sourceid = existElectRecBills[0].getLong("sourceid");
                if (EmptyUtil.isNoEmpty(sourceid)) {
                    // Matches trade bills that contain an entry for that draft with an amount
                    // equal to the counterpart's locamt, are not repaid, are not in status S, are
                    // electronic, and came from draft allocation.
                    QFilter qFilter = new QFilter("entrys.draftbill.id", "=", sourceid);
                    qFilter.and(new QFilter("entrys.billamt", "=", existElectRecBills[0].getBigDecimal("locamt")));
                    qFilter.and(new QFilter("isrepay", "=", "0"));
                    qFilter.and(new QFilter("billstatus", "!=", "S"));
                    qFilter.and(new QFilter("electag", "=", true));
                    qFilter.and(new QFilter("source", "=", "cdm-draftallocate"));
                    DynamicObjectCollection draftTradeBills = QueryServiceHelper.query("cdm_drafttradebill", "id,source", new QFilter[]{qFilter});
                    logger.info(String.format("内部调票背书待签收更新操作结果查询背书业务对应的业务处理单draftTradeBills.length= %s", draftTradeBills.size()));
                    if (EmptyUtil.isNoEmpty(draftTradeBills)) {
                        isFromAlloc = true;
                        // Only the first matching trade bill is used.
                        long tradebillId = draftTradeBills.get(0).getLong("id");
                        innerTradeBillIdSet.add(tradebillId);
                        DynamicObject draftTradeBill = TmcDataServiceHelper.loadSingle(tradebillId, EntityMetadataCache.getDataEntityType("cdm_drafttradebill"));

                        DynamicObjectCollection entrys = draftTradeBill.getDynamicObjectCollection("entrys");
                        for (DynamicObject entry : entrys) {
                            DynamicObject draftBill = entry.getDynamicObject("draftbill");
                            // Every entry for this draft is marked so that it is not generated
                            // again. sourceid is boxed here, so the match depends on the primary
                            // key value having the same type.
                            if (Objects.equals(sourceid, draftBill.getPkValue())) {
                                entry.set("isnotneedgen", true);
                            }
                        }
                        SaveServiceHelper.save(new DynamicObject[]{draftTradeBill});
                    }
                }

                // 更新完以后，已背书信息生成来账票据，让台账的字段更新一下
                List<StorageResult> recResults = RecEleBillStorageService.storage(Collections.singletonList(existEleRecId), existElectRecBills[0].getDynamicObject("company"), true);
                logger.info(String.format("内部调票背书待签收更新操作结果调用收票登记入库接口完成，返回信息 %s", recResults.size() > 0 ? (recResults.get(0).getBillId() + "_" + recResults.get(0).getErrMsg()) : ""));
            }

            // 应付
            QFilter elePayQFilter = new QFilter("id", "!=", electBill.getLong("id"));
            elePayQFilter.and("billno", "=", electBill.getString("billno"));
            elePayQFilter.and(new QFilter("company.name", "=", electBill.getString("preholdername")));
            elePayQFilter.and(new QFilter("ticketstatus", "=", EleDraftBillStatusEnum.INVOICE.getValue()).or(new QFilter("notestatus", "=", EleDraftNoteStatusEnum.CS03.getValue())));
            elePayQFilter.and(new QFilter("rptype", "=", ReceivePayTypeEnum.PAYBILL.getValue()));
            DynamicObjectCollection electPayBills = QueryServiceHelper.query("cdm_electronic_pay_deal", "id", new QFilter[]{elePayQFilter});
            // Exactly one payable match is required; otherwise nothing on the payable side
            // changes.
            if (electPayBills.size() == 1) {
                long existElectPayId = electPayBills.get(0).getLong("id");
                logger.info(String.format("内部调票提示收票待签收更新操作结果，查询同票号id = %s", existElectPayId));
                DynamicObject[] existElectPayBills = BusinessDataServiceHelper.load(new Object[]{existElectPayId}, EntityMetadataCache.getDataEntityType("cdm_electronic_pay_deal"));
                if (existElectPayBills.length == 0) {
                    // Returns any allocation result already found in the receivable branch.
                    return isFromAlloc;
                }
                for (DynamicObject existElectBill : existElectPayBills) {
                    if (existElectBill.getBoolean("grdbag")) {
                        existElectBill.set("notestatus", EleDraftNoteStatusEnum.CS03.getValue());
                        existElectBill.set("cirstatus", EleDraftCirStatusEnum.TF0301.getValue());
                    } else {
                        // Records with grdbag set get the note and circulation statuses; all
                        // others get the INVOICESIGNED ticket status.
                        existElectBill.set("ticketstatus", EleDraftBillStatusEnum.INVOICESIGNED.getValue());
                    }
                    existElectBill.set("ebstatus", electBill.getString("ebstatus"));
                }
                SaveServiceHelper.save(existElectPayBills);
                logger.info(String.format("内部调票提示收票待签收更新操作结果调用收票登记入库接口id = %s", existElectPayId));
                // 更新完以后调去付票登记入库接口
                List<StorageResult> results = PayEleBillStorageService.storage(Collections.singletonList(existElectPayId), true);
                logger.info(String.format("内部调票提示收票待签收更新操作结果调用收票登记入库接口完成，返回信息 %s", results.size() > 0 ? (results.get(0).getBillId() + "_" + results.get(0).getErrMsg()) : ""));
            }
        }
        return isFromAlloc;
    }
}
