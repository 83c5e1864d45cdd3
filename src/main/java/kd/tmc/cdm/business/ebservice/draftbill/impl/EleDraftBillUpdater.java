/*
 * Updates a receive-side electronic draft record from the bank: from a queried note (note data,
 * account), from an operation's acceptance (bank state and message) and from a result sync (bank
 * state and message, and the note status when the bank reports one). Also holds the note-to-record
 * fill that both sides and the creators share.
 */
package kd.tmc.cdm.business.ebservice.draftbill.impl;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.tmc.cdm.common.enums.EleDraftBillStatusEnum;
import kd.tmc.cdm.common.enums.EleDraftIsNewECDS;
import kd.tmc.cdm.common.helper.EleDraftHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.webapi.ebentity.biz.draftbill.op.DraftRecBillNoteDetail;
import kd.tmc.fbp.webapi.ebentity.biz.draftbill.query.DraftBillInfo;
import kd.tmc.fbp.webapi.ebentity.biz.draftbill.query.ReciteInfo;
import kd.tmc.fbp.webapi.ebentity.biz.draftbill.sync.DraftBillSyncDetail;

/**
 * 收票方电票更新：按银行查询结果、操作受理结果、操作同步结果更新电票。
 */
public class EleDraftBillUpdater {

    /**
     * One shared instance, reached through getInstance.
     */
    private static final EleDraftBillUpdater INSTANCE = new EleDraftBillUpdater();

    private EleDraftBillUpdater() {
    }

    public static EleDraftBillUpdater getInstance() {
        return INSTANCE;
    }

    /**
     * 查询结果更新：票据信息取银行返回的票据，账户为查询账户。
     */
    public void queryUpdate(DynamicObject bill, DraftBillInfo info, String acct, String bizSubType) {
        // Receive side (pay=false), so a note with no range is stored with subrange "0";
        // modifytime marks the refresh, where creation sets createtime instead.
        fill(bill, info, false);
        bill.set("conectno", acct);
        bill.set("modifytime", new Date());
    }

    /**
     * 操作受理结果：记录银行受理状态与银行信息。
     */
    public void operateUpdate(DynamicObject bill, DraftRecBillNoteDetail opInfo) {
        // A missing acceptance detail leaves the record unchanged.
        if (opInfo == null) {
            return;
        }
        bill.set("ebstatus", opInfo.getEbStatus());
        bill.set("bankmsg", opInfo.getBankMsg());
    }

    /**
     * 操作同步结果：记录银行处理状态，银行返回票据状态时一并更新（新一代票据更新票据状态与流转状态，老票据更新票面状态）。
     */
    public void syncUpdate(DynamicObject bill, DraftBillSyncDetail syncInfo) {
        // Bank state and message are always overwritten, even when the detail carries no note
        // status.
        bill.set("ebstatus", syncInfo.getEbStatus());
        bill.set("bankmsg", syncInfo.getBankMsg());
        // Without a note status the status fields keep their stored values.
        if (StringUtils.isEmpty(syncInfo.getNoteStatus())) {
            return;
        }
        // The branch follows the interfacetype already on the record, which fill took from the
        // queried note.
        if (EleDraftIsNewECDS.NEW.getValue().equals(bill.getString("interfacetype"))) {
            bill.set("notestatus", syncInfo.getNoteStatus());
            bill.set("cirstatus", syncInfo.getCirStatus());
        } else {
            bill.set("ticketstatus", ticketStatus(syncInfo.getNoteStatus()));
        }
    }

    /**
     * Maps a bank note status to the local ticket status; a code the enum does not know is stored
     * as the raw bank value.
     */
    private static String ticketStatus(String ebNoteStatus) {
        EleDraftBillStatusEnum status = EleDraftBillStatusEnum.getByEbValue(ebNoteStatus);
        return status == null ? ebNoteStatus : status.getValue();
    }

    /**
     * 子票区间：与查询比对本地电票时的唯一键一致（收票方无区间时为0，付款方老票据无区间时为1到金额(分)）。
     */
    static String subRange(DraftBillInfo info, boolean pay) {
        boolean noRange = StringUtils.isEmpty(info.getSubRange());
        // Only the pay side of an old-generation note (isNewECDS "0") with an amount, no range at
        // all and grdbag other than "0" (null counts) gets a synthetic range. Example: amount
        // "100.00" gives 10000.00 cents, stripped to "10000", so the range is "1-10000".
        if (pay && noRange && StringUtils.isEmpty(info.getStartNo()) && StringUtils.isEmpty(info.getEndNo())
                && StringUtils.isNotEmpty(info.getAmount()) && !"0".equals(info.getGrdBag()) && "0".equals(info.getIsNewECDS())) {
            return "1-" + new BigDecimal(info.getAmount()).multiply(new BigDecimal("100")).stripTrailingZeros().toPlainString();
        }
        // With no sub range but both start and end numbers, they are joined as "start,end" before
        // the style conversion; otherwise the raw sub range is converted.
        String range = noRange && StringUtils.isNotEmpty(info.getStartNo()) && StringUtils.isNotEmpty(info.getEndNo())
                ? String.join(",", info.getStartNo(), info.getEndNo()) : info.getSubRange();
        String subRange = EleDraftHelper.tranSubRangeStyle(range);
        // The receive side turns an empty result into "0"; the pay side keeps it empty.
        return !pay && StringUtils.isEmpty(subRange) ? "0" : subRange;
    }

