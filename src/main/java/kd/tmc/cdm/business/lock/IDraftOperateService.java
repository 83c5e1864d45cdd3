/*
 * Completes (confirm), reverses (cancel) and splits draft trades; implemented by
 * DraftOperateService.
 */
package kd.tmc.cdm.business.lock;

import java.util.List;

public interface IDraftOperateService {

    static IDraftOperateService getInstance() {
        return new DraftOperateService();
    }

    List<DraftOperateResultInfo> confirm(DraftOperateInfo info);

    List<DraftOperateResultInfo> cancel(DraftOperateInfo info);

    List<DraftOperateResultInfo> split(DraftOperateInfo info);
}
