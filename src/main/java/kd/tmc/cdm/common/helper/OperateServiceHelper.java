/*
 * Runs a bill operation by key on ids or objects and hands back the result without throwing on
 * validation errors; joins a result's messages into one text.
 */
package kd.tmc.cdm.common.helper;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 操作服务帮助类：执行单据操作并把结果交给调用方判断，校验不通过不抛异常
 */
public class OperateServiceHelper {

    private static final Log logger = LogFactory.getLog(OperateServiceHelper.class);

    /**
     * 按主键执行单据操作
     *
     * @return 操作结果，是否成功由调用方判断
     */
    public static OperationResult execOperate(String operateKey, String entityName, Object[] ids, OperateOption option) {
        // A null array is logged as a count of 0 instead of failing on length.
        logger.info("execOperate " + operateKey + " on " + entityName + ", count:" + (ids == null ? 0 : ids.length));
        // A null option is replaced by a fresh default option, so the platform call always
        // receives one.
        OperateOption opOption = option == null ? OperateOption.create() : option;
        // A null id array is passed on as an empty array. The result is returned unchecked, so the
        // caller must test isSuccess and may read decodeErrorMsg.
        return OperationServiceHelper.executeOperate(operateKey, entityName, ids == null ? new Object[0] : ids, opOption);
    }

    /**
     * 对给定的单据对象执行单据操作（对象未保存时由保存类操作保存）
     *
     * @return 操作结果，是否成功由调用方判断
     */
    public static OperationResult execOperate(String operateKey, String entityName, DynamicObject[] dataEntities,
            OperateOption option) {
        logger.info("execOperate " + operateKey + " on " + entityName + ", count:"
                + (dataEntities == null ? 0 : dataEntities.length));
        OperateOption opOption = option == null ? OperateOption.create() : option;
        // This overload uses the same null handling as the id overload but passes the data objects
        // themselves, so the operation works on their in-memory state.
        return OperationServiceHelper.executeOperate(operateKey, entityName,
                dataEntities == null ? new DynamicObject[0] : dataEntities, opOption);
    }

    /**
     * 把操作结果中的各条校验/错误信息拼成一段文本（重复的只保留一次），没有明细时取结果的提示
     *
     * @param result 操作结果
     * @return 错误信息，没有错误时为空串
     */
    public static String decodeErrorMsg(OperationResult result) {
        // A null result gives the same empty string as a result without errors.
        if (result == null) {
            return "";
        }
        // The linked set drops repeated texts and keeps first-seen order. For example, two entries
        // failing with the same text "A" and one with "B" yield "A" then "B".
        Set<String> messages = new LinkedHashSet<>(8);
        List<IOperateInfo> infos = result.getAllErrorOrValidateInfo();
        if (EmptyUtil.isNoEmpty(infos)) {
            for (IOperateInfo info : infos) {
                if (EmptyUtil.isNoEmpty(info.getMessage())) {
                    messages.add(info.getMessage());
                }
            }
        }
        // The result's own message is used only when no detailed message was collected.
        if (messages.isEmpty() && EmptyUtil.isNoEmpty(result.getMessage())) {
            messages.add(result.getMessage());
        }
        // Messages are joined with CRLF, so "A" and "B" become "A\r\nB". An empty set gives "".
        return String.join("\r\n", messages);
    }
}
