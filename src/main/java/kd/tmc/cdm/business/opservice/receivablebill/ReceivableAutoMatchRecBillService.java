/*
 * After an operation on receivable draft bills, runs auto-matching of those bills to receipts
 * through RecBillAutoMatchHelper and only logs how many were selected and how many matched.
 * Nothing is written back and no error is raised here; process is empty.
 */
package kd.tmc.cdm.business.opservice.receivablebill;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.cdm.business.helper.RecBillAutoMatchHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @Description 收到票据自动匹配收款类
 */
public class ReceivableAutoMatchRecBillService extends AbstractTmcBizOppService {
    private static final Log logger = LogFactory.getLog(ReceivableAutoMatchRecBillService.class);

    @Override
    public List<String> getSelector() {
        // Fields loaded for each selected bill; only id is read in this class.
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
        return selector;
    }

    /**
     * Intentionally empty; all work is in afterProcess.
     */
    public void process(DynamicObject[]dynamicObjects) throws KDException {

    }

    @Override
    public void afterProcess(DynamicObject[]dynamicObjects) throws KDException {
        logger.info("ReceivableAutoMatchRecBillService afterProcess start");
        List<Long> selectIds = Arrays.stream(dynamicObjects).map(o -> o.getLong("id")).collect(Collectors.toList());//查询ID集合
        // The matching helper does the matching itself; the map holds one entry per matched bill
        // id.
        Map<Long, String> successCdmRecBillMap = RecBillAutoMatchHelper.autoMatch(selectIds);
        int size = 0;
        // A null or empty map leaves the matched count at 0 in the log.
        if (EmptyUtil.isNoEmpty(successCdmRecBillMap) && successCdmRecBillMap.size() > 0) {
            size = successCdmRecBillMap.size();
        }
        logger.info("ReceivableAutoMatchRecBillService afterProcess selectIds.size = {},successCdmRecBillMap.size = {}", selectIds.size(), size);

    }
}
