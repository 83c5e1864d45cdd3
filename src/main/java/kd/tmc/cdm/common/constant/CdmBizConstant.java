/*
 * The bill type ids a receivable bill takes by the settlement type of its draft type.
 */
package kd.tmc.cdm.common.constant;

/**
 * Constants of the draft module: the bill type ids (bos_billtype) a receivable bill
 * takes by the settlement type of its draft type.
 */
public class CdmBizConstant {

    public static final Long RECEIVABLEBILL_BANK = 2001L;

    public static final Long RECEIVABLEBILL_BUSINESS = 2002L;

    public static final Long RECEIVABLEBILL_CHECK = 2003L;

    public static final Long RECEIVABLEBILL_PROMISSORY = 2004L;
}
