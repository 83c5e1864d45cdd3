/*
 * Automatic draft change after an electronic split: for each trade bill, the parent drafts named in
 * the map are swapped for the sub bills carved off them. One change bill (cdm_draftbillchange) per
 * trade bill records the replaced entries and the sub bills that take their place, and is saved,
 * submitted and audited with changeBillWay "1", so the change audit rewrites the trade bill in its
 * automatic mode.
 */
package kd.tmc.cdm.business.service.tradebill;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.helper.CodeRuleHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * Holds no instance state, only static steps. Trade bills are handled one after another, and a
 * failure on one throws out of the loop, so trade bills earlier in the same call have already been
 * through save, submit and audit by then.
 */
public class TradeChangeBillHelper {

    private static final Log logger = LogFactory.getLog(TradeChangeBillHelper.class);

    /**
     * The same entity number is used to create the change bill, to number it and to run all three
     * operations on it.
     */
    private static final String CHANGE_BILL = "cdm_draftbillchange";

    /**
     * @param changeBillParamMap 交易单ID -> (被换母票ID -> 换入子票ID)
     */
    public static void tradeAutoChangeBill(Map<Object, Map<Object, Object>> changeBillParamMap) {
        // Keys are trade bill ids and are loaded as given. Trade bills are handled in the map's
        // own iteration order.
        for (Map.Entry<Object, Map<Object, Object>> tradeEntry : changeBillParamMap.entrySet()) {
            Map<Object, Object> draftIdMap = tradeEntry.getValue();
            // An empty inner map is skipped before the trade bill is loaded, so it costs no
            // database read.
            if (EmptyUtil.isEmpty(draftIdMap)) {
                continue;
            }
            // The trade bill is read back from the database, so its entries are matched as they
            // are stored, not as some caller holds them.
            DynamicObject tradeBill = TmcDataServiceHelper.loadSingle(tradeEntry.getKey(),
                    EntityMetadataCache.getDataEntityType("cdm_drafttradebill"));
            DynamicObject changeBill = buildChangeBill(tradeBill, draftIdMap);
            // A change bill with no rows means no entry of the trade bill holds a draft named in
            // the map, for example when the draft has already left the bill. Nothing is saved for
            // it.
            if (changeBill.getDynamicObjectCollection("bechange_entry").isEmpty()) {
                logger.info("tradeAutoChangeBill no entry to change, trade bill:" + tradeBill.getString("billno"));
                continue;
            }
            OperateOption option = OperateOption.create();
            // One option object is passed to save, submit and audit, so all three see
            // changeBillWay "1".
            option.setVariableValue("changeBillWay", "1");
            OperationResult result = TmcOperateServiceHelper.executeOperate("save", CHANGE_BILL,
                    new DynamicObject[]{changeBill}, option);
            // Save is checked first because the ids read next come from its result.
            checkResult(result);
            // Only one change bill was saved, so a successful save yields its single id here.
            Object[] ids = result.getSuccessPkIds().toArray();
            // Each step is checked before the next runs, so audit never runs on a bill whose
            // submit failed.
            checkResult(TmcOperateServiceHelper.execOperate("submit", CHANGE_BILL, ids, option));
            checkResult(TmcOperateServiceHelper.execOperate("audit", CHANGE_BILL, ids, option));
            logger.info("tradeAutoChangeBill done, trade bill:" + tradeBill.getString("billno"));
        }
    }

