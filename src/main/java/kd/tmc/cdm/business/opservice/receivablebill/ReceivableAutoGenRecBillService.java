/*
 * After a batch operation on receivable draft bills, first tries to auto-match each selected bill
 * to a receipt through RecBillAutoMatchHelper. Each bill left unmatched is then checked against
 * notice rules for "genrecbill". When a rule row is found, the "pushandsaverecbill" operation on
 * cdm_receivablebill runs with option variables copied from that row. On success the bill is
 * stamped as rule-generated with the rule name. Failure messages are gathered, every input bill is
 * saved, and then one combined KDBizException is raised. All work happens in afterProcess; process
 * is empty.
 */
package kd.tmc.cdm.business.opservice.receivablebill;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cdm.business.helper.RecBillAutoClaimNoticeHelper;
import kd.tmc.cdm.business.helper.RecBillAutoMatchHelper;
import kd.tmc.cdm.common.enums.RecTypeEnum;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @Description 收到票据自动生成收款单服务类
 */
public class ReceivableAutoGenRecBillService extends AbstractTmcBizOppService {
    private static final Log logger = LogFactory.getLog(ReceivableAutoGenRecBillService.class);

    @Override
    public List<String> getSelector() {
        // Fields loaded for each bill: id drives matching and the push operation, billno prefixes
        // error lines, and rectype and rulename are written back before the save.
        List<String> selector = new ArrayList<>(10);
        selector.add("id");
        selector.add("amount");
        selector.add("company");
        selector.add("draftbillno");//票据号码
        selector.add("sourcebillid");
        selector.add("rectype");//收款来源
        selector.add("rulename");//来源规则名称
        selector.add("draftbillno");
        selector.add("billstatus");
        selector.add("billno");
        return selector;
    }

    /**
     * Intentionally does nothing, so no change is made before afterProcess runs.
     */
    public void process(DynamicObject[] dynamicObjects) throws KDException {

    }

