/*
 * Builds the bank-interface request bodies for a batch of electronic draft bills: sync,
 * receivable-side operations, payable-side operations and discount calculation. Each builder walks
 * the `bills` list in order and turns every record into one detail object. Batch-level values such
 * as the batch sequence id, applicant account and currency come from the first bill only. For the
 * receivable and payable builders, `op` (with underscores removed) selects which
 * operation-specific fields are filled. Those builders then sum the detail amounts into a
 * two-decimal batch total.
 */
package kd.tmc.cdm.business.ebservice.request.datasource.draftbill;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cdm.common.bean.DraftBillDiscountCalRequestBody;
import kd.tmc.cdm.common.bean.EleBillDiscountCalDetail;
import kd.tmc.cdm.common.enums.ElcDraftBillOpEnum;
import kd.tmc.cdm.common.enums.ElcNoteSignEnum;
import kd.tmc.cdm.common.enums.EleDraftBillStatusEnum;
import kd.tmc.cdm.common.enums.EleDraftIsNewECDS;
import kd.tmc.cdm.common.helper.EleDraftHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.service.ebservice.utils.BeServiceHelper;
import kd.tmc.fbp.webapi.ebentity.biz.draftbill.op.DraftBillOpRequestBody;
import kd.tmc.fbp.webapi.ebentity.biz.draftbill.op.DraftPayBillNoteDetail;
import kd.tmc.fbp.webapi.ebentity.biz.draftbill.op.DraftPayBillOpRequestBody;
import kd.tmc.fbp.webapi.ebentity.biz.draftbill.op.DraftRecBillNoteDetail;
import kd.tmc.fbp.webapi.ebentity.biz.draftbill.sync.DraftBillSyncRequestBody;

/**
 *  批量票据操作功能对接请求参数的datasource
 */
public class EleDraftBillBatchRequestDataSource implements IEleDraftBillRequestDataSource {

    private static final Log logger = LogFactory.getLog(EleDraftBillBatchRequestDataSource.class);
    /**
     * Holds the sign-in and sign-in-reject operation values; the receivable builder checks it
     * against `op` with underscores removed, so an op written with underscores still matches.
     */
    private static final List<String> OP_SING_IN = Arrays.asList(ElcDraftBillOpEnum.NOTESIGNIN.getValue(),ElcDraftBillOpEnum.NOTESIGNINREJECT.getValue());
    /**
     * Every public method reads `bills.get(0)` for batch-level data, so the list must hold at
     * least one bill; an empty list throws IndexOutOfBoundsException.
     */
    private List<DynamicObject> bills;

    /**
     * Left null by the single-argument constructor; getReceivableOpRequest, getPayableOpRequest
     * and getSubBizTypeOp call `op.replace`, so they need the two-argument constructor.
     */
    private String op;

    public EleDraftBillBatchRequestDataSource(List<DynamicObject> bills) {
        this.bills = bills;
    }

    public EleDraftBillBatchRequestDataSource(String op, List<DynamicObject> bills) {
        this.bills = bills;
        this.op = op;
    }

    /**
     * Uses the first bill's batchseqid as the sync key, falling back to its detailseqid when
     * batchseqid is null or the empty string.
     */
    @Override
    public DraftBillSyncRequestBody getSyncRequestBody() {
        DraftBillSyncRequestBody detail = new DraftBillSyncRequestBody();
        detail.setBatchSeqId(bills.get(0).getString("batchseqid"));
        if (detail.getBatchSeqId() == null || "".equals(detail.getBatchSeqId())) {
            detail.setBatchSeqId(bills.get(0).getString("detailseqid"));
        }
        return detail;
    }

    @Override
    public String getAcctNo() {
        return bills.get(0).getString("applicantacctext");
    }

    @Override
    public String getAcctName() {
        return bills.get(0).getString("applicanttext");
    }

    /**
     * Returns the first bill's currency number, or an empty string when that bill has no currency
     * object, so callers never receive null here.
     */
    @Override
    public String getCurrency() {
        DynamicObject dynamicObject = bills.get(0).getDynamicObject("currency");
        if (dynamicObject != null) {
            return dynamicObject.getString("number");
        } else {
            return "";
        }
    }

