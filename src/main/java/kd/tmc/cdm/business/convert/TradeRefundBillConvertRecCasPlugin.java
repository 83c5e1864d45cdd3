/*
 * Fills in a receipt bill that a bill conversion builds from a draft trade refund bill. The query
 * step adds the source id. For each target bill, afterFieldMapping reads that id from the first
 * source row and loads the trade bill. getNeedPushToCasDraft then adds one draft-info row for each
 * trade entry, plus the multi-select draft list. fillInfoByPayBill loads the payment bill linked
 * from the trade bill's first payment entry and copies the receipt type, description, counterparty
 * and bank data, calling setPayerNumber last to resolve the payer record.
 */
package kd.tmc.cdm.business.convert;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterBuildQueryParemeterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 票据交易退票单转收款单  转单插件
 */
public class TradeRefundBillConvertRecCasPlugin extends AbstractConvertPlugIn {
    private static final Log log = LogFactory.getLog(TradeRefundBillConvertRecCasPlugin.class);
    private static final String PARTRECMENT = "SKLX110_S";
    private static final String NOT_PARTRECMENT = "SKLX111_S";


    @Override
    public void afterBuildQueryParemeter(AfterBuildQueryParemeterEventArgs e) {
        super.afterBuildQueryParemeter(e);
        // Adds the source id to the queried fields; without it afterFieldMapping could not read
        // the "id" field property from the source rows.
        e.addSrcField("id");
    }

    @Override
    public void afterFieldMapping(AfterFieldMappingEventArgs e) {
        log.info("TradeRefundBillConvertRecCasPlugin is start");
        super.afterFieldMapping(e);
        //目标单名称
        String targetEntityNumber = this.getTgtMainType().getName();
        //根据名称获取全部单据数据
        ExtendedDataEntity[] billDataEntitys = e.getTargetExtDataEntitySet().FindByEntityKey(targetEntityNumber);
        // Each target bill is handled on its own: its trade bill is loaded fresh, and only that
        // bill's fields are written.
        for (ExtendedDataEntity billDataEntity : billDataEntitys) {
            List<DynamicObject> srcRows = (List<DynamicObject>) billDataEntity.getValue("ConvertSource");
            // Only the first source row is read, so all rows merged into one target bill are taken
            // to share one trade bill.
            Object pkValue = ((DynamicProperty) e.getFldProperties().get("id")).getValue(srcRows.get(0));
            DynamicObject tradeBill = TmcDataServiceHelper.loadSingleFromCache(pkValue, "cdm_drafttradebill");
            DynamicObject recBill = billDataEntity.getDataEntity();
            //填充一部分票据信息
            this.getNeedPushToCasDraft(tradeBill, recBill);
            this.fillInfoByPayBill(tradeBill, recBill);
        }
        log.info("TradeBillConvertPlugin is end");
    }

