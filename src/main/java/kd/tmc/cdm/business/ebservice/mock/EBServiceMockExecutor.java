/*
 * Runs one IEBService call in three guarded phases and always returns service.getEBResult(). The
 * first phase validates, prepares and builds the request, and the second sends it through
 * MockEBRequestHandler and rejects responses that carry an exception object. The third hands the
 * response body to the service. The logService field is reassigned at the start of every call, and
 * all three phases share it: the log is saved once, after preparation or on a preparation failure,
 * and updated on every later path. Each phase catches its own failures, records them in the log
 * and routes them to rollback or handleEBException.
 */
package kd.tmc.cdm.business.ebservice.mock;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.ExceptionUtils;
import kd.tmc.fbp.common.enums.BeBillStatusEnum;
import kd.tmc.fbp.common.helper.BeiServiceConfigHelper;
import kd.tmc.fbp.service.ebservice.enums.EBErrorCodeEnum;
import kd.tmc.fbp.service.ebservice.errorcode.EBBizErrorCode;
import kd.tmc.fbp.service.ebservice.exception.EBBizException;
import kd.tmc.fbp.service.ebservice.exception.EBBizNCException;
import kd.tmc.fbp.service.ebservice.exception.EBRollBackableException;
import kd.tmc.fbp.service.ebservice.http.IEBRequestHandler;
import kd.tmc.fbp.service.ebservice.log.BankLogService;
import kd.tmc.fbp.service.ebservice.service.IEBService;
import kd.tmc.fbp.service.ebservice.service.IEBServiceExecutor;
import kd.tmc.fbp.service.ebservice.service.executor.EBServiceExecutor;
import kd.tmc.fbp.webapi.ebentity.EBRequest;

public class EBServiceMockExecutor implements IEBServiceExecutor {

    /**
     * The logger is bound to EBServiceExecutor.class, so entries from this executor are written
     * under that class's name.
     */
    private static final Log logger = LogFactory.getLog(EBServiceExecutor.class);

    /**
     * Holds the request, response, exceptions and bank states recorded across the phases of the
     * current execute call.
     */
    private BankLogService logService;

    @Override
    public <R> R execute(IEBService<R> service) {
        logger.info("execute is start");
        // Created before the first try so that every catch block can record into it; a failure
        // here propagates out of execute uncaught.
        logService = new BankLogService(service.getBankLogInfo());
        EBRequest request;
        int timeout;
        IEBRequestHandler requestHandler;
        try {
            boolean isValid = service.validate();
            logger.info("execute is isValid:" + isValid);
            // An invalid service gets no request, no log save and no rollback; its result is
            // returned as it currently stands.
            if (!isValid) {
                return service.getEBResult();
            }
            service.beforeRequest();
            request = service.getRequestBuilder().buildRequest();
            DynamicObject serviceConfig = BeiServiceConfigHelper.getServiceConfig();
            // The configured timeout is read as minutes and converted to milliseconds, for example
            // 5 gives 5*60*1000 = 300000; a missing config or 0 falls back to 600000.
            timeout = (serviceConfig != null && serviceConfig.getInt("timeout") != 0) ? serviceConfig.getInt("timeout") * 60 * 1000 : 10 * 60 * 1000;
            requestHandler = new MockEBRequestHandler(logService);
            // The customer id is stamped on the header before the request is put into the log, so
            // the saved request includes it.
            request.getHeader().setCustomId(requestHandler.getCustomerId());
            logService.setRequest(request);
            logService.save();
            logger.info("execute is save:");
        } catch (Exception e) {
            logService.setBizException(e);//记录异常信息
            try {
                // A failure inside rollback is only logged, so the log is still saved and the
                // result still returned.
                service.rollback(e.getMessage(), e);
                logService.setBankayState(BeBillStatusEnum.SF.getValue(), BeBillStatusEnum.TF.getValue());
            } catch (Exception exception) {
                logger.info(ExceptionUtils.getExceptionStackTraceMessage(exception));
            }
            // Uses save rather than update because on this path the log record has not yet been
            // written.
            logService.save();
            return service.getEBResult();
        }
        String respStr;
        String resultBody;
        try {
            logger.info("execute is save:");
            respStr = requestHandler.executeEBRequest(request, service.getServiceUrl(), timeout);
            logService.setResponse(respStr);
            // Runs before parsing, so an "exception" object in the response becomes a thrown
            // exception handled by the catch below instead of reaching the body.
            checkException(respStr);
            JSONObject response = JSON.parseObject(respStr);
            resultBody = JSONObject.toJSONString(response.get("body"));
        } catch (Exception e) {
            logService.setResponseException(e);//响应异常记录
            try {
                // Only EBRollBackableException leads to rollback and the SF/TF states; any other
                // failure goes to handleEBException with a null body, since none was parsed.
                if (e instanceof EBRollBackableException) {
                    service.rollback(e.getMessage(), e);
                    logService.setBankayState(BeBillStatusEnum.SF.getValue(),BeBillStatusEnum.TF.getValue());
                } else {
                    service.handleEBException(null, e.getMessage(), e);
                }
            } catch (Exception exception) {
                logService.setBizException(exception);//记录异常信息
                logger.info(ExceptionUtils.getExceptionStackTraceMessage(exception));
            }
            // Uses update because the record was already saved at the end of the first phase.
            logService.update();
            return service.getEBResult();
        }
        try {
            logger.info("execute is handleResultBody:");
            service.handleResultBody(resultBody);
        } catch (Exception e) {
            logService.setBizException(e);//记录异常信息
            try {
                service.handleEBException(resultBody,e.getMessage(),e);
            } catch (Exception exception) {
                logService.setBizException(exception);//记录异常信息
                logger.info(ExceptionUtils.getExceptionStackTraceMessage(exception));
            }
        }
        logService.update();
        logger.info("execute is update:");
        return service.getEBResult();
    }