    /**
     * Builds one DraftRecBillNoteDetail per bill, in list order. Each detail starts from the new
     * or old draft-system status fields. Operation-specific branches on `op` then set the
     * operation code and extras. Acceptor, counterparty, amount, discount and date fields follow,
     * and later steps may overwrite fields set by earlier ones. The batch total is the sum of each
     * detail's oppAmount.
     */
    @Override
    public DraftBillOpRequestBody getReceivableOpRequest() {
        DraftBillOpRequestBody body = new DraftBillOpRequestBody();
        String batchSeqId = bills.get(0).getString("batchseqid");
        body.setBatchSeqId(batchSeqId);
        List<DraftRecBillNoteDetail> detailList = new ArrayList<>(8);
        for (DynamicObject bill : bills) {
            DraftRecBillNoteDetail detail = new DraftRecBillNoteDetail();
            // 根据票据状态和子票区间判断是否新版电票
            String noteStatus = bill.getString("notestatus");
            String subRange = bill.getString("subrange") ;
            // The helper decides new versus old draft system from the note status and sub-range.
            // Every later branch on isNewECDS depends on this value.
            String isNewECDS = EleDraftHelper.isNewECDs(noteStatus,subRange);
            detail.setIsNewECDS(isNewECDS);
            if (EleDraftIsNewECDS.NEW.getValue().equals(isNewECDS)) {
                // For new-system bills, grdbag true sends "1" and converts the stored sub-range
                // into start number, end number and bank format. Grdbag false sends "0" for all
                // four fields.
                detail.setGrdBag(bill.getBoolean("grdbag") ? "1" : "0");
                detail.setStartNo(bill.getBoolean("grdbag") ? EleDraftHelper.tranSubRangeStartNo(subRange) : "0");
                detail.setEndNo(bill.getBoolean("grdbag") ? EleDraftHelper.tranSubRangeEndNo(subRange) : "0");
                detail.setSubRange(bill.getBoolean("grdbag") ? EleDraftHelper.tranSubRangeToYQ(subRange) : "0");
                detail.setCirStatus(bill.getString("cirstatus"));
                detail.setSettleWay(bill.getString("settleway"));
                detail.setClearType(bill.getString("cleartype"));
                detail.setNoteStatus(bill.getString("notestatus"));
            } else {
                // Old-system bills send the status mapped from ticketstatus through
                // getEbNoteStatusVal, which may yield null.
                detail.setNoteStatus(getEbNoteStatusVal(bill.getString("ticketstatus")));
            }
            String ticketStatus = bill.getString("ticketstatus");
            // Sign-in and sign-in-reject take the operation code from the ticket status enum when
            // ticketstatus is set, otherwise from the stored operationcode.
            if(OP_SING_IN.contains(op.replace("_",""))){
                if(StringUtils.isNotEmpty(ticketStatus)){
                    detail.setOperationCode(ElcNoteSignEnum.getByName(ticketStatus).getCode());
                }else{
                    detail.setOperationCode(bill.getString("operationcode"));
                }
            }else if(ElcDraftBillOpEnum.NOTECANCLE.getValue().equals(op.replace("_",""))){
                // For cancellation, the operation code comes from the enum matching the bill's
                // tradetype.
                detail.setOperationCode(ElcDraftBillOpEnum.getByValue(bill.getString("tradetype")).getCode());
                // 背书注销，拆票的情况
                if(EleDraftIsNewECDS.NEW.getValue().equals(isNewECDS)){
                    // Only a sub-range longer than one character is treated as a start-end pair.
                    // The range is rebuilt only when locamt is positive and differs from the face
                    // amount.
                    if(subRange.length()>1) {
                        BigDecimal locAmt = bill.getBigDecimal("locamt");
                        BigDecimal amount = bill.getBigDecimal("amount");
                        // 拆票金额不为0，且拆票金额不等于票面金额，则拆票明细范围要重新计算传递
                        if (locAmt.compareTo(new BigDecimal(0)) > 0 && locAmt.compareTo(amount) != 0) {
                            String startFlag = subRange.substring(0, subRange.indexOf("-"));
                            // End number is start + locamt × 100 − 1, so one unit per cent.
                            // Example: start "1", locamt 500.00 gives 1 + 50000.00 − 1 = 50000.00.
                            // stripTrailingZeros with toPlainString turns that into "50000", so
                            // the range becomes "1-50000".
                            String endFlag = new BigDecimal(startFlag).add(locAmt.multiply(new BigDecimal(100))).subtract(new BigDecimal(1)).stripTrailingZeros().toPlainString();
                            String subEleBill = startFlag + "-" + endFlag;
                            detail.setSubRange(EleDraftHelper.tranSubRangeToYQ(subEleBill));
                            detail.setStartNo(EleDraftHelper.tranSubRangeStartNo(subEleBill));
                            detail.setEndNo(EleDraftHelper.tranSubRangeEndNo(subEleBill));
                        }
                    }
                }
            }else if(ElcDraftBillOpEnum.NOTEDISCOUNT.getValue().equals(op.replace("_",""))){
                // Discount sends the fixed operation code RM00 and settle way ST01. For new-system
                // bills, the settle way is set again further down.
                detail.setOperationCode("RM00");
                // 合同编号为空时传当天日期
                detail.setContractNo(StringUtils.isEmpty(bill.getString("tradecontractno")) ? DateUtils.formatString(new Date(),"yyyyMMdd"):bill.getString("tradecontractno"));
                // In this builder autoaccept true sends "0" and false sends "1"; the payable
                // builder uses the opposite mapping.
                detail.setAutoAccept(bill.getBoolean("autoaccept")?"0":"1");
                detail.setSettleWay("ST01");
            } else if (ElcDraftBillOpEnum.PRESENTPAYMENT.getValue().equals(op.replace("_",""))){
                // Presentment takes its code from the enum for the op itself. It is replaced with
                // "21" when the current time is after the bill's expiry date.
                detail.setOperationCode(ElcDraftBillOpEnum.getByValue(op.replace("_","")).getCode());
                // 提示付款已逾期，传21
                boolean isOverDue = new Date().compareTo(bill.getDate("exchangebillexpiredate")) > 0;
                if(isOverDue){
                    detail.setOperationCode("21");
                }
            }else if(ElcDraftBillOpEnum.PLEDGENOTE.getValue().equals(op.replace("_",""))){
                // Pledge carries pledgee type, other code and counterparty name in the reserved
                // fields.
                detail.setReserved2(bill.getString("pledgeetype"));
                detail.setReserved3(bill.getString("othercode"));
                detail.setReserveds(bill.getString("oppaccname"));
            }
            detail.setDetailSeqID(bill.getString("id"));
            // The detail business number falls back to the batch sequence id when the bill has
            // none, so every detail carries some reference.
            detail.setDetailBizNo(StringUtils.isEmpty(bill.getString("detailbizno"))?batchSeqId:bill.getString("detailbizno"));
            // 转贴现/提示付款时承兑人信息取承兑人账户及其开户行
            if(ElcDraftBillOpEnum.NOTEDISCOUNT.getValue().equals(bill.getString("tradetype"))
                    || ElcDraftBillOpEnum.PRESENTPAYMENT.getValue().equals(bill.getString("tradetype"))){
                DynamicObject promiseAccount = bill.getDynamicObject("promiseracc");
                detail.setAcceptorAccNo(ObjectUtils.isEmpty(promiseAccount)?"":promiseAccount.getString("bankaccountnumber"));
                detail.setAcceptorAccName(ObjectUtils.isEmpty(promiseAccount)?"":promiseAccount.getString("acctname"));
                if(!ObjectUtils.isEmpty(promiseAccount)){
                    // Loads the financial institution record of the account's bank to get its
                    // union number, address and country.
                    DynamicObject finOrgInfo = BusinessDataServiceHelper.loadSingle(promiseAccount.getDynamicObject("bank").getPkValue(), "bd_finorginfo");
                    detail.setAcceptorCnapsCode(ObjectUtils.isEmpty(finOrgInfo)?"":finOrgInfo.getString("union_number"));
                    detail.setAcceptorBankName(ObjectUtils.isEmpty(promiseAccount)?"":promiseAccount.getDynamicObject("bank").getString("name"));
                    detail.setAcceptorBankAddr(ObjectUtils.isEmpty(finOrgInfo)?"":finOrgInfo.getString("address"));
                    detail.setAcceptorCountry(ObjectUtils.isEmpty(finOrgInfo)?"":finOrgInfo.getDynamicObject("country").getString("name"));
                    String province = "";
                    String city = "";
                    // Province and city come from the bank's bd_bebank record and stay empty when
                    // finOrgInfo, its bebank link or the queried row is missing.
                    if(EmptyUtil.isNoEmpty(finOrgInfo) && EmptyUtil.isNoEmpty(finOrgInfo.getDynamicObject("bebank"))){
                        DynamicObject beBank = QueryServiceHelper.queryOne("bd_bebank", "id, provincetxt, citytxt", new QFilter[]{new QFilter("id", "=", finOrgInfo.getDynamicObject("bebank").getLong("id"))});
                        if(EmptyUtil.isNoEmpty(beBank)){
                            province = beBank.getString("provincetxt");
                            city = beBank.getString("citytxt");
                        }
                    }
                    detail.setAcceptorProvince(province);
                    detail.setAcceptorCity(city);
                }
                // 转贴现且有承兑人机构号时，承兑人城市字段传机构号
                if(ElcDraftBillOpEnum.NOTEDISCOUNT.getValue().equals(op.replace("_","")) && StringUtils.isNotEmpty(bill.getString("promiseorgno"))){
                    detail.setAcceptorCity(bill.getString("promiseorgno"));
                }
            }else{
                detail.setAcceptorAccNo(bill.getString("promiseracctext"));
                detail.setAcceptorAccName(bill.getString("promisertext"));
                detail.setAcceptorCnapsCode(bill.getString("promiserbankno"));
                detail.setAcceptorBankName(bill.getString("promiserbanktext"));
            }

            detail.setOppAccNo(bill.getString("oppaccno"));
            detail.setOppAccName(bill.getString("oppaccname"));
            detail.setOppCnapsCode(bill.getString("oppcnapscode"));
            // 签收/拒绝签收时取申请人所在银行的行号
            if(ElcDraftBillOpEnum.NOTESIGNIN.getValue().equals(op.replace("_",""))
                    || ElcDraftBillOpEnum.NOTESIGNINREJECT.getValue().equals(op.replace("_","")) ){
                // For sign-in and sign-in-reject, the counterparty bank number is replaced by the
                // applicant's bank number, overriding oppcnapscode set just above.
                detail.setOppCnapsCode(bill.getString("applicantbanknotext"));
            }
            detail.setOppBankName(bill.getString("oppbankname"));
            detail.setOppBankAddr(bill.getString("oppbankaddr"));
            detail.setOppCountry(bill.getString("oppcountry"));
            detail.setOppProvince(bill.getString("oppprovince"));
            detail.setOppCity(bill.getString("oppcity"));

            // The amount sent as oppAmount is locamt when it is non-zero, otherwise the face
            // amount. Example: amount 1000, locamt 0 gives oppAmount "1000.00"; locamt 400 gives
            // "400.00". Both are rounded HALF_UP to two decimals.
            BigDecimal draftAmount = bill.getBigDecimal("amount").setScale(2, RoundingMode.HALF_UP);
            BigDecimal amount = bill.getBigDecimal("locamt").setScale(2, RoundingMode.HALF_UP);
            boolean isAmountEmpty = amount == null || amount.compareTo(new BigDecimal("0.00")) == 0;
            detail.setOppAmount(isAmountEmpty ? draftAmount.toString() : amount.toString());
            detail.setDraftAmount(draftAmount.toString());

            detail.setBillNo(bill.getString("billno"));

            detail.setDraftType(bill.getString("drafttype"));
            // istransfer true sends EM00, false sends EM01.
            String transfer = bill.getBoolean("istransfer") ? "EM00" : "EM01";
            detail.setTransferFlag(transfer);
            detail.setDueDate(DateUtils.formatString(bill.getDate("exchangebillexpiredate"), "yyyyMMdd"));
            detail.setDesc(bill.getString("explain"));
            // Sign-in-reject sends the bill's remark as the description instead of its explain
            // text.
            if(ElcDraftBillOpEnum.NOTESIGNINREJECT.getValue().equals(op.replace("_",""))){
                detail.setDesc(bill.getString("remark"));
            }
            // Discount and presentment trades, again judged by tradetype, send the bill's own
            // otherinfo. Every other case uses the otherInfo of the enum found by the raw op,
            // underscores kept.
            if (ElcDraftBillOpEnum.NOTEDISCOUNT.getValue().equals(bill.getString("tradetype"))
                    || ElcDraftBillOpEnum.PRESENTPAYMENT.getValue().equals(bill.getString("tradetype"))){
                detail.setOtherInfo(bill.getString("otherinfo"));
            }else{
                detail.setOtherInfo(ElcDraftBillOpEnum.getBySub(op).getOtherInfo());
            }
            detail.setDiscountType(bill.getString("discountpaytype"));
            detail.setIncreaseRate(bill.getString("increaserate"));
            BigDecimal discountRate = bill.getBigDecimal("discountrate");
            // A zero rate is sent as "0". Otherwise the rate goes to four places with HALF_DOWN,
            // so 3.12345 becomes "3.1234" and 3.12346 becomes "3.1235".
            detail.setDisCountRate(discountRate.compareTo(BigDecimal.ZERO)==0?"0":discountRate.setScale(4,RoundingMode.HALF_DOWN).toString());
            detail.setInterest(bill.getString("interest"));
            detail.setDiscountAmount(bill.getString("actdiscountamount"));
            detail.setAddDate(String.valueOf(bill.get("discountdays")));
            // Discount account fields reuse the first bill's applicant account and name for every
            // detail in the batch.
            detail.setDiscountAccNo(getAcctNo());
            detail.setDiscountAccName(getAcctName());
            detail.setRegisterName(bill.getString("issueticketertext"));
            detail.setRegisterAcno(bill.getString("issueticketacctext"));
            detail.setRegisterBankName(bill.getString("issueticketbanktext"));
            detail.setBankRefKey(bill.getString("bankconsultno"));
            detail.setBankRefDate(bill.getString("bankrefdate"));
            // Booking date is the bill's bizdate, or the current date when bizdate is null,
            // formatted yyyyMMdd.
            detail.setBookingDate(DateUtils.formatString(null == bill.getDate("bizdate") ? new Date() :bill.getDate("bizdate"), "yyyyMMdd"));
            logger.info("票据号码 = {},票据id = {},业务日期 = {}",bill.get("billno"), bill.get("id"),bill.getDate("bizdate"));
            detail.setIssueDate(DateUtils.formatString(bill.getDate("issueticketdate"), "yyyyMMdd"));
            // 新版电票的转贴现、提示付款、背书、质押申请才传结算方式和清算方式，为空时取默认值
            boolean isAllowSetSettleWay = EleDraftIsNewECDS.NEW.getValue().equals(isNewECDS)
                    &&(ElcDraftBillOpEnum.NOTEDISCOUNT.getValue().equals(op.replace("_","")) || ElcDraftBillOpEnum.PRESENTPAYMENT.getValue().equals(op.replace("_",""))
                    || ElcDraftBillOpEnum.NOTEENDORSE.getValue().equals(op.replace("_","")) || ElcDraftBillOpEnum.PLEDGENOTE.getValue().equals(op.replace("_","")));
            // For new-system discount, presentment, endorsement and pledge, this overwrites any
            // earlier settle way and clear type. It falls back to ST01 and CT01 when the bill's
            // values are empty.
            if(isAllowSetSettleWay){
                detail.setSettleWay(EmptyUtil.isEmpty(bill.getString("settleway")) ? "ST01" : bill.getString("settleway"));
                detail.setClearType(EmptyUtil.isEmpty(bill.getString("cleartype")) ? "CT01" : bill.getString("cleartype"));
            }
            // 申请转贴现
            boolean isDiscountFlag = ElcDraftBillOpEnum.NOTEDISCOUNT.getValue().equals(op.replace("_",""));
            // Invoice fields are sent only for discount. A missing invoice amount or date is sent
            // as an empty string rather than left unset.
            if (isDiscountFlag) {
                detail.setInvcType(bill.getString("invctype"));
                detail.setInvcNo(bill.getString("invcno"));
                detail.setInvcCode(bill.getString("invccode"));
                detail.setInvcChkNo(bill.getString("invcchkno"));
                BigDecimal invcAmt = bill.getBigDecimal("invcamt");
                if (EmptyUtil.isNoEmpty(invcAmt)) {
                    detail.setInvcAmt(bill.getString("invcamt"));
                } else {
                    detail.setInvcAmt("");
                }
                Date invcDate = bill.getDate("invcdate");
                String invcDateStr = EmptyUtil.isEmpty(invcDate)? "" : DateUtils.formatString(invcDate, "yyyyMMdd");
                detail.setInvcDate(invcDateStr);
            }
            detailList.add(detail);
        }
        body.setTotalCount(detailList.size());
        // Parses each detail's oppAmount string back to BigDecimal and sums them. "300.00" and
        // "200.50" give "500.50"; an empty detail list gives 0, sent as "0.00" by transAmount.
        BigDecimal totalAmount = detailList.stream().map(DraftRecBillNoteDetail::getOppAmount).map(BigDecimal::new).reduce(BigDecimal::add).orElse(BigDecimal.ZERO).setScale(2, RoundingMode.HALF_UP);
        body.setTotalAmount(transAmount(totalAmount));
        body.setDetails(detailList);
        return body;
    }

