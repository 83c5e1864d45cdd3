/*
 * Fills the guarantor text column of t_cdm_guarantee_discount with the name of the referenced base
 * record during an upgrade. Rows with a nonzero fguarantorid are read, and their ids are grouped
 * by fguaranteetype, which the code then uses as the entity name to query. Each id found in that
 * entity becomes one batched update keyed by type and id. Any exception is caught and returned as
 * a failed UpgradeResult instead of propagating.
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
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.constant.DBRouteConst;

/**
 * @describe 填充担保记录中的「担保人」字段
 */
public class UpGuarantorTextService implements IUpgradeService {

    private static final Log logger = LogFactory.getLog(UpGuarantorTextService.class);

    /**
     * Runs before the upgrade SQL and does not read its parameters; the result starts at level
     * warning and is marked unsuccessful only in the catch block.
     */
    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        result.setEl("warning");
        result.setLog("kd.tmc.cdm.business.upgrade.UpGuarantorTextService");
        result.setLog("start upgrade UpGuarantorTextService");
        try {
            logger.info("start upgrade UpGuarantorTextService：starttime"+System.currentTimeMillis());

            // Zero ids are excluded, so rows without a guarantor are never queried or updated.
            String queryDiscount = "select fid,fguaranteetype,fguarantorid from t_cdm_guarantee_discount where fguarantorid != 0;";
            try (DataSet discount = DB.queryDataSet("queryDraftEntry", DBRouteConst.TMC, queryDiscount)) {
            if (!discount.isEmpty()){
                DataSet[] splitByGroup = discount.splitByGroup(new String[]{"fguaranteetype"});
                Map<String,Set<Long>> baseMap = new HashMap<>(16);
                for (DataSet rows:splitByGroup){
                    for (Row row:rows){
                        // getOrDefault does not store the new set, so the put below is what keeps
                        // it; for example, rows (X,5), (X,5), (Y,7) end as {X:[5], Y:[7]}.
                        Set<Long> orDefault = baseMap.getOrDefault(row.getString("fguaranteetype"),new HashSet<>(16));
                        orDefault.add(row.getLong("fguarantorid"));
                        baseMap.put(row.getString("fguaranteetype"),orDefault);
                    }
                    rows.close();
                }

                List<Object[]> updateParamsList = new ArrayList<>(16);
                String updateSql = "update t_cdm_guarantee_discount set fguarantortext = ? where fguaranteetype = ? and fguarantorid = ?;";
                for (Map.Entry<String, Set<Long>> entry:baseMap.entrySet()){
                    String key = entry.getKey();
                    Set<Long> value = entry.getValue();
                    QFilter filter = new QFilter("id", "in", value);
                    // Runs one query per guarantee type; ids missing from that entity return no
                    // row, so their discount rows keep their current text.
                    DynamicObjectCollection baseBills = QueryServiceHelper.query(key, "id,name", filter.toArray());
                    for (DynamicObject baseBill:baseBills) {
                        // Parameter order matches the placeholders: name, type, id. Because the
                        // update matches on type and id, every row that shares a guarantor gets
                        // its name from this single entry.
                        Object[] params = new Object[]{baseBill.get("name"), key,baseBill.get("id")};
                        updateParamsList.add(params);
                    }
                }
                // Skips the batch call when no base record was found for any type.
                if (!updateParamsList.isEmpty()){
                    DB.executeBatch(DBRouteConst.TMC,updateSql,updateParamsList);
                }
            }
            }

            logger.info("end upgrade UpGuarantorTextService：endtime"+System.currentTimeMillis());
            result.setLog("end upgrade UpGuarantorTextService");
        } catch (Exception e) {
            result.setErrorInfo(e.getMessage());
            result.setSuccess(false);
            logger.info(e.getMessage());
            logger.info(result.getErrorInfo());
        }

        return result;
    }

}
