/*
 * Reverses the draw of payable drafts, returning paid-off drafts to the registered state. For each
 * draft it collects downstream receivable bills to delete and, if an app parameter allows, writes
 * back to the source payment or transfer bill. For paid-off promissory notes it also collects the
 * source payment bills, then resets the draft's status fields. After the loop it deletes the
 * receivables in one batch, cancels booking on the collected payment bills, stores those whose
 * matchflag is "0" in an instance set, and saves the drafts. afterProcess then sets those bills'
 * matchflag to "8", so both calls must run on the same instance in that order.
 */
package kd.tmc.cdm.business.opservice.payablebill;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.AppMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.tmc.cdm.common.enums.DraftBillStatusEnum;
import kd.tmc.cdm.common.helper.DraftHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 应付票据撤销登记服务.
 *
 */
public class PayableCancelDrawService extends AbstractTmcBizOppService {

    private static final Log logger = LogFactory.getLog(PayableCancelDrawService.class);
    // 记录受影响的付款单重新勾兑
    private Set<Long> needUpdateCasPaySet = new HashSet<>(16);

    /**
     * Fields loaded for each draft; the releatedcasbillentrys sub-fields must be present because
     * updateDratBillCasEntry edits that entry collection in process.
     */
    @Override
    public List<String> getSelector() {
        List<String> selector = new ArrayList<>(21);
        selector.add("draftbillno");
        selector.add("issuedate");
        selector.add("creditlimit");
        selector.add("draftbilltranstatus");
        selector.add("draftbillexpiredate");
        selector.add("sourcebillid");
        selector.add("draftbilltype");
        selector.add("draftbilltype.settlementtype");
        selector.add("draftbilltype.billmedium");
        selector.add("draftbillstatus");
        selector.add("bizdate");
        selector.add("eledraftstatus");
        selector.add("releatedcasbillentrys");
        selector.add("eledraftstatusnew");
        // 关联业务单据
        selector.add("releatedcasbillentrys.rel_billtype");
        selector.add("releatedcasbillentrys.rel_billno");
        selector.add("releatedcasbillentrys.rel_billid");
        selector.add("releatedcasbillentrys.rel_bizdate");
        selector.add("releatedcasbillentrys.rel_billamount");
        selector.add("releatedcasbillentrys.rel_createtime");
        selector.add("releatedcasbillentrys.rel_modifytime");
        selector.add("releatedcasbillentrys.rel_isrefuse");
        return selector;
    }

