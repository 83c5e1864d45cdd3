/*
 * What an electronic draft request is built from: the account data of the header and the bodies of
 * a sync, an operation on either side and a discount calculation.
 */
package kd.tmc.cdm.business.ebservice.request.datasource.draftbill;

import kd.tmc.cdm.common.bean.DraftBillDiscountCalRequestBody;
import kd.tmc.fbp.webapi.ebentity.biz.draftbill.op.DraftBillOpRequestBody;
import kd.tmc.fbp.webapi.ebentity.biz.draftbill.op.DraftPayBillOpRequestBody;
import kd.tmc.fbp.webapi.ebentity.biz.draftbill.sync.DraftBillSyncRequestBody;

/**
 * 电票请求参数的数据源：请求头的账户信息与各类请求体。
 */
public interface IEleDraftBillRequestDataSource {

    DraftBillSyncRequestBody getSyncRequestBody();

    String getAcctNo();

    String getAcctName();

    String getCurrency();

    DraftBillOpRequestBody getReceivableOpRequest();

    DraftPayBillOpRequestBody getPayableOpRequest();

    DraftBillDiscountCalRequestBody getDiscountCalRequest();

    String getSubBizTypeOp();
}