    /**
     * An empty response throws RESPONSE_ISNULL, and a response without an "exception" key returns
     * normally. Otherwise the errorCode is matched against EBErrorCodeEnum names, and an empty
     * errorCode gives EC_ISNULL, or EC_ISNULL_P when a message is present.
     */
    protected void checkException(String responseStr) {
        logger.info("返回的字符串 responseStr = " + responseStr);
        if (StringUtils.isEmpty(responseStr)) {
            throw new EBBizNCException(new EBBizErrorCode().RESPONSE_ISNULL());
        }
        JSONObject response = JSON.parseObject(responseStr);
        logger.info("responseStr转Json response == " + response);
        JSONObject exception = null;
        if (response.containsKey("exception")) {
            exception = (JSONObject) response.get("exception");
        }
        if (exception != null) {
            String errorCode = (String) exception.get("errorCode");
            String message = (String) exception.get("message");
            logger.info("-------银企服务请求调用返回异常：errorCode=" + errorCode + "；message=" + message + "------");
            if (StringUtils.isEmpty(errorCode)) {
                if (StringUtils.isEmpty(message)) {
                    throw new EBBizNCException(new EBBizErrorCode().EC_ISNULL());
                } else {
                    throw new EBBizNCException(new EBBizErrorCode().EC_ISNULL_P(), message);
                }
            } else {
                // preException is the only code thrown as EBBizException; every other code,
                // including unrecognised ones mapped to EC_UNKNOW, is thrown as EBBizNCException.
                if (EBErrorCodeEnum.preException.name().equals(errorCode)) {
                    throw new EBBizException(new EBBizErrorCode().PRE_PROCESS(), message);
                } else if (EBErrorCodeEnum.serviceException.name().equals(errorCode)) {
                    throw new EBBizNCException(new EBBizErrorCode().PROCESSING(), message);
                } else if (EBErrorCodeEnum.afterException.name().equals(errorCode)) {
                    throw new EBBizNCException(new EBBizErrorCode().AFTER_PROCESS(), message);
                } else if (EBErrorCodeEnum.unknown_batch.name().equals(errorCode)) {
                    throw new EBBizNCException(new EBBizErrorCode().UNKNOWN_BATCH(), message);
                } else {
                    throw new EBBizNCException(new EBBizErrorCode().EC_UNKNOW(), message);
                }
            }
        }
    }
}
