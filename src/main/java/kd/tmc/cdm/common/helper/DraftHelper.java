/*
 * Shared rules of payable and receivable drafts: the status a completed trade gives, pool data
 * clean-up, work-calendar delays of the tasks, links to cashier bills, identity codes, overlap of
 * sub-ranges, date checks, parameter reads and the bank numbers filled on import.
 */
package kd.tmc.cdm.common.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.tmc.cdm.common.enums.DraftBillStatusEnum;
import kd.tmc.cdm.common.enums.DraftTradeTypeEnum;
import kd.tmc.cdm.common.enums.DraftTranStatusEnum;
import kd.tmc.cdm.common.enums.PoolLockStatusEnum;
import kd.tmc.cdm.common.enums.ReceivePayTypeEnum;
import kd.tmc.cdm.common.enums.SettleMentTypeEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.wc.WorkdayCalDispatchHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 票据帮助类
 */
public class DraftHelper {

    private static final Log logger = LogFactory.getLog(DraftHelper.class);

    /**
     * 票据关联的出纳单据分录
     */
    private static final String CAS_ENTRY = "releatedcasbillentrys";

    /**
     * 导入数据时操作参数中的导入标记
     */
    private static final String IMPORT_TAG = "importtag_of_datasource";

    /**
     * 导入时需要按行名行号补全联行号的字段：行名行号字段 -> 联行号字段
     */
    private static final String[][] BANK_NO_FIELDS = {{"accepterbank", "accepterbankno"},
            {"accepterbebank", "accepterbankno"}, {"drawerbank", "drawerbankno"}, {"receiverbank", "receiverbankno"},
            {"pledgeeopenbank", "pledgeeopenbanknumber"}, {"e_accepterbank", "e_accepterbankno"},
            {"e_drawerbank", "e_drawerbankno"}, {"e_receiverbank", "e_receiverbankno"}};

    /**
     * 业务类型完成后票据的票据状态，如背书 -> 已背书
     *
     * @return 票据状态，业务类型不改变票据状态时为空串
     */
    public static String tradeTypeStatus(String tradeType) {
        // A null or empty trade type gives an empty string rather than a lookup.
        if (EmptyUtil.isEmpty(tradeType)) {
            return "";
        }
        // A trade type with no mapped status yields null from the enum, which becomes an empty
        // string, so callers can test for emptiness only.
        String status = DraftBillStatusEnum.getValue(tradeType);
        return status == null ? "" : status;
    }

    /**
     * 清除票据的票据池锁定信息；clearPool 为true时票据同时移出票据池
     *
     * @param draft     票据
     * @param clearPool 是否清除所在票据池
     */
    public static void clearPoolInfo(DynamicObject draft, boolean clearPool) {
        // The lock fields are reset on every call; the pool itself and its entry time are kept
        // unless clearPool is true, so a draft can be unlocked while staying in its pool.
        draft.set("poollockstatus", PoolLockStatusEnum.UNLOCK.getValue());
        draft.set("poollockorg", null);
        draft.set("poollocktime", null);
        if (clearPool) {
            draft.set("billpool", null);
            draft.set("intopooltime", null);
        }
    }

    /**
     * 定时任务本次不处理的票据：持票公司的工作日历中今天不是工作日时，该公司的票据顺延到工作日再处理
     *
     * @param today  本次运行的日期
     * @param drafts 待处理的票据（含 id、company）
     * @param rpType 收付类型，见 ReceivePayTypeEnum
     * @return 本次不处理的票据id
     */
    public static Set<Long> getDealyDraft(Date today, DynamicObjectCollection drafts, String rpType) {
        // The result is empty, never null, when no drafts are passed.
        Set<Long> delayIds = new HashSet<>(16);
        if (EmptyUtil.isEmpty(drafts)) {
            return delayIds;
        }
        // Caches each company's workday answer, so the work calendar is read once per company and
        // not once per draft. For example, 50 drafts of 2 companies cause 2 calendar lookups.
        Map<Long, Boolean> companyWorkdayMap = new HashMap<>(8);
        for (DynamicObject draft : drafts) {
            long companyId = draft.getLong("company");
            Boolean isWorkday = companyWorkdayMap.get(companyId);
            if (isWorkday == null) {
                isWorkday = isWorkday(companyId, today);
                companyWorkdayMap.put(companyId, isWorkday);
            }
            // Only drafts whose company is not working today are delayed; a company without a
            // configured calendar counts as working (see isWorkday).
            if (!isWorkday) {
                delayIds.add(draft.getLong("id"));
            }
        }
        logger.info("getDealyDraft " + rpType + ": " + delayIds.size() + " of " + drafts.size() + " delayed");
        return delayIds;
    }

