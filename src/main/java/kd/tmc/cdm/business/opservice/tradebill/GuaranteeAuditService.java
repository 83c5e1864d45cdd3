/*
 * Handles the audit of guarantee registrations and of their releases. For a guarantee bill it
 * occupies and confirms credit, then marks the bill's row on each referenced draft as successful
 * and sets the draft flag once the draft is fully covered. For a release bill it marks the
 * matching rows released, clears the flag and returns credit to each original guarantee bill.
 * Drafts from both paths are saved together once every bill has been handled. Successful
 * confirmations and returns are kept in two instance lists, so that handlerException can reverse
 * them if the operation fails later.
 */
package kd.tmc.cdm.business.opservice.tradebill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.tmc.cdm.common.enums.GuaranteeTradeTypeEnum;
import kd.tmc.cdm.common.helper.GuaranteeHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.errorcode.TmcErrorCode;
import kd.tmc.fbp.common.exception.TmcBizException;
import kd.tmc.fbp.common.helper.CreditLimitServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.model.CreditLimitInfo;
import kd.tmc.fbp.common.model.CreditLimitUseBean;
import kd.tmc.fbp.common.model.interest.ReturnCreditLimitInfo;
import kd.tmc.fbp.common.util.EmptyUtil;

import org.apache.commons.lang3.tuple.Pair;

/**
 * @description: 保贴登记审核处理
 */
public class GuaranteeAuditService extends AbstractTmcBizOppService {
    private static Log LOGGER = LogFactory.getLog(GuaranteeAuditService.class);
    private static final String LOG_PREFIX = "[GuaranteeAudit]";

    /**
     * 授信登记确认占用记录，审核异常补偿（取消确认占用（授信释放））
     */
    private List<DynamicObject> cancelCreditLimitList = new ArrayList<>(10);

    /**
     * 解除保贴登记,取消授信返还记录，审核异常补偿（取消授信返还（返还授信使用））
     */
    private List<Pair<DynamicObject,DynamicObject>> cancelReturnCreditLimitList = new ArrayList(10);

