/*
 * Electronic draft helpers: tells new-system notes from old, converts sub-ranges between the local
 * and the bank's format, splits a record whose traded amount covers only part of its range, and
 * finds bank branches by name or number.
 */
package kd.tmc.cdm.common.helper;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cdm.common.enums.EleDraftIsNewECDS;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 电子票据帮助类：新旧票据系统的判断、子票区间格式转换、电票拆分与行名行号查找
 */
public class EleDraftHelper {

    private static final Log logger = LogFactory.getLog(EleDraftHelper.class);

    /**
     * 旧版电票（ECDS）的取值；新一代票据为 EleDraftIsNewECDS.NEW
     */
    public static final String OLD_ECDS = "0";

    /**
     * 银行接口中子票区间起止号的位数，不足位数时左补0
     */
    private static final int BANK_NO_LENGTH = 12;

    /**
     * Each sub-range number stands for 0.01 of amount, so amounts multiply or divide by 100 to
     * convert between amount and count.
     */
    private static final BigDecimal HUNDRED = new BigDecimal("100");

    /**
     * 判断票据是否为新一代票据：新一代票据带有 CS 开头的票据状态，或带有"起-止"形式的子票区间
     *
     * @param noteStatus 票据状态
     * @param subRange   子票区间
     * @return EleDraftIsNewECDS.NEW 的值表示新一代票据，否则为 OLD_ECDS
     */
    public static String isNewECDs(String noteStatus, String subRange) {
        // Either sign alone marks a new-system draft; for example, status "cs01" with no range is
        // new, while an empty status and range "0" is old.
        boolean hasNoteStatus = EmptyUtil.isNoEmpty(noteStatus) && noteStatus.trim().toUpperCase().startsWith("CS");
        boolean hasSubRange = EmptyUtil.isNoEmpty(subRange) && subRange.contains("-");
        return hasNoteStatus || hasSubRange ? EleDraftIsNewECDS.NEW.getValue() : OLD_ECDS;
    }

    /**
     * 本地子票区间("起-止")的起始号，银行格式（12位，左补0）
     */
    public static String tranSubRangeStartNo(String subRange) {
        long[] range = parseRange(subRange);
        // An empty, zero or unreadable range gives "0" instead of a padded number.
        return range == null ? "0" : padBankNo(range[0]);
    }

    /**
     * 本地子票区间("起-止")的截止号，银行格式（12位，左补0）
     */
    public static String tranSubRangeEndNo(String subRange) {
        long[] range = parseRange(subRange);
        return range == null ? "0" : padBankNo(range[1]);
    }

    /**
     * 本地子票区间("起-止")转为银行接口的格式："起始号,截止号"，各12位左补0
     */
    public static String tranSubRangeToYQ(String subRange) {
        long[] range = parseRange(subRange);
        // For example, "1-10000" gives "000000000001,000000000010000".
        return range == null ? "0" : padBankNo(range[0]) + "," + padBankNo(range[1]);
    }

    /**
     * 银行返回的子票区间（"起始号,截止号"或"起-止"，可带前导0）转为本地格式"起-止"
     *
     * @return 本地子票区间，无法识别或为整票（0）时为空串
     */
    public static String tranSubRangeStyle(String subRange) {
        long[] range = parseRange(subRange);
        // Leading zeros vanish through number parsing, so "000000000001,000000010000" gives
        // "1-10000".
        return range == null ? "" : range[0] + "-" + range[1];
    }

