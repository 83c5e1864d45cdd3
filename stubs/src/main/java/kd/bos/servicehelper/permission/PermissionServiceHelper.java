/*
 * Stand-in of the host platform's permission service. A permission-item upgrade grants a
 * target item on a target form to the holders of a source item on a source form; the
 * stand-in keeps each grant as a record of perm_upgradegrant in the store (srcform,
 * srcpermitem, form, permitem, entryids), writes it to the host log and appends it to
 * the progress text. Empty rows are skipped.
 */
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.HostLog;

public class PermissionServiceHelper {

    static final String GRANT_ENTITY = "perm_upgradegrant";

    public static void appendPermItemAuthUpgrade(List<Object[]> oldEntPerItem2NewMapList, StringBuilder upgradeProcessInfo) {
        List<DynamicObject> grants = new ArrayList<>();
        for (Object[] row : oldEntPerItem2NewMapList) {
            if (row == null || row.length < 4) {
                continue;
            }
            String entryIds = row.length > 4 && row[4] instanceof Object[] ? Arrays.toString((Object[]) row[4]) : "[]";
            DynamicObject grant = BusinessDataServiceHelper.newDynamicObject(GRANT_ENTITY);
            grant.set("srcform", row[0]);
            grant.set("srcpermitem", row[1]);
            grant.set("form", row[2]);
            grant.set("permitem", row[3]);
            grant.set("entryids", entryIds);
            grants.add(grant);
            String text = "grant " + row[2] + "/" + row[3] + " to holders of " + row[0] + "/" + row[1] + " entries " + entryIds;
            HostLog.add("permission upgrade: " + text);
            upgradeProcessInfo.append(text).append(';');
        }
        if (!grants.isEmpty()) {
            SaveServiceHelper.save(grants.toArray(new DynamicObject[0]));
        }
    }
}