    /**
     * 业务处理单由贴现生成时，设置是否全部贴现：每张票据的转让金额都等于票据的可用金额（无可用金额时为票面
     * 金额）时为是
     *
     * @param tradeBill 业务处理单
     */
    public static void setIsAllDiscountValue(DynamicObject tradeBill) {
        // Any trade type other than discount clears the flag and stops here.
        if (!DraftTradeTypeEnum.DISCOUNT.getValue().equals(tradeBill.getString("tradetype"))) {
            tradeBill.set("isalldiscount", false);
            return;
        }
        // The flag starts false, so a bill with no entries, or only entries without a draft, stays
        // false.
        boolean isAll = false;
        for (DynamicObject entry : tradeBill.getDynamicObjectCollection("entrys")) {
            DynamicObject draft = entry.getDynamicObject("draftbill");
            if (draft == null) {
                continue;
            }
            BigDecimal draftAmount = TradeBillAmountHelper.getDraftAmount(draft);
            BigDecimal billAmt = entry.getBigDecimal("billamt");
            // A single entry whose transfer amount is below the draft's available amount, or whose
            // amounts are missing, makes the whole bill false. For example, entries of 100/100 and
            // 80/100 give false, while 100/100 and 120/100 give true, because only "less than"
            // fails.
            if (billAmt == null || draftAmount == null || billAmt.compareTo(draftAmount) < 0) {
                isAll = false;
                break;
            }
            isAll = true;
        }
        tradeBill.set("isalldiscount", isAll);
    }

    /**
     * 按出纳单据回写业务处理单票据的关联关系：业务处理单下推的出纳单据（有下推关联或来源为该业务处理单）登记到其各张票据
     * 的关联出纳单据分录中并保存。
     *
     * @param tradeIdAndDyMap 业务处理单id -> 业务处理单
     * @param casEntity       出纳单据实体 cas_paybill 或 cas_recbill
     */
    public static void callMatchByCasBill(Map<Long, DynamicObject> tradeIdAndDyMap, String casEntity) {
        // Nothing is queried or saved when there are no trade bills or no cashier entity.
        if (EmptyUtil.isEmpty(tradeIdAndDyMap) || EmptyUtil.isEmpty(casEntity)) {
            return;
        }
        // 业务处理单id -> 其下推的出纳单据id：按下推关联及出纳单据上的来源单据查找
        Map<Long, Set<Long>> tradeCasMap = new HashMap<>(16);
        // The first source of links is cashier bills whose source fields point at one of these
        // trade bills.
        DynamicObjectCollection casBills = QueryServiceHelper.query(casEntity, "id,sourcebillid",
                new QFilter[]{new QFilter("sourcebillid", "in", tradeIdAndDyMap.keySet()),
                        new QFilter("sourcebilltype", "=", "cdm_drafttradebill")});
        for (DynamicObject casBill : casBills) {
            tradeCasMap.computeIfAbsent(casBill.getLong("sourcebillid"), k -> new LinkedHashSet<>(2)).add(casBill.getLong("id"));
        }
        // The second source is the push-down tracking, asked once per trade bill; both sources
        // merge into one set per trade bill, so a cashier bill found both ways is linked once.
        for (Long tradeBillId : tradeIdAndDyMap.keySet()) {
            Map<String, HashSet<Long>> targets = BFTrackerServiceHelper.findTargetBills("cdm_drafttradebill",
                    new Long[]{tradeBillId});
            if (targets != null && EmptyUtil.isNoEmpty(targets.get(casEntity))) {
                tradeCasMap.computeIfAbsent(tradeBillId, k -> new LinkedHashSet<>(2)).addAll(targets.get(casEntity));
            }
        }
        // Drafts already changed for an earlier trade bill are reused from this map rather than
        // reloaded, so a draft shared by two trade bills collects the rows from both before the
        // single save.
        Map<Long, DynamicObject> changed = new HashMap<>(16);
        for (Map.Entry<Long, Set<Long>> tradeCas : tradeCasMap.entrySet()) {
            DynamicObject tradeBill = tradeIdAndDyMap.get(tradeCas.getKey());
            if (tradeBill == null) {
                continue;
            }
            Set<Long> draftIds = new HashSet<>(8);
            for (DynamicObject entry : tradeBill.getDynamicObjectCollection("entrys")) {
                DynamicObject draft = entry.getDynamicObject("draftbill");
                if (draft != null) {
                    draftIds.add(draft.getLong("id"));
                }
            }
            Set<DynamicObject> drafts = new HashSet<>(16);
            for (Long draftId : draftIds) {
                DynamicObject draft = changed.get(draftId);
                if (draft != null) {
                    drafts.add(draft);
                }
            }
            // Only drafts not yet in the map are loaded from the database.
            draftIds.removeAll(changed.keySet());
            drafts.addAll(TradeBillHelper.loadDrafts(draftIds).values());
            // Each linked cashier bill is added to every draft of the trade bill;
            // updateDratBillCasEntry skips drafts that already hold a row for that bill.
            for (Long casBillId : tradeCas.getValue()) {
                for (DynamicObject draft : updateDratBillCasEntry(drafts, casEntity, "add", casBillId)) {
                    changed.put(draft.getLong("id"), draft);
                }
            }
        }
        if (!changed.isEmpty()) {
            // All changed drafts are saved in one call at the end.
            SaveServiceHelper.save(changed.values().toArray(new DynamicObject[0]));
        }
    }

