/*
 * Validates trade bills before a reject-refund operation. Each selected bill is checked against
 * several independent rules, and an error message is added to the entity for every rule it breaks
 * rather than stopping at the first. getSelector lists the header and entry fields that the checks
 * read, so they are loaded on the entities passed to validate. The checks cover the bill's
 * transaction status, a failed confirmation, whether at least one entry qualifies, the
 * allocation-to-pay-bill chain for bills sourced from draft allocation, and, for repay bills
 * sourced from cas, an amount comparison delegated to TradeBillHelper.
 */
package kd.tmc.cdm.business.validate.tradebill;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cdm.common.helper.TradeBillHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;

import org.apache.commons.lang3.StringUtils;

public class TradeBillRejectRefundValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        // Extends the parent's field list; any field read in validate but not added here may be
        // absent from the loaded entity.
        List<String> selector = super.getSelector();
        selector.add("draftbilltranstatus");
        selector.add("isrepay");
        selector.add("isrepaygen");
        selector.add("source");
        selector.add("isrejectrefund");
        selector.add("sourcebillid");
        selector.add("entrys");
        selector.add("transtatus");
        selector.add("isdrawfail");
        selector.add("entrys.transtatus");
        selector.add("entrys.billamt");
        selector.add("entrys.entryisrejectrefund");
        selector.add("entrys.entryisrepay");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        // Each entity is checked on its own and errors accumulate per entity, so one bill can
        // receive several messages.
        for (ExtendedDataEntity data : dataEntity) {
            DynamicObject tradeBill = data.getDataEntity();
            String tranStatus = tradeBill.getString("draftbilltranstatus");
            // 1.票据交易状态是否允许操作
            if (!TradeBillHelper.canRepayTranStatus(tranStatus)) {
                addErrorMessage(data,
                        ResManager.loadKDString("仅允许操作票据交易状态是“交易失败”或“部分成功”的数据。",
                                "TradeBillRejectRefundValidator_0", "tmc-cdm-business",
                                new Object[0]));
            }
            // 确认失败的业务处理单不能操作拒收退票
            boolean isdrawfail = tradeBill.getBoolean("isdrawfail");
            if (isdrawfail) {
                addErrorMessage(data,
                        ResManager.loadKDString("确认失败的业务处理单不能操作拒收退票。", "TradeBillRejectRefundValidator_6",
                                "tmc-cdm-business", new Object[0]));
            }
            // 2.单据状态是交易失败的并且没有发生“拒收退票”或 “失败重付”
            DynamicObjectCollection entries = tradeBill.getDynamicObjectCollection("entrys");
            // One qualifying entry is enough to pass; an empty entry collection yields false and
            // produces the error.
            boolean validateEntryTranStatus = entries.stream()
                    .anyMatch(TradeBillHelper::canRepayOrRejectRefundDraftEntry);
            if (!validateEntryTranStatus) {
                addErrorMessage(data,
                        ResManager.loadKDString("仅允许操作票据状态是“交易失败”的并且没有发生 “拒收退票”或 “失败重付”的数据。",
                                "TradeBillRejectRefundValidator_1", "tmc-cdm-business",
                                new Object[0]));
            }
            // 3.如果票据交易来源是cdm-draftallocate,则增加判断，
            // 根据源单ID反查票据调度单，通过其源单ID是否有值来判断，
            // 判断该源单ID在付款单表是否存在，存在则不允许操作拒收退票
            String source = tradeBill.getString("source");
            if (StringUtils.equals(source, "cdm-draftallocate")) {
                // 获取源单ID
                long sourceBillId = tradeBill.getLong("sourcebillid");
                // A zero id, as read from an unset sourcebillid, skips the lookup.
                if (EmptyUtil.isNoEmpty(sourceBillId)) {
                    // Queries the draft allocation bill by id to read its own source id, tracing
                    // back two steps to a possible pay bill.
                    DynamicObject allocBillDy = QueryServiceHelper.queryOne(
                            "cdm_draftallocation", "id,sourcebillid",
                            new QFilter[]{new QFilter("id", "=", sourceBillId)});
                    long allocSouceBillId = allocBillDy.getLong("sourcebillid");
                    if (EmptyUtil.isNoEmpty(allocSouceBillId)) {
                        // The existence check uses the allocation's source id as a primary key of
                        // cas_paybill.
                        boolean exists = QueryServiceHelper.exists("cas_paybill", allocSouceBillId);
                        if (exists) {

                            addErrorMessage(data,
                                    ResManager.loadKDString(
                                            "业务处理单来源是付款单下推的票据调度，不能操作拒收退票",
                                            "TradeBillRejectRefundValidator_4",
                                            "tmc-cdm-business",
                                            new Object[0]));
                        }
                    }
                }
            }
            // 4.失败重付相关（isrepay、isrepaygen）且来源是付款单时，校验付款金额与票据转让金额是否一致
            boolean isRepay = tradeBill.getBoolean("isrepay");
            boolean isRepayGen = tradeBill.getBoolean("isrepaygen");
            // Reads the same sourcebillid used in step 3; here it is treated as a pay bill id when
            // the source is "cas".
            long sourceId = tradeBill.getLong("sourcebillid");
            if ((isRepay || isRepayGen) && EmptyUtil.isNoEmpty(sourceId)) {
                // 来源是付款单
                if (StringUtils.equals(source, "cas")) {
                    // Passes true and the whole bill to the helper; a false result means the
                    // amounts do not match, which blocks the operation.
                    boolean isNeedCallRefund = TradeBillHelper.checkCasPayAmountAndDraftAmount(sourceId, true, tradeBill);
                    if (!isNeedCallRefund) {
                        addErrorMessage(data,
                                ResManager.loadKDString(
                                    "对应的付款单所关联的所有下游背书业务处理单中，成功的分录以及本业务处理单中成功和失败状态的票据分录的转让金额合计与付款单的付款金额不一致，不能操作拒收退票。",
                                    "TradeBillRejectRefundValidator_7",
                                    "tmc-cdm-business", new Object[0]));
                    }
                }
            }
        }
    }
}