    /**
     * Work is split into a per-draft loop that only gathers ids and edits the in-memory drafts,
     * followed by batch calls that act on the gathered ids, and a final save of the drafts.
     */
    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        // 需要删除的收票
        Set<Long> ids = new HashSet<Long>(10);
        // 需要重置状态的付款单
        List<Long> payIds = new ArrayList<Long>(10);
        // Each draft is traced separately through BOTP, so drafts sharing downstream bills add the
        // same ids to the sets.
        for (DynamicObject data : dataEntities) {
            // 找到下游收票单据，有则删除
            Map<String, HashSet<Long>> botpMap = BFTrackerServiceHelper.findTargetBills(
                    "cdm_payablebill", new Long[] { data.getLong("id") });
            // 收票
            HashSet<Long> pkValues = botpMap.get("cdm_receivablebill");
            // The tracker map has no "cdm_receivablebill" key when the draft has no receivable
            // downstream, hence the null check before adding.
            if (null != pkValues && pkValues.size() > 0) {
                ids.addAll(pkValues);
            }
            // 根据应用参数:向上游回写状态
            String appId = AppMetadataCache.getAppInfo("cdm").getId();
            // The parameter is read for each draft's own company, so drafts from different
            // companies in one batch can get different write-back handling; the cast unboxes the
            // returned value.
            boolean isSucWriteBack = (boolean) SystemParamServiceHelper.getAppParameter(appId, "08",
                    data.getLong("company.id"), "issucwriteback");
            if (isSucWriteBack) {
                String sourcebillid = data.getString("sourcebillid");//源票据单据id
                String sourceStr = data.getString("source");
                // An empty sourcebillid becomes 0 and is passed to updateDratBillCasEntry as the
                // source id.
                long sourCasBillId = EmptyUtil.isNoEmpty(sourcebillid) ? Long.parseLong(sourcebillid) : 0L;
                // 需要重置状态的源单据
                Set<DynamicObject> billSet = new HashSet<>(1);
                // For "cas" the source payment bill has its payment cancelled; for "ifm" the
                // transfer bill is told through the interface with status "B". Any other source
                // skips write-back entirely.
                switch (sourceStr) {
                    case "cas":
                        // writePayStatus commits in its own transaction, so the payment
                        // cancellation is not undone if a later step of this operation fails.
                        writePayStatus(sourcebillid);
                        billSet.add(data);
                        DraftHelper.updateDratBillCasEntry(
                                billSet,
                                "cas_paybill",
                                "delete",
                                sourCasBillId);
                        break;
                    case "ifm":
                        // 如果调用业务系统接口返回错误，则阻止回退状态，提示撤销失败
                        String failErrorMsg = DraftHelper.callIfmTransBillPayStatus(data, "B");
                        // A non-empty error message throws before the draft's related entry is
                        // removed, which aborts the whole batch, including drafts already handled
                        // earlier in the loop.
                        if (EmptyUtil.isNoEmpty(failErrorMsg)) {
                            throw new KDBizException(String.format(
                                    ResManager.loadKDString("票据“%1$s”付款处理失败：%2$s。",
                                            "PayableBillSubmitService_2", "tmc-cdm-business", new Object[0]),
                                    data.getString("billno"), failErrorMsg));
                        }
                        billSet.add(data);
                        DraftHelper.updateDratBillCasEntry(
                                billSet,
                                "ifm_transhandlebill",
                                "delete",
                                sourCasBillId);
                        break;
                    default: break;
                }
            }
            // 本票撤销相应的付款单勾兑
            String draftStatus = data.getString("draftbillstatus");
            // Only drafts that are both PAYOFFED and promissory have their source payment bills'
            // booking cancelled.
            if (DraftBillStatusEnum.PAYOFFED.getValue().equals(draftStatus) 
                    && DraftHelper.isPromissory(data.getDynamicObject("draftbilltype"))) {
                // 找到源付款单id
                Map<String, HashSet<Long>> SrcMap = BFTrackerServiceHelper.findSourceBills(
                        "cdm_payablebill", new Long[] { data.getLong("id") });
                // Source payment bills come from the BOTP tracker, not from sourcebillid, so this
                // works even when the write-back parameter is off.
                HashSet<Long> payBillIds = SrcMap.get("cas_paybill");
                if (null != payBillIds && payBillIds.size() > 0) {
                    Iterator<Long> iterator = payBillIds.iterator();
                    while (iterator.hasNext()) {
                        payIds.add(iterator.next());
                    }
                  
                }
            }
            // 清空票据传递到业务系统的状态
            data.set("draftbilltranstatus", null);
            // 撤票,清除电票状态
            String billmedium = data.getDynamicObject("draftbilltype").getString("billmedium");
            // Paper drafts and other media keep their eledraftstatus value.
            if ("2".equals(billmedium)) {//2-电票,清除电票状态
                data.set("eledraftstatus", null);
            }
            // Only PAYOFFED drafts go back to REGISTERED; a draft in any other status keeps it,
            // while the other status fields are still cleared.
            if (DraftBillStatusEnum.PAYOFFED.getValue().equals(data.getString("draftbillstatus"))) {
                data.set("draftbillstatus", DraftBillStatusEnum.REGISTERED.getValue());
            }
            // Set for every draft regardless of medium or status.
            data.set("eledraftstatusnew", "registering");
        }

