/*
 * Checks electronic draft bills before an operation runs on them. Each bill first passes shared
 * checks in check. Only then does it face a rule for its operation, picked from opType. Every rule
 * branches on whether EleDraftHelper.isNewECDs rates the bill NEW: if so, notestatus and cirstatus
 * are tested together, otherwise ticketstatus alone is tested. A failing rule adds an Error-level
 * message to that bill and returns false. A bill that fails check never reaches its operation
 * rule. getSelector names the fields the rules read from each bill's data entity.
 */
package kd.tmc.cdm.business.validate.elcDraft;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.tmc.cdm.common.enums.ElcDraftBillOpEnum;
import kd.tmc.cdm.common.enums.EleDraftBillStatusEnum;
import kd.tmc.cdm.common.enums.EleDraftCirStatusEnum;
import kd.tmc.cdm.common.enums.EleDraftIsNewECDS;
import kd.tmc.cdm.common.enums.EleDraftNoteStatusEnum;
import kd.tmc.cdm.common.helper.EleDraftHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.webapi.ebentity.biz.status.EbStatus;

public class ElcDraftBusinessPayValidator extends AbstractTmcBizOppValidator {
    /**
     * Operation code, compared against ElcDraftBillOpEnum values. It stays null under the
     * no-argument constructor until validate fills it from the option variable "opType".
     */
    private String opType;

    /**
     * Fixes the operation up front, so validate never consults the option variable.
     */
    public ElcDraftBusinessPayValidator(String opType) {
        this.opType = opType;
    }

    /**
     * Leaves opType unset; validate then takes it from the option variable on first use.
     */
    public ElcDraftBusinessPayValidator() {
    }

