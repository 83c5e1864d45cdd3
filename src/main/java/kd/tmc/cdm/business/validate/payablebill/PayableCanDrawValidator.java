/*
 * Decides whether cancel-draw (取消出票) may go ahead on payable bills. Before the loop it reads the
 * stored lockedamount of every selected bill in one query keyed by id. Each entity then runs a
 * fixed series of checks: audit status, lock amount, trade status, split status, and downstream
 * trade and receivable bills found through BOTP links. After those come source-specific rules on
 * cashier payment links, split-child origin, lock source, existing trade bills and guarantee
 * records. Every failure adds a message and processing continues. getSkipValidateExt is the single
 * extension hook, and it can waive only the cashier-link check for bills that did not come from
 * CAS.
 */
package kd.tmc.cdm.business.validate.payablebill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.extplugin.PluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.sdk.tmc.cdm.extpoint.payablebill.IPayableCanDrawValidatorInterface;
import kd.tmc.cdm.common.enums.DraftBillStatusEnum;
import kd.tmc.cdm.common.enums.DraftTranStatusEnum;
import kd.tmc.cdm.common.enums.SourceEnum;
import kd.tmc.cdm.common.helper.DraftHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 取消出票操作校验器
 */
public class PayableCanDrawValidator extends AbstractTmcBizOppValidator {

    /**
     * Logs the supperbillid and source values and the extension result, for tracing why a bill was
     * rejected.
     */
    private static final Log logger = LogFactory.getLog(PayableCanDrawValidator.class);

    /**
     * Besides the header fields, this list loads the releatedcasbillentrys and guarantinfo
     * sub-entries that the later checks iterate over.
     */
    @Override
    public List<String> getSelector() {
        List<String> sic = new ArrayList<>(32);
        sic.add("draftbilltranstatus");// 票据交易状态
        sic.add("electag");// 电票标识
        sic.add("isendorsepay");// 可背书支付
        sic.add("draweraccount");// 出票人账号
        sic.add("billstatus");// 单据状态
        sic.add("draftbillstatus");// 票据状态
        sic.add("draftbilltype");// 票据类型
        sic.add("draftbillstatus");// 票据状态
        sic.add("source");
        sic.add("sourcebillid");
        sic.add("draftbillno");// 汇票编号
        sic.add("locksourcebilltype");//锁定来源单据
        sic.add("locksourcebillid");//锁定来源单据id
        sic.add("supperbillid");//上级票据ID
        sic.add("billno");
        sic.add("lockedamount");// 锁定金额
        sic.add("releatedcasbillentrys");//出纳单据
        sic.add("releatedcasbillentrys.rel_billtype");//出纳单据类型
        sic.add("releatedcasbillentrys.rel_billno");//出纳单据编号
        sic.add("releatedcasbillentrys.rel_billid");//出纳单据id
        sic.add("releatedcasbillentrys.rel_bizdate");//业务日期
        sic.add("releatedcasbillentrys.rel_billamount");//单据金额
        sic.add("releatedcasbillentrys.rel_createtime");//制单时间
        sic.add("releatedcasbillentrys.rel_modifytime");//修改时间
        sic.add("releatedcasbillentrys.rel_isrefuse");//解绑标识
        sic.add("guarantinfo");
        sic.add("guarantinfo.g_isunguarantee");
        return sic;
    }