    /**
     * Builds one DraftPayBillNoteDetail per bill for payable-side operations. It fills status,
     * drawer, payee, acceptor, amount, attachment and guarantee-deposit fields. The drawer and
     * payee account names need database lookups for each bill. The batch total is the sum of the
     * detail amounts.
     */
    @Override
    public DraftPayBillOpRequestBody getPayableOpRequest() {
        DraftPayBillOpRequestBody body = new DraftPayBillOpRequestBody();
        String batchSeqId = bills.get(0).getString("batchseqid");
        body.setBatchSeqId(batchSeqId);
        List<DraftPayBillNoteDetail> detailList = new ArrayList<>(8);
        for (DynamicObject bill : bills) {
            DraftPayBillNoteDetail detail = new DraftPayBillNoteDetail();
            // 根据票据状态和子票区间判断是否新版电票
            String noteStatus = bill.getString("notestatus") ;
            String subRange = bill.getString("subrange");
            String isNewECDS = EleDraftHelper.isNewECDs(noteStatus,subRange);
            detail.setIsNewECDS(isNewECDS);
            if (EleDraftIsNewECDS.NEW.getValue().equals(isNewECDS)) {
                detail.setStartNo(bill.getBoolean("grdbag")?EleDraftHelper.tranSubRangeStartNo(subRange):"0");
                detail.setEndNo(bill.getBoolean("grdbag")?EleDraftHelper.tranSubRangeEndNo(subRange):"0");
                detail.setSubRange(bill.getBoolean("grdbag")?EleDraftHelper.tranSubRangeToYQ(subRange):"0");
                detail.setCirStatus(bill.getString("cirstatus"));
                detail.setDraftAmount(bill.getString("amount"));
                // New-system status mapping: "preregister" is sent as "999999", "registering" as
                // an empty string, and anything else as stored.
                detail.setNoteStatus("preregister".equals(bill.getString("notestatus"))?"999999":"registering".equals(bill.getString("notestatus"))?"":bill.getString("notestatus"));
            }else{
                detail.setNoteStatus(getEbNoteStatusVal(bill.getString("ticketstatus")));
            }
            detail.setGrdBag(bill.getBoolean("grdbag")?"1":"0");
            String ticketStatus = bill.getString("ticketstatus");
            // Only revocation and cancellation set the transaction type. It comes from the ticket
            // status enum when ticketstatus is set, otherwise from operationcode.
            if(ElcDraftBillOpEnum.REMITREVOCATION.getValue().equals(op.replace("_","")) || ElcDraftBillOpEnum.REMITCANCLE.getValue().equals(op.replace("_",""))){
                if(StringUtils.isNotEmpty(ticketStatus)){
                    detail.setTranType(ElcNoteSignEnum.getByName(ticketStatus).getCode());
                }else{
                    detail.setTranType(bill.getString("operationcode"));
                }
            }

            detail.setDetailSeqID(bill.getString("id"));
            detail.setDetailBizNo(StringUtils.isEmpty(bill.getString("detailbizno")) ? batchSeqId : bill.getString("detailbizno"));
            detail.setAcceptorAccNo(bill.getString("promiseracctext"));
            detail.setAcceptorAccName(bill.getString("promisertext"));
            detail.setAcceptorBankCnaps(bill.getString("promiserbankno"));
            detail.setAcceptorBankName(bill.getString("promiserbanktext"));
            detail.setAcceptorOrg(bill.getString("promiseorgno"));
            String issueTicketAcc = bill.getString("issueticketacctext");
            detail.setDrawerAccNo(issueTicketAcc);
            // The drawer account name is taken from the first am_accountbank record whose number
            // equals the issuing account. It stays unset when none matches.
            DynamicObject[] drawerAccountBank = BusinessDataServiceHelper.load("am_accountbank", "id,acctname,name", new QFilter[]{new QFilter("number", "=", issueTicketAcc)});
            if(drawerAccountBank.length>0){
                detail.setDrawerAccName(drawerAccountBank[0].getString("acctname"));
            }
            detail.setDrawerCnapsCode(bill.getString("issueticketbankno"));
            detail.setDrawerCnapsName(bill.getString("issueticketbanktext"));

            String collectionAcc = bill.getString("collectionacctext");
            detail.setPayeeAccNo(collectionAcc);
            // 查询预先预置的收款人银行账号，如果有，则取收款人银行账号名称
            DynamicObject[] payeeAccountBank = BusinessDataServiceHelper.load("am_accountbank", "id,acctname,name", new QFilter[]{new QFilter("number", "=", collectionAcc)});
            // 如果无，则按账号和收款人名称依次查询供应商、客户的银行信息
            DynamicObject[] payeeAccountBank_other = new DynamicObject[0];
            // Supplier and customer lookups run only when no am_accountbank record matches. Both
            // filter on the account number and on the payee name, and the customer query runs only
            // when the supplier query finds nothing.
            if(EmptyUtil.isEmpty(payeeAccountBank)){
                payeeAccountBank_other = BusinessDataServiceHelper.load("bd_supplier", "id,number,name,entry_bank.bankaccount,entry_bank.accountname", new QFilter[]{new QFilter("entry_bank.bankaccount", "=", collectionAcc).and(new QFilter("name", "=", bill.getString("collectionertext")))});
                if(EmptyUtil.isEmpty(payeeAccountBank_other)){
                    payeeAccountBank_other = BusinessDataServiceHelper.load("bd_customer", "id,number,name,entry_bank.bankaccount,entry_bank.accountname", new QFilter[]{new QFilter("entry_bank.bankaccount", "=", collectionAcc).and(new QFilter("name", "=", bill.getString("collectionertext")))});
                }
            }
            // Name priority: the am_accountbank acctname first. Next comes the accountname of the
            // first supplier or customer bank row whose account equals collectionAcc. Last is the
            // bill's payee text. If a supplier or customer is found but none of its rows match,
            // the name stays unset.
            if(payeeAccountBank.length>0) {
                detail.setPayeeAccName(payeeAccountBank[0].getString("acctname"));
            } else if(EmptyUtil.isNoEmpty(payeeAccountBank_other)){
                DynamicObjectCollection entry_banks = payeeAccountBank_other[0].getDynamicObjectCollection("entry_bank");
                if(EmptyUtil.isNoEmpty(entry_banks)){
                    for(DynamicObject entry_bank : entry_banks){
                        String bankaccount = entry_bank.getString("bankaccount");
                        if(StringUtils.isNotEmpty(collectionAcc) && StringUtils.isNotEmpty(bankaccount) && collectionAcc.equals(bankaccount)){
                            detail.setPayeeAccName(entry_bank.getString("accountname"));
                            break;
                        }
                    }
                }
            } else{
                detail.setPayeeAccName(bill.getString("collectionertext"));
            }
            detail.setPayeeCnapsCode(bill.getString("collectionbankno"));
            detail.setPayeeBankName(bill.getString("collectionbanktext"));
            detail.setPayeeBankAddr(bill.getString("acceptorbankaddr"));
            detail.setPayeeCountry(bill.getString("acceptorcountry"));
            detail.setPayeeProvince(bill.getString("acceptorprovince"));
            detail.setPayeeCity(bill.getString("acceptorcity"));
            detail.setPayeeOrg(bill.getString("collectionorgno"));
            // Unlike the receivable builder, the payable amount is always the face amount rounded
            // HALF_UP to two decimals; locamt is not used.
            BigDecimal amount = bill.getBigDecimal("amount").setScale(2, RoundingMode.HALF_UP);
            detail.setAmount(amount.toString());

            detail.setBillNo(bill.getString("billno"));
            detail.setDraftType(bill.getString("drafttype"));
            String transfer = bill.getBoolean("istransfer") ? "EM00" : "EM01";
            detail.setTransferFlag(transfer);

            boolean autoAccept = bill.getBoolean("autoaccept");
            // Here true sends "1" and false "0" for both auto-accept and auto-receive.
            detail.setAutoAccept(autoAccept?"1":"0");
            boolean autoReceive = bill.getBoolean("autoreceive");
            detail.setAutoReceive(autoReceive?"1":"0");
            detail.setBookingDate(DateUtils.formatString(bill.getDate("issueticketdate"), "yyyyMMdd"));
            detail.setDueDate(DateUtils.formatString(bill.getDate("exchangebillexpiredate"), "yyyyMMdd"));
            detail.setFlowSerialNo(bill.getString("flowserialno"));
            // 备注
            detail.setDesc(bill.getString("explain"));
            // The attachment id, name and path travel in the reserved fields, with the encryption
            // flag in reserveds.
            detail.setReserved1(bill.getString("fileid"));
            detail.setReserved2(bill.getString("filename"));
            detail.setReserved3(bill.getString("filepath"));
            detail.setContractNo(bill.getString("tradecontractno"));
            detail.setReserveds(bill.getString("fileencrypt"));
            detail.setBankRefKey(bill.getString("bankconsultno"));
            detail.setBankRefDate(bill.getString("bankrefdate"));
            detail.setAcpFlg(bill.getString("acpFlg"));
            detail.setAcpFer(bill.getString("acpFer"));
            detail.setBalTyp(bill.getString("balTyp"));
            detail.setBalEac(bill.getString("balEac"));
            boolean isOnlineBal = bill.getBoolean("suretyonline");
            detail.setIsOnlineBal(isOnlineBal?"Y":"N");
            DynamicObject suretyPayAcct = bill.getDynamicObject("suretypayacct");
            detail.setBalEpayAc(EmptyUtil.isEmpty(suretyPayAcct)?"":suretyPayAcct.getString("number"));
            detail.setBalEpayAcName(EmptyUtil.isEmpty(suretyPayAcct)?"":suretyPayAcct.getString("acctname"));
            // Guarantee deposit amount and currency are sent only when suretyonline is true and
            // are otherwise empty strings. The account fields are empty when no payment account is
            // linked.
            detail.setBalAmount(isOnlineBal?transAmount(bill.getBigDecimal("suretymoney")):"");
            detail.setBalCurrency(isOnlineBal?bill.getDynamicObject("currency").getString("number"):"");
            detailList.add(detail);
        }
        body.setTotalCount(detailList.size());
        // Sums the detail amount strings the same way as the receivable builder, giving a
        // two-decimal total or "0.00" for an empty list.
        BigDecimal totalAmount = detailList.stream().map(DraftPayBillNoteDetail::getAmount).map(BigDecimal::new).reduce(BigDecimal::add).orElse(BigDecimal.ZERO).setScale(2, RoundingMode.HALF_UP);
        body.setTotalAmount(transAmount(totalAmount));

        body.setDetails(detailList);
        return body;
    }

