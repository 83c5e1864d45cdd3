/*
 * Checks batch payable-bill applications on save or submit, recording each problem as an error
 * message on its entity instead of throwing, so one bill can collect many errors in a single pass.
 * For each bill, validate first requires detail rows, then checks header fields, then checks each
 * detail row's fields and payee data according to the draft type's settlement type. It then
 * compares each row amount with the draft type's maximum, and checks that the credit amounts of
 * rows not marked invalid add up to the header credit amount. Only for an imported save does it
 * also query guarantee contracts, payee base data, the credit agreement and deposit bills and
 * check each against the applying organisation.
 */
package kd.tmc.cdm.business.validate.payablebill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.tmc.cdm.common.enums.SettleMentTypeEnum;
import kd.tmc.cdm.common.helper.DraftHelper;
import kd.tmc.cdm.common.resource.CdmBizResource;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 应付票据申请：批量保存或提交操作校验器
 *
 */
public class PayableBillApBatchSaveOrSubmitOpValidator extends AbstractTmcBizOppValidator {

    /**
     * Shared logger; it only records the start and end of each validate call, with the number of
     * entities passed in.
     */
    private static Log logger = LogFactory.getLog(PayableBillApBatchSaveOrSubmitOpValidator.class);

    /**
     * Key of the detail entry collection; other methods below spell the same key out literally as
     * "entryentity".
     */
    private static final String ENTRY_ENTITY = "entryentity";

    /**
     * Names the header, detail-entry and guarantee-entry fields this validator asks to have loaded
     * on each entity; the initial capacity of 36 is only a sizing hint and the list grows past it.
     */
    @Override
    public List<String> getSelector() {
        List<String> selector = new ArrayList<>(36);
        selector.add("billstatus");
        selector.add("company");
        selector.add("bizdate");
        selector.add("draftbilltype");
        selector.add("currency");
        //选择字段
        selector.add("acceptercompany");
        selector.add("creditlimit");
        selector.add("creditamount");
        selector.add("billingtype");
        selector.add("amounttotal");
        selector.add("draftbilltype");
        selector.add("entryentity");
        selector.add("entryentity.draweraccount");
        selector.add("entryentity.amount");
        selector.add("entryentity.acceptdate");
        selector.add("entryentity.issuedate");
        selector.add("entryentity.draftbillexpiredate");
        selector.add("entryentity.acceptercompany");
        selector.add("entryentity.invalid");
        selector.add("entryentity.drawercompany");
        selector.add("entryentity.receiver");
        selector.add("entryentity.receivername");
        selector.add("entryentity.receiverbank");
        selector.add("entryentity.draweraccount");
        selector.add("entryentity.drawerbankname");
        selector.add("entryentity.receiveraccount");
        selector.add("entryentity.payeetype");
        selector.add("entryentity.drawerorg");
        selector.add("entryentity.amount");
        selector.add("entryentity.entry_amountofcredit");

        selector.add("entry_gcontract");
        selector.add("entry_gcontract.gcontract");
        selector.add("entry_gcontract.gcreditguarantee");
        selector.add("entry_gcontract.gamount");
        selector.add("entry_gcontract.gratio");
        selector.add("entry_gcontract.gcontractamount");
        selector.add("entry_gcontract.gcontractcurrency");
        selector.add("entry_gcontract.gexchrate");
        selector.add("entry_gcontract.gcomment");
        selector.add("entry_gcontract.gsrcbillid");
        selector.add("entry_gcontract.gsrcbilltype");
        return selector;
    }

