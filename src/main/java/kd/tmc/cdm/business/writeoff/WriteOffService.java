package kd.tmc.cdm.business.writeoff;

import java.util.Map;

import kd.bos.service.GenericServiceResult;
import kd.tmc.fbp.service.writeoff.bean.WriteOffParam;

/**
 * @description 票据核销接口
 */
public interface WriteOffService {
    //------------------------------投融资核销 Start------------------------------

    /**
     * 预核销，同步调用
     */
    GenericServiceResult<Map<String, Object>> invokeVerify(WriteOffParam writeOffParam);

    /**
     * 占用时调用
     */
    GenericServiceResult<Map<String, Object>> invokeCampOn(WriteOffParam writeOffParam);

    /**
     * @description 取消占用
     */
    void invokeCancelCompOn(WriteOffParam writeOffParam);

    /**
     * @description 核销确认后置方法
     */
    void invokeWriteOff(WriteOffParam writeOffParam);

    /**
     * @description 撤销预核销，同步调用
     */
    GenericServiceResult<Map<String, Object>> invokeCancelVerify(WriteOffParam writeOffParam);

    /**
     * 撤销核销流程
     */
    void invokeCancelWriteOff(WriteOffParam writeOffParam);

    //------------------------------投融资核销 End------------------------------
}