    public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {
        // 校验单据状态（C-已审核）

        Map<Long, BigDecimal> idAndLockAmountMap = new HashMap<>(16);
        // The lock amount is read from cdm_payablebill in one query for the whole batch, so the
        // check uses the stored value rather than the entity's copy. An id that is missing from
        // the result maps to null, and the lock check then passes for it.
        if(EmptyUtil.isNoEmpty(dataEntities)) {
            Set<Long> payBillIdSet = Arrays.stream(dataEntities).map(e -> e.getDataEntity().getLong("id")).collect(Collectors.toSet());
            DynamicObjectCollection payBilLockAmount = QueryServiceHelper.query("cdm_payablebill", "id,lockedamount", new QFilter[]{new QFilter("id", "in", payBillIdSet)});
            idAndLockAmountMap = payBilLockAmount.stream().collect(Collectors.toMap(e -> e.getLong("id"), e -> e.getBigDecimal("lockedamount")));

        }



        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject data = dataEntity.getDataEntity();
            String billStatus = data.getString("billstatus");
            // "C" is the status that the error message calls audited; any other status is
            // rejected.
            if (!"C".equals(billStatus)) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("只有单据状态为已审核才可以取消出票", "PayableCanDrawValidator_2", "tmc-cdm-business"));
            }
            long payBIllId = data.getLong("id");
            BigDecimal lockedamount = idAndLockAmountMap.get(payBIllId);
            // Only a positive stored amount blocks; a null, zero or negative amount passes.
            if(EmptyUtil.isNoEmpty(lockedamount) && BigDecimal.ZERO.compareTo(lockedamount) < 0){
                this.addErrorMessage(dataEntity, ResManager.loadKDString("票据锁定金额大于0，不能取消出票。", "CdmBizResource_179", "tmc-cdm-common"));
            }


            // 只有交易成功且不是提交电票的记录才可以取消出票
            String draftTranStatus = data.getString("draftbilltranstatus") == null ? "" : data.getString("draftbilltranstatus");
            boolean eleBoolean = data.getBoolean("electag");
            if (!draftTranStatus.equals(DraftTranStatusEnum.SUCCESS.getValue()) || eleBoolean) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("只有票据交易状态为交易成功且不是提交电票的记录才可以取消出票。", "PayableCanDrawValidator_0", "tmc-cdm-business"));
            }
            // 已拆分票据校验
            if(DraftBillStatusEnum.SPLITED.getValue().equals(data.getString("draftbillstatus"))){
                this.addErrorMessage(dataEntity, ResManager.loadKDString("票据状态是已拆分的票据不能取消出票",
                        "PayableCanDrawValidator_6", "tmc-cdm-business"));
            }

            // 已解付且存在下游业务处理单据时，不允许取消出票
            Map<String, HashSet<Long>> botpMap = BFTrackerServiceHelper.findTargetBills("cdm_payablebill", new Long[]{data.getLong("id")});
            HashSet<Long> pkValues = botpMap.get("cdm_drafttradebill");
            if (DraftBillStatusEnum.PAYOFFED.getValue().equals(data.getString("draftbillstatus")) && (null != pkValues && pkValues.size() > 0)) {

                this.addErrorMessage(dataEntity, ResManager.loadKDString("票据状态是已解付，只有没有关联的（票据解付）业务处理单据的票据可以取消出票",
                        "PayableCanDrawValidator_3", "tmc-cdm-business"));

            }
            // This call repeats the same lookup and reads the cdm_receivablebill group.
            Map<String, HashSet<Long>> botpMapPay = BFTrackerServiceHelper.findTargetBills("cdm_payablebill", new Long[]{data.getLong("id")});
            HashSet<Long> pkValuesPay = botpMapPay.get("cdm_receivablebill");
            if (null != pkValuesPay && pkValuesPay.size() > 0) {
                // Any linked receivable bill whose billstatus is not 'A' blocks; the message names
                // the allowed state as temporary save.
                QFilter qfbookstype = new QFilter("billstatus", "!=", 'A');
                QFilter qfid = new QFilter("id", "in", pkValuesPay);
                DynamicObjectCollection dynBookTypeColl = QueryServiceHelper.query("cdm_receivablebill", "id", new QFilter[]{qfbookstype, qfid});
                if(dynBookTypeColl.size() > 0){
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("票据下游的应收票据不是暂存状态，不允许取消出票",
                            "PayableCanDrawValidator_4", "tmc-cdm-business"));
                }
            }

            String source = data.getString("source");
            if (!source.equals(SourceEnum.CAS.getValue())) {
                // 非出纳来源：已被出纳付款单关联（未解绑）时不允许取消出票
                DynamicObjectCollection casEntrys = data.getDynamicObjectCollection("releatedcasbillentrys");
                if (EmptyUtil.isNoEmpty(casEntrys)){
                    // 未解绑且单据类型为 cas_paybill 的关联记录
                    Set<DynamicObject> matchCasPayEntry = casEntrys.stream().filter(e -> !e.getBoolean("rel_isrefuse")
                            && "cas_paybill".equals(e.getString("rel_billtype"))).collect(Collectors.toSet());
                    // The extension is consulted whenever the entry list is non-empty, even if no
                    // active link matches; its true result suppresses only this one message.
                    boolean isSkipValidateExt = getSkipValidateExt(dataEntity);

                    if (EmptyUtil.isNoEmpty(matchCasPayEntry) && !isSkipValidateExt){
                        String draftBillno = data.getString("billno");
                        this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("票据“%s”已被出纳付款单关联，不允许“取消出票”。", "PayableCanDrawValidator_9", "tmc-cdm-business"), draftBillno));

                    }
                }

            } else {
                /*
                 * 出纳来源且已解付的票据，如果通过sourcebillid关联的付款单已匹配交易明细或匹配异常，则不允许取消出票。
                 */
                String draftStatus = data.getString("draftbillstatus");
                // For CAS-sourced bills, only PAYOFFED promissory bills are checked. sourcebillid
                // is parsed as a long to find the originating cas_paybill.
                if (DraftBillStatusEnum.PAYOFFED.getValue().equals(draftStatus) && DraftHelper.isPromissory(data.getDynamicObject("draftbilltype"))) {
                    String sourceIdStr = data.getString("sourcebillid");
                    long sourCasBillId = Long.parseLong(sourceIdStr);
                    DynamicObjectCollection payBills = QueryServiceHelper.query("cas_paybill",
                            "id,billstatus,matchflag",
                            new QFilter[]{new QFilter("id", "=", sourCasBillId)});
                    if (EmptyUtil.isNoEmpty(payBills)) {
                        DynamicObject paybill = payBills.get(0);
                        String matchflag = paybill.getString("matchflag");
                        // Any matchflag other than "0" or "8" blocks: for example, "1" adds the
                        // error, while "8" passes.
                        if (!"0".equals(matchflag) && !"8".equals(matchflag)) {
                            String draftBillno = data.getString("billno");
                            this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("票据“%s”对应的付款处理单已匹配交易明细或匹配异常，不能“取消出票”。", "PayableCanDrawValidator_10", "tmc-cdm-business"), draftBillno));
                        }
                    }

                }
            }
            long supperbillid = data.getLong("supperbillid");
            String sourceStr = data.getString("source");

            logger.info("supperbillid is:"+supperbillid + ",sourceStr:" +sourceStr);

            // A bill from source "cdm", matched case-insensitively, whose supperbillid EmptyUtil
            // treats as non-empty is a child of a split and cannot be cancelled.
            if (EmptyUtil.isNoEmpty(sourceStr) && "cdm".equalsIgnoreCase(sourceStr) && EmptyUtil.isNoEmpty(supperbillid)) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("该票据属于拆分后的票据，不能取消出票",
                        "PayableCanDrawValidator_5", "tmc-cdm-business"));
            }



            //校验票据的管理、业务处理单在业务中使用情况


            String sourceLockType = data.getString("locksourcebilltype");
            // Any non-empty lock source type blocks, whatever the locked amount is.
            if (EmptyUtil.isNoEmpty(sourceLockType)) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("该票据已被其他单据使用而锁定，不能取消出票", "PayableCanDrawValidator_7", "tmc-cdm-business"));
            }
            // This check finds trade bills that list this bill in their entries and whose status
            // is not S. It applies in every draft status, unlike the BOTP check above, which
            // applies only to PAYOFFED bills.
            boolean isExistsTradeBill = QueryServiceHelper.exists("cdm_drafttradebill",
                    new QFilter("entrys.draftbill.id", "=", data.getLong("id"))
                            .and("billstatus", "!=", "S")
                            .toArray());
            if (isExistsTradeBill) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("票据存在非作废状态的业务处理单据，不能取消出票。", "PayableCanDrawValidator_8", "tmc-cdm-business"));
            }
            // 存在关联的保贴处理记录时不允许取消出票
            DynamicObjectCollection guarantInfo = data.getDynamicObjectCollection("guarantinfo");
            // Any guarantee row blocks; the bill number goes into the %s placeholder through
            // loadKDString's extra argument.
            if (!guarantInfo.isEmpty()){
                this.addErrorMessage(dataEntity, ResManager.loadKDString("票据“%s”已存在关联的保贴处理记录，不允许取消出票。",
                        "CDM-E-716734", "tmc-cdm-business", data.getString("billno")));
            }
        }
    }

    /**
     * Calls skipValidate through PluginProxy in replace mode and uses only the first result. An
     * empty list or a null first value gives FALSE, so without an extension the cashier-link check
     * applies.
     */
    private static Boolean getSkipValidateExt(ExtendedDataEntity dataEntity) {
        PluginProxy<IPayableCanDrawValidatorInterface> pluginProxy = PluginProxy.create(IPayableCanDrawValidatorInterface.class,
                "kd.sdk.tmc.cdm.extpoint.payablebill.IPayableCanDrawValidatorInterface.skipValidate");
        List<Boolean> resultList = pluginProxy.callReplace(p -> p.skipValidate(dataEntity));
        if (EmptyUtil.isNoEmpty(resultList) && EmptyUtil.isNoEmpty(resultList.get(0))) {
            logger.info("IPayableCanDrawValidatorInterface.skipValidate 不为空：" + resultList.get(0));
            return resultList.get(0);
        }

        logger.info("IPayableCanDrawValidatorInterface.skipValidate 扩展返回为空");
        return Boolean.FALSE;
    }

}