    /**
     * Handles each entity on its own; the only values shared across entities are the resource
     * helper and the operation key, both read once before the loop.
     */
    public void validate(final ExtendedDataEntity[] dataEntities) throws KDBizException {
        logger.info("validate is start that:" + dataEntities.length);
        CdmBizResource cdmBizResource = new CdmBizResource();
        String operateKey = this.getOperateKey();
        for (final ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject payableApplyBillDO = (DynamicObject) dataEntity.getDataEntity();
            DynamicObjectCollection payablebillApplys = payableApplyBillDO.getDynamicObjectCollection(ENTRY_ENTITY);
            // An empty detail collection only adds a message and does not stop the checks, so the
            // row loops below do nothing, the credit sum comes to zero and more errors can still
            // be added for the same bill.
            if (EmptyUtil.isEmpty(payablebillApplys)) {
                String message = String.format(
                    ResManager.loadKDString("请添加开票申请明细行。", "PayableBillApBatchSaveOrSubmitOpValidator_0", "tmc-cdm-business", new Object[0]),
                    payableApplyBillDO.getString("billno"));
                this.addMessage(dataEntity, message, ErrorLevel.Error);
            }
            // 校验单据头必填字段
            checkHeadFieldsMustInput(dataEntity);
            // 校验明细分录字段合法性
            this.checkFields(dataEntity,  payablebillApplys);
            // The draft bill type's maxamount is the ceiling for every row; each row must be
            // non-zero and at most this value.
            DynamicObject draftbilltype = (DynamicObject) payableApplyBillDO.get("draftbilltype");
            BigDecimal maxamount = EmptyUtil.isNoEmpty(draftbilltype) ? draftbilltype.getBigDecimal("maxamount") : null;
            for (int i = 0; i < payablebillApplys.size(); i++) {
                DynamicObject payablebillApply = (DynamicObject) payablebillApplys.get(i);
                BigDecimal amount = payablebillApply.getBigDecimal("amount");
                // compareTo is used rather than equals, so 0, 0.00 and 0.0000 all count as zero;
                // the row number passed on is 1-based, e.g. the third row (i = 2) is reported as
                // row 3.
                if (null == amount || BigDecimal.ZERO.compareTo(amount) == 0) {
                    this.addErrorMessage(dataEntity, cdmBizResource.getZeroAmount(i + 1));
                } else {
                    // Worked example: with maxamount 1,000,000 a row of 1,200,000 gives compareTo
                    // 1 and a batch-amount error, while a row of exactly 1,000,000 gives 0 and
                    // passes; a zero or null row never reaches this comparison.
                    if (maxamount != null && amount.compareTo(maxamount) > 0) {
                        this.addErrorMessage(dataEntity, cdmBizResource.getBatchAmount());
                    }
                }
            }
            // The header creditamount must equal the sum of entry_amountofcredit over the rows
            // whose invalid flag is false.
            BigDecimal creditamount = payableApplyBillDO.getBigDecimal("creditamount");
            // 分录行实际授信总额
            BigDecimal allAmountofcredit = (BigDecimal) payableApplyBillDO.getDynamicObjectCollection("entryentity")
                .stream().filter(row -> !row.getBoolean("invalid"))
                .map(entry -> entry.getBigDecimal("entry_amountofcredit")).reduce(BigDecimal.ZERO, BigDecimal::add);
            // Example: rows with credit 300 and 500 plus an invalid row of 200 sum to 800, so a
            // header amount of 800 or 800.00 passes, because compareTo ignores scale, while 1000
            // fails.
            if (allAmountofcredit.compareTo(creditamount) != 0) {
                String error = ResManager.loadKDString("实际占用授信金额与明细分录非废弃的行授信占用金额累加不相等，请检查。", "PayableBillApBatchSaveOrSubmitOpValidator_24", "tmc-cdm-business", new Object[0]);
                addMessage(dataEntity, error, ErrorLevel.Error);
            }
            // 导入的申请单额外进行一些校验
            boolean isImport = getOption().getVariables().containsKey("importtag_of_datasource");
            // Import cross-checks run only for the save operation, so on submit an imported bill
            // gets only the common checks above. A bill without a company skips them.
            if ("save".equals(operateKey) && isImport && EmptyUtil.isNoEmpty(payableApplyBillDO.getDynamicObject("company"))) {
                checkImportInfo(dataEntity, payableApplyBillDO);
            }
        }
        logger.info("validate is end");

    }