    /**
     * Builds the change bill in memory without saving it. Each trade entry whose parent draft is
     * mapped adds one row to each side, so the two sides always have the same number of rows.
     */
    private static DynamicObject buildChangeBill(DynamicObject tradeBill, Map<Object, Object> draftIdMap) {
        DynamicObject changeBill = BusinessDataServiceHelper.newDynamicObject(CHANGE_BILL);
        changeBill.set("tradebillno", tradeBill.getString("billno"));
        // The number is generated while only tradebillno is set, so the code rule does not see the
        // fields set below.
        changeBill.set("billno", CodeRuleHelper.generateNumber(CHANGE_BILL, changeBill, null, null));
        changeBill.set("tradetype", tradeBill.getString("tradetype"));
        changeBill.set("company", tradeBill.getDynamicObject("company"));
        // The bill starts at status "A" and is moved on by the submit and audit in
        // tradeAutoChangeBill.
        changeBill.set("billstatus", "A");
        changeBill.set("reason", ResManager.loadKDString("自动换票生成换票记录单。", "TradeChangeBillHelper_0",
                "tmc-cdm-business", new Object[0]));
        DynamicObjectCollection beChangeEntries = changeBill.getDynamicObjectCollection("bechange_entry");
        DynamicObjectCollection haveChangeEntries = changeBill.getDynamicObjectCollection("havechange_entry");
        BigDecimal changeAmount = BigDecimal.ZERO;
        for (DynamicObject entry : tradeBill.getDynamicObjectCollection("entrys")) {
            DynamicObject draftBill = entry.getDynamicObject("draftbill");
            if (draftBill == null) {
                continue;
            }
            // Map.get compares with equals, so map keys must be Long values: an Integer or String
            // key holding the same id would not match and the entry is skipped.
            Object subBillId = draftIdMap.get(draftBill.getLong("id"));
            if (subBillId == null) {
                continue;
            }
            DynamicObject subBill = BusinessDataServiceHelper.loadSingle(subBillId, "cdm_draftbillf7");
            // A null amount counts as zero, so the rows and totals on both sides stay equal.
            BigDecimal billAmt = entry.getBigDecimal("billamt") == null ? BigDecimal.ZERO : entry.getBigDecimal("billamt");

            DynamicObject beChange = beChangeEntries.addNew();
            beChange.set("b_draftbill", draftBill);
            // The replaced row keeps the trade entry's log id, statuses and entry id, so it
            // records exactly which trade row is swapped out.
            beChange.set("b_billlogid", entry.getLong("billlogid"));
            beChange.set("b_billamt", billAmt);
            beChange.set("b_billoldelestatus", entry.getString("billoldelestatus"));
            beChange.set("b_oldstatus", entry.getString("oldstatus"));
            beChange.set("b_transtatus", entry.getString("transtatus"));
            beChange.set("b_tradeentryid", entry.getLong("id"));

            DynamicObject haveChange = haveChangeEntries.addNew();
            // The incoming row takes the sub bill, but copies the parent entry's amount and
            // statuses. Only the log id is looked up afresh.
            haveChange.set("draftbill", subBill);
            haveChange.set("billamt", billAmt);
            haveChange.set("billoldelestatus", entry.getString("billoldelestatus"));
            haveChange.set("oldstatus", entry.getString("oldstatus"));
            haveChange.set("transtatus", entry.getString("transtatus"));
            haveChange.set("billlogid", getLiveLogId(subBill.getLong("id")));
            // For example, two mapped entries of 300 and 200 give 500.
            changeAmount = changeAmount.add(billAmt);
        }
        // Both totals are set to the same sum, because each sub bill carries its parent entry's
        // amount.
        changeBill.set("bechangeamount", changeAmount);
        changeBill.set("havechangeamount", changeAmount);
        return changeBill;
    }

    /**
     * 换入子票当前有效的占用日志，没有时为0
     */
    private static long getLiveLogId(long subBillId) {
        // queryOne returns a single row, so if a sub bill has more than one log with deleteflag
        // "0", only one of them is used.
        DynamicObject log = QueryServiceHelper.queryOne("cdm_draftbill_log", "id",
                new QFilter[]{new QFilter("draftid", "=", subBillId), new QFilter("deleteflag", "=", "0")});
        // Zero is written when the sub bill has no live log.
        return log == null ? 0L : log.getLong("id");
    }

    /**
     * A null result also counts as a failure.
     */
    private static void checkResult(OperationResult result) {
        if (result == null || !result.isSuccess()) {
            throw new KDBizException(TmcOperateServiceHelper.decodeErrorMsg(result));
        }
    }
}