    /**
     * Builds a discount-calculation request under a freshly generated batch sequence id, not the
     * bills' stored one. The new-system flag is decided once, from the first bill's status with an
     * empty sub-range, and applies to the whole batch.
     */
    @Override
    public DraftBillDiscountCalRequestBody getDiscountCalRequest() {
        DraftBillDiscountCalRequestBody body = new DraftBillDiscountCalRequestBody();
        String batchSeqId = BeServiceHelper.generateSerialNumber();
        body.setBatchSeqId(batchSeqId);
        body.setTotalCount(bills.size());
        String noteStatus = bills.get(0).getString("notestatus");
        // 根据首张票据的票据状态判断是否新版电票
        String isNewECDS = EleDraftHelper.isNewECDs(noteStatus,"");
        body.setIsNewECDS(isNewECDS);
        List<EleBillDiscountCalDetail> detailList = new ArrayList<>(8);
        for(DynamicObject bill:bills){
            EleBillDiscountCalDetail detail = new EleBillDiscountCalDetail();
            detail.setNoteNo(bill.getString("billno"));
            // Uses locamt as the amount for discount calculation, rounded HALF_UP to two decimals.
            // The discount amount is left empty for the bank to compute.
            detail.setAmount(bill.getBigDecimal("locamt").setScale(2, RoundingMode.HALF_UP).toString());
            detail.setDraftType(bill.getString("drafttype"));
            detail.setCurrency(bill.getDynamicObject("currency").getString("number"));
            detail.setIssueDate(DateUtils.formatString(bill.getDate("issueticketdate"), "yyyyMMdd"));
            detail.setDueDate(DateUtils.formatString(bill.getDate("exchangebillexpiredate"), "yyyyMMdd"));
            detail.setDiscountAmount("");
            detail.setPayRateType(bill.getString("discountpaytype"));
            detail.setIncreaseRate(bill.getString("increaserate"));
            String subRange = bill.getString("subrange") ;
            // Sub-range start and end are sent only for grdbag bills; others send "0".
            detail.setStartNo(bill.getBoolean("grdbag")?EleDraftHelper.tranSubRangeStartNo(subRange):"0");
            detail.setEndNo(bill.getBoolean("grdbag")?EleDraftHelper.tranSubRangeEndNo(subRange):"0");
            // The stored discountdays goes into the adjustment-days field, and adddate goes into
            // the interest-days field.
            detail.setIntDaysAdjust(bill.getString("discountdays"));
            detail.setIntDays(bill.getString("adddate"));
            // The discount rate is rounded to two decimals with HALF_UP here, unlike the
            // four-place HALF_DOWN used in the receivable builder.
            detail.setDiscountRate(bill.getBigDecimal("discountrate").setScale(2, RoundingMode.HALF_UP).toString());
            // The payee bank number is the union number of the acceptor account's bank record, or
            // an empty string when the bill has no acceptor account.
            if(bill.getDynamicObject("promiseracc") != null){
                long bankId = bill.getDynamicObject("promiseracc").getDynamicObject("bank").getLong("id");
                DynamicObject bank = BusinessDataServiceHelper.loadSingle(bankId, "bd_finorginfo");
                detail.setPayeeCnapsCode(bank.getString("union_number"));
            } else {
                detail.setPayeeCnapsCode("");
            }
            detailList.add(detail);
        }
        body.setTotalCount(bills.size());
        body.setDetails(detailList);
        return body;

    }
    /**
     * Decides the bank sub-business type from `op` and the first bill's ticket status. A
     * revocation whose ticket status is acceptance, ensure or invoice is sent as the cancellation
     * sub-type. Every other case returns `op` unchanged, underscores included.
     */
    @Override
    public String getSubBizTypeOp(){
        String ticketStatus = bills.get(0).getString("ticketstatus");
        logger.info("请求银企报文操作op = {},op对应的票据状态ticketStatus = {}",op,ticketStatus);
        if (ElcDraftBillOpEnum.REMITREVOCATION.getValue().equals(op.replace("_","")) &&
                (EleDraftBillStatusEnum.ACCEPTANCE.getValue().equals(ticketStatus)||EleDraftBillStatusEnum.ENSURE.getValue().equals(ticketStatus)
                        ||EleDraftBillStatusEnum.INVOICE.getValue().equals(ticketStatus))) {
            return ElcDraftBillOpEnum.REMITCANCLE.getSubBizType();
        } else {
            return this.op;
        }
    }

    /**
     * Maps a ticket status to the bank's single status value. It returns null when the status has
     * no enum entry, when the enum has no bank value, or when that value holds several
     * comma-separated entries such as "a,b".
     */
    private String getEbNoteStatusVal(String ticketStatus){
        EleDraftBillStatusEnum noteStatusEnum = EleDraftBillStatusEnum.getByValue(ticketStatus);
        if (noteStatusEnum != null) {
            // 含多个值（以逗号分隔）或为null时不返回
            String ebValStr = noteStatusEnum.getEbValueState();
            if(ebValStr != null && !ebValStr.contains(",")){
                return ebValStr;
            }else {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Returns null for null input, otherwise two decimals with HALF_UP, so 12.345 becomes "12.35"
     * and 5 becomes "5.00".
     */
    private String transAmount(BigDecimal amount){
        if(amount == null){
            return null;
        }
        return amount.setScale(2, RoundingMode.HALF_UP).toString();
    }
}
