/*
 * Receives synchronous pre-verify, camp-on and cancel-pre-verify calls from the business write-off
 * center and forwards each one to a WriteOffService chosen by bill type. Every entry point follows
 * the same path. It serializes the untyped argument to JSON, logs it, and rebuilds it as a
 * WriteOffParam. It then looks up the implementation through WriteOffServiceFactory by the
 * parameter's bill type and returns that implementation's result unchanged. The class keeps no
 * state besides its logger, so the calls are independent of each other.
 */
package kd.tmc.cdm.business.writeoff;

import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.GenericServiceResult;
import kd.tmc.fbp.service.writeoff.AbstractBizWriteOffService;
import kd.tmc.fbp.service.writeoff.bean.WriteOffParam;

/**
 * @description 票据核销API，按单据类型分发到对应的核销服务
 */
public class BizWriteOffService extends AbstractBizWriteOffService {

    private static final Log LOGGER = LogFactory.getLog(BizWriteOffService.class);


    /**
     * 预核销时,业务核销中心调用
     * 同步调用预核销
     */
    @Override
    public GenericServiceResult<Map<String, Object>> invokeVerify(Object param) {


        //获取业务核销中心传递的核销参数
        String paramString = SerializationUtils.toJsonString(param);
        LOGGER.info("BizWriteOffService invokeVerify:{}", paramString);

        // Round-tripping through JSON turns whatever object shape the caller passed, such as a
        // map, into a typed WriteOffParam; the other two entry points repeat the same conversion.
        WriteOffParam verifyParam = (WriteOffParam) SerializationUtils.fromJsonString(paramString, WriteOffParam.class);

        //根据单据类型，构建不同的核销服务实现类
        WriteOffService writeOffService = WriteOffServiceFactory.getService(verifyParam.getBillType());

        // The result map comes entirely from the bill-type implementation, and nothing is added to
        // it here.
        return writeOffService.invokeVerify(verifyParam);
    }


    /**
     * 占用时,业务核销中心调用
     * 同步调用占用
     */
    @Override
    public GenericServiceResult<Map<String, Object>> invokeCampOn(Object writeOffParam) {
        //获取业务核销中心传递的核销参数
        String paramString = SerializationUtils.toJsonString(writeOffParam);
        LOGGER.info("BizWriteOffService invokeCampOn:{}", paramString);

        WriteOffParam verifyParam = (WriteOffParam) SerializationUtils.fromJsonString(paramString, WriteOffParam.class);

        //根据单据类型，构建不同的核销服务实现类
        WriteOffService writeOffService = WriteOffServiceFactory.getService(verifyParam.getBillType());

        return writeOffService.invokeCampOn(verifyParam);
    }


    /**
     * 撤销预核销时,业务核销中心调用
     * 同步调用撤销预核销
     */
    @Override
    public GenericServiceResult<Map<String, Object>> invokeCancelVerify(Object param) {
        //获取业务核销中心传递的核销参数
        String paramString = SerializationUtils.toJsonString(param);
        LOGGER.info("BizWriteOffService invokeCancelVerify:{}", paramString);

        WriteOffParam verifyParam = (WriteOffParam) SerializationUtils.fromJsonString(paramString, WriteOffParam.class);

        //根据单据类型，构建不同的核销服务实现类
        WriteOffService writeOffService = WriteOffServiceFactory.getService(verifyParam.getBillType());

        return writeOffService.invokeCancelVerify(verifyParam);
    }


}
