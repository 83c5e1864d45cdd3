/*
 * Answers whether note return is enabled by passing the bean to
 * ReturnNoteSetHelper.isReturnNoteCommon with true.
 */
package kd.tmc.cdm.business.service;

import kd.sdk.tmc.cdm.util.ReturnNoteBean;
import kd.tmc.cdm.common.helper.ReturnNoteSetHelper;

/**
 * 返票设置服务
 */
public class ReturnNoteSetService {

    /**
     * 是否开启返票
     */
    public boolean isReturnNote(ReturnNoteBean returnNoteBean) {
        return ReturnNoteSetHelper.isReturnNoteCommon(returnNoteBean, true);
    }
}
