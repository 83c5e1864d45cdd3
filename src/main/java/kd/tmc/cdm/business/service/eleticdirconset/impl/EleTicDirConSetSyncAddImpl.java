/*
 * Creates electronic ticket direct-connection settings for one bank account inside a new
 * transaction. isExist first checks for a cdm_electicdirconset record with the same company and
 * default account. If none exists, a record is built from the account's company, financial
 * organisation type, direct channel and id, and saved with isnewgenerbill true; it is then cloned
 * and saved again with isnewgenerbill false. An existing match returns SUCCESS with message
 * "exist". Any exception marks the transaction for rollback and returns ERROR with the exception
 * message.
 */
package kd.tmc.cdm.business.service.eleticdirconset.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cdm.business.service.eleticdirconset.IEleTicDirConSetSync;
import kd.tmc.fbp.common.constant.RpcResult;
import kd.tmc.fbp.common.constant.RpcResultStatusCode;
import kd.tmc.fbp.common.util.EmptyUtil;

public class EleTicDirConSetSyncAddImpl implements IEleTicDirConSetSync {

    private static final Log logger = LogFactory.getLog(EleTicDirConSetSyncAddImpl.class);

    @Override
    public RpcResult eleTicDirConSetSync(DynamicObject bankAccount) {

        RpcResult rpcResult = new RpcResult();
        // 新增开启事务
        try (TXHandle tx = TX.requiresNew();) {
            try {
                // 判断相同的不插入
                if (!isExist(bankAccount)) {
                    DynamicObject eleDirConSet = BusinessDataServiceHelper.newDynamicObject("cdm_electicdirconset");
                    eleDirConSet.set("company", bankAccount.getDynamicObject("company"));
                    eleDirConSet.set("finorgtype", bankAccount.getString("finorgtype"));
                    DynamicObject bank = bankAccount.getDynamicObject("bank");
                    Long directConnChannel = null;
                    // 银行对象不含直连渠道属性时从金融机构信息中读取
                    if (bank.containsProperty("bank_cate")) {
                        DynamicObject bankCate = bank.getDynamicObject("bank_cate");
                        if (EmptyUtil.isNoEmpty(bankCate)) {
                            directConnChannel = bankCate.getLong("id");
                        }
                    } else {
                        DynamicObject finOrgInfo = BusinessDataServiceHelper.loadSingleFromCache(bank.getLong("id"),
                                "bd_finorginfo", "bank_cate");
                        DynamicObject cate = finOrgInfo.getDynamicObject("bank_cate");
                        if (EmptyUtil.isNoEmpty(cate)) {
                            directConnChannel = cate.getLong("id");
                        }
                    }
                    eleDirConSet.set("directconnchannel", directConnChannel);
                    eleDirConSet.set("defaultaccount", bankAccount.getLong("id"));
                    eleDirConSet.set("isnewgenerbill", Boolean.TRUE);
                    eleDirConSet.set("status", "C");
                    SaveServiceHelper.save(new DynamicObject[]{eleDirConSet});
                    // 复制一份非新生成的设置并保存
                    DynamicObject eleDirConSetNew = (DynamicObject) OrmUtils.clone(eleDirConSet, eleDirConSet.getDataEntityType(), true, true);
                    eleDirConSetNew.set("isnewgenerbill", Boolean.FALSE);
                    SaveServiceHelper.save(new DynamicObject[]{eleDirConSetNew});
                    rpcResult.setStatusCode(RpcResultStatusCode.SUCCESS);
                    rpcResult.setMessage("success");
                    return rpcResult;
                }
                rpcResult.setStatusCode(RpcResultStatusCode.SUCCESS);
                rpcResult.setMessage("exist");
            } catch (Exception e) {
                logger.error("EleTicDirConSetSyncAddImpl.eleTicDirConSetSync execute error:", e);
                tx.markRollback();
                rpcResult.setStatusCode(RpcResultStatusCode.ERROR);
                rpcResult.setMessage(e.getMessage());
            }
        }
        return rpcResult;
    }

    // 判断是否存在，公司与默认账户都相同时不插入
    private boolean isExist(DynamicObject bankAccount) {

        // Both conditions must match. isnewgenerbill is not filtered, so either of the two saved
        // rows counts as existing.
        QFilter isExistFilter = new QFilter("company.id", "=", bankAccount.getDynamicObject("company").getLong("id"));
        isExistFilter.and(new QFilter("defaultaccount.id", "=", bankAccount.getLong("id")));
        return QueryServiceHelper.exists("cdm_electicdirconset", new QFilter[]{isExistFilter});
    }
}
