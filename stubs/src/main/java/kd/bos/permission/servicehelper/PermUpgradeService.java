/* Stand-in of the host platform's base class of permission upgrade steps. */
package kd.bos.permission.servicehelper;

public class PermUpgradeService {
}