    @Override
    public List<String> getSelector() {
        // process and getCreditLimitUseInfo read these bill and entry fields from the loaded
        // bills, so any field they use must be listed here; name supplies the draft type name used
        // as the credit variety.
        List<String> selector = super.getSelector();
        selector.add("billno");
        selector.add("company");
        selector.add("currency");
        selector.add("creditlimitorg");
        selector.add("creditlimit");
        selector.add("credittype");
        selector.add("drafttype");
        selector.add("name");
        selector.add("credittotalamount");
        selector.add("bizdate");
        selector.add("billentries");
        selector.add("draftbill");
        selector.add("guaranteetype");
        selector.add("biztype");
        selector.add("guarantor");
        selector.add("guarantortext");
        selector.add("creditcurrency");
        selector.add("discountorg");
        selector.add("creditamount");
        selector.add("guaranteeid");
        selector.add("entrycreditamount");
        selector.add("billamt");
        selector.add("rptype");

        return selector;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        // Drafts are looked up once for all bills, and every entry that references a draft gets
        // the same map value, so changes from several bills build up on one object before the
        // single save.
        Map<Object, DynamicObject> idAndDraftMap = GuaranteeHelper.findDraftBillInfo(dataEntities);
        // Original guarantee bills for the release bills, keyed by primary key; they are passed to
        // returnCreditLimit as the bill whose credit is returned.
        Map<Object, DynamicObject> guaranteeIdAndGuaranteeBillMap = getUnGuaranteeDraftReleaseLimitGuaranteeBill(dataEntities);
        Set<DynamicObject> updateDraftSet = new HashSet<>(8);

        for (DynamicObject data : dataEntities) {
            Long id = data.getLong("id");

            String bizTypeSr = data.getString("biztype");
            // Both the plain and the acceptor guarantee types take the occupy path; every other
            // biztype is handled as a release below.
            boolean isGuarantee = StringUtils.equals(bizTypeSr, GuaranteeTradeTypeEnum.GUARANTEE.getValue())
                    || StringUtils.equals(bizTypeSr, GuaranteeTradeTypeEnum.ACCEPTERGUARANTEE.getValue());
            if (isGuarantee) {
                LOGGER.info(LOG_PREFIX + "处理保贴登记审核");
                if (EmptyUtil.isEmpty(data.getDynamicObject("creditlimit"))) {
                    // 未选择授信额度时，不处理该单据
                    continue;
                }

                try {
                    // 使用授信，占用授信额度
                    CreditLimitUseBean useBean = getCreditLimitUseInfo(data);
                    // Credit is occupied directly rather than pre-occupied, then confirmed against
                    // the bill's business date.
                    useBean.setPreOccupy(false);
                    CreditLimitServiceHelper.autoUseCreditLimit(useBean);

                    CreditLimitInfo creditLimitInfo = CreditLimitServiceHelper.confirmCreditLimit(data,null,false,data.getDate("bizdate"));
                    if (!creditLimitInfo.isSuccess()) {
                        LOGGER.error(LOG_PREFIX + "保贴登记，确认占用授信失败：{}，单据编号：{}",creditLimitInfo.getMessage(),data.getString("billno"));
                        throw new TmcBizException(TmcErrorCode.COMMON, creditLimitInfo.getMessage());
                    }
                    // The bill is recorded only after confirmation succeeds, so handlerException
                    // cancels only occupations that were confirmed.
                    cancelCreditLimitList.add(data);
                } catch (TmcBizException e) {
                    // 占用或确认占用授信失败时中断审核，不反写票据
                    throw e;
                }


                final Long finalId = id;
                DynamicObjectCollection entries = data.getDynamicObjectCollection("billentries");
                for (DynamicObject e : entries) {
                    DynamicObject draft = e.getDynamicObject("draftbill");
                    DynamicObject dbDraft = idAndDraftMap.get(draft.getPkValue());
                    if (EmptyUtil.isEmpty(dbDraft)) {
                        LOGGER.error(LOG_PREFIX + "根据分录票据id查询票据信息异常，票据id：{}",draft.getPkValue());
                        continue;
                    }

                    DynamicObjectCollection guarantInfo = dbDraft.getDynamicObjectCollection("guarantinfo");

                    // Sums the rows already guaranteed successfully and not released; this bill's
                    // own row is marked successful only further down, so its amount is counted
                    // once, through billAmt.
                    BigDecimal finishAmount = guarantInfo.stream()
                            .filter(s -> s.getBoolean("g_guarantsuccess") && !s.getBoolean("g_isunguarantee"))
                            .map(s -> s.getBigDecimal("g_billamt")).reduce(BigDecimal.ZERO, BigDecimal::add);
                    BigDecimal billAmt = e.getBigDecimal("billamt");

                    // 金额相等时设置保贴状态为是
                    if (dbDraft.getBigDecimal("amount").compareTo(billAmt.add(finishAmount)) == 0) {
                        // Example: a draft of 100 with 60 already guaranteed and 40 on this entry
                        // gives 100, so the flag is set; with 30 on this entry the sum is 90 and
                        // the flag is left as it is.
                        dbDraft.set("guarantflag", "1");
                    }

                    // The save service created this row with g_guaranteeid set to the bill; rows
                    // without one (a release's own row) are skipped. If the row is absent, the
                    // draft is still saved with only the flag change.
                    Optional<DynamicObject> first = guarantInfo.stream().filter(s -> s.getDynamicObject("g_guaranteeid") != null && finalId.equals(s.getDynamicObject("g_guaranteeid").getPkValue())).findFirst();
                    if (first.isPresent()) {
                        DynamicObject updateEntry = first.get();
                        updateEntry.set("g_guarantsuccess","1");
                    }

                    updateDraftSet.add(dbDraft);
                }
            } else {
                LOGGER.info(LOG_PREFIX + "处理解除保贴登记审核");
                DynamicObjectCollection entries = data.getDynamicObjectCollection("billentries");

                // Entry credit amounts are grouped by the original guarantee bill id, so each
                // guarantee bill gets one return call.
                Map<Long,BigDecimal> guaranteeIdAndAmountMap = new HashMap<>();
                for (DynamicObject e : entries) {
                    DynamicObject draft = e.getDynamicObject("draftbill");
                    DynamicObject dbDraft = idAndDraftMap.get(draft.getPkValue());
                    if (EmptyUtil.isEmpty(dbDraft)) {
                        continue;
                    }
                    DynamicObjectCollection guarantInfo = dbDraft.getDynamicObjectCollection("guarantinfo");

                    // Any release clears the full-guarantee flag, even if other guarantees on the
                    // draft are still in force.
                    dbDraft.set("guarantflag", "0");
                    // A release entry points at the original guarantee bill through guaranteeid,
                    // so that bill's row is the one marked released.
                    Long commparId = e.getLong("guaranteeid");
                    Optional<DynamicObject> first = guarantInfo.stream().filter(s -> s.getDynamicObject("g_guaranteeid") != null && commparId.equals(s.getDynamicObject("g_guaranteeid").getPkValue())).findFirst();
                    if (first.isPresent()) {
                        DynamicObject updateEntry = first.get();
                        updateEntry.set("g_isunguarantee","1");
                    }

                    updateDraftSet.add(dbDraft);

                    /****************返还授信额度***************/
                    // 按保贴单据累加解除保贴分录的授信金额
                    BigDecimal creditAmount = e.getBigDecimal("entrycreditamount");
                    Long guaranteeId = e.getLong("guaranteeid");
                    BigDecimal orDefault = guaranteeIdAndAmountMap.getOrDefault(guaranteeId, BigDecimal.ZERO);
                    // Example: two entries for guarantee 7 with 30 and 20 leave 7 mapped to 50,
                    // which is returned in one call.
                    guaranteeIdAndAmountMap.put(guaranteeId,creditAmount.add(orDefault));

                }
                // 释放授信占用
                for (Map.Entry<Long, BigDecimal> entry : guaranteeIdAndAmountMap.entrySet()) {
                    // As on the guarantee path, a failed return throws out of process. No drafts
                    // are saved, and handlerException undoes the returns already made for earlier
                    // ids and bills.
                    ReturnCreditLimitInfo creditLimitInfo = CreditLimitServiceHelper.returnCreditLimit(data, guaranteeIdAndGuaranteeBillMap.get(entry.getKey()), false, entry.getValue(), (Long)data.getPkValue(),false,data.getDate("bizdate"));
                    if (!creditLimitInfo.isSuccess()) {
                        LOGGER.error(LOG_PREFIX + "解除保贴登记，返还授信额度失败：{}，授信单据id：{}，返还单据id：{}，返回金额：{}",creditLimitInfo.getMessage(),creditLimitInfo.getBizBillId(),creditLimitInfo.getReturnBillId(),creditLimitInfo.getReturnAmt());
                        throw new TmcBizException(TmcErrorCode.COMMON, creditLimitInfo.getMessage());
                    }
                    // The pair keeps both bills because cancelReturnCreditLimit needs the release
                    // bill and the guarantee bill it returned to.
                    cancelReturnCreditLimitList.add(Pair.of(data,guaranteeIdAndGuaranteeBillMap.get(entry.getKey())));
                }
            }
        }

        // Reached only when no exception escapes the loop. Each draft object is added to the set
        // once, so it is saved once however many entries touched it.
        TmcDataServiceHelper.save(updateDraftSet.toArray(new DynamicObject[0]));
    }


