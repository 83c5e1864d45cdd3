/* Stand-in of the treasury framework's bank-channel executor: runs a service through validate, beforeRequest and
 * request building, sends the request to the bank stand-in, turns an "exception" in the answer into the framework's
 * exceptions, and hands the answer body to the service; failures go to rollback or handleEBException. */
package kd.tmc.fbp.service.ebservice.service.executor;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.tmc.fbp.common.enums.BeBillStatusEnum;
import kd.tmc.fbp.service.ebservice.enums.EBErrorCodeEnum;
import kd.tmc.fbp.service.ebservice.errorcode.EBBizErrorCode;
import kd.tmc.fbp.service.ebservice.exception.EBBizException;
import kd.tmc.fbp.service.ebservice.exception.EBBizNCException;
import kd.tmc.fbp.service.ebservice.exception.EBRollBackableException;
import kd.tmc.fbp.service.ebservice.http.BankStandIn;
import kd.tmc.fbp.service.ebservice.http.IEBRequestHandler;
import kd.tmc.fbp.service.ebservice.log.BankLogService;
import kd.tmc.fbp.service.ebservice.service.IEBService;
import kd.tmc.fbp.service.ebservice.service.IEBServiceExecutor;
import kd.tmc.fbp.webapi.ebentity.EBRequest;

public class EBServiceExecutor implements IEBServiceExecutor {

    private static final int TIMEOUT = 10 * 60 * 1000;

    @Override
    public <R> R execute(IEBService<R> service) {
        BankLogService logService = new BankLogService(service.getBankLogInfo());
        IEBRequestHandler handler = new BankStandIn();
        EBRequest request;
        try {
            if (!service.validate()) {
                return service.getEBResult();
            }
            service.beforeRequest();
            request = service.getRequestBuilder().buildRequest();
            request.getHeader().setCustomId(handler.getCustomerId());
            logService.setRequest(request);
            logService.save();
        } catch (Exception e) {
            logService.setBizException(e);
            rollback(service, logService, e);
            logService.save();
            return service.getEBResult();
        }
        String resultBody;
        try {
            String respStr = handler.executeEBRequest(request, service.getServiceUrl(), TIMEOUT);
            logService.setResponse(respStr);
            checkException(respStr);
            resultBody = JSONObject.toJSONString(JSON.parseObject(respStr).get("body"));
        } catch (Exception e) {
            logService.setResponseException(e);
            if (e instanceof EBRollBackableException) {
                rollback(service, logService, e);
            } else {
                try {
                    service.handleEBException(null, e.getMessage(), e);
                } catch (Exception ex) {
                    logService.setBizException(ex);
                }
            }
            logService.update();
            return service.getEBResult();
        }
        try {
            service.handleResultBody(resultBody);
        } catch (Exception e) {
            logService.setBizException(e);
            try {
                service.handleEBException(resultBody, e.getMessage(), e);
            } catch (Exception ex) {
                logService.setBizException(ex);
            }
        }
        logService.update();
        return service.getEBResult();
    }

    private static void rollback(IEBService<?> service, BankLogService logService, Exception e) {
        try {
            service.rollback(e.getMessage(), e);
            logService.setBankayState(BeBillStatusEnum.SF.getValue(), BeBillStatusEnum.TF.getValue());
        } catch (Exception ex) {
            logService.setBizException(ex);
        }
    }

    private static void checkException(String responseStr) {
        if (responseStr == null || responseStr.isEmpty()) {
            throw new EBBizNCException(new EBBizErrorCode().RESPONSE_ISNULL());
        }
        JSONObject exception = JSON.parseObject(responseStr).getJSONObject("exception");
        if (exception == null) {
            return;
        }
        String errorCode = exception.getString("errorCode");
        String message = exception.getString("message");
        EBBizErrorCode codes = new EBBizErrorCode();
        if (errorCode == null || errorCode.isEmpty()) {
            throw message == null || message.isEmpty() ? new EBBizNCException(codes.EC_ISNULL())
                    : new EBBizNCException(codes.EC_ISNULL_P(), message);
        }
        if (EBErrorCodeEnum.preException.name().equals(errorCode)) {
            throw new EBBizException(codes.PRE_PROCESS(), message);
        } else if (EBErrorCodeEnum.serviceException.name().equals(errorCode)) {
            throw new EBBizNCException(codes.PROCESSING(), message);
        } else if (EBErrorCodeEnum.afterException.name().equals(errorCode)) {
            throw new EBBizNCException(codes.AFTER_PROCESS(), message);
        } else if (EBErrorCodeEnum.unknown_batch.name().equals(errorCode)) {
            throw new EBBizNCException(codes.UNKNOWN_BATCH(), message);
        }
        throw new EBBizNCException(codes.EC_UNKNOW(), message);
    }
}
