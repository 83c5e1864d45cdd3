/*
 * Checks whether each selected pending-receipt draft may be rejected offline. For each bill it
 * reads the company's checksignnotice parameter and the sign notice fields, then checks validity
 * using either the new ECDS note and circulation statuses or the older ticket status, and finally
 * the returned flag and trade type. Errors are added per entity; only the voided checks use
 * continue to skip later checks, so one bill can collect several messages.
 */
package kd.tmc.cdm.business.validate.elcDraft;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.tmc.cdm.common.enums.EleDraftBillStatusEnum;
import kd.tmc.cdm.common.enums.EleDraftCirStatusEnum;
import kd.tmc.cdm.common.enums.EleDraftIsNewECDS;
import kd.tmc.cdm.common.enums.EleDraftNoteStatusEnum;
import kd.tmc.cdm.common.enums.SignOpinionEnum;
import kd.tmc.cdm.common.helper.EleDraftHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.helper.TmcParameterHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * @Description 线下拒收的校验器
 */
public class EleDraftOfflineRejectValidator extends AbstractTmcBizOppValidator {


    @Override
    public List<String> getSelector() {
        List<String> selector = new ArrayList<>();
        selector.add("basedraftbillno");
        selector.add("sourcebillid");
        //票据状态
        selector.add("ticketstatus");
        selector.add("backflag");
        //业务操作状态
        selector.add("ebstatus");
        //数据来源
        selector.add("datasource");
        //流程状态
        selector.add("opstatus");
        //交易方式
        selector.add("tradetype");
        //票据文件状态
        selector.add("notestatus");
        //流通状态
        selector.add("cirstatus");
        selector.add("grdbag");
        selector.add("subrange");
        selector.add("signopinion");
        selector.add("signnoticebill");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
        // The cdm app id is looked up once per call and reused for every bill's parameter lookup.
        String appId =AppMetadataCache.getAppInfo("cdm").getId();
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            String ticketStatus = dataEntity.getString("ticketstatus");
            //票据文件状态
            String noteStatus = dataEntity.getString("notestatus");
            //流通状态
            String cirStatus = dataEntity.getString("cirstatus");
            String subRange = dataEntity.getString("subrange");
            //获取参数：是否控制签收通知单
            boolean checkSignNotice = (boolean) TmcParameterHelper.getAppParameter(appId,
                    dataEntity.getDynamicObject("company").getLong("id"), "checksignnotice");
            //签收意见
            String signOpinion = dataEntity.getString("signopinion");
            //签收通知单id
            String signNoticeBill = dataEntity.getString("signnoticebill");
            // A bill linked to a sign notice but still lacking a sign opinion has not finished
            // notice claiming; this check does not stop later checks.
            if (StringUtils.isNotEmpty(signNoticeBill) && StringUtils.isEmpty(signOpinion)){
                //未完成通知认领的待签收票据不能操作签收或拒收。
                addMessage(extendedDataEntity, ResManager.loadKDString("未完成通知认领的待签收票据不能操作签收或拒收。",
                        "EleDraftHandleSignInValidator_7", "tmc-cdm-business", new Object[]{}), ErrorLevel.Error);
            }
            // When the company parameter is on, the opinion must be exactly the REJECT value; an
            // empty opinion also fails here.
            if (checkSignNotice && !SignOpinionEnum.REJECT.getValue().equals(signOpinion)){
                //【控制签收通知单】参数选择同意拒收，才能拒收票据。
                addMessage(extendedDataEntity,  ResManager.loadKDString("系统参数控制签收通知单“同意拒收”时才能拒收票据。",
                        "EleDraftHandleSignInValidator_8", "tmc-cdm-business", new Object[]{}));
            }
            // isNewECDs picks the status model from notestatus and subrange, and the two branches
            // check different fields.
            if (EleDraftIsNewECDS.NEW.getValue().equals(EleDraftHelper.isNewECDs(noteStatus, subRange))) {
                // Under the new model a bill counts as voided only when the note status is CS05
                // and the circulation status is TF0501 together; continue then skips the
                // returned-flag and trade-type checks.
                if (EleDraftNoteStatusEnum.CS05.getValue().equals(noteStatus) && EleDraftCirStatusEnum.TF0501.getValue().equals(cirStatus)) {
                    //"票据已作废不能进行业务操作"
                    addMessage(extendedDataEntity, ResManager.loadKDString("票据已作废不能进行业务操作",
                            "EleDraftOfflineSignInValidator_1", "tmc-cdm-business", new Object[]{}), ErrorLevel.Error);
                    continue;
                }
            } else {
                // Under the older model a DESTROY ticket status marks a voided bill, and continue
                // skips the rest.
                if (EleDraftBillStatusEnum.DESTROY.getValue().equals(ticketStatus)) {
                    //"票据已作废不能进行业务操作"
                    addMessage(extendedDataEntity, ResManager.loadKDString("票据已作废不能进行业务操作",
                            "EleDraftOfflineSignInValidator_1", "tmc-cdm-business", new Object[]{}), ErrorLevel.Error);
                    continue;
                }
                // getFlag maps the ticket status to a flag, and any flag other than "wait" is not
                // pending receipt; there is no continue, so the returned-flag check still runs.
                if (!"wait".equals(EleDraftBillStatusEnum.getFlag(ticketStatus))) {
                    //"非待签收电票状态"
                    addMessage(extendedDataEntity, ResManager.loadKDString("非待签收电票状态",
                            "EleDraftOfflineRejectValidator_1", "tmc-cdm-business", new Object[]{}), ErrorLevel.Error);
                }
            }
            String isBack = dataEntity.getString("backflag");
            // Returned bills get their own error; the trade-type check runs only for bills that
            // are not returned.
            if ("1".equals(isBack)) {
                //"已打回的票据不能进行业务操作"
                addMessage(extendedDataEntity, ResManager.loadKDString("已打回的票据不能进行业务操作",
                        "EleDraftOfflineSignInValidator_2", "tmc-cdm-business", new Object[]{}), ErrorLevel.Error);
            } else {
                String tradeType = dataEntity.getString("tradetype");
                // Only a bill with an empty trade type may be signed or rejected; any value at all
                // is an error.
                if (StringUtils.isNotEmpty(tradeType)) {
                    //"该票据不能操作签收或拒收"
                    addMessage(extendedDataEntity, ResManager.loadKDString("该票据不能操作签收或拒收",
                            "EleDraftHandleSignInValidator_6", "tmc-cdm-business", new Object[]{}), ErrorLevel.Error);
                }
            }
        }
    }
}
