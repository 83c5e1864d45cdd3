/*
 * Builds the record of one electronic draft query sent to the bank, and records each run of a
 * query task.
 */
package kd.tmc.cdm.common.helper;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 电票查询请求记录帮助类
 */
public class QueryRequestRecordHelper {

    /**
     * 电票查询请求记录：每次按账户、币种、票据类型向银行发起的查询一条
     */
    public static final String QUERY_REQUEST_RECORD = "cdm_queryrequestrecord";

    /**
     * 电票查询任务记录：每次执行查询任务一条
     */
    public static final String QUERY_TASK_INFO = "cdm_querytaskinfo";

    /**
     * 构建一条（未保存的）查询请求记录，查询结果出来后由调用方补充状态并保存
     *
     * @param accountBank 查询的银行账户
     * @param currency    查询币种，可为空
     * @param startDate   查询开始日期
     * @param endDate     查询结束日期
     * @param taskId      所属查询任务
     * @return 新的查询请求记录
     */
    public static DynamicObject buildQueryRequestRecord(DynamicObject accountBank, DynamicObject currency,
            Date startDate, Date endDate, Long taskId) {
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject(QUERY_REQUEST_RECORD);
        record.set("taskid", taskId);
        record.set("accountbank", accountBank);
        record.set("company", accountBank == null ? null : accountBank.getDynamicObject("company"));
        record.set("bank", accountBank == null ? null : accountBank.getDynamicObject("bank"));
        record.set("currency", currency);
        record.set("startdate", startDate);
        record.set("enddate", endDate);
        record.set("requesttime", new Date());
        record.set("status", "processing");
        return record;
    }

    /**
     * 记录一次查询任务的执行
     *
     * @param taskId      任务id
     * @param querySignal 查询的持票类别
     * @param triggerType 触发方式，如 hand（手工）
     */
    public static void saveQueryTaskInfo(long taskId, String querySignal, String triggerType) {
        DynamicObject taskInfo = BusinessDataServiceHelper.newDynamicObject(QUERY_TASK_INFO);
        taskInfo.set("taskid", taskId);
        taskInfo.set("querysignal", querySignal);
        taskInfo.set("triggertype", triggerType);
        taskInfo.set("creator", RequestContext.get().getCurrUserId());
        taskInfo.set("createtime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{taskInfo});
    }
}