    @Override
    public void handlerException(DynamicObject[] dataEntities) throws KDException {
        // The base handling runs first, then confirmed occupations are cancelled, then returns are
        // undone; in both steps a failure is logged per item and the loop carries on.
        super.handlerException(dataEntities);

        // 取消占用授信
        cancelCreditLimitList();

        // 取消授信返还
        cancelReturnCreditLimitList();
    }

    private void cancelCreditLimitList() {
        if (EmptyUtil.isNoEmpty(cancelCreditLimitList)) {
            cancelCreditLimitList.forEach(data -> {
                // A failed cancel is only logged, so the remaining bills are still compensated.
                CreditLimitInfo creditLimitInfo = CreditLimitServiceHelper.cancelCreditLimit(data, null, false);
                boolean result = creditLimitInfo.isSuccess();
                if (!result) {
                    LOGGER.error(LOG_PREFIX + "保贴登记，确认占用授信成功后由于异常进行补偿，取消占用（授信释放），错误信息：{}，单据编号：{}", creditLimitInfo.getMessage(), data.getString("billno"));
                }
            });
        }
    }

    private void cancelReturnCreditLimitList() {
        if (EmptyUtil.isNoEmpty(cancelReturnCreditLimitList)) {
            cancelReturnCreditLimitList.forEach(pair -> {
                // The release bill's id is passed again as the return bill id, matching the id
                // given to returnCreditLimit in process.
                CreditLimitInfo creditLimitInfo = CreditLimitServiceHelper.cancelReturnCreditLimit(pair.getLeft(), pair.getRight(), false, null, (Long) pair.getLeft().getPkValue());
                boolean result = creditLimitInfo.isSuccess();
                if (!result) {
                    LOGGER.error(LOG_PREFIX + "解除保贴登记，授信返还后由于异常进行补偿，取消授信返还，错误信息：{}，单据编号：{}", creditLimitInfo.getMessage(), pair.getLeft().getString("billno"));
                }
            });
        }
    }