    /**
     * 自动带出付款信息到收账单据
     *
     * @param tradeBill
     * @param recBill
     */
    public void fillInfoByPayBill(DynamicObject tradeBill, DynamicObject recBill) {
        DynamicObjectCollection paybillentry = tradeBill.getDynamicObjectCollection("paybillentry");
        if (EmptyUtil.isNoEmpty(paybillentry)) {
            // Only the first payment entry is used; if the trade bill has no payment entries,
            // nothing below runs and the receipt keeps its mapped values.
            long casPayId = paybillentry.get(0).getLong("paybillid");
            DynamicObject cas_paybillDy = QueryServiceHelper.queryOne("cas_paybill", "id,billno,payeracctbank,payerbank,payeebankname,payeebanknum,payeebank,payeetype,payeename,payeenumber,payee,description,paymenttype,paymenttype.ispartpayment", new QFilter[]{new QFilter("id", "=", Long.valueOf(casPayId))});
            if (null != cas_paybillDy) {
                boolean ispartpayment = cas_paybillDy.getBoolean("paymenttype.ispartpayment");
                // The receipt type code depends on whether the payment type allows part payment.
                // The code is then looked up in cas_receivingbilltype, and if no type matches,
                // none of the fields below are set.
                String numberStr = ispartpayment ? "SKLX110_S" : "SKLX111_S";
                DynamicObjectCollection cas_recColl = QueryServiceHelper.query("cas_receivingbilltype", "id", new QFilter[]{new QFilter("number", "=", numberStr)});
                if (EmptyUtil.isNoEmpty(cas_recColl)) {
                    DynamicObject cas_receivingbilltype = (DynamicObject) BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(((DynamicObject) cas_recColl.get(0)).getLong("id")), "cas_receivingbilltype");
                    recBill.set("receivingtype", cas_receivingbilltype);
                    recBill.set("txt_description", String.format(ResManager.loadKDString("【票据退票】%s", "TradeRefundBillConvertRecCasPlugin_0", "tmc-cdm-opplugin", new Object[0]), new Object[]{cas_paybillDy.getString("description")}));
                    // The payee side of the payment becomes the payer side of the receipt, because
                    // the refund brings the money back from the original payee.
                    recBill.set("payertype", cas_paybillDy.getString("payeetype"));
                    recBill.set("payername", cas_paybillDy.getString("payeename"));
                    recBill.set("payerbankname", cas_paybillDy.getString("payeebankname"));
                    recBill.set("payeracctbanknum", cas_paybillDy.getString("payeebanknum"));
                    long payeebank = cas_paybillDy.getLong("payeebank");
                    // Each referenced record is loaded only when the id is non-empty and the load
                    // returns a record, so a missing reference leaves the target field as it was.
                    if (EmptyUtil.isNoEmpty(Long.valueOf(payeebank))) {
                        DynamicObject bd_bebankDy = (DynamicObject) BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(payeebank), EntityMetadataCache.getDataEntityType("bd_bebank"));
                        if (EmptyUtil.isNoEmpty(bd_bebankDy)) {
                            recBill.set("f7_payerbank", bd_bebankDy);
                        }
                    }
                    long payeracctbankId = cas_paybillDy.getLong("payeracctbank");
                    if (EmptyUtil.isNoEmpty(Long.valueOf(payeracctbankId))) {
                        DynamicObject accountbankDy = (DynamicObject) BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(payeracctbankId), EntityMetadataCache.getDataEntityType("am_accountbank"));
                        if (EmptyUtil.isNoEmpty(accountbankDy)) {
                            recBill.set("accountbank", accountbankDy);
                        }
                    }
                    // The payment's payerbank id is loaded as a financial institution and stored
                    // in the receipt's payeebank field, so the payer and payee roles are swapped
                    // here too.
                    long payerbankId = cas_paybillDy.getLong("payerbank");
                    if (EmptyUtil.isNoEmpty(Long.valueOf(payerbankId))) {
                        DynamicObject bd_finorginfoDy = (DynamicObject) BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(payerbankId), EntityMetadataCache.getDataEntityType("bd_finorginfo"));
                        if (EmptyUtil.isNoEmpty(bd_finorginfoDy)) {
                            recBill.set("payeebank", bd_finorginfoDy);
                        }
                    }
                    recBill.set("payer", Long.valueOf(cas_paybillDy.getLong("payee")));
                    // This must come after payertype and payer are set above, because
                    // setPayerNumber reads both to find the base record.
                    setPayerNumber(recBill);
                    DynamicObjectCollection entrys = recBill.getDynamicObjectCollection("entry");
                    // Only the first receipt entry row gets the receipt type and the core bill
                    // number and id of the payment bill.
                    DynamicObject entry = (DynamicObject) entrys.get(0);
                    entry.set("e_receivingtype", cas_receivingbilltype);
                    entry.set("e_corebillno", cas_paybillDy.getString("billno"));
                    entry.set("e_corebillid", cas_paybillDy.getString("id"));
                }
            }
        }
    }

    public void getNeedPushToCasDraft(DynamicObject tradeBill, DynamicObject recBill) {
        DynamicObjectCollection tradeBillEntrys = tradeBill.getDynamicObjectCollection("entrys");
        // The draft ids go into a Set, so a draft used by several entries is loaded only once, and
        // each id is a single key in the map below.
        Set<Long> idArr = (Set)tradeBillEntrys.stream().map((e) -> e.getDynamicObject("draftbill").getLong("id")).collect(Collectors.toSet());
        DynamicObject[] draftBillF7Arr = TmcDataServiceHelper.load(idArr.toArray(new Object[]{0}), EntityMetadataCache.getDataEntityType("cdm_draftbillf7"));
        Map<Long, DynamicObject> draftIDAndDyMap = (Map)Arrays.stream(draftBillF7Arr).collect(Collectors.toMap((draft) -> {
            return draft.getLong("id");
        }, (draft) -> {
            return draft;
        }));
        List<DynamicObject> correctPushDraftList = new ArrayList(16);
        int i = 0;
        StringJoiner settlementNum = new StringJoiner(";");
        DynamicObjectCollection cas_draftinfos = recBill.getDynamicObjectCollection("cas_draftinfo");
        Iterator<DynamicObject> entryIterator = tradeBillEntrys.iterator();

        while(entryIterator.hasNext()) {
            DynamicObject tradeBillEntry = (DynamicObject)entryIterator.next();
            DynamicObject draftBill = tradeBillEntry.getDynamicObject("draftbill");
            long draftId = draftBill.getLong("id");
            // One new draft-info row is appended for each trade entry, in entry order, holding the
            // loaded draft, the entry amount and the draft currency.
            DynamicObject cas_draftinfo = cas_draftinfos.addNew();
            DynamicObject suppDraftDy = (DynamicObject)draftIDAndDyMap.get(draftId);
            correctPushDraftList.add(suppDraftDy);
            cas_draftinfo.set("draftbillinfo", suppDraftDy);
            // The counter is raised before it is stored, so srcbillindex starts at 1; with three
            // entries the rows get 1, 2 and 3.
            ++i;
            cas_draftinfo.set("transamount", tradeBillEntry.getBigDecimal("billamt"));
            cas_draftinfo.set("recbillcurrency", draftBill.getDynamicObject("currency"));
            cas_draftinfo.set("srcbillindex", i);
            // Draft numbers are joined with ";" into settletnumber; for example, drafts A and B
            // give "A;B".
            settlementNum.add(draftBill.getString("draftbillno"));
        }

        recBill.set("settletnumber", settlementNum.toString());
        DynamicObject[] draftArr = (DynamicObject[])((DynamicObject[])correctPushDraftList.toArray(new DynamicObject[0]));
        // The loaded drafts, in entry order, are turned into the multi-select collection for the
        // receipt's draftbill field.
        DynamicObjectCollection settleTypeList = TmcDataServiceHelper.generateMultiPropValue(recBill, "draftbill", draftArr);
        recBill.set("draftbill", settleTypeList);
    }

    /**
     * Uses the payer type string as the entity type name for loading the payer. When the type is
     * empty or "other", or the payer id or the loaded record is empty, nothing is set; otherwise
     * payernumber and itempayer are filled from that record.
     */
    private void setPayerNumber(DynamicObject targetBill) {
        String payertype = targetBill.getString("payertype");
        if (EmptyUtil.isNotEmpty(payertype) && !"other".equals(payertype)) {
            Long payer = targetBill.getLong("payer");
            if (EmptyUtil.isNoEmpty(payer)) {
                DynamicObject baseBills = BusinessDataServiceHelper.loadSingleFromCache(payer, EntityMetadataCache.getDataEntityType(payertype));
                if (EmptyUtil.isNoEmpty(baseBills)) {
                    targetBill.set("payernumber", baseBills.get("number"));
                    targetBill.set("itempayer", baseBills);
                }
            }
        }
    }


}