    /**
     * 校验单据头必填字段
     * @param dataEntity
     */
    private void checkHeadFieldsMustInput(ExtendedDataEntity dataEntity) {
        // Checks company, business date, currency, billing type and draft type separately, so a
        // bill lacking several of them gets one message per field; the draft type is passed on to
        // the settlement check even when it is empty.
        DynamicObject payableApplyBillDO = (DynamicObject) dataEntity.getDataEntity();
        DynamicObject company = payableApplyBillDO.getDynamicObject("company");
        Date bizdate = payableApplyBillDO.getDate("bizdate");
        DynamicObject draftBillType = payableApplyBillDO.getDynamicObject("draftbilltype");
        DynamicObject currency = payableApplyBillDO.getDynamicObject("currency");
        String billingType = payableApplyBillDO.getString("billingtype");
        payableApplyBillDO.getDynamicObject("creditlimit");
        if (EmptyUtil.isEmpty(company)) {
            String error = ResManager.loadKDString("请按要求填写“申请组织”。", "PayableBillApBatchSaveOrSubmitOpValidator_17", "tmc-cdm-business", new Object[0]);
            addMessage(dataEntity, error, ErrorLevel.Error);
        }
        if (EmptyUtil.isEmpty(bizdate)) {
            String error = ResManager.loadKDString("请按要求填写“申请日期”。", "PayableBillApBatchSaveOrSubmitOpValidator_18", "tmc-cdm-business", new Object[0]);
            addMessage(dataEntity, error, ErrorLevel.Error);
        }
        if (EmptyUtil.isEmpty(currency)) {
            String error = ResManager.loadKDString("请按要求填写“币种”。", "PayableBillApBatchSaveOrSubmitOpValidator_19", "tmc-cdm-business", new Object[0]);
            addMessage(dataEntity, error, ErrorLevel.Error);
        }
        if (EmptyUtil.isEmpty(billingType)) {
            String error = ResManager.loadKDString("请按要求填写“开票方式”。", "PayableBillApBatchSaveOrSubmitOpValidator_20", "tmc-cdm-business", new Object[0]);
            addMessage(dataEntity, error, ErrorLevel.Error);
        }
        if (EmptyUtil.isEmpty(draftBillType)) {
            String error = ResManager.loadKDString("请按要求填写“票据类型”。", "PayableBillApBatchSaveOrSubmitOpValidator_21", "tmc-cdm-business", new Object[0]);
            addMessage(dataEntity, error, ErrorLevel.Error);
        }
        //校验结算方式必填字段
        this.checkMustInputFields(dataEntity, draftBillType);
    }

    /**
     * 校验必填字段
     * @param dataEntity
     */
    private void checkMustInputFields(ExtendedDataEntity dataEntity, DynamicObject draftBillType) {
        // Without a draft type the settlement type is unknown, so no acceptor check is made; the
        // empty draft type has already been reported by the caller.
        if(EmptyUtil.isNoEmpty(draftBillType)) {
            DynamicObject payableApplyBillDO = (DynamicObject) dataEntity.getDataEntity();
            String settlementType = draftBillType.getString("settlementtype");
            // Only the settlement type matching SettleMentTypeEnum.BUSINESS needs the header
            // acceptercompany; every other settlement type leaves it optional.
            if (StringUtils.equals(settlementType, SettleMentTypeEnum.BUSINESS.getValue())) {
                //如果结算方式为商业承兑汇票，承兑人全称必填
                DynamicObject accepterCompany = payableApplyBillDO.getDynamicObject("acceptercompany");
                if (EmptyUtil.isEmpty(accepterCompany)) {
                    String error = ResManager.loadKDString("请按要求填写“承兑人全称”。", "PayableBillApBatchSaveOrSubmitOpValidator_22", "tmc-cdm-business", new Object[0]);
                    addMessage(dataEntity, error, ErrorLevel.Error);
                }
            }
        }
    }

