/*
 * Grants the bill-management import and export permission items to holders of existing items, as a
 * step that runs after the upgrade SQL. For each form it builds a one-row mapping {source form,
 * source permission id, target form, target permission id, Long[] of entry ids} and passes it to
 * PermissionServiceHelper.appendPermItemAuthUpgrade. Each call writes its progress text into one
 * shared StringBuilder, which is logged and then cleared. The order is fixed:
 * cdm_electronic_sign_deal gets import from query, then each form in the import list gets import
 * from add-new, then each form in the export list gets export from query. Any exception ends the
 * run and marks the result failed.
 */
package kd.tmc.cdm.business.upgrade;

import java.util.Arrays;
import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.constant.PermApiConst;
import kd.bos.permission.servicehelper.PermUpgradeService;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.ExceptionUtils;

/**
 * 票据管理导入、导出权限升级
 * 导入权限由新增权限升级（cdm_electronic_sign_deal 由查询权限升级）
 * 导出权限由查询权限升级
 */

public class CdmImportExportPermUpgradeService extends PermUpgradeService implements IUpgradeService {

    private static final Log logger = LogFactory.getLog(CdmImportExportPermUpgradeService.class);

    /**
     * Target item of both import steps; the same id is granted on every form, only the source item
     * differs.
     */
    private static final String IMPORT_PERM_ID = "4730fc9f000003ae";

    /**
     * Target item of the export loop, where it is granted only from QUERY_PERM_ID and never from
     * ADDNEW_PERM_ID.
     */
    private static final String EXPORT_PERM_ID = "4730fc9f000004ae";

    // 查询权限ID
    private static final String QUERY_PERM_ID = "47150e89000000ac";

    // 新增权限ID
    private static final String ADDNEW_PERM_ID = "47156aff000000ac";

    // 需要升级导入权限的表单集合
    private static final List<String> IMPORT_FORM_LIST = Arrays.asList("cdm_pledge_apply", "cdm_discount_apply", "cdm_ebstatuschange");

    // 需要升级导出权限的表单集合
    private static final List<String> EXPORT_FORM_LIST = Arrays.asList("cdm_pledge_apply", "cdm_discount_apply", "cdm_ebstatuschange",
            "cdm_electronic_sign_deal", "cdm_payablebill_ap_manual", "cdm_report_bill_dy_detail", "cdm_report_billstrade", "cdm_report_billpooltrade",
            "cdm_report_paybill_sum", "cdm_report_endorse", "cdm_report_cheque_sum", "cdm_report_expired_sum", "cdm_report_expired_detail", "cdm_report_endorse_detail");

    /**
     * None of the four arguments is read, so the same grants are applied whatever version,
     * iteration or database key is passed.
     */
    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        // The level is set before the try block, so it stays on the result whether the grants
        // succeed or fail.
        result.setEl("warning");
        try {
            // 开始日志
            result.setLog("CdmImportExportPermUpgradeService start---");
            // cdm_electronic_sign_deal 导入权限由查询权限升级
            List<Object[]> oldEntPerItem2NewMapList = Arrays.asList(
                    new Object[] {
                            "cdm_electronic_sign_deal",
                            QUERY_PERM_ID,
                            "cdm_electronic_sign_deal",
                            IMPORT_PERM_ID,
                            new Long[] {
                                    PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID
                            }
                    },
                    new Object[0]
            );
            // One builder is shared by every call; it is new here, so the first log line holds
            // only the sign-deal output without a clear.
            StringBuilder upgradeProcessInfo = new StringBuilder();
            PermissionServiceHelper.appendPermItemAuthUpgrade(oldEntPerItem2NewMapList, upgradeProcessInfo);
            // The progress text is logged per form, so a failure partway leaves a log line for
            // each form already handled.
            logger.info("票据管理权限升级 表单：cdm_electronic_sign_deal 导入权限升级完成：" + upgradeProcessInfo);
            // 导入
            for (String exportUpgradeForm : IMPORT_FORM_LIST) {
                // Worked case: for cdm_pledge_apply the row reads {cdm_pledge_apply,
                // ADDNEW_PERM_ID, cdm_pledge_apply, IMPORT_PERM_ID,
                // [THREE_STRATEGY_3_SECURITY_ENTRYID]}. cdm_electronic_sign_deal is not in
                // IMPORT_FORM_LIST, so its import grant comes only from the query-based call
                // above.
                oldEntPerItem2NewMapList = Arrays.asList(
                        new Object[] {
                                exportUpgradeForm,
                                ADDNEW_PERM_ID,
                                exportUpgradeForm,
                                IMPORT_PERM_ID,
                                new Long[] {
                                        PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID
                                }
                        },
                        new Object[0]
                );
                // Clearing before each call keeps the previous form's progress text out of this
                // form's log line.
                upgradeProcessInfo.setLength(0);
                PermissionServiceHelper.appendPermItemAuthUpgrade(oldEntPerItem2NewMapList, upgradeProcessInfo);
                logger.info("票据管理权限升级 表单：" + exportUpgradeForm + " 导入权限升级完成：" + upgradeProcessInfo);
            }
            // 导出
            for (String exportUpgradeForm : EXPORT_FORM_LIST) {
                // cdm_electronic_sign_deal is also in EXPORT_FORM_LIST, so it gets export from
                // query here on top of its import grant; the report forms in the list receive
                // export only.
                oldEntPerItem2NewMapList = Arrays.asList(
                        new Object[] {
                                exportUpgradeForm,
                                QUERY_PERM_ID,
                                exportUpgradeForm,
                                EXPORT_PERM_ID,
                                new Long[] {
                                        PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID
                                }
                        },
                        new Object[0]
                );
                upgradeProcessInfo.setLength(0);
                PermissionServiceHelper.appendPermItemAuthUpgrade(oldEntPerItem2NewMapList, upgradeProcessInfo);
                logger.info("票据管理权限升级 表单：" + exportUpgradeForm + " 导出权限升级完成：" + upgradeProcessInfo);
            }
            // Reached only when every call returned without an exception.
            result.setLog("CdmImportExportPermUpgradeService end---");
        } catch (Exception e) {
            // 异常日志
            result.setErrorInfo(e.getMessage());
            // An exception from any call skips all remaining forms, while calls already made are
            // not undone here; only the message goes into the result, and the full stack trace
            // goes to the log.
            result.setSuccess(false);
            logger.error("票据管理权限升级异常：" + ExceptionUtils.getExceptionStackTraceMessage(e));
        }
        return result;
    }
}
