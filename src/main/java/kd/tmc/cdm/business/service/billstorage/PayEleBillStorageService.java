/*
 * Copies the state of electronic draft records (cdm_electronicbill) onto the payable bills
 * (cdm_payablebill) they came from and reports each outcome as a StorageResult. storage loads the
 * records, drops the back-flagged (returned) ones, resolves each sourceid to a
 * payable bill, lets buildPayableBill copy the fields, and saves each bill while holding a mutex
 * on its id. After a save, if the bank transaction succeeded and the draft has reached its
 * finished status, it runs the drawbillsave operation with the isInnerBill flag. Any exception is
 * logged and rethrown, so bills already saved stay saved and the remaining records are skipped.
 */
package kd.tmc.cdm.business.service.billstorage;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cdm.business.service.billstorage.bean.StorageResult;
import kd.tmc.cdm.common.enums.EleDraftBillStatusEnum;
import kd.tmc.cdm.common.enums.EleDraftCirStatusEnum;
import kd.tmc.cdm.common.enums.EleDraftNoteStatusEnum;
import kd.tmc.fbp.common.helper.MutexServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.service.ebservice.enums.BankReturnStatusEnum;

import org.apache.commons.lang3.ObjectUtils;

public class PayEleBillStorageService {


    private static final Log logger = LogFactory.getLog(PayEleBillStorageService.class);
    private static final String STORAGE_OP_KEY = "storage_op_key";

