/*
 * Backfills t_cdm_guaranteeinfo from guarantee draft entries whose fbillamount is 0, as a step
 * that runs before the upgrade SQL. It reads those entries once, looks up their parent bills in
 * t_cdm_guarantee_discount, and splits them by fbiztype. Entries of 'guarantee' bills become new
 * guaranteeinfo rows; entries of 'unguarantee' bills then set the release fields on matching
 * guaranteeinfo rows. The insert must run before the release update, because that update finds
 * rows by the guarantee id and draft bill id the insert wrote. All statements use the
 * DBRouteConst.TMC route, and any exception stops the remaining steps and marks the result failed.
 */
package kd.tmc.cdm.business.upgrade;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.tmc.fbp.common.constant.DBRouteConst;
import kd.tmc.fbp.common.helper.TmcBusinessBaseHelper;

/**
 * 根据 fbillamount = 0 的担保分录补充票据担保明细，并更新解除担保信息
 */
public class UpGradeGuarantinfoService implements IUpgradeService {

    private final static Log logger = LogFactory.getLog(UpGradeGuarantinfoService.class);

    /**
     * None of the four arguments is read, so the same backfill runs for any version or database
     * key.
     */
    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        result.setEl("warning");
        result.setLog("kd.tmc.cdm.business.upgrade.UpGradeGuarantinfoService");
        result.setLog("start upgrade UpGradeGuarantinfoService");
        List<DataSet> dataSets = new ArrayList<>(16);
        try {
            // The start and end timestamps, in milliseconds, let the run time be read from the
            // log.
            logger.info("start upgrade UpGradeGuarantinfoService：starttime" + System.currentTimeMillis());
            // 查询出 fbillamount = 0 的担保票据分录
            String queryDraftEntry = "select fid,fdraftbillid,fguaranteeid,fcreditamount from t_cdm_guarante_draftentry where fbillamount = 0;";
            // An entry's fid is its parent bill id and is matched against t_cdm_guarantee_discount
            // below; fdraftbillid is the draft bill and fguaranteeid the guarantee bill the entry
            // refers to.
            DataSet draftEntry = track(dataSets, DB.queryDataSet("queryDraftEntry", DBRouteConst.TMC, queryDraftEntry));
            // With no zero-amount entries, nothing is queried or written, and the result carries
            // only the start and end logs.
            if (!draftEntry.isEmpty()) {
                Set<Long> guaranteIdSet = new HashSet<>(16);
                // Iterating a copy leaves draftEntry available for the filters below. The set
                // removes repeats: three entries of bill 100 give the single id 100.
                for (Row row : track(dataSets, draftEntry.copy())) {
                    guaranteIdSet.add(row.getLong("fid"));
                }
                // 查询出业务类型为担保的单据及其状态
                String queryGuaranteeData = "select fid,fbillstatus from t_cdm_guarantee_discount where fbiztype = 'guarantee' and fid in (%s);";
                Map<Long, String> guaranteeMap = new HashMap<>(16);
                // The same id string serves both the guarantee query and the unguarantee query
                // below.
                String ids = TmcBusinessBaseHelper.idListToString(new ArrayList<>(guaranteIdSet));
                DataSet queryGuaranteeDataDs = track(dataSets, DB.queryDataSet("queryGuaranteeData", DBRouteConst.TMC, String.format(queryGuaranteeData, ids)));
                if (!queryGuaranteeDataDs.isEmpty()) {
                    for (Row row : queryGuaranteeDataDs) {
                        guaranteeMap.put(row.getLong("fid"), row.getString("fbillstatus"));
                    }
                }
                if (!guaranteeMap.isEmpty()) {
                    // 只保留属于担保单据的分录
                    DataSet guaranteeInfo = track(dataSets, track(dataSets, draftEntry.copy()).filter(String.format("fid in (%s)", TmcBusinessBaseHelper.idListToString(new ArrayList<>(guaranteeMap.keySet())))));
                    if (!guaranteeInfo.isEmpty()) {
                        String insertSql = "INSERT INTO t_cdm_guaranteeinfo (fid, fentryid, fseq, fguaranteeid, fguarantsuccess, fguarantcreditamount, fbillamount, fisunguarantee, funguaranteeid) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?);";
                        List<Object[]> insertParamsList = new ArrayList<>(16);
                        for (Row row : guaranteeInfo) {
                            // 单据状态为 C 时标记为担保成功
                            String billStatus = guaranteeMap.get(row.getLong("fid"));
                            // Status "C" gives flag "1"; any other status gives "0", and a missing
                            // status does too, since "C".equals(null) is false.
                            String billStatusFlag = "C".equals(billStatus) ? "1" : "0";
                            // Values follow the column order. fid takes the draft bill id,
                            // fentryid a new id, fseq 1 and fguaranteeid the guarantee bill's fid.
                            // fbillamount starts at 0 for the update below to fill, and
                            // fisunguarantee "0" with funguaranteeid 0 wait for the release step.
                            Object[] params = new Object[]{row.getLong("fdraftbillid"), DB.genLongId("t_cdm_guaranteeinfo"), 1, row.getLong("fid"), billStatusFlag, row.getBigDecimal("fcreditamount"), 0, "0", 0};
                            insertParamsList.add(params);
                        }
                        if (!insertParamsList.isEmpty()){
                            // 新增担保明细信息
                            DB.executeBatch(DBRouteConst.TMC, insertSql, insertParamsList);
                        }
                        // 将担保明细中为 0 的票据金额修正为票据金额
                        String updateBillAmt = "update t_cdm_guaranteeinfo a set fbillamount = ISNULL((select famount from t_cdm_draftbill b where a.fid = b.fid),0) where fbillamount = 0;";
                        // This covers every guaranteeinfo row whose fbillamount is 0, not only
                        // rows just inserted; a row whose fid has no draft bill stays at 0.
                        DB.execute(DBRouteConst.TMC, updateBillAmt);
                    }
                }

                // 查询出unguarantee的数据
                String queryUnGuaranteeData = "select fid,fbillstatus from t_cdm_guarantee_discount where fbiztype = 'unguarantee' and fid in (%s);";
                // Runs even when no guarantee bill was found, because it sits outside the
                // guarantee block.
                DataSet queryUnGuaranteeDataDs = track(dataSets, DB.queryDataSet("queryDraftEntry", DBRouteConst.TMC, String.format(queryUnGuaranteeData, ids)));
                Map<Long, String> unGuaranteeMap = new HashMap<>(16);
                if (!queryUnGuaranteeDataDs.isEmpty()) {
                    for (Row row : queryUnGuaranteeDataDs) {
                        unGuaranteeMap.put(row.getLong("fid"), row.getString("fbillstatus"));
                    }
                }
                if (!unGuaranteeMap.isEmpty()) {
                    // Filters draftEntry itself rather than a copy, since nothing reads it
                    // afterwards.
                    DataSet unGuaranteeInfo = track(dataSets, draftEntry.filter(String.format("fid in (%s)", TmcBusinessBaseHelper.idListToString(new ArrayList<>(unGuaranteeMap.keySet())))));
                    if (!unGuaranteeInfo.isEmpty()) {
                        String updateSql = "update t_cdm_guaranteeinfo set fisunguarantee = ?, funguaranteeid = ? where fguaranteeid = ? and fid = ?;";
                        List<Object[]> updateParamsList = new ArrayList<>(16);
                        for (Row row : unGuaranteeInfo) {
                            // 单据状态为 C 时标记为已解除担保
                            String billStatus = unGuaranteeMap.get(row.getLong("fid"));
                            String billStatusFlag = "C".equals(billStatus) ? "1" : "0";
                            // Worked case: unguarantee bill 200 with an entry for draft 10 and
                            // fguaranteeid 100 updates the row with fguaranteeid 100 and fid 10.
                            // That row gets funguaranteeid 200, and fisunguarantee "1" when bill
                            // 200 has status C.
                            Object[] params = new Object[]{billStatusFlag, row.getLong("fid"), row.getLong("fguaranteeid"), row.getLong("fdraftbillid")};
                            updateParamsList.add(params);
                        }
                        if (!updateParamsList.isEmpty()) {
                            DB.executeBatch(DBRouteConst.TMC, updateSql, updateParamsList);
                        }
                    }
                }

            }
            logger.info("end upgrade UpGradeGuarantinfoService：endtime" + System.currentTimeMillis());
            result.setLog("end upgrade UpGradeGuarantinfoService");
        } catch (Exception e) {
            result.setErrorInfo(e.getMessage());
            result.setSuccess(false);
            // Only the message is logged, at info level; no stack trace is kept.
            logger.info(e.getMessage());
            logger.info(result.getErrorInfo());
        } finally {
            for (int i = dataSets.size() - 1; i >= 0; i--) {
                dataSets.get(i).close();
            }
        }
        return result;
    }

    private static DataSet track(List<DataSet> dataSets, DataSet dataSet) {
        dataSets.add(dataSet);
        return dataSet;
    }
}