    @Override
    public void afterProcess(DynamicObject[] dynamicObjects) throws KDException {
        logger.info("ReceivableAutoGenRecBillService afterProcess start");
        List<Long> selectIds = Arrays.stream(dynamicObjects).map(o -> o.getLong("id")).collect(Collectors.toList());//查询ID集合
        // Returns a map keyed by the ids of bills that were matched; only the keys are used here,
        // and a null or empty map means no bill matched.
        Map<Long, String> successCdmRecBillMap = RecBillAutoMatchHelper.autoMatch(selectIds);
        List<Long> successMatchCdmRecBillIds = new ArrayList<>();
        if (EmptyUtil.isNoEmpty(successCdmRecBillMap) && successCdmRecBillMap.size() > 0) {
            successMatchCdmRecBillIds.addAll(successCdmRecBillMap.keySet());
        }
        logger.info("ReceivableAutoGenRecBillService afterProcess successMatchCdmRecBillIds = {}", successMatchCdmRecBillIds);
        // Keeps only bills whose id is absent from the matched keys, despite the variable name.
        // For example, ids [1,2,3] with matched keys {2} send bills 1 and 3 on to rule-based
        // generation.
        List<DynamicObject> matchedCdmRecBills = Arrays.stream(dynamicObjects).filter(o->!successMatchCdmRecBillIds.contains(o.getLong("id"))).collect(Collectors.toList());
        // Collects one line per failed bill, joined with CRLF, so a failure on one bill does not
        // stop the loop for the rest.
        StringJoiner errorMsgSetJoin = new StringJoiner("\r\n");
        DynamicObject ruleResult;
        for (DynamicObject draftRecBill : matchedCdmRecBills) {
            // Looks up the notice-rule row that applies to this bill for receipt generation; its
            // pk is later treated as the id of an entry row in cdm_recbill_noticerule.
            ruleResult = RecBillAutoClaimNoticeHelper.getClaimInfoByNoticeRule(draftRecBill.getLong("id"),"genrecbill");
            // No applicable rule means the bill is skipped silently; it is still saved unchanged
            // with the others at the end.
            if (ObjectUtils.isEmpty(ruleResult)){
                continue;
            }
            // Every variable is always set. Missing references become "0" and empty strings become
            // "", so the push operation receives a complete set of values whatever the rule row
            // leaves blank.
            OperateOption option = OperateOption.create();
            option.setVariableValue("ishasright", "true");
            option.setVariableValue("fromGenRecBill", "true");
            //收款类型e_receivingtype
            option.setVariableValue("e_receivingtype",  ruleResult.getDynamicObject("e_receivingtype") == null ? "0" : ruleResult.getDynamicObject("e_receivingtype").getPkValue().toString());
            //"客户类型
            option.setVariableValue("e_payertype", StringUtils.isEmpty(ruleResult.getString("e_payertype")) ? "" : ruleResult.getString("e_payertype"));
            //"客户名称
            option.setVariableValue("e_payer", StringUtils.isEmpty(ruleResult.getString("e_payer")) ? "" : ruleResult.getString("e_payer"));
            //"客户ID
            option.setVariableValue("e_payerid", ruleResult.getDynamicObject("e_payerid") == null ? "0" : ruleResult.getDynamicObject("e_payerid").getPkValue().toString());
            //"客户类型
            option.setVariableValue("e_payerbasetype", StringUtils.isEmpty(ruleResult.getString("e_payerbasetype")) ? "" : ruleResult.getString("e_payerbasetype"));
            //资金流向项目id
            option.setVariableValue("e_fundflowitem", ruleResult.getDynamicObject("e_fundflowitem") == null ? "0" : ruleResult.getDynamicObject("e_fundflowitem").getPkValue().toString());
            //备注
            option.setVariableValue("e_explain", StringUtils.isEmpty(ruleResult.getString("e_explain")) ? "" : ruleResult.getString("e_explain"));
            //"结算方式ID
            option.setVariableValue("e_settletype",  ruleResult.getDynamicObject("e_settletype") == null ? "0" : ruleResult.getDynamicObject("e_settletype").getPkValue().toString());
            // The non-throwing variant returns the result instead, letting the loop carry on and
            // collect errors from later bills.
            OperationResult operationResult = TmcOperateServiceHelper.execOperateWithoutThrow("pushandsaverecbill", "cdm_receivablebill", new Object[]{draftRecBill.getPkValue()}, option);
            if (operationResult.isSuccess()) {
                // Finds the rule header by the id of its entry row, so that the header's name can
                // be combined with the row's own name.
                QFilter filter = new QFilter("rule_entity.id", "=", ruleResult.getPkValue());
                DynamicObject[] rules = BusinessDataServiceHelper.load("cdm_recbill_noticerule", "id,name", new QFilter[]{filter});
                String ruleName = rules == null || rules.length == 0 ? "" : rules[0].getString("name") + "_";
                draftRecBill.set("rectype", RecTypeEnum.RULE_GEN.getValue());
                draftRecBill.set("rulename", ruleName+ruleResult.getString("e_rulesname"));
            } else {
                String billnoStr = draftRecBill.getString("billno");
                // The error text may be empty when the result carries no messages; the check below
                // then adds nothing.
                String errorStr = getErrorStr(operationResult, billnoStr);
                if (EmptyUtil.isNoEmpty(errorStr)) {
                    errorMsgSetJoin.add(errorStr);
                }
            }
        }
        // Saves all input bills, matched or not, so that rectype and rulename set above are
        // persisted. This happens before any error is thrown.
        SaveServiceHelper.save(dynamicObjects);//未匹配时， 保存列表新增字段
        String errorMsgStr = errorMsgSetJoin.toString();
        // All failures are reported together in one exception, one line per failed bill.
        if (EmptyUtil.isNoEmpty(errorMsgStr)) {
            throw new KDBizException(errorMsgStr);
        }
        logger.info("ReceivableAutoGenRecBillService afterProcess end");
    }

    /**
     * Builds "billno:message" lines. Validation errors take precedence, and only when there are
     * none is the result's general error list used. Any exception while reading the result is
     * logged and whatever text was built so far is returned, which is an empty string if nothing
     * was added.
     */
    private String getErrorStr(OperationResult opResult, String billnoStr) {
        StringJoiner errorStr = new StringJoiner("\r\n");
        try {
            ValidateResultCollection validateResult = opResult.getValidateResult();
            List<OperateErrorInfo> allErrorInfoData = opResult.getAllErrorInfo();
            if (EmptyUtil.isNoEmpty(validateResult) && EmptyUtil.isNoEmpty(validateResult.getValidateErrors())) {
                List<ValidateResult> validateErrors = validateResult.getValidateErrors();
                for (ValidateResult validateError : validateErrors) {
                    List<OperateErrorInfo> allErrorInfos = validateError.getAllErrorInfo();
                    for (OperateErrorInfo allErrorInfo : allErrorInfos) {
                        errorStr.add(billnoStr + ":" + allErrorInfo.getMessage());
                    }
                }
            } else if (EmptyUtil.isNoEmpty(allErrorInfoData)) {
                for (OperateErrorInfo allErrorInfo : allErrorInfoData) {
                    errorStr.add(billnoStr + ":" + allErrorInfo.getMessage());
                }
            }
        }catch (Exception e){
            logger.error("getErrorStr has error:",e);
        }
        return errorStr.toString();
    }
}