    @Override
    public List<String> getSelector() {
        // Fields requested for each bill. Every getString in this class reads one of these, so any
        // field a new rule reads belongs in this list too.
        List<String> selector = new ArrayList<>();
        selector.add("sourcenumber");
        selector.add("sourceid");
        selector.add("ticketstatus");
        selector.add("ebstatus");
        selector.add("backflag");
        selector.add("fileid");
        selector.add("filename");
        selector.add("filepath");
        selector.add("notestatus");
        selector.add("cirstatus");
        selector.add("subrange");
        selector.add("billno");
        selector.add("tradetype");
        return selector;
    }

    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
        // Once opType is set, it stays in the field. Later calls on the same instance reuse it
        // rather than reading the option again.
        if(StringUtils.isEmpty(opType)){
            opType = this.getOption().getVariableValue("opType");
        }
        // Each bill is judged on its own. A failure on one bill adds a message to that bill only,
        // and the loop goes on to the rest.
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            // check runs for every operation. REMITREVOCATION has no case below, so for that
            // operation check is the only validation.
            if (this.check(extendedDataEntity, opType)) {
                // The returned booleans only end each method early. The failure itself is carried
                // by the message the method added.
                switch (ElcDraftBillOpEnum.getByValue(opType)){
                    case REMITREGISTER:
                        if (!this.remitRegister(extendedDataEntity)) {
                        }
                        break;
                    case REMITCONFIRM:
                        if(!this.remitConfirm(extendedDataEntity)){
                        }
                        break;
                    case REMITACCEPT:
                        if (!this.remitAccept((extendedDataEntity))) {

                        }
                        break;
                    case REMITRECEIVE:
                        if(!this.remitReceive(extendedDataEntity)){

                        }
                        break;
                    case TICKETGUARANTEE:
                        if(!this.ticketGuarantee(extendedDataEntity)){

                        }
                        break;
                    case REMITCANCLE:
                        if(!this.remitcancle(extendedDataEntity)){

                        }
                        break;
                    default:break;

                }

            }
        }
    }

    /**
     * For a NEW bill, the guarantee needs notestatus CS01 and cirstatus TF0101 together; for
     * example, CS02 with TF0101 fails. For any other bill, ticketstatus must
     * equal REGISTED.
     */
    private boolean ticketGuarantee(ExtendedDataEntity extendedDataEntity) {
        DynamicObject dataEntity = extendedDataEntity.getDataEntity();
        String ticketStatus = dataEntity.getString("ticketstatus");
        String noteStatus = dataEntity.getString("notestatus");
        String cirStatus = dataEntity.getString("cirstatus");
        String subRange = dataEntity.getString("subrange");
        if (EleDraftIsNewECDS.NEW.getValue().equals(EleDraftHelper.isNewECDs(noteStatus, subRange))){
            if(!(EleDraftNoteStatusEnum.CS01.getValue().equals(noteStatus)
                    && EleDraftCirStatusEnum.TF0101.getValue().equals(cirStatus))){
                this.addMessage(extendedDataEntity, ResManager.loadKDString("只有出票已登记状态的电票才可操作出票保证。",
                        "ElcDraftBusinessPayValidator_6", "tmc-cdm-business",new Object[0]), ErrorLevel.Error);
                return false;
            }
        }else {
            if(!ticketStatus.equals(EleDraftBillStatusEnum.REGISTED.getValue())){
                this.addMessage(extendedDataEntity, ResManager.loadKDString("只有出票已登记状态的电票才可操作出票保证。",
                        "ElcDraftBusinessPayValidator_6", "tmc-cdm-business",new Object[0]), ErrorLevel.Error);
                return false;
            }
        }
        return true;
    }

    /**
     * For a NEW bill, prompting receipt needs notestatus CS02 and cirstatus TF0101 together. For
     * example, CS01 with TF0101 fails on the note status. For any other bill, ticketstatus must be
     * ACCEPTANCESIGNED.
     */
    private boolean remitReceive(ExtendedDataEntity extendedDataEntity) {
        DynamicObject dataEntity = extendedDataEntity.getDataEntity();
        String ticketStatus = dataEntity.getString("ticketstatus");
        String noteStatus = dataEntity.getString("notestatus");
        String cirStatus = dataEntity.getString("cirstatus");
        String subRange = dataEntity.getString("subrange");
        if (EleDraftIsNewECDS.NEW.getValue().equals(EleDraftHelper.isNewECDs(noteStatus, subRange))){
            if(!EleDraftNoteStatusEnum.CS02.getValue().equals(noteStatus)
                    || !EleDraftCirStatusEnum.TF0101.getValue().equals(cirStatus)){
                this.addMessage(extendedDataEntity, ResManager.loadKDString("只有票据状态为“已承兑”且流通标识为“待收票”的票据才能进行提示收票。",
                        "ElcDraftBusinessPayValidator_15", "tmc-cdm-business",new Object[0]), ErrorLevel.Error);
                return false;
            }
        }else {
            if(!ticketStatus.equals(EleDraftBillStatusEnum.ACCEPTANCESIGNED.getValue())){
                this.addMessage(extendedDataEntity, ResManager.loadKDString("只有提示承兑已签收状态的票据，才能提示收票。",
                        "ElcDraftBusinessPayValidator_1", "tmc-cdm-business",new Object[0]), ErrorLevel.Error);
                return false;
            }
        }
        return true;
    }

    /**
     * Cancelling has two stages. The first is a status rule chosen by bill model. The second is a
     * trade-type rule that applies to both models.
     */
    private boolean remitcancle(ExtendedDataEntity extendedDataEntity) {
        DynamicObject dataEntity = extendedDataEntity.getDataEntity();
        String ticketStatus = dataEntity.getString("ticketstatus");
        String noteStatus = dataEntity.getString("notestatus");
        String cirStatus = dataEntity.getString("cirstatus");
        String tradeType = dataEntity.getString("tradetype");
        String ebStatus = dataEntity.getString("ebstatus");
        String subRange = dataEntity.getString("subrange");
        // A NEW bill must have cirstatus TF0302 and notestatus CS01 or CS02. For example, CS02
        // with TF0101 fails because the circulation status is not TF0302.
        if (EleDraftIsNewECDS.NEW.getValue().equals(EleDraftHelper.isNewECDs(noteStatus, subRange))){
            if(!(EleDraftCirStatusEnum.TF0302.getValue().equals(cirStatus)
                    && (EleDraftNoteStatusEnum.CS01.getValue().equals(noteStatus)
                    || EleDraftNoteStatusEnum.CS02.getValue().equals(noteStatus)))){
                this.addMessage(extendedDataEntity, ResManager.loadKDString("只有票据状态为已出票或已承兑，流通标识为已锁定时可以进行撤销操作。",
                        "ElcDraftBusinessPayValidator_17", "tmc-cdm-business",new Object[0]), ErrorLevel.Error);
                return false;
            }
        }else {
            // A bill that is not NEW can be cancelled only from ACCEPTANCE or INVOICE.
            if(!(ticketStatus.equals(EleDraftBillStatusEnum.ACCEPTANCE.getValue())
                    || ticketStatus.equals(EleDraftBillStatusEnum.INVOICE.getValue()))){
                this.addMessage(extendedDataEntity, ResManager.loadKDString("只有提示承兑待签收、提示收票待签收可以取消操作，其他票据状态不能发起撤销操作。",
                        "ElcDraftBusinessPayValidator_16", "tmc-cdm-business",new Object[0]), ErrorLevel.Error);
                return false;
            }
        }
        // Runs even after the status rule passed. A bill whose recorded trade was REMITREGISTER
        // and whose ebstatus is the BANK_SUCCESS name is refused.
        if(ElcDraftBillOpEnum.REMITREGISTER.getValue().equals(tradeType) &&
                EbStatus.BANK_SUCCESS.getName().equals(ebStatus)){
            this.addMessage(extendedDataEntity, ResManager.loadKDString("已经开票登记交易成功的票据不能发起撤销操作。",
                    "ElcDraftBusinessPayValidator_16_1", "tmc-cdm-business",new Object[0]), ErrorLevel.Error);
            return false;
        }
        return true;
    }

    /**
     * Registration accepts only a bill still in an initial state. For a NEW bill, notestatus is
     * swapped into ticketStatus, so both models are judged by the same list of values.
     */
    private boolean remitRegister(ExtendedDataEntity extendedDataEntity) {
        DynamicObject dataEntity = extendedDataEntity.getDataEntity();
        String ticketStatus = dataEntity.getString("ticketstatus");
        String noteStatus = dataEntity.getString("notestatus");
        String subRange = dataEntity.getString("subrange");
        if (EleDraftIsNewECDS.NEW.getValue().equals(EleDraftHelper.isNewECDs(noteStatus, subRange))){
            ticketStatus = dataEntity.getString("notestatus");
        }
        // The values "innit", empty and "preregister" are matched literally. Any other value
        // fails, and a null status fails too because none of these equals calls matches null.
        boolean isInitState = "innit".equals(ticketStatus)
                 || "".equals(ticketStatus)
                 || "preregister".equals(ticketStatus);
        if (!isInitState) {
            this.addMessage(extendedDataEntity, ResManager.loadKDString("票据状态为初始状态时才可做开票登记",
                    "ElcDraftBusinessPayValidator_2", "tmc-cdm-business",new Object[0]), ErrorLevel.Error);
            return false;
        }
        return true;
    }


    /**
     * Prompting acceptance first rejects any bill whose tradetype is REMITCANCLE, whatever its
     * model or status. Only then are the status rules applied.
     */
    private boolean remitAccept(ExtendedDataEntity extendedDataEntity) {
        DynamicObject dataEntity = extendedDataEntity.getDataEntity();
        String ticketStatus = dataEntity.getString("ticketstatus");
        String noteStatus = dataEntity.getString("notestatus");
        String cirStatus = dataEntity.getString("cirstatus");
        String subRange = dataEntity.getString("subrange");
        String tradeType = dataEntity.getString("tradetype");
        if (ElcDraftBillOpEnum.REMITCANCLE.getValue().equals(tradeType)){
            this.addMessage(extendedDataEntity, ResManager.loadKDString("撤销的单据不能再次发起提示承兑。",
                    "ElcDraftBusinessPayValidator_22", "tmc-cdm-business",new Object[0]), ErrorLevel.Error);
            return false;
        }
        // A NEW bill needs notestatus CS01 together with cirstatus TF0101. A bill that is not NEW
        // needs ticketstatus REGISTED.
        if (EleDraftIsNewECDS.NEW.getValue().equals(EleDraftHelper.isNewECDs(noteStatus, subRange))){
            if(!(EleDraftNoteStatusEnum.CS01.getValue().equals(noteStatus)
                    && EleDraftCirStatusEnum.TF0101.getValue().equals(cirStatus))){
                this.addMessage(extendedDataEntity, ResManager.loadKDString("只有票据状态为“已出票”且流通标识为“待收票”的票据才能进行提示承兑。",
                        "ElcDraftBusinessPayValidator_13", "tmc-cdm-business",new Object[0]), ErrorLevel.Error);
                return false;
            }
        }else {
            if(!ticketStatus.equals(EleDraftBillStatusEnum.REGISTED.getValue())){
                this.addMessage(extendedDataEntity, ResManager.loadKDString("只有出票已登记状态的票据才能提示承兑",
                        "ElcDraftBusinessPayValidator_3", "tmc-cdm-business",new Object[0]), ErrorLevel.Error);
                return false;
            }
        }
        return true;
    }

    /**
     * Confirming the contract depends only on the stored file reference, not on any status. If any
     * one of fileid, filename or filepath is empty, the bill fails.
     */
    private boolean remitConfirm(ExtendedDataEntity extendedDataEntity) {
        DynamicObject dataEntity = extendedDataEntity.getDataEntity();
        String fileId = dataEntity.getString("fileid");
        String fileName = dataEntity.getString("filename");
        String filePath = dataEntity.getString("filepath");
        if(StringUtils.isEmpty(fileId) || StringUtils.isEmpty(fileName) || StringUtils.isEmpty(filePath)){
            this.addMessage(extendedDataEntity, ResManager.loadKDString("电子合同文件信息缺失，不能进行确认合同操作",
                    "ElcDraftBusinessPayValidator_12", "tmc-cdm-business",new Object[0]), ErrorLevel.Error);
            return false;
        }
        return true;
    }

    // Common checks for every operation: destroyed, pending bank result, revocation preconditions, returned bills
    private boolean check(ExtendedDataEntity extendedDataEntity, String opType) {
        // The order of the steps decides which single message a bill gets: voided first, then a
        // pending bank result, then the revocation rules, then the returned flag. Each step
        // returns as soon as it adds a message.
        DynamicObject dataEntity = extendedDataEntity.getDataEntity();
        String ebStatus = dataEntity.getString("ebstatus");
        String isBack = dataEntity.getString("backflag");
        String ticketStatus = dataEntity.getString("ticketstatus");
        String noteStatus = dataEntity.getString("notestatus");
        String cirStatus = dataEntity.getString("cirstatus");
        String subRange = dataEntity.getString("subrange");
        String billno = dataEntity.getString("billno");
        // A NEW bill counts as voided only when notestatus is CS05 and cirstatus is TF0501
        // together. A bill that is not NEW counts as voided when ticketstatus equals DESTROY.
        if (EleDraftIsNewECDS.NEW.getValue().equals(EleDraftHelper.isNewECDs(noteStatus, subRange))){
            if(EleDraftNoteStatusEnum.CS05.getValue().equals(noteStatus)
                    && EleDraftCirStatusEnum.TF0501.getValue().equals(cirStatus)){
                this.addMessage(extendedDataEntity, ResManager.loadKDString("票据已作废不能进行业务操作",
                        "ElcDraftBusinessPayValidator_10", "tmc-cdm-business",new Object[0]), ErrorLevel.Error);
                return false;
            }
        }else {
            if(EleDraftBillStatusEnum.DESTROY.getValue().equals(ticketStatus)){
                this.addMessage(extendedDataEntity, ResManager.loadKDString("票据已作废不能进行业务操作",
                        "ElcDraftBusinessPayValidator_10", "tmc-cdm-business",new Object[0]), ErrorLevel.Error);
                return false;
            }
        }
        // ebstatus is compared with EbStatus names plus the literal "BANK_UNKNOWN". While it holds
        // any of these, every operation is blocked except REMITREVOCATION and REMITCANCLE. So a
        // revocation or a cancel can still be started while a bank result is outstanding.
        if (!ElcDraftBillOpEnum.REMITREVOCATION.getValue().equals(opType) &&
                !ElcDraftBillOpEnum.REMITCANCLE.getValue().equals(opType) &&
                (EbStatus.BANK_PROCESSING.getName().equals(ebStatus)
                || EbStatus.EB_PROCESSING.getName().equals(ebStatus)
                || EbStatus.BANK_EXCEPTION.getName().equals(ebStatus) || "BANK_UNKNOWN".equals(ebStatus))) {
            this.addMessage(extendedDataEntity, ResManager.loadKDString("请先更新操作结果后再进行下次操作",
                    "ElcDraftBusinessPayValidator_4", "tmc-cdm-business",new Object[0]), ErrorLevel.Error);
            return false;
        }
        // Revocation needs a non-empty billno. An empty billno stops revocation before any status
        // is examined.
        if (ElcDraftBillOpEnum.REMITREVOCATION.getValue().equals(opType) && StringUtils.isEmpty(billno)) {
            this.addMessage(extendedDataEntity, ResManager.loadKDString("当前票据未完成出票，不能撤销出票。",
                    "ElcDraftBusinessPayValidator_18", "tmc-cdm-business",new Object[0]), ErrorLevel.Error);
            return false;
        }
        // Revocation status rules. A NEW bill needs cirstatus TF0101 with notestatus CS01 or CS02.
        // A bill that is not NEW needs ticketstatus REGISTED or ACCEPTANCESIGNED. For example, a
        // NEW bill at CS02 with TF0302 fails here, yet the same pair passes remitcancle.
        if (ElcDraftBillOpEnum.REMITREVOCATION.getValue().equals(opType)){
            if (EleDraftIsNewECDS.NEW.getValue().equals(EleDraftHelper.isNewECDs(noteStatus, subRange))){
                if(!(EleDraftCirStatusEnum.TF0101.getValue().equals(cirStatus)
                        && (EleDraftNoteStatusEnum.CS01.getValue().equals(noteStatus)
                        || EleDraftNoteStatusEnum.CS02.getValue().equals(noteStatus)))){
                    this.addMessage(extendedDataEntity, ResManager.loadKDString("只有票据状态为已出票或已承兑，流通标识为待收票时可以进行撤票操作。",
                            "ElcDraftBusinessPayValidator_20", "tmc-cdm-business",new Object[0]), ErrorLevel.Error);
                    return false;
                }
            }else {
                if(!(EleDraftBillStatusEnum.REGISTED.getValue().equals(ticketStatus)
                        || EleDraftBillStatusEnum.ACCEPTANCESIGNED.getValue().equals(ticketStatus))){
                    this.addMessage(extendedDataEntity, ResManager.loadKDString("只有出票已登记、提示承兑已签收状态可以撤销出票。",
                            "ElcDraftBusinessPayValidator_19", "tmc-cdm-business",new Object[0]), ErrorLevel.Error);
                    return false;
                }
            }
        }
        // A backflag of "1" blocks every operation. The flag is tested last, so a bill that
        // already failed an earlier step shows only that earlier message.
        if ("1".equals(isBack)) {
            this.addMessage(extendedDataEntity, ResManager.loadKDString("已打回的票据不能进行业务操作",
                    "ElcDraftBusinessPayValidator_9", "tmc-cdm-business",new Object[0]), ErrorLevel.Error);
            return false;
        }
        return true;
    }
}