    /**
     * 获取票据中的解除保贴记录关联的保贴记录
     */
    private Map<Object, DynamicObject> getUnGuaranteeDraftReleaseLimitGuaranteeBill(DynamicObject[] dataEntities) {
        // A set removes guarantee ids repeated across entries and bills, so each guarantee bill is
        // loaded once.
        Set<Object> guaranteeId = new HashSet<>(16);
        Arrays.stream(dataEntities).filter(data -> StringUtils.equals(data.getString("biztype"),GuaranteeTradeTypeEnum.UN_GUARANTEE.getValue())
                        || StringUtils.equals(data.getString("biztype"),GuaranteeTradeTypeEnum.UN_ACCEPTERGUARANTEE.getValue()))
                .forEach(data -> {
                    data.getDynamicObjectCollection("billentries").forEach(e -> {
                        guaranteeId.add(e.getLong("guaranteeid"));
                    });
                });
        // When there are no release bills the load is skipped and an empty map is returned.
        if (!guaranteeId.isEmpty()) {
            DynamicObject[] guaranteeBills = TmcDataServiceHelper.load(guaranteeId.toArray(),
                    MetadataServiceHelper.getDataEntityType("cdm_guarantee_discount"));

            return Arrays.stream(guaranteeBills)
                    .collect(Collectors.toMap(DataEntityBase::getPkValue, Function.identity()));
        }
        return new HashMap<>(8);
    }

    /**
     * 获取担保的授信使用信息
     */
    public static CreditLimitUseBean getCreditLimitUseInfo(DynamicObject bill) {
        // Static and built only from the bill passed in. company, creditlimitorg, creditcurrency,
        // credittype, drafttype and creditlimit must be set, because their keys or fields are read
        // directly.
        CreditLimitUseBean useBean = new CreditLimitUseBean();
        useBean.setPkId(bill.getLong("id"));
        // Uses the same entity name that getUnGuaranteeDraftReleaseLimitGuaranteeBill loads
        // guarantee bills from.
        useBean.setEntityName("cdm_guarantee_discount");
        useBean.setOrgId((Long) bill.getDynamicObject("company").getPkValue());
        useBean.setFinOrgId((Long) bill.getDynamicObject("creditlimitorg").getPkValue());

        useBean.setCurrencyId((Long) bill.getDynamicObject("creditcurrency").getPkValue());
        useBean.setCreditTypeId((Long) bill.getDynamicObject("credittype").getPkValue());
        useBean.setCreditVariety(bill.getDynamicObject("drafttype").getString("name"));

        // The whole credit total is used both as the maximum and as the business amount.
        useBean.setMaxAmt(bill.getBigDecimal("credittotalamount"));
        useBean.setBizAmt(bill.getBigDecimal("credittotalamount"));

        DynamicObject creditLimit = bill.getDynamicObject("creditlimit");
        useBean.setCreditLimitNo(creditLimit.getString("number"));
        useBean.setCreditLimitId((Long) creditLimit.getPkValue());
        useBean.setStartDate(bill.getDate("bizdate"));
        // 取票据到期日最晚的
        DynamicObjectCollection entries = bill.getDynamicObjectCollection("billentries");
        // Picks the entry whose draft expires last; with no entries there is no maximum and the
        // end date stays unset.
        DynamicObject maxDateDy = entries.stream().max(Comparator.comparing(e -> e.getDynamicObject("draftbill").getDate("draftbillexpiredate"))).orElse(null);
        if (EmptyUtil.isNoEmpty(maxDateDy)) {
            useBean.setEndDate(maxDateDy.getDynamicObject("draftbill").getDate("draftbillexpiredate"));
        }
        return useBean;
    }
}