    /**
     * 电票拆分：票据包的交易金额(locamt)小于子票区间对应的金额时，本记录只保留交易的那一段区间和金额，
     * 剩余区间另存为一条新的电票记录。拆分后两条记录都已保存。
     *
     * @param eleBill 电票记录
     */
    public static void splitBill(DynamicObject eleBill) {
        // Only records flagged grdbag are split.
        if (eleBill == null || !eleBill.getBoolean("grdbag")) {
            return;
        }
        long[] range = parseRange(eleBill.getString("subrange"));
        BigDecimal locAmt = eleBill.getBigDecimal("locamt");
        if (range == null || locAmt == null || locAmt.signum() <= 0) {
            return;
        }
        // The traded amount becomes a count of range numbers, with fractions below 0.01 cut off.
        // For example, range "1-10000" with locamt 30.00 gives 3000 numbers traded out of 10000.
        long dealCount = locAmt.multiply(HUNDRED).longValue();
        long rangeCount = range[1] - range[0] + 1;
        // No split when the trade covers the whole range or more.
        if (dealCount <= 0 || dealCount >= rangeCount) {
            return;
        }
        // Continuing the example, this record keeps "1-3000" and the clone gets "3001-10000" with
        // amount 70.00.
        long splitEnd = range[0] + dealCount - 1;
        // The clone copies the whole record, and its sourceid is reset to 0 below.
        DynamicObject remainBill = (DynamicObject) OrmUtils.clone(eleBill, eleBill.getDataEntityType(), true, true);
        BigDecimal remainAmount = new BigDecimal(rangeCount - dealCount).divide(HUNDRED);
        remainBill.set("subrange", (splitEnd + 1) + "-" + range[1]);
        remainBill.set("amount", remainAmount);
        remainBill.set("locamt", remainAmount);
        remainBill.set("sourceid", 0L);

        eleBill.set("subrange", range[0] + "-" + splitEnd);
        eleBill.set("amount", locAmt);
        logger.info("splitBill " + eleBill.getString("billno") + ": " + eleBill.getString("subrange") + " and "
                + remainBill.getString("subrange"));
        // Both records are saved together, the original with its shortened range and the new one
        // with the rest.
        SaveServiceHelper.save(new DynamicObject[]{eleBill, remainBill});
    }

    /**
     * 按行名查找行名行号(bd_bebank)
     *
     * @return 第一条匹配的完整行名行号，找不到时为null
     */
    public static DynamicObject findBeBankByName(String bankName) {
        if (EmptyUtil.isEmpty(bankName)) {
            return null;
        }
        return findBeBank(new QFilter("name", "=", bankName));
    }

    /**
     * 按联行号查找行名行号(bd_bebank)
     *
     * @return 第一条匹配的完整行名行号，找不到时为null
     */
    public static DynamicObject findBeBankByUnionNumber(String unionNumber) {
        if (EmptyUtil.isEmpty(unionNumber)) {
            return null;
        }
        return findBeBank(new QFilter("union_number", "=", unionNumber));
    }

    /**
     * 先按行名、找不到时再按联行号查找行名行号(bd_bebank)
     */
    public static DynamicObject findBeBankByNameAndNo(String bankName, String bankNo) {
        DynamicObject beBank = findBeBankByName(bankName);
        return beBank != null ? beBank : findBeBankByUnionNumber(bankNo);
    }

    private static DynamicObject findBeBank(QFilter filter) {
        // Only ids are loaded to find the first match, then the full record of that match is
        // loaded.
        DynamicObject[] banks = BusinessDataServiceHelper.load("bd_bebank", "id,union_number", new QFilter[]{filter});
        if (banks == null || banks.length == 0) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingle(banks[0].getPkValue(), "bd_bebank");
    }

    /**
     * 解析子票区间，分隔符可为"-"或","
     *
     * @return {起, 止}；为空、为0或格式不对时为null
     */
    private static long[] parseRange(String subRange) {
        if (EmptyUtil.isEmpty(subRange)) {
            return null;
        }
        String text = subRange.trim();
        // A comma wins as the separator when present, so bank ranges like "0001,0100" and local
        // ones like "1-100" both parse.
        String separator = text.contains(",") ? "," : "-";
        String[] parts = text.split(separator);
        // A lone "0" or any text without exactly two parts is not a range.
        if (parts.length != 2) {
            return null;
        }
        try {
            long start = Long.parseLong(parts[0].trim());
            long end = Long.parseLong(parts[1].trim());
            // A start of 0 or an end before the start is rejected, so a whole draft never becomes
            // a range.
            if (start <= 0 || end < start) {
                return null;
            }
            return new long[]{start, end};
        } catch (NumberFormatException e) {
            logger.info("subRange is not a number range: " + subRange);
            return null;
        }
    }

    private static String padBankNo(long no) {
        String text = String.valueOf(no);
        StringBuilder sb = new StringBuilder(BANK_NO_LENGTH);
        // Pads with zeros up to 12 digits; for example, 5 gives "000000000005", and a number
        // longer than 12 digits is kept as it is.
        for (int i = text.length(); i < BANK_NO_LENGTH; i++) {
            sb.append('0');
        }
        return sb.append(text).toString();
    }
}
