/*
 * Maps a batch of bank accounts to add or delete operations on electronic ticket direct-connection
 * settings, and returns the outcome as a JSON string. Each account and its resolved operation type
 * go to the IEleTicDirConSetSync implementation that EleTicDirConSetSyncFactory returns for that
 * type. Any exception ends the batch with an ERROR result.
 */
package kd.tmc.cdm.business.service.eleticdirconset;

import com.alibaba.fastjson.JSON;

import java.util.Arrays;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.common.constant.RpcResult;
import kd.tmc.fbp.common.constant.RpcResultStatusCode;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 电子票据直连设置同步业务
 */
public class EleTicDirConSetSyncService {

    private static final Log logger = LogFactory.getLog(EleTicDirConSetSyncService.class);

    public String eleTicDirConSetSync(DynamicObject[] bankAccounts, String operationType) {
        logger.info("EleTicDirConSetSyncService eleTicDirConSetSync bankAccounts : {},operationType ：{}",
                Arrays.stream(bankAccounts).map(o -> o == null ? null : o.getString("bankaccountnumber"))
                        .collect(Collectors.toList()).toString(), operationType);

        RpcResult rpcResult = new RpcResult();

        try {
            for (DynamicObject bankAccount : bankAccounts) {
                String beBankFunc = bankAccount.getString("bebankfunc");
                // 保存操作按每个账户的银企功能单独决定新增或删除
                String accountOperationType = operationType;
                // Only "save" is rewritten: an account whose bebankfunc contains "ecd" becomes
                // "add", and any other account, including one with an empty value, becomes
                // "delete". Other operation types pass through unchanged.
                if ("save".equals(operationType)) {
                    if (EmptyUtil.isNotEmpty(beBankFunc) && beBankFunc.contains("ecd")) {
                        accountOperationType = "add";
                    } else if (EmptyUtil.isEmpty(beBankFunc) || !beBankFunc.contains("ecd")) {
                        accountOperationType = "delete";
                    }
                }
                // 执行相应业务
                IEleTicDirConSetSync eleTicDirConSetSync = EleTicDirConSetSyncFactory.getEleTicDirConSetSync(accountOperationType);
                // Each pass replaces rpcResult until one account's sync returns ERROR, which is
                // kept. An empty array returns a fresh, untouched RpcResult.
                RpcResult accountResult = eleTicDirConSetSync.eleTicDirConSetSync(bankAccount);
                if (!RpcResultStatusCode.ERROR.equals(rpcResult.getStatusCode())) {
                    rpcResult = accountResult;
                }
            }
        } catch (Exception e) {
            // The loop stops at the first exception, and accounts already passed through are not
            // revisited.
            logger.error("EleTicDirConSetSyncService eleTicDirConSetSync error:{}", e.getMessage());
            rpcResult.setStatusCode(RpcResultStatusCode.ERROR);
            rpcResult.setMessage(e.getMessage());
            return JSON.toJSONString(rpcResult);
        }
        logger.info("EleTicDirConSetSyncService eleTicDirConSetSync done.");
        return JSON.toJSONString(rpcResult);
    }

}