        // 删除收票
        if (null != ids && ids.size() > 0) {
            // The Set removes duplicates, so each receivable bill is deleted once even if several
            // drafts trace to it.
            TmcOperateServiceHelper.execOperate("delete", "cdm_receivablebill",
                                                 ids.toArray(), OperateOption.create());
        }
        // 付款单取消勾兑
        if (null != payIds && payIds.size() > 0) {
            // payIds is a list, so a payment bill shared by two drafts is passed twice.
            DispatchServiceHelper.invokeBizService("fi", "cas", "tmcbookservice", "cancelBook",
                    new Object[] { "cas_paybill", payIds });
            // 需要重置流水锁定状态
            DynamicObjectCollection payBills = QueryServiceHelper.query("cas_paybill","id,billstatus,matchflag", new QFilter[] { new QFilter("id", "in", payIds) });
            // The query runs after cancelBook, so matchflag reflects the state after cancellation.
            if (EmptyUtil.isNoEmpty(payBills) && payBills.size() > 0) {
                for(DynamicObject payBill : payBills) {
                    String matchflag = payBill.getString("matchflag");
                    if (EmptyUtil.isNoEmpty(matchflag) && "0".equals(matchflag)) {
                        // These ids live in the instance field until afterProcess updates them.
                        needUpdateCasPaySet.add(payBill.getLong("id"));
                    }
                }
            }
        }
        // The drafts are saved only after all external calls succeed, so a thrown error leaves
        // their stored status unchanged.
        SaveServiceHelper.save(dataEntities);
    }

    // 撤销后,将勾兑标识为0的付款单更新为8
    @Override
    public void afterProcess(DynamicObject[] dataEntities) throws KDException {
        // Runs after process on the same instance and reads the ids that process stored.
        super.afterProcess(dataEntities);
        logger.info("needUpdateCasPaySet size is:" + needUpdateCasPaySet.size());
        if (EmptyUtil.isNoEmpty(needUpdateCasPaySet)) {
            // Full objects are loaded, not queried rows, because they must be saved back.
            DynamicObject[] payBills = TmcDataServiceHelper.load("cas_paybill","id,billstatus,matchflag", new QFilter[] { new QFilter("id", "in", needUpdateCasPaySet) });
            if (payBills.length > 0) {
                for (DynamicObject payBill : payBills) {
                    payBill.set("matchflag", "8");
                }
                // The update commits in its own transaction, separate from the surrounding
                // operation.
                try (TXHandle tx = TX.requiresNew()) {
                    SaveServiceHelper.save(payBills);
                }
            }
        }
    }

    /**
     * 在新事务中对关联付款单执行取消付款操作
     *
     * @param sourceBillId 关联付款单id
     */
    private void writePayStatus(String sourceBillId) {
        // The whole method runs in a new transaction; an empty id or "0" does nothing.
        try (TXHandle tx = TX.requiresNew()) {
            if (EmptyUtil.isNoEmpty(sourceBillId) && !"0".equals(sourceBillId)) {
                // The load only checks that the payment bill exists; its fields are not used
                // afterwards.
                DynamicObject[] payBills = TmcDataServiceHelper.load("cas_paybill", "id,billstatus", new QFilter[]{new QFilter("id", "=", Long.valueOf(sourceBillId))});
                if (payBills.length > 0) {
                    long id = Long.parseLong(sourceBillId);
                    List<Long> idList = new ArrayList<>();
                    idList.add(id);
                    OperateOption create = OperateOption.create();
                    // These flags are passed to the cas cancelpay operation so it can tell the
                    // call came from a draft.
                    create.setVariableValue("isfrombill", "y");
                    create.setVariableValue("isfrompaydraft", "Y");
                    TmcOperateServiceHelper.execOperate("cancelpay", "cas_paybill", idList.toArray(), create);
                }
            }
        }
    }


}