    /**
     * Returns an empty list for null or empty input. It returns a single failure result with no
     * bill id when no record survives the filter or no payable bill matches. Otherwise it returns
     * one result per record whose payable bill was found; a record whose sourceid matches nothing
     * adds no result.
     */
    public static List<StorageResult> storage(List<Long> payEleBillIdS, boolean isInnerBill) {
        logger.info("PayEleBillStorageService.storage payEleBillIdS = {}", JSON.toJSONString(payEleBillIdS));
        if (payEleBillIdS == null || payEleBillIdS.size() == 0) {
            return Collections.emptyList();
        }
        List<StorageResult> storageResults = new ArrayList<>();
        try {
            DynamicObject[] eleRecDraftBillArr = TmcDataServiceHelper.load(payEleBillIdS.toArray(),
                    EntityMetadataCache.getDataEntityType("cdm_electronicbill"));
            // A returned record (backflag "1") is dropped; a destroyed record with backflag "0" is
            // kept and still copied onto its payable bill.
            DynamicObject[] finalPayEleBillArr = Arrays.stream(eleRecDraftBillArr)
                    .filter(o -> !o.getString("backflag").equals("1"))
                    .toArray(DynamicObject[]::new);
            if (finalPayEleBillArr.length == 0) {
                logger.info("PayEleBillStorageService.storage finalPayEleBillArr = {}", finalPayEleBillArr.length);
                StorageResult sr = new StorageResult();
                sr.setSuccess(Boolean.FALSE);
                storageResults.add(sr);
                return storageResults;
            }
            // The set removes duplicates, so several records pointing at one payable bill query it
            // once, but each record is still applied and saved in turn in the loop below.
            Set<Object> billIds = Stream.of(finalPayEleBillArr).map(o -> o.get("sourceid")).collect(Collectors.toSet());

            // Only ids are queried here, to confirm the payable bills exist before the full
            // objects are loaded.
            QFilter billNoQFilter = new QFilter("id", "in", billIds);
            DynamicObjectCollection payBillColl = QueryServiceHelper.query("cdm_payablebill",
                    "id",
                    new QFilter[]{billNoQFilter});
            if (payBillColl.size() == 0) {
                logger.info("PayEleBillStorageService storage payBillColl.size = {}", payBillColl.size());
                StorageResult sr = new StorageResult();
                sr.setSuccess(Boolean.FALSE);
                storageResults.add(sr);
                return storageResults;
            }
            DynamicObject[] payBillArr = TmcDataServiceHelper.load(
                    payBillColl.stream()
                            .map(o -> o.getLong("id"))
                            .distinct()
                            .toArray(),
                    EntityMetadataCache.getDataEntityType("cdm_payablebill"));
            // On a duplicate id the first object is kept; lookups use the record's sourceid, so
            // its type must equal that of the bill's id.
            Map<Object, DynamicObject> payBillMap = Stream.of(payBillArr)
                    .collect(Collectors.toMap(o -> o.get("id"), Function.identity(), (k1, k2) -> k1));
            for (DynamicObject eleRecDraftBill : finalPayEleBillArr) {
                DynamicObject payableBill = payBillMap.get(eleRecDraftBill.get("sourceid"));
                if (payableBill != null) {
                    // Fields are set before the lock is requested, so when the lock is refused
                    // these in-memory changes are not saved.
                    PayEleBillStorageService.buildPayableBill(payableBill, eleRecDraftBill);
                    String billIdStr = payableBill.getPkValue() == null ? "" : payableBill.getPkValue().toString();
                    try {
                        // The lock key pairs the bill id with STORAGE_OP_KEY; the finally block
                        // releases it even when the request returned false or the save threw.
                        boolean isLock = MutexServiceHelper.request(billIdStr, "cdm_payablebill", STORAGE_OP_KEY);
                        StorageResult sr = new StorageResult();
                        if (isLock) {
                            TmcDataServiceHelper.save(new DynamicObject[]{payableBill});
                            sr.setSuccess(Boolean.TRUE);
                            sr.setBillId(payableBill.getLong("id"));
                            sr.setBillNo(payableBill.getString("billno"));
                            storageResults.add(sr);

                            // Split (grdbag) drafts count as finished only when notestatus is CS03
                            // and cirstatus is TF0301, both compared ignoring case; other drafts
                            // are finished when ticketstatus matches INVOICESIGNED.
                            boolean grdBag = eleRecDraftBill.getBoolean("grdbag");
                            boolean isTransSuccess = BankReturnStatusEnum.BANK_SUCCESS.getValue().equals(eleRecDraftBill.getString("ebstatus"));
                            if (grdBag) {
                                boolean isFinishStatus =
                                        (EleDraftNoteStatusEnum.CS03.getValue().equalsIgnoreCase(eleRecDraftBill.getString("notestatus")))
                                      && (EleDraftCirStatusEnum.TF0301.getValue().equalsIgnoreCase(eleRecDraftBill.getString("cirstatus")));
                                if (isTransSuccess && isFinishStatus) {
                                    OperateOption operateOption = OperateOption.create();
                                    // The flag travels as the string "true" or "false" in the
                                    // operation variables.
                                    operateOption.setVariableValue("isInnerBill", String.valueOf(isInnerBill));
                                    TmcOperateServiceHelper.execOperate("drawbillsave", "cdm_payablebill", new DynamicObject[]{payableBill},
                                            operateOption);
                                }

                            } else {
                                boolean isFinishStatus = EleDraftBillStatusEnum.INVOICESIGNED.getValue().equalsIgnoreCase(eleRecDraftBill.getString("ticketstatus"));
                                if (isTransSuccess && isFinishStatus) {
                                    OperateOption operateOption = OperateOption.create();
                                    operateOption.setVariableValue("isInnerBill", String.valueOf(isInnerBill));
                                    TmcOperateServiceHelper.execOperate("drawbillsave", "cdm_payablebill", new DynamicObject[]{payableBill},
                                            operateOption);
                                }
                            }
                        } else {
                            sr.setSuccess(Boolean.FALSE);
                            // The id is parsed back from the lock key string, and is 0 when the
                            // bill had no primary key.
                            sr.setBillId(ObjectUtils.isEmpty(billIdStr) ? 0 : Long.parseLong(billIdStr));
                            sr.setErrCode("BILL_MUTEX_LOCK");
                            sr.setErrMsg(ResManager.loadKDString("单据被其他操作锁定, 请稍后再试", "RecEleBillStorageService_0", "tmc-cdm-business", new Object[0]));
                            storageResults.add(sr);
                        }
                    } catch (Exception e) {
                        logger.error(e);
                        // Rethrowing ends the whole loop; the finally block still releases this
                        // bill's lock before the outer handler logs the exception again.
                        throw e;
                    } finally {
                        MutexServiceHelper.release(billIdStr, "cdm_payablebill", STORAGE_OP_KEY);
                    }
                }
            }
        } catch (Exception e) {
            logger.error(e);
            throw e;
        }
        return storageResults;
    }


