/*
 * Locks and releases draft amounts for business bills. lock handles every request of a batch
 * (plain locks, and releases or follow-ups named by an operate type); transfer takes over the
 * occupation a source bill holds for the bill built from it.
 */
package kd.tmc.cdm.business.lock;

import java.util.List;

import kd.tmc.cdm.business.service.DraftLockInfo;
import kd.tmc.cdm.business.service.LockResult;

public interface IDraftLockService {

    List<LockResult> lock(List<DraftLockInfo> draftLockInfos, boolean strictMode);

    List<LockResult> transfer(List<DraftLockInfo> draftLockInfos, boolean strictMode);
}