    /**
     * 票据信息：票号、区间、金额、票据状态、出票人、收款人、承兑人、前手、背书信息。
     */
    static void fill(DynamicObject bill, DraftBillInfo info, boolean pay) {
        // Fields are set straight from the note, so empty bank values overwrite stored ones,
        // except for amount and the endorsement entries.
        bill.set("billno", info.getNoteNo());
        bill.set("interfacetype", info.getIsNewECDS());
        // True only for "1"; any other or null value stores false.
        bill.set("grdbag", "1".equals(info.getGrdBag()));
        bill.set("subrange", subRange(info, pay));
        // Without an amount, amount and locamt keep their previous values; with one, both get the
        // same figure.
        if (StringUtils.isNotEmpty(info.getAmount())) {
            bill.set("amount", new BigDecimal(info.getAmount()));
            bill.set("locamt", new BigDecimal(info.getAmount()));
        }
        bill.set("drafttype", info.getDraftType());
        // New-generation notes store note and circulation status as sent; older ones store the
        // mapped ticket status.
        if (EleDraftIsNewECDS.NEW.getValue().equals(info.getIsNewECDS())) {
            bill.set("notestatus", info.getNoteStatus());
            bill.set("cirstatus", info.getCirStatus());
        } else {
            bill.set("ticketstatus", ticketStatus(info.getNoteStatus()));
        }
        // The flags here are true only on an exact code match: the transfer flag "EM00" and the
        // sides-error flag "Y".
        bill.set("istransfer", "EM00".equals(info.getTransferFlag()));
        bill.set("issueticketdate", date(info.getIssueDate()));
        bill.set("exchangebillexpiredate", date(info.getDueDate()));
        bill.set("issueticketertext", info.getDrawerAccName());
        bill.set("issueticketacctext", info.getDrawerAccNo());
        bill.set("issueticketbanktext", info.getDrawerBankName());
        bill.set("issueticketbankno", info.getDrawerCnapsCode());
        bill.set("collectionertext", info.getPayeeAccName());
        bill.set("collectionacctext", info.getPayeeAccNo());
        bill.set("collectionbanktext", info.getPayeeBankName());
        bill.set("collectionbankno", info.getPayeeCnapsCode());
        bill.set("promisertext", info.getAcceptorAccName());
        bill.set("promiseracctext", info.getAcceptorAccNo());
        bill.set("promiserbanktext", info.getAcceptorBankName());
        bill.set("promiserbankno", info.getAcceptorCnapsCode());
        bill.set("preholdername", info.getPreHolderName());
        bill.set("holderaccno", info.getHolderAccNo());
        bill.set("isnotesideserror", "Y".equals(info.getIsNoteSidesError()));
        List<ReciteInfo> sides = info.getNoteSidesInfo();
        // A null list keeps the current endorsement rows; any list, even an empty one, replaces
        // them all.
        if (sides != null) {
            DynamicObjectCollection entries = bill.getDynamicObjectCollection("entryentity");
            entries.clear();
            for (ReciteInfo side : sides) {
                DynamicObject entry = entries.addNew();
                // Read after addNew, so rows are numbered from 1.
                entry.set("seq", entries.size());
                entry.set("businesscode", side.getBusinessCode());
                entry.set("initiatorname", side.getInitiatorName());
                entry.set("opponentname", side.getOpponentName());
                // The opponent is stored both as opponent and as endorsee.
                entry.set("endorsee", side.getOpponentName());
                // signdate keeps the bank string while endorsedate holds the parsed date.
                entry.set("signdate", side.getSignDate());
                entry.set("endorsedate", date(side.getSignDate()));
                entry.set("isendorsetransfer", side.getIsEndorseTransfer());
            }
        }
    }

    /**
     * Null or empty text gives null; other text is parsed as yyyyMMdd.
     */
    private static Date date(String yyyyMMdd) {
        return StringUtils.isEmpty(yyyyMMdd) ? null : DateUtils.stringToDate(yyyyMMdd, "yyyyMMdd");
    }
}
