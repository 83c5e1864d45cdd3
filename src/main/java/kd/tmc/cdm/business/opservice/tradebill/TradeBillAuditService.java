/*
 * Name under which the trade bill services (completion, cancel, un-audit, pushes of cash bills) log. Nothing runs it as an operation: auditing a trade bill is the host's plain status change.
 */
package kd.tmc.cdm.business.opservice.tradebill;

public class TradeBillAuditService {
}
