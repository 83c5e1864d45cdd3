/*
 * Stand-in of the treasury framework's permission upgrade step: after the upgrade SQL it grants,
 * for each row {source form, source permission item, target form, target permission item, Long[]}
 * of the subclass, the target item to holders of the source item.
 */
package kd.tmc.fbp.service.common;

import java.util.List;

import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public abstract class AbstractAuthUpgradeService implements IUpgradeService {

    public abstract List<Object[]> getAppIdEntNumMapObjList();

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        StringBuilder info = new StringBuilder();
        try {
            List<Object[]> rows = getAppIdEntNumMapObjList();
            PermissionServiceHelper.appendPermItemAuthUpgrade(rows, info);
            result.setLog(getClass().getSimpleName() + " granted " + rows.size() + " permission rows: " + info);
        } catch (Exception e) {
            result.setSuccess(false);
            result.setErrorInfo(e.getMessage());
            result.setLog(info.toString());
        }
        return result;
    }
}
