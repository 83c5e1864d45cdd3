/*
 * Business service "QueryDraftBillIdsService" (called through the dispatch as tmc/cdm): gives the
 * ids of the draft bills an organisation holds on a date, for the bank reconciliation. The
 * parameter is a DraftDynamicQueryParam as JSON text: receive or pay side, organisation, currency,
 * the date and optionally a bank account. Held means audited, registered on or before the date and
 * still in hand: receivable drafts registered, pledged or in trusteeship, payable drafts issued and
 * not yet paid.
 */
package kd.tmc.cdm.business.service;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cdm.common.enums.DraftBillStatusEnum;
import kd.tmc.cdm.common.enums.ReceivePayTypeEnum;
import kd.tmc.cdm.common.property.DraftDynamicQueryParam;
import kd.tmc.fbp.common.util.EmptyUtil;

public class QueryDraftBillIdsService {

    private static final Log logger = LogFactory.getLog(QueryDraftBillIdsService.class);

    public Set<Long> queryDraftBillIds(String paramJson) {
        DraftDynamicQueryParam param = JSON.parseObject(paramJson, DraftDynamicQueryParam.class);
        boolean isPay = ReceivePayTypeEnum.PAYBILL.getValue().equals(param.getRpType());
        List<QFilter> filters = new ArrayList<>(8);
        filters.add(new QFilter("rptype", "=", isPay ? ReceivePayTypeEnum.PAYBILL.getValue()
                : ReceivePayTypeEnum.RECEIVEBILL.getValue()));
        filters.add(new QFilter("billstatus", "=", "C"));
        if (EmptyUtil.isNoEmpty(param.getOrgId())) {
            filters.add(new QFilter("company", "=", param.getOrgId()));
        }
        if (EmptyUtil.isNoEmpty(param.getCurrencyId())) {
            filters.add(new QFilter("currency", "=", param.getCurrencyId()));
        }
        if (param.getQueryEndDate() != null) {
            filters.add(new QFilter(isPay ? "issuedate" : "bizdate", "<=", param.getQueryEndDate()));
        }
        if (EmptyUtil.isNoEmpty(param.getBankAccountId())) {
            filters.add(new QFilter(isPay ? "draweraccount" : "bankaccount", "=", param.getBankAccountId()));
        }
        if (isPay) {
            filters.add(new QFilter("draftbillstatus", "=", DraftBillStatusEnum.REGISTERED.getValue()));
        } else {
            filters.add(new QFilter("draftbillstatus", "in", Arrays.asList(DraftBillStatusEnum.REGISTERED.getValue(),
                    DraftBillStatusEnum.PLEDGED.getValue(), DraftBillStatusEnum.COLLOCATED.getValue())));
        }
        DynamicObjectCollection rows = QueryServiceHelper.query("cdm_draftbillf7", "id", filters.toArray(new QFilter[0]));
        Set<Long> draftIds = new HashSet<>(rows.size());
        for (DynamicObject row : rows) {
            draftIds.add(row.getLong("id"));
        }
        logger.info("queryDraftBillIds " + paramJson + " -> " + draftIds.size());
        return draftIds;
    }
}