    /**
     * 导入保存时，按行名行号补全未填的联行号（表头及分录）
     *
     * @param operationVariable 操作参数，含导入标记时才处理
     * @param bill              单据
     */
    public static void fillBankNoForImport(Map<String, String> operationVariable, DynamicObject bill) {
        // The import tag key must be present; its value is not checked.
        if (EmptyUtil.isEmpty(operationVariable) || !operationVariable.containsKey(IMPORT_TAG)) {
            return;
        }
        // Header fields are filled first, then every row of the entrys and entryentity
        // collections, whichever of them the bill has.
        fillBankNo(bill);
        for (String entryName : new String[]{"entrys", "entryentity"}) {
            Object rows = bill.get(entryName);
            if (rows instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) rows) {
                    fillBankNo(row);
                }
            }
        }
    }

    /**
     * 付款单选择了业务处理单上的背书票据时，取该付款单
     *
     * @param tradeBill 背书业务处理单
     * @return 付款单id，没有时为空串
     */
    public static String checkReleatedByPayBillSelectEndorseBill(DynamicObject tradeBill) {
        // Only endorse trade bills are checked; every other type returns an empty string.
        if (!DraftTradeTypeEnum.ENDORSE.getValue().equals(tradeBill.getString("tradetype"))) {
            return "";
        }
        Set<Long> draftIds = new HashSet<>(8);
        for (DynamicObject entry : tradeBill.getDynamicObjectCollection("entrys")) {
            DynamicObject draft = entry.getDynamicObject("draftbill");
            if (draft != null) {
                draftIds.add(draft.getLong("id"));
            }
        }
        if (draftIds.isEmpty()) {
            return "";
        }
        // The query is ordered by id, so when several pay bills selected these drafts, the one
        // with the smallest id is returned.
        DynamicObjectCollection payBills = QueryServiceHelper.query("cas_paybill", "id",
                new QFilter[]{new QFilter("draftbill.fbasedataid", "in", draftIds)}, "id");
        if (EmptyUtil.isEmpty(payBills)) {
            return "";
        }
        return String.valueOf(payBills.get(0).getLong("id"));
    }

    /**
     * 取与付款单关联的应付票据：付款单选择的应付票据及由该付款单开出的应付票据；includeDrafts 为true时，
     * draftIds 中的应付票据也包括在内。
     *
     * @param draftIds          业务处理单上的票据id
     * @param casPayBillId      付款单id
     * @param includeDrafts     是否包括 draftIds 中的应付票据
     * @param excludeLinked     调用方都传 false，不起作用
     * @return 应付票据（完整对象）
     */
    public static Set<DynamicObject> getPayBillDatas(Set<Long> draftIds, long casPayBillId, boolean includeDrafts,
            boolean excludeLinked) {
        Set<Long> payDraftIds = new LinkedHashSet<>(16);
        // A pay bill with several selected drafts returns one row per draft; a row with no draft
        // gives 0 and is skipped.
        DynamicObjectCollection selected = QueryServiceHelper.query("cas_paybill", "id,draftbill.fbasedataid as draftid",
                new QFilter[]{new QFilter("id", "=", casPayBillId)});
        for (DynamicObject row : selected) {
            if (row.getLong("draftid") != 0L) {
                payDraftIds.add(row.getLong("draftid"));
            }
        }
        // Adds the payable drafts whose source is this pay bill through the cas source.
        DynamicObjectCollection drawn = QueryServiceHelper.query("cdm_payablebill", "id",
                new QFilter[]{new QFilter("sourcebillid", "=", casPayBillId), new QFilter("source", "=", "cas")});
        for (DynamicObject row : drawn) {
            payDraftIds.add(row.getLong("id"));
        }
        // The linked set keeps insertion order and drops duplicates, so a draft both selected and
        // passed in appears once.
        if (includeDrafts && EmptyUtil.isNoEmpty(draftIds)) {
            payDraftIds.addAll(draftIds);
        }
        Set<DynamicObject> result = new LinkedHashSet<>(16);
        if (payDraftIds.isEmpty()) {
            return result;
        }
        // The rptype filter keeps only payable drafts, so ids passed in that belong to receivable
        // drafts are dropped; the loaded objects carry only the number and the cashier entry
        // fields.
        result.addAll(Arrays.asList(BusinessDataServiceHelper.load("cdm_payablebill",
                "id,draftbillno," + CAS_ENTRY + "," + CAS_ENTRY + ".rel_billtype," + CAS_ENTRY + ".rel_billid",
                new QFilter[]{new QFilter("id", "in", payDraftIds),
                        new QFilter("rptype", "=", ReceivePayTypeEnum.PAYBILL.getValue())})));
        return result;
    }

    /**
     * 维护票据的关联出纳单据分录
     *
     * @param drafts    票据
     * @param casEntity 出纳单据实体
     * @param action    add：登记关联；delete：删除关联
     * @param casBillId 出纳单据id
     * @return 分录有变化、需要保存的票据
     */
    public static Set<DynamicObject> updateDratBillCasEntry(Set<DynamicObject> drafts, String casEntity, String action,
            long casBillId) {
        Set<DynamicObject> changed = new LinkedHashSet<>(16);
        // An empty draft set or a cashier id of 0 changes nothing, whatever the action.
        if (EmptyUtil.isEmpty(drafts) || casBillId == 0L) {
            return changed;
        }
        // Delete removes every row matching both the entity and the id, and returns only the
        // drafts that actually lost a row.
        if ("delete".equals(action)) {
            for (DynamicObject draft : drafts) {
                DynamicObjectCollection rows = draft.getDynamicObjectCollection(CAS_ENTRY);
                if (rows.removeIf(row -> casEntity.equals(row.getString("rel_billtype"))
                        && row.getLong("rel_billid") == casBillId)) {
                    changed.add(draft);
                }
            }
            return changed;
        }
        // An action other than add or delete changes nothing.
        if (!"add".equals(action)) {
            return changed;
        }
        // The cashier bill is loaded once and its number, date and amount are copied into every
        // new row; if it is missing, no draft changes.
        DynamicObject casBill = BusinessDataServiceHelper.loadSingle(casBillId, casEntity);
        if (casBill == null) {
            logger.info("updateDratBillCasEntry: " + casEntity + " " + casBillId + " not found");
            return changed;
        }
        Date now = new Date();
        for (DynamicObject draft : drafts) {
            // A draft already holding a row for this bill is left alone, so repeated adds never
            // create duplicate rows.
            if (findCasRow(draft, casEntity, casBillId) != null) {
                continue;
            }
            DynamicObject row = draft.getDynamicObjectCollection(CAS_ENTRY).addNew();
            row.set("rel_billtype", casEntity);
            row.set("rel_billid", casBillId);
            row.set("rel_billno", casBill.getString("billno"));
            row.set("rel_bizdate", casBill.getDate("bizdate"));
            row.set("rel_billamount", getCasAmount(casBill));
            row.set("rel_isrefuse", false);
            // All rows added in one call share the same creation and modification time.
            row.set("rel_createtime", now);
            row.set("rel_modifytime", now);
            changed.add(draft);
        }
        return changed;
    }

    /**
     * 票据关联的出纳单据id（按关联顺序）
     *
     * @param draftId        票据id
     * @param includeRefused 是否包括已退票（拒付）的关联；调用方都传 true
     * @param casEntity      出纳单据实体
     */
    public static List<Long> getBillIds(long draftId, boolean includeRefused, String casEntity) {
        List<Long> billIds = new ArrayList<>(4);
        // The query returns one row per cashier entry row of the draft, so a draft with no entries
        // yields a single row with billid 0, which is skipped.
        DynamicObjectCollection rows = QueryServiceHelper.query("cdm_draftbillf7",
                "id," + CAS_ENTRY + ".rel_billtype as billtype," + CAS_ENTRY + ".rel_billid as billid",
                new QFilter[]{new QFilter("id", "=", draftId)});
        for (DynamicObject row : rows) {
            long billId = row.getLong("billid");
            // Rows of another cashier entity and repeats of the same bill id are dropped; the list
            // keeps the order the rows came back in.
            if (billId != 0L && casEntity.equals(row.getString("billtype")) && !billIds.contains(billId)) {
                billIds.add(billId);
            }
        }
        return billIds;
    }

    /**
     * 更新票据与付款单关联的退票（拒付）标记
     *
     * @param draftIds   票据id
     * @param casBillId  付款单id
     * @param refuseFlag "1" 已退票，"0" 未退票
     * @return 被标记的付款单，付款单不存在时为null；票据的关联分录在本方法中保存
     */
    public static DynamicObject updateCasEntryIsRefuse(Set<Long> draftIds, long casBillId, String refuseFlag) {
        // Any flag other than "1" clears the refusal mark.
        boolean isRefuse = "1".equals(refuseFlag);
        if (EmptyUtil.isNoEmpty(draftIds)) {
            Set<DynamicObject> changed = new LinkedHashSet<>(8);
            for (DynamicObject draft : TradeBillHelper.loadDrafts(draftIds).values()) {
                for (DynamicObject row : draft.getDynamicObjectCollection(CAS_ENTRY)) {
                    // Only rows whose mark differs are touched, so calling twice with the same
                    // flag saves nothing the second time; the match is by bill id alone, whatever
                    // the entity.
                    if (row.getLong("rel_billid") == casBillId && row.getBoolean("rel_isrefuse") != isRefuse) {
                        row.set("rel_isrefuse", isRefuse);
                        row.set("rel_modifytime", new Date());
                        changed.add(draft);
                    }
                }
            }
            if (!changed.isEmpty()) {
                SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
            }
        }
        // The pay bill's mark is set in memory only and is not saved here; the caller must save
        // the returned object.
        DynamicObject payBill = BusinessDataServiceHelper.loadSingle(casBillId, "cas_paybill");
        if (payBill != null) {
            payBill.set("isrefuse", isRefuse);
        }
        return payBill;
    }

    /**
     * 通知内部金融的付款处理单票据支付状态
     *
     * @param draft  应付票据（sourcebillid 为付款处理单id）
     * @param status 支付状态
     * @return 错误信息，成功时为空串
     */
    public static String callIfmTransBillPayStatus(DynamicObject draft, String status) {
        String sourceBillId = draft.getString("sourcebillid");
        // Drafts without a source transaction bill skip the call and report success.
        if (EmptyUtil.isEmpty(sourceBillId) || "0".equals(sourceBillId)) {
            return "";
        }
        Map<String, Object> param = new HashMap<>(4);
        param.put("transbillid", sourceBillId);
        param.put("draftbillid", draft.getLong("id"));
        param.put("draftbillno", draft.getString("draftbillno"));
        param.put("paystatus", status);
        try {
            Object result = DispatchServiceHelper.invokeBizService("tmc", "ifm", "transHandleBillService",
                    "updateDraftPayStatus", param);
            // A result that is not a map counts as success; a map fails only when success is
            // present and does not parse as true, and then its message, or a text naming the
            // source bill, is returned.
            if (result instanceof Map) {
                Map<?, ?> resultMap = (Map<?, ?>) result;
                Object success = resultMap.get("success");
                if (success != null && !Boolean.parseBoolean(String.valueOf(success))) {
                    Object message = resultMap.get("message");
                    return message == null ? "ifm_transhandlebill " + sourceBillId : String.valueOf(message);
                }
            }
            return "";
        } catch (RuntimeException e) {
            logger.error("callIfmTransBillPayStatus error", e);
            return e.getMessage() == null ? e.toString() : e.getMessage();
        }
    }

    /**
     * 失败重付或拒收退票生成的业务处理单，取其来源业务处理单中交易成功的应收票据
     *
     * @param rejectRefund  是否拒收退票
     * @param isRepayRecall 是否重付撤回（撤回时不取）
     * @param tradeBill     业务处理单（含 id、isrepaygen）
     * @return 来源业务处理单上交易成功的应收票据（完整对象）
     */
    public static Set<DynamicObject> getSourceSuccDraftBillWhenRepay(boolean rejectRefund, boolean isRepayRecall,
            DynamicObject tradeBill) {
        Set<DynamicObject> result = new LinkedHashSet<>(8);
        // Nothing is returned for a recall, for a missing trade bill, or when the bill is neither
        // a refusal refund nor generated by repayment.
        if (isRepayRecall || tradeBill == null || (!rejectRefund && !tradeBill.getBoolean("isrepaygen"))) {
            return result;
        }
        Map<String, HashSet<Long>> sourceMap = BFTrackerServiceHelper.findSourceBills("cdm_drafttradebill",
                new Long[]{tradeBill.getLong("id")});
        HashSet<Long> sourceTradeIds = sourceMap == null ? null : sourceMap.get("cdm_drafttradebill");
        if (EmptyUtil.isEmpty(sourceTradeIds)) {
            return result;
        }
        // The query gives one row per entry of each source trade bill; only entries whose trade
        // succeeded and that hold a draft are kept.
        DynamicObjectCollection rows = QueryServiceHelper.query("cdm_drafttradebill",
                "id,entrys.draftbill as draftbill,entrys.transtatus as transtatus",
                new QFilter[]{new QFilter("id", "in", sourceTradeIds)});
        Set<Long> draftIds = new HashSet<>(8);
        for (DynamicObject row : rows) {
            if (DraftTranStatusEnum.SUCCESS.getValue().equals(row.getString("transtatus")) && row.getLong("draftbill") != 0L) {
                draftIds.add(row.getLong("draftbill"));
            }
        }
        if (draftIds.isEmpty()) {
            return result;
        }
        // The rptype filter keeps only receivable drafts, loaded with their cashier entry so
        // callers can change the links.
        DynamicObject[] recDrafts = BusinessDataServiceHelper.load("cdm_receivablebill", "id," + CAS_ENTRY,
                new QFilter[]{new QFilter("id", "in", draftIds),
                        new QFilter("rptype", "=", ReceivePayTypeEnum.RECEIVEBILL.getValue())});
        for (DynamicObject recDraft : recDrafts) {
            result.add(recDraft);
        }
        return result;
    }

    /**
     * 读取公司的票据应用(cdm)布尔参数，未设置时为false
     */
    public static boolean getCdmParameterBoolean(long companyId, String paramKey) {
        Object value = getCdmParameter(companyId, paramKey);
        // A Boolean is used as is; otherwise the text "true" in any case, or "1", is true, and
        // null or any other value is false.
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        return value != null && ("true".equalsIgnoreCase(value.toString()) || "1".equals(value.toString()));
    }

    /**
     * 判断子票区间是否与给定区间重叠
     *
     * @param subBillRange 已有票据的子票区间"起-止"
     * @param startFlag    起始号
     * @param endFlag      截止号
     * @return 重叠时为true；已有票据没有子票区间时为false
     */
    public static boolean isRepeatDraftBillNo(String subBillRange, Long startFlag, Long endFlag) {
        // A whole draft, with no range or no dash in it, never overlaps.
        if (EmptyUtil.isEmpty(subBillRange) || !subBillRange.contains("-")) {
            return false;
        }
        String[] parts = subBillRange.split("-");
        // Both intervals are closed. For example, an existing range "1-100" overlaps a request of
        // 50 to 200 (1 <= 200 and 50 <= 100), but not one of 101 to 200 (101 > 100). Each part
        // must be numeric, or parseLong throws NumberFormatException.
        return Long.parseLong(parts[0].trim()) <= endFlag && startFlag <= Long.parseLong(parts[1].trim());
    }

    /**
     * 交易对手收票需不需要由本方生成其应收票据：电票业务且交易对手（内部单位）维护了电票直连账户时，对手自己
     * 签收入库，不需要生成；其他情况需要。
     *
     * @param tradeBill     业务处理单
     * @param formEleUpdate 是否来自电票结果更新
     * @return 需要下推对手的应收票据时为true
     */
    public static boolean juadgeIsFromEleButNoConsetAcc(DynamicObject tradeBill, boolean formEleUpdate) {
        // Non-electronic business always needs the counterparty's receivable draft generated.
        boolean isEle = formEleUpdate || tradeBill.getBoolean("electag");
        if (!isEle) {
            return true;
        }
        // When no company can be taken from the trade bill, generation is needed.
        Object companyId = PayableBillHelp.getCompanyIdByBeen(tradeBill);
        if (companyId == null) {
            return true;
        }
        // Generation is needed only when that company has no electronic direct-connection account
        // setting.
        return !QueryServiceHelper.exists("cdm_electicdirconset",
                new QFilter[]{new QFilter("company", "=", companyId)});
    }

    /**
     * 设置票据识别码（票据号-子票区间，整票时区间为0），用于校验同一票据是否重复登记
     */
    public static void setBillCodeinfo(DynamicObject draft) {
        setBillCodeinfo(draft, false);
    }

    /**
     * 设置票据识别码；已保存过的票据只在识别码为空时补上
     *
     * @param draft   票据
     * @param isExist 票据是否已保存过
     */
    public static void setBillCodeinfo(DynamicObject draft, boolean isExist) {
        // For a saved draft, an existing code is kept; a new draft always gets its code rebuilt.
        if (isExist && EmptyUtil.isNoEmpty(draft.getString("billidentitycode"))) {
            return;
        }
        String draftBillNo = draft.getString("draftbillno");
        // Without a draft number no code is set, and any previous code stays.
        if (EmptyUtil.isEmpty(draftBillNo)) {
            return;
        }
        String subBillRange = draft.getString("subbillrange");
        // For example, number A1 with range "1-100" gives "A1-1-100", and with no range gives
        // "A1-0".
        draft.set("billidentitycode", draftBillNo + "-" + (EmptyUtil.isEmpty(subBillRange) ? "0" : subBillRange));
    }

    /**
     * 是否有在途或部分转让金额的买方付息：票据的付息业务处理单分录（交易失败的除外）中，有未完成的，或已完成的
     * 付息金额大于0但小于票面金额
     *
     * @param draftId 票据id
     * @param amount  票面金额
     */
    public static boolean isHavePayInterestTradeBill(long draftId, BigDecimal amount) {
        // The filter matches trade bills that have this draft in any entry, but the query returns
        // every entry of those bills, so rows of other drafts are skipped below.
        DynamicObjectCollection rows = QueryServiceHelper.query("cdm_drafttradebill",
                "id,billstatus,entrys.draftbill as draftbill,entrys.billamt as billamt,entrys.transtatus as transtatus",
                new QFilter[]{new QFilter("tradetype", "=", DraftTradeTypeEnum.PAYINTEREST.getValue()),
                        new QFilter("entrys.draftbill", "=", draftId)});
        BigDecimal finished = BigDecimal.ZERO;
        for (DynamicObject row : rows) {
            if (row.getLong("draftbill") != draftId) {
                continue;
            }
            String tranStatus = row.getString("transtatus");
            // Failed entries neither block nor count toward the finished amount.
            if (DraftTranStatusEnum.FAILING.getValue().equals(tranStatus)) {
                continue;
            }
            // An entry is finished only when its bill is audited and its trade status is empty or
            // success; any other entry returns true at once.
            boolean isFinished = BillStatusEnum.AUDIT.getValue().equals(row.getString("billstatus"))
                    && (EmptyUtil.isEmpty(tranStatus) || DraftTranStatusEnum.SUCCESS.getValue().equals(tranStatus));
            if (!isFinished) {
                return true;
            }
            BigDecimal billAmt = row.getBigDecimal("billamt");
            finished = finished.add(billAmt == null ? BigDecimal.ZERO : billAmt);
        }
        // True only when finished interest covers part but not all of the face amount. For
        // example, with a face amount of 1000, finished 400 gives true, finished 1000 gives false,
        // and nothing finished gives false.
        return finished.signum() > 0 && amount != null && finished.compareTo(amount) < 0;
    }

    /**
     * 票据是否已保贴登记：保贴信息中有登记成功且未解除的记录
     */
    public static boolean isHaveEndorseTradeBill(long draftId) {
        // One row comes back per guarantee entry; any successful entry not released makes the
        // draft count as registered.
        DynamicObjectCollection rows = QueryServiceHelper.query("cdm_draftbillf7",
                "id,guarantinfo.g_guarantsuccess as success,guarantinfo.g_isunguarantee as released",
                new QFilter[]{new QFilter("id", "=", draftId)});
        for (DynamicObject row : rows) {
            if (row.getBoolean("success") && !row.getBoolean("released")) {
                return true;
            }
        }
        return false;
    }

    /**
     * 票据类型是否为本票
     */
    public static boolean isPromissory(DynamicObject draftBillType) {
        if (draftBillType == null) {
            return false;
        }
        String settlementType = draftBillType.getString("settlementtype");
        // When the reference lacks the settlement type, the full bill type is loaded to read it.
        if (EmptyUtil.isEmpty(settlementType)) {
            DynamicObject billType = BusinessDataServiceHelper.loadSingle(draftBillType.getPkValue(), "cdm_billtype");
            settlementType = billType == null ? null : billType.getString("settlementtype");
        }
        return SettleMentTypeEnum.PROMISSORY.getValue().equals(settlementType);
    }

    /**
     * 校验票据日期：到期日须晚于出票日，承兑日须在出票日与到期日之间；汇票期限不超过1年，本票不超过2个月，
     * 支票不超过10天
     *
     * @return 不符合的提示，全部符合时为空列表
     */
    public static List<String> checkDate(Date expireDate, Date issueDate, Date acceptDate, String settlementType) {
        List<String> errors = new ArrayList<>(2);
        Date expire = DateUtils.getDataFormat(expireDate, true);
        Date issue = DateUtils.getDataFormat(issueDate, true);
        // An expiry date equal to the issue date also fails.
        if (!expire.after(issue)) {
            errors.add(ResManager.loadKDString("票据到期日必须晚于出票日期。", "DraftHelper_0", "tmc-cdm-common"));
        }
        // The accept date is optional; when given, a date on either boundary passes.
        if (acceptDate != null) {
            Date accept = DateUtils.getDataFormat(acceptDate, true);
            if (accept.before(issue) || accept.after(expire)) {
                errors.add(ResManager.loadKDString("承兑日期必须在出票日期与票据到期日之间。", "DraftHelper_1", "tmc-cdm-common"));
            }
        }
        // The limit is counted from the issue date: 2 months for a promissory note, 10 days for a
        // check, and 1 year for every other type, including an empty one.
        Calendar limit = Calendar.getInstance();
        limit.setTime(issue);
        String limitText;
        if (SettleMentTypeEnum.PROMISSORY.getValue().equals(settlementType)) {
            limit.add(Calendar.MONTH, 2);
            limitText = ResManager.loadKDString("本票的付款期限自出票日起最长不得超过2个月。", "DraftHelper_2", "tmc-cdm-common");
        } else if (SettleMentTypeEnum.CHECK.getValue().equals(settlementType)) {
            limit.add(Calendar.DAY_OF_MONTH, 10);
            limitText = ResManager.loadKDString("支票的提示付款期限自出票日起最长不得超过10天。", "DraftHelper_3", "tmc-cdm-common");
        } else {
            limit.add(Calendar.YEAR, 1);
            limitText = ResManager.loadKDString("汇票的付款期限自出票日起最长不得超过1年。", "DraftHelper_4", "tmc-cdm-common");
        }
        // Only an expiry strictly after the limit fails. For example, a check expiring 10 days
        // after issue passes and one expiring 11 days after fails.
        if (expire.after(limit.getTime())) {
            errors.add(limitText);
        }
        return errors;
    }

    private static Object getCdmParameter(long companyId, String paramKey) {
        // Reads a cdm app parameter for the given company, with the cdm app id taken from the app
        // metadata cache.
        return SystemParamServiceHelper.getAppParameter(AppMetadataCache.getAppInfo("cdm").getId(), "08", companyId, paramKey);
    }

    private static boolean isWorkday(long companyId, Date date) {
        Object source = getCdmParameter(companyId, "workcalendardatasource");
        Object calendar = null;
        // The data source chooses the parameter key of the calendar; a null source becomes the
        // text "null" and matches neither choice.
        if ("tmc".equalsIgnoreCase(String.valueOf(source))) {
            calendar = getCdmParameter(companyId, "workcalendar");
        } else if ("cts".equalsIgnoreCase(String.valueOf(source))) {
            calendar = getCdmParameter(companyId, "workcalendar_cts");
        }
        if (!(calendar instanceof DynamicObject)) {
            // 没有设置工作日历时不顺延
            return true;
        }
        DynamicObject calendarDy = (DynamicObject) calendar;
        // The calendar's own entity name and id are passed, so tmc and cts calendars both go
        // through one call.
        return WorkdayCalDispatchHelper.isWorkday(calendarDy.getDataEntityType().getName(),
                new Long[]{calendarDy.getLong("id")}, DateUtils.getDataFormat(date, true));
    }

    private static void fillBankNo(DynamicObject obj) {
        for (String[] fields : BANK_NO_FIELDS) {
            Object bank = obj.get(fields[0]);
            // A pair is skipped when the bank is not set or its number field already has a value,
            // so a typed number is never overwritten.
            if (!(bank instanceof DynamicObject) || EmptyUtil.isNoEmpty(obj.get(fields[1]))) {
                continue;
            }
            DynamicObject beBank = (DynamicObject) bank;
            String unionNumber = beBank.getString("union_number");
            if (EmptyUtil.isEmpty(unionNumber)) {
                // When the bank reference lacks union_number, the full bank record is loaded to
                // read it; if that is empty too, the field stays empty.
                DynamicObject stored = BusinessDataServiceHelper.loadSingle(beBank.getPkValue(),
                        beBank.getDataEntityType().getName());
                unionNumber = stored == null ? null : stored.getString("union_number");
            }
            if (EmptyUtil.isNoEmpty(unionNumber)) {
                obj.set(fields[1], unionNumber);
            }
        }
    }

    private static DynamicObject findCasRow(DynamicObject draft, String casEntity, long casBillId) {
        for (DynamicObject row : draft.getDynamicObjectCollection(CAS_ENTRY)) {
            // A row matches only on both the cashier entity and the bill id.
            if (casEntity.equals(row.getString("rel_billtype")) && row.getLong("rel_billid") == casBillId) {
                return row;
            }
        }
        return null;
    }

    private static BigDecimal getCasAmount(DynamicObject casBill) {
        // Returns the first non-zero value in the order actpayamt, actrecamt, amount; for example,
        // a receipt bill with no actual pay amount gives its actual receipt amount. All zero gives
        // zero.
        for (String field : new String[]{"actpayamt", "actrecamt", "amount"}) {
            BigDecimal value = casBill.getBigDecimal(field);
            if (value != null && value.signum() != 0) {
                return value;
            }
        }
        return BigDecimal.ZERO;
    }
}