    private static void buildPayableBill(DynamicObject payBill, DynamicObject eleRecDraftBill) {
        payBill.set("modifytime", new Date());


        logger.info("应付票据同步：电票票据状态=" + eleRecDraftBill.getString("ticketstatus") + ",电票操作状态=" + eleRecDraftBill.getString("ebstatus"));
        // The bank return status from ebstatus is translated by getDraftBillTranStatus before it
        // is stored.
        payBill.set("draftbilltranstatus", getDraftBillTranStatus(eleRecDraftBill.getString("ebstatus")));
        logger.info("应付票据同步：票据交易状态更新成功");

        payBill.set("issplit", eleRecDraftBill.get("grdbag")); // 是否分票

        String subRange = eleRecDraftBill.getString("subrange"); // 子票区间
        payBill.set("subbillrange", subRange); // 子票区间
        // For subrange "3-7" the start is 3, the end is 7 and the quantity is 7 - 3 + 1 = 5.
        // Without a dash the three fields keep their old values, and a non-numeric part throws
        // NumberFormatException out of storage.
        if(EmptyUtil.isNoEmpty(subRange) && subRange.contains("-")){
            long subBillStartFlag = Long.parseLong(subRange.split("-")[0]);
            long subBillEndFlag = Long.parseLong(subRange.split("-")[1]);
            payBill.set("subbillstartflag", subBillStartFlag); //子票起始标识
            payBill.set("subbillendflag", subBillEndFlag); // 子票结束标识
            payBill.set("subbillquantity", subBillEndFlag - subBillStartFlag + 1); // 子票数量
        }
        payBill.set("eledraftstatus", eleRecDraftBill.get("ticketstatus")); // 电票状态
        payBill.set("eledraftstatusnew", eleRecDraftBill.get("notestatus")); // 新电票状态
        payBill.set("elccirculatestatus", eleRecDraftBill.get("cirstatus")); // 新电票流转状态
        payBill.set("draftbillno", eleRecDraftBill.get("billno")); // 票面号码
        payBill.set("acceptdate", eleRecDraftBill.get("promisedate")); // 承兑日期
        payBill.set("billidentitycode", eleRecDraftBill.get("uniquecode"));  // 票据唯一标识码
        // Surety details are copied only when the payable bill itself is flagged suretyonline;
        // otherwise its existing surety fields are left as they are.
        if(payBill.getBoolean("suretyonline")){
            payBill.set("suretybizno", eleRecDraftBill.get("suretybizno"));//承兑在线保证业务号
            payBill.set("suretyprotocolno", eleRecDraftBill.get("suretyprotocolno"));//承兑保证协议编号
            payBill.set("suretyonlineacct", eleRecDraftBill.get("suretyonlineacct"));//承兑保证收款账号
            payBill.set("suretyonlineacctname", eleRecDraftBill.get("suretyonlineacctname"));//承兑保证收款人户名
            payBill.set("suretyonlineterm", eleRecDraftBill.get("suretyonlineterm"));//承兑在线保证期限
            payBill.set("suretyonlinetermunit", eleRecDraftBill.get("suretyonlinetermunit"));//在线保证期限单位
            payBill.set("suretybankamt", eleRecDraftBill.get("suretybankamt"));//票据保证金
            payBill.set("suretyonlineinterest", eleRecDraftBill.get("suretyonlineinterest"));//承兑在线保证费用
        }
    }
    private static String getDraftBillTranStatus(String ebstatus){
        // "BANK_SUCCESS" maps to "success" and "BANK_FAIL" to "failing"; every other value,
        // including an unknown one, maps to "handleing".
        switch (ebstatus){
            case "BANK_SUCCESS":
                return "success";
            case "BANK_FAIL":
                return "failing";
            default:
                return "handleing";
        }
    }
}