    /**
     * 校验明细的字段合法性
     *
     */
    private void checkFields(ExtendedDataEntity dataEntity,DynamicObjectCollection payablebillApplys) {
        // Walks the detail rows with a counter i that is incremented before any check, so messages
        // name rows 1-based as a user counts them; every row is checked in full even after an
        // earlier row has failed.
        DynamicObject payableApplyBillDO = (DynamicObject) dataEntity.getDataEntity();
        DynamicObject company = payableApplyBillDO.getDynamicObject("company");
        DynamicObject draftbilltype = payableApplyBillDO.getDynamicObject("draftbilltype");
        // Read once here and reused for the date logic of every row.
        String settlementType = EmptyUtil.isNoEmpty(draftbilltype) ? draftbilltype.getString("settlementtype") : null;
        int i = 0;
        for (DynamicObject entry : payablebillApplys) {
            i++;
            //金额
            BigDecimal amount = entry.getBigDecimal("amount");
            if (amount == null) {
                String error = String.format(ResManager.loadKDString("第%s行，“开票金额”不能为空。", "PayableBillApBatchSaveOrSubmitOpValidator_2", "tmc-cdm-business", new Object[0]), i);
                addMessage(dataEntity, error, ErrorLevel.Error);
            }
            //出票日期
            Date issueDate = entry.getDate("issuedate");
            if (issueDate == null) {
                String error = String.format(ResManager.loadKDString("第%s行，“出票日期”不能为空。", "PayableBillApBatchSaveOrSubmitOpValidator_3", "tmc-cdm-business", new Object[0]), i);
                addMessage(dataEntity, error, ErrorLevel.Error);
            }
            //票据到期日期
            Date draftBillExpireDate = entry.getDate("draftbillexpiredate");
            if (draftBillExpireDate == null) {
                String error = String.format(ResManager.loadKDString("第%s行，“票据到期日”不能为空。", "PayableBillApBatchSaveOrSubmitOpValidator_4", "tmc-cdm-business", new Object[0]), i);
                addMessage(dataEntity, error, ErrorLevel.Error);
            }
            String operateKey = this.getOperateKey();
            // Date logic runs only on submit, and only when both issue and expiry dates exist,
            // since empty dates were already reported just above; on save any date order is
            // accepted here.
            if ("submit".equals(operateKey) && draftBillExpireDate != null && issueDate != null) {
                //校验日期逻辑
                Date acceptDate = entry.getDate("acceptdate");
                // DraftHelper.checkDate returns zero or more message texts for the expiry, issue
                // and accept dates under this settlement type; the accept date is passed on even
                // when it is null.
                List<String> errorMsgList = DraftHelper.checkDate(draftBillExpireDate, issueDate, acceptDate, settlementType);
                if (EmptyUtil.isNoEmpty(errorMsgList)) {
                    for (String errorStr : errorMsgList) {
                        // The pattern uses explicit positions, %2$s for the helper's text and %1$s
                        // for the row, so for row 2 the helper's message comes first and the row
                        // prompt naming 2 follows, even though the row is the first argument.
                        String error = String.format(
                            ResManager.loadKDString("%2$s请检查开票申请明细分录第%1$s行。",
                                "PayableBillApBatchSaveOrSubmitOpValidator_4_1",
                                "tmc-cdm-business", new Object[0]),
                            i, errorStr);
                        addMessage(dataEntity, error, ErrorLevel.Error);
                    }
                }
            }
            //出票资金组织与申请组织必须一致
            DynamicObject drawerCompany = entry.getDynamicObject("drawercompany");
            // Compared only when a drawer company is set; a row without one is left to the
            // required-field check that follows.
            if (EmptyUtil.isNoEmpty(drawerCompany) && EmptyUtil.isNoEmpty(company) && !company.get("id").equals(drawerCompany.getLong("id"))) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("同一开票申请单分录的出票资金组织需与申请组织一致。", "CDM-E-216314", "tmc-cdm-business", new Object[0]));
            }
            //校验必填字段
            this.checkEntryMustInputField(dataEntity, entry, i);
        }

    }

    /**
     * 校验必填字段
     * @param dataEntity
     * @param entry
     * @param i
     */
    private void checkEntryMustInputField(ExtendedDataEntity dataEntity, DynamicObject entry, int i) {
        // Re-reads the draft type from the header; with none set, no row field checks happen here.
        // The settlement type selects which drawer and payee fields the row must have, and a
        // settlement type outside the four handled branches checks nothing.
        DynamicObject payableApplyBillDO = (DynamicObject) dataEntity.getDataEntity();
        DynamicObject draftBillType = payableApplyBillDO.getDynamicObject("draftbilltype");
        if (EmptyUtil.isNoEmpty(draftBillType)) {
            String settlementType = draftBillType.getString("settlementtype");
            //结算方式 银行承兑汇票
            String billMedium = draftBillType.getString("billmedium");
            if (StringUtils.equals(settlementType, SettleMentTypeEnum.BANK.getValue())) {
                // With billmedium "1" a bank draft row needs drawer company, payee and receiver
                // bank; any other value also needs the receiver account. Payee type itself is
                // never required for bank drafts, so an empty one falls to the receiver-reference
                // rule.
                if ("1".equals(billMedium)) {
                    DynamicObject drawerCompany = entry.getDynamicObject("drawercompany");
                    if (EmptyUtil.isEmpty(drawerCompany)) {
                        String error = String.format(ResManager.loadKDString("第%s行，“出票人全称”不能为空。", "PayableBillApBatchSaveOrSubmitOpValidator_5", "tmc-cdm-business", new Object[0]), i);
                        addMessage(dataEntity, error, ErrorLevel.Error);
                    }
                    validateMustRecvier(dataEntity, entry, i);
                    DynamicObject receiverBank = entry.getDynamicObject("receiverbank");
                    if (EmptyUtil.isEmpty(receiverBank)) {
                        String error = String.format(ResManager.loadKDString("第%s行，“收款人开户银行”不能为空。", "PayableBillApBatchSaveOrSubmitOpValidator_7", "tmc-cdm-business", new Object[0]), i);
                        addMessage(dataEntity, error, ErrorLevel.Error);
                    }
                } else {
                    DynamicObject drawerCompany = entry.getDynamicObject("drawercompany");
                    if (EmptyUtil.isEmpty(drawerCompany)) {
                        String error = String.format(ResManager.loadKDString("第%s行，“出票人全称”不能为空。", "PayableBillApBatchSaveOrSubmitOpValidator_5", "tmc-cdm-business", new Object[0]), i);
                        addMessage(dataEntity, error, ErrorLevel.Error);
                    }
                    validateMustRecvier(dataEntity, entry, i);
                    String receiverAccount = entry.getString("receiveraccount");
                    if (EmptyUtil.isEmpty(receiverAccount)) {
                        String error = String.format(ResManager.loadKDString("第%s行，“收款人账号”不能为空。", "PayableBillApBatchSaveOrSubmitOpValidator_10", "tmc-cdm-business", new Object[0]), i);
                        addMessage(dataEntity, error, ErrorLevel.Error);
                    }
                    DynamicObject receiverBank = entry.getDynamicObject("receiverbank");
                    if (EmptyUtil.isEmpty(receiverBank)) {
                        String error = String.format(ResManager.loadKDString("第%s行，“收款人开户银行”不能为空。", "PayableBillApBatchSaveOrSubmitOpValidator_7", "tmc-cdm-business", new Object[0]), i);
                        addMessage(dataEntity, error, ErrorLevel.Error);
                    }
                }
            } else if (StringUtils.equals(settlementType, SettleMentTypeEnum.BUSINESS.getValue())) {
                // Commercial drafts need the most fields: drawer company, payee type, payee,
                // receiver account and receiver bank.
                DynamicObject drawerCompany = entry.getDynamicObject("drawercompany");
                if (EmptyUtil.isEmpty(drawerCompany)) {
                    String error = String.format(ResManager.loadKDString("第%s行，“出票人全称”不能为空。", "PayableBillApBatchSaveOrSubmitOpValidator_5", "tmc-cdm-business", new Object[0]), i);
                    addMessage(dataEntity, error, ErrorLevel.Error);
                }
                String payeeType = entry.getString("payeetype");
                if (EmptyUtil.isEmpty(payeeType)) {
                    String error = String.format(ResManager.loadKDString("第%s行，“收款人类型”不能为空。", "PayableBillApBatchSaveOrSubmitOpValidator_11", "tmc-cdm-business", new Object[0]), i);
                    addMessage(dataEntity, error, ErrorLevel.Error);
                }
                validateMustRecvier(dataEntity, entry, i);
                String receiverAccount = entry.getString("receiveraccount");
                if (EmptyUtil.isEmpty(receiverAccount)) {
                    String error = String.format(ResManager.loadKDString("第%s行，“收款人账号”不能为空。", "PayableBillApBatchSaveOrSubmitOpValidator_10", "tmc-cdm-business", new Object[0]), i);
                    addMessage(dataEntity, error, ErrorLevel.Error);
                }
                DynamicObject receiverBank = entry.getDynamicObject("receiverbank");
                if (EmptyUtil.isEmpty(receiverBank)) {
                    String error = String.format(ResManager.loadKDString("第%s行，“收款人开户银行”不能为空。", "PayableBillApBatchSaveOrSubmitOpValidator_7", "tmc-cdm-business", new Object[0]), i);
                    addMessage(dataEntity, error, ErrorLevel.Error);
                }
            } else if (StringUtils.equals(settlementType, SettleMentTypeEnum.CHECK.getValue())) {
                // Cheque rows take the drawer from drawerorg rather than drawercompany, and need
                // neither receiver account nor receiver bank.
                DynamicObject drawerOrg = entry.getDynamicObject("drawerorg");
                if (EmptyUtil.isEmpty(drawerOrg)) {
                    String error = String.format(ResManager.loadKDString("第%s行，“出票人全称”不能为空。", "PayableBillApBatchSaveOrSubmitOpValidator_12", "tmc-cdm-business", new Object[0]), i);
                    addMessage(dataEntity, error, ErrorLevel.Error);
                }
                String payeeType = entry.getString("payeetype");
                if (EmptyUtil.isEmpty(payeeType)) {
                    String error = String.format(ResManager.loadKDString("第%s行，“收款人类型”不能为空。", "PayableBillApBatchSaveOrSubmitOpValidator_11", "tmc-cdm-business", new Object[0]), i);
                    addMessage(dataEntity, error, ErrorLevel.Error);
                }
                validateMustRecvier(dataEntity, entry, i);
            } else if (StringUtils.equals(settlementType, SettleMentTypeEnum.PROMISSORY.getValue())) {
                //期票
                DynamicObject drawerCompany = entry.getDynamicObject("drawercompany");
                if (EmptyUtil.isEmpty(drawerCompany)) {
                    String error = String.format(ResManager.loadKDString("第%s行，“出票人全称”不能为空。", "PayableBillApBatchSaveOrSubmitOpValidator_5", "tmc-cdm-business", new Object[0]), i);
                    addMessage(dataEntity, error, ErrorLevel.Error);
                }
                // Promissory rows need the same payee type and payee as cheques but read the
                // drawer from drawercompany; account and bank stay optional.
                String payeeType = entry.getString("payeetype");
                if (EmptyUtil.isEmpty(payeeType)) {
                    String error = String.format(ResManager.loadKDString("第%s行，“收款人类型”不能为空。", "PayableBillApBatchSaveOrSubmitOpValidator_11", "tmc-cdm-business", new Object[0]), i);
                    addMessage(dataEntity, error, ErrorLevel.Error);
                }
                validateMustRecvier(dataEntity, entry, i);
            }
        }
    }

    /**
     * Decides which field names the payee: when payeetype is "other", ignoring case, the free-text
     * receivername must be filled; for any other value, including null or empty, the receiver
     * reference must be set. Both cases add the same message text, so the user sees one wording
     * either way.
     */
    private void validateMustRecvier(ExtendedDataEntity dataEntity, DynamicObject entry, int i) {
        String payeetype = entry.getString("payeetype");
        DynamicObject receiver = entry.getDynamicObject("receiver");
        String receiverName = entry.getString("receivername");
        if (!"other".equalsIgnoreCase(payeetype)) {
            if (EmptyUtil.isEmpty(receiver)) {
                String error = String.format(ResManager.loadKDString("第%s行，“收款人全称”不能为空。", "PayableBillApBatchSaveOrSubmitOpValidator_6", "tmc-cdm-business", new Object[0]), i);
                addMessage(dataEntity, error, ErrorLevel.Error);
            }
        } else {
            if (EmptyUtil.isEmpty(receiverName)) {
                String error = String.format(ResManager.loadKDString("第%s行，“收款人全称”不能为空。", "PayableBillApBatchSaveOrSubmitOpValidator_6", "tmc-cdm-business", new Object[0]), i);
                addMessage(dataEntity, error, ErrorLevel.Error);
            }
        }
    }

    /**
     * 校验导入数据
     */
    private void checkImportInfo(ExtendedDataEntity dataEntity, DynamicObject payableApplyBillDO) {
        // 申请组织
        DynamicObject company = payableApplyBillDO.getDynamicObject("company");
        // Id of the applying company; every import cross-check below compares against it. The
        // caller runs these checks only when the company is set.
        Long commpanyId = company.getLong("id");
        DynamicObjectCollection gcontract = payableApplyBillDO.getDynamicObjectCollection("entry_gcontract");
        // Everything down to the end of the payee loop runs only when the guarantee entry has
        // rows; with none, both the guarantee and payee checks are skipped, while the credit and
        // deposit checks below still run.
        if (!gcontract.isEmpty()) {
            // 校验担保合同的被担保人是否包含申请组织
            Set<Object> gcontractIds = gcontract.stream().filter(item -> EmptyUtil.isNoEmpty(item.getDynamicObject("gcontract")))
                    .map(item -> item.getDynamicObject("gcontract").getPkValue()).collect(Collectors.toSet());
            QFilter qFilter = new QFilter("id", "in", gcontractIds);
            // The query returns one flattened row per guaranteed-organisation entry of each
            // contract, so a contract with three guaranteed organisations yields three rows
            // sharing its billno.
            DynamicObjectCollection query = QueryServiceHelper.query("gm_guaranteecontract", "billno,entry_guaranteedorg.b_guaranteedorg", qFilter.toArray());
            // Grouping by billno puts those flattened rows back together per contract, so each
            // contract is judged on all of its guaranteed organisations at once.
            Map<String, List<DynamicObject>> collect = query.stream().collect(Collectors.groupingBy(item -> item.getString("billno")));
            for (Map.Entry<String, List<DynamicObject>> entry : collect.entrySet()) {
                List<DynamicObject> value = entry.getValue();
                // Empty guaranteed-organisation values are dropped; a contract whose set lacks the
                // applicant company id gets a message naming its bill number, and other contracts
                // are not affected.
                Set<Object> guaranTeedOrgSet = value.stream().filter(item -> EmptyUtil.isNoEmpty(item.get("entry_guaranteedorg.b_guaranteedorg"))).map(item -> item.get("entry_guaranteedorg.b_guaranteedorg")).collect(Collectors.toSet());
                if (!guaranTeedOrgSet.contains(commpanyId)) {
                    this.addMessage(dataEntity, ResManager.loadKDString("担保单据“%s”的被担保人不包含开票申请单分录的出票资金组织。", "CDM-E-146035", "tmc-cdm-business", new Object[]{entry.getKey()}));
                }
            }
            // 结算方式
            DynamicObject draftBillType = payableApplyBillDO.getDynamicObject("draftbilltype");
            String settlementtype = EmptyUtil.isNoEmpty(draftBillType) ? draftBillType.getString("settlementtype") : null;
            // Payee matching is skipped for the cheque settlement type and applies to every other
            // type.
            if (!StringUtils.equals(settlementtype, SettleMentTypeEnum.CHECK.getValue())) {
                DynamicObjectCollection payablebillApplys = payableApplyBillDO.getDynamicObjectCollection("entryentity");
                for (DynamicObject payablebillApply : payablebillApplys) {
                    String payeeType = payablebillApply.getString("payeetype");
                    DynamicObject receiver = payablebillApply.getDynamicObject("receiver");
                    // Rows without a receiver reference are skipped, such as rows whose payee is
                    // given only by receivername.
                    if (EmptyUtil.isNoEmpty(receiver)) {
                        Long receiverId = receiver.getLong("id");
                        QFilter baseFilter = new QFilter("enable", "=", "1");
                        baseFilter.and("status", "=", "C");
                        // Looks up base data of the entity named by the row's payeetype, scoped to
                        // the applicant company and limited by the enable and status filter,
                        // returning only ids; the lookup repeats for every row that has a
                        // receiver.
                        Map<Object, DynamicObject> queryResult = BaseDataServiceHelper.queryBaseDataFromCache(payeeType, commpanyId, baseFilter, "id");
                        Set<Long> resultIds = queryResult.values().stream().map(row -> row.getLong("id")).collect(Collectors.toSet());
                        // A receiver absent from that id set gets a message with its name; the row
                        // is only flagged and never changed.
                        if (!resultIds.contains(receiverId)) {
                            this.addMessage(dataEntity, ResManager.loadKDString("收款人“%s”无法匹配到有效的客商基础资料，请确认。", "CDM-E-560475", "tmc-cdm-business", new Object[]{
                                    receiver.getString("name")
                            }));
                        }
                    }
                }
            }
        }
        // 授信协议字段
        DynamicObject creditLimit = payableApplyBillDO.getDynamicObject("creditlimit");
        // Only a credit agreement that is set is checked, whether or not the guarantee entry has
        // rows.
        if (EmptyUtil.isNoEmpty(creditLimit)) {
            QFilter qFilter = new QFilter("id", "=", creditLimit.getPkValue());
            // The multi-valued organisation field yields one row per available organisation,
            // aliased orgid, and the applicant company id must be among them.
            DynamicObjectCollection query = QueryServiceHelper.query("cfm_creditlimit", "entry_org.o_org.fbasedataid.id as orgid", qFilter.toArray());
            Set<Object> collect = query.stream().map(item -> item.get("orgid")).collect(Collectors.toSet());
            if (!collect.contains(commpanyId)) {
                this.addMessage(dataEntity, ResManager.loadKDString("授信协议“%s”的可用资金组织不包含开票申请单分录的出票资金组织。", "CDM-E-736851", "tmc-cdm-business", new Object[]{
                        creditLimit.getString("number")
                }));
            }
        }

        // 保证金字段
        DynamicObjectCollection surety = payableApplyBillDO.getDynamicObjectCollection("entry_surety");
        // Deposit entries without a deposit bill are skipped; every entry that has one must name
        // the applicant company as the bill's org, compared by primary key.
        if (!surety.isEmpty()) {
            for (DynamicObject suretyEntry : surety) {
                DynamicObject suretyBill = suretyEntry.getDynamicObject("suretybill");
                if (EmptyUtil.isNoEmpty(suretyBill)) {
                    DynamicObject suretyBillOrg = suretyBill.getDynamicObject("org");
                    // Each deposit bill whose org does not match adds its own message with its
                    // number, so two such bills give two messages.
                    if (!commpanyId.equals(suretyBillOrg.getPkValue())) {
                        this.addMessage(dataEntity, ResManager.loadKDString("保证金单据编号“%s”的存入组织与开票申请单分录的出票资金组织不一致，不允许导入。", "CDM-E-703810", "tmc-cdm-business", new Object[]{
                                suretyBill.getString("number")
                        }));
                    }
                }
            }
        }
    }
}
