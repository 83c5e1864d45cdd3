/*
 * Declares which operation permission items the bill-management forms derive from their query
 * permission item. The only method is an override that hands the base class
 * AbstractAuthUpgradeService a fixed list of rows shaped {source form, source permission id,
 * target form, target permission id, Long[]}. The base class decides when and how the rows are
 * applied. Every row names the same form as source and target and uses QUERY_PERM_ID as the
 * source, so each row pairs query on a form with one more item on that same form.
 */
package kd.tmc.cdm.business.upgrade;

import java.util.Arrays;
import java.util.List;

import kd.tmc.fbp.service.common.AbstractAuthUpgradeService;

/**
 * Holds no instance state, only static constants and the list method. Its QUERY_PERM_ID has the
 * same string as the constant of that name in CdmImportExportPermUpgradeService, but the two are
 * separate, so changing one leaves the other unchanged.
 */
public class CdmPermUpgradeService extends AbstractAuthUpgradeService {

    // 查询权限
    private static final String QUERY_PERM_ID = "47150e89000000ac";

    /**
     * The rows carry these literal strings, so the constant names are labels only. Every constant
     * declared in this class is used by at least one row. TRACKDOWN is one of the most widely
     * mapped ids: receivablebill, payablebill, payablebill_ap_manual, drafttradebill,
     * draftallocation, discount_apply and pledge_apply each get it.
     */
    private static final String TRACKDOWN_PERM_ID = "0K6+MBJ9Z/Y2";
    /**
     * Mapped on the same seven forms as TRACKDOWN_PERM_ID, always in the row right after it.
     */
    private static final String TRACKUP_PERM_ID = "0K6+MBJ9Z/Y3";
    /**
     * NOTE_CANCEL, CANCEL_QUERY_PAYBILL, QUERY_PAYBILL, CANCEL_NOTE and UPDATE_OP are mapped only
     * on cdm_electronic_pay_deal.
     */
    private static final String NOTE_CANCEL_PERM_ID = "5+350=CZLJ4X";
    private static final String NOTE_COLLECT_PERM_ID = "5+38ZC5XD8+N";
    private static final String CANCEL_QUERY_PAYBILL_PERM_ID = "5+34WKV6S2HO";
    /**
     * Mapped on two forms, cdm_draftallocation and cdm_electronic_pay_deal.
     */
    private static final String NOTE_TRANSFER_PERM_ID = "5+39981T4D/H";
    /**
     * SURETY_OUT, SURETY_IN and SURETY_ADD are mapped only on cdm_payablebill and
     * cdm_payablebill_ap_manual.
     */
    private static final String SURETY_OUT_PERM_ID = "5+2ZE9A2IQC1";
    private static final String NOTE_DOWN_PERM_ID = "5+397TXTZX55";
    /**
     * AUTO_GENERATE, CANCEL_GENERATE, HAND_GENERATE, AUTO_MATCH, BUYER_PAY and NOTE_SPLIT are
     * mapped only on cdm_receivablebill.
     */
    private static final String CANCEL_GENERATE_PERM_ID = "5+2UPK9M4==5";
    private static final String SURETY_IN_PERM_ID = "5+2ZFV/R=+ZN";
    /**
     * Mapped on three forms: cdm_chequeinventory and the report forms cdm_report_billpooltrade and
     * cdm_report_billstrade.
     */
    private static final String PRINT_PERM_ID = "4730fc9e000000ac";
    private static final String SURETY_ADD_PERM_ID = "5+2ZCV0JKRH1";
    private static final String NOTE_REJECT_PERM_ID = "5+3/RI5B6O9I";
    /**
     * This item and PROTECT_SIGN_PERM_ID are mapped as a pair on cdm_receivablebill and
     * cdm_payablebill, but not on cdm_payablebill_ap_manual.
     */
    private static final String CANCEL_PROTECT_SIGN_PERM_ID = "5+2V258MEGUR";
    private static final String AUTO_MATCH_PERM_ID = "5+2UCPGYCPCY";
    private static final String PROTECT_SIGN_PERM_ID = "5+2V/+J1/GZ7";
    private static final String QUERY_PAYBILL_PERM_ID = "5+34ZV5XHBTO";
    private static final String NOTE_SPLIT_PERM_ID = "5+2V4UGL16A/";
    /**
     * This item and AUTO_CHECK_PERM_ID are both mapped on cdm_businessnventory and
     * cdm_chequeinventory.
     */
    private static final String CANCEL_CHECK_PERM_ID = "5+5PBASL1DAF";
    private static final String AUTO_GENERATE_PERM_ID = "5+2UKZL5WG95";
    private static final String HAND_GENERATE_PERM_ID = "5+2US5WDVUMC";
    private static final String AUTO_CHECK_PERM_ID = "5+5P=EQE+OGE";
    /**
     * Mapped only on cdm_electronic_rec_query.
     */
    private static final String ELECNOTE_QUERY_PERM_ID = "1VY7Q3BS/4A2";
    private static final String BUYER_PAY_PERM_ID = "5+2V=0BSAEFT";
    /**
     * NOTE_ENDORSE_SUMMIT, NOTE_COLLECT and NOTE_DOWN are mapped only on cdm_draftallocation.
     */
    private static final String NOTE_ENDORSE_SUMMIT_PERM_ID = "5+39/9G=F0XF";
    /**
     * Mapped on cdm_discount_apply and cdm_pledge_apply.
     */
    private static final String SUMMIT_TRADE_PERM_ID = "5+9PSSIZHL/N";
    /**
     * REPAY, NOTE_REJECT and CONFIRM_FAIL are mapped only on cdm_drafttradebill.
     */
    private static final String REPAY_PERM_ID = "2+3B/9A/UB19";
    private static final String CANCEL_NOTE_PERM_ID = "1VYUS4X4646B";
    private static final String UPDATE_OP_PERM_ID = "1VY7GUJ773FV";
    /**
     * Mapped only on cdm_businessnventory.
     */
    private static final String GEN_TMCBILL_PERM_ID = "5+XDIQJO244V";
    /**
     * Mapped on cdm_payablebill_ap_manual but not on cdm_payablebill.
     */
    private static final String SUMMIT_PAYBILL_PERM_ID = "5+XF15T3OH1N";
    private static final String CONFIRM_FAIL_PERM_ID = "5+XEMZXDVYF+";

    // 由查询权限升级到各表单的操作权限项
    @Override
    public List<Object[]> getAppIdEntNumMapObjList() {
        // Builds 55 rows each time it is called. Arrays.asList gives a fixed-size list, so entries
        // can be replaced but add or remove throws UnsupportedOperationException. The Long[] slot
        // is empty in every row, unlike CdmImportExportPermUpgradeService, which passes
        // THREE_STRATEGY_3_SECURITY_ENTRYID there. Rows are grouped by form, except that the
        // cdm_report_billpooltrade print row sits between cdm_chequeinventory rows. Count:
        // receivablebill 10, payablebill 7, ap_manual 6, drafttradebill 5, draftallocation 6,
        // electronic_pay_deal 6, businessnventory 3, chequeinventory 3, discount_apply 3,
        // pledge_apply 3, plus one row each for billpooltrade, electronic_rec_query and
        // billstrade.
        return Arrays.asList(
                new Object[]{"cdm_receivablebill", QUERY_PERM_ID, "cdm_receivablebill", TRACKDOWN_PERM_ID, new Long[]{}},
                new Object[]{"cdm_receivablebill", QUERY_PERM_ID, "cdm_receivablebill", TRACKUP_PERM_ID, new Long[]{}},
                new Object[]{"cdm_receivablebill", QUERY_PERM_ID, "cdm_receivablebill", AUTO_GENERATE_PERM_ID, new Long[]{}},
                new Object[]{"cdm_receivablebill", QUERY_PERM_ID, "cdm_receivablebill", AUTO_MATCH_PERM_ID, new Long[]{}},
                new Object[]{"cdm_receivablebill", QUERY_PERM_ID, "cdm_receivablebill", CANCEL_GENERATE_PERM_ID, new Long[]{}},
                new Object[]{"cdm_receivablebill", QUERY_PERM_ID, "cdm_receivablebill", HAND_GENERATE_PERM_ID, new Long[]{}},
                new Object[]{"cdm_receivablebill", QUERY_PERM_ID, "cdm_receivablebill", PROTECT_SIGN_PERM_ID, new Long[]{}},
                new Object[]{"cdm_receivablebill", QUERY_PERM_ID, "cdm_receivablebill", CANCEL_PROTECT_SIGN_PERM_ID, new Long[]{}},
                new Object[]{"cdm_receivablebill", QUERY_PERM_ID, "cdm_receivablebill", BUYER_PAY_PERM_ID, new Long[]{}},
                new Object[]{"cdm_receivablebill", QUERY_PERM_ID, "cdm_receivablebill", NOTE_SPLIT_PERM_ID, new Long[]{}},
                new Object[]{"cdm_payablebill", QUERY_PERM_ID, "cdm_payablebill", TRACKDOWN_PERM_ID, new Long[]{}},
                new Object[]{"cdm_payablebill", QUERY_PERM_ID, "cdm_payablebill", TRACKUP_PERM_ID, new Long[]{}},
                new Object[]{"cdm_payablebill", QUERY_PERM_ID, "cdm_payablebill", SURETY_IN_PERM_ID, new Long[]{}},
                new Object[]{"cdm_payablebill", QUERY_PERM_ID, "cdm_payablebill", SURETY_ADD_PERM_ID, new Long[]{}},
                new Object[]{"cdm_payablebill", QUERY_PERM_ID, "cdm_payablebill", SURETY_OUT_PERM_ID, new Long[]{}},
                new Object[]{"cdm_payablebill", QUERY_PERM_ID, "cdm_payablebill", PROTECT_SIGN_PERM_ID, new Long[]{}},
                new Object[]{"cdm_payablebill", QUERY_PERM_ID, "cdm_payablebill", CANCEL_PROTECT_SIGN_PERM_ID, new Long[]{}},
                new Object[]{"cdm_payablebill_ap_manual", QUERY_PERM_ID, "cdm_payablebill_ap_manual", TRACKDOWN_PERM_ID, new Long[]{}},
                new Object[]{"cdm_payablebill_ap_manual", QUERY_PERM_ID, "cdm_payablebill_ap_manual", TRACKUP_PERM_ID, new Long[]{}},
                new Object[]{"cdm_payablebill_ap_manual", QUERY_PERM_ID, "cdm_payablebill_ap_manual", SURETY_IN_PERM_ID, new Long[]{}},
                new Object[]{"cdm_payablebill_ap_manual", QUERY_PERM_ID, "cdm_payablebill_ap_manual", SURETY_ADD_PERM_ID, new Long[]{}},
                new Object[]{"cdm_payablebill_ap_manual", QUERY_PERM_ID, "cdm_payablebill_ap_manual", SURETY_OUT_PERM_ID, new Long[]{}},
                new Object[]{"cdm_payablebill_ap_manual", QUERY_PERM_ID, "cdm_payablebill_ap_manual", SUMMIT_PAYBILL_PERM_ID, new Long[]{}},
                new Object[]{"cdm_drafttradebill", QUERY_PERM_ID, "cdm_drafttradebill", TRACKDOWN_PERM_ID, new Long[]{}},
                new Object[]{"cdm_drafttradebill", QUERY_PERM_ID, "cdm_drafttradebill", TRACKUP_PERM_ID, new Long[]{}},
                new Object[]{"cdm_drafttradebill", QUERY_PERM_ID, "cdm_drafttradebill", NOTE_REJECT_PERM_ID, new Long[]{}},
                new Object[]{"cdm_drafttradebill", QUERY_PERM_ID, "cdm_drafttradebill", REPAY_PERM_ID, new Long[]{}},
                new Object[]{"cdm_drafttradebill", QUERY_PERM_ID, "cdm_drafttradebill", CONFIRM_FAIL_PERM_ID, new Long[]{}},
                new Object[]{"cdm_draftallocation", QUERY_PERM_ID, "cdm_draftallocation", TRACKDOWN_PERM_ID, new Long[]{}},
                new Object[]{"cdm_draftallocation", QUERY_PERM_ID, "cdm_draftallocation", TRACKUP_PERM_ID, new Long[]{}},
                new Object[]{"cdm_draftallocation", QUERY_PERM_ID, "cdm_draftallocation", NOTE_COLLECT_PERM_ID, new Long[]{}},
                new Object[]{"cdm_draftallocation", QUERY_PERM_ID, "cdm_draftallocation", NOTE_ENDORSE_SUMMIT_PERM_ID, new Long[]{}},
                new Object[]{"cdm_draftallocation", QUERY_PERM_ID, "cdm_draftallocation", NOTE_DOWN_PERM_ID, new Long[]{}},
                new Object[]{"cdm_draftallocation", QUERY_PERM_ID, "cdm_draftallocation", NOTE_TRANSFER_PERM_ID, new Long[]{}},
                new Object[]{"cdm_electronic_pay_deal", QUERY_PERM_ID, "cdm_electronic_pay_deal", CANCEL_NOTE_PERM_ID, new Long[]{}},
                new Object[]{"cdm_electronic_pay_deal", QUERY_PERM_ID, "cdm_electronic_pay_deal", UPDATE_OP_PERM_ID, new Long[]{}},
                new Object[]{"cdm_electronic_pay_deal", QUERY_PERM_ID, "cdm_electronic_pay_deal", QUERY_PAYBILL_PERM_ID, new Long[]{}},
                new Object[]{"cdm_electronic_pay_deal", QUERY_PERM_ID, "cdm_electronic_pay_deal", CANCEL_QUERY_PAYBILL_PERM_ID, new Long[]{}},
                new Object[]{"cdm_electronic_pay_deal", QUERY_PERM_ID, "cdm_electronic_pay_deal", NOTE_CANCEL_PERM_ID, new Long[]{}},
                new Object[]{"cdm_electronic_pay_deal", QUERY_PERM_ID, "cdm_electronic_pay_deal", NOTE_TRANSFER_PERM_ID, new Long[]{}},
                new Object[]{"cdm_businessnventory", QUERY_PERM_ID, "cdm_businessnventory", AUTO_CHECK_PERM_ID, new Long[]{}},
                new Object[]{"cdm_businessnventory", QUERY_PERM_ID, "cdm_businessnventory", CANCEL_CHECK_PERM_ID, new Long[]{}},
                new Object[]{"cdm_businessnventory", QUERY_PERM_ID, "cdm_businessnventory", GEN_TMCBILL_PERM_ID, new Long[]{}},
                new Object[]{"cdm_chequeinventory", QUERY_PERM_ID, "cdm_chequeinventory", AUTO_CHECK_PERM_ID, new Long[]{}},
                new Object[]{"cdm_chequeinventory", QUERY_PERM_ID, "cdm_chequeinventory", PRINT_PERM_ID, new Long[]{}},
                new Object[]{"cdm_report_billpooltrade", QUERY_PERM_ID, "cdm_report_billpooltrade", PRINT_PERM_ID, new Long[]{}},
                new Object[]{"cdm_chequeinventory", QUERY_PERM_ID, "cdm_chequeinventory", CANCEL_CHECK_PERM_ID, new Long[]{}},
                new Object[]{"cdm_discount_apply", QUERY_PERM_ID, "cdm_discount_apply", TRACKDOWN_PERM_ID, new Long[]{}},
                new Object[]{"cdm_discount_apply", QUERY_PERM_ID, "cdm_discount_apply", TRACKUP_PERM_ID, new Long[]{}},
                new Object[]{"cdm_discount_apply", QUERY_PERM_ID, "cdm_discount_apply", SUMMIT_TRADE_PERM_ID, new Long[]{}},
                new Object[]{"cdm_pledge_apply", QUERY_PERM_ID, "cdm_pledge_apply", TRACKDOWN_PERM_ID, new Long[]{}},
                new Object[]{"cdm_pledge_apply", QUERY_PERM_ID, "cdm_pledge_apply", TRACKUP_PERM_ID, new Long[]{}},
                new Object[]{"cdm_pledge_apply", QUERY_PERM_ID, "cdm_pledge_apply", SUMMIT_TRADE_PERM_ID, new Long[]{}},
                new Object[]{"cdm_electronic_rec_query", QUERY_PERM_ID, "cdm_electronic_rec_query", ELECNOTE_QUERY_PERM_ID, new Long[]{}},
                new Object[]{"cdm_report_billstrade", QUERY_PERM_ID, "cdm_report_billstrade", PRINT_PERM_ID, new Long[]{}}

        );
    }
}
