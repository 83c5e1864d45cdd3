/*
 * Reads the remaining pages of a holding query concurrently. The first page has already been read
 * by the caller, which left the query info at the next page with the total page count and the
 * number of pages the bank allows at once. The remaining pages run in batches of that size; each
 * page gets its own copy of the query info and its own service, and the results of every page are
 * added to the caller's list. The call returns when all pages have finished, and marks the query
 * fully read only when no page failed. A batch that does not finish in time ends the call at once,
 * unmarked, and its late pages add nothing to the list.
 */
package kd.tmc.cdm.business.service;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.threads.ThreadPools;
import kd.tmc.cdm.business.ebservice.EBServiceFactory;
import kd.tmc.cdm.common.bean.EleDraftBillQueryInfo;
import kd.tmc.fbp.service.ebservice.data.NoteResult;
import kd.tmc.fbp.service.ebservice.service.IEBService;
import kd.tmc.fbp.service.ebservice.service.IEBServiceExecutor;

public class MulThreadQueryHoldHelper {

    private static final Log logger = LogFactory.getLog(MulThreadQueryHoldHelper.class);

    // 单批等待时间（分钟）
    private static final long BATCH_TIMEOUT_MINUTES = 10L;

    public static void batchRunQuerySchedule(EleDraftBillQueryInfo queryInfo, IEBServiceExecutor executor,
                                             IEBService<List<NoteResult>> firstService, List<NoteResult> resultList) {
        int totalPage = queryInfo.getTotalPage();
        int concurrent = Math.max(1, queryInfo.getConcurrent());
        int startPage = Math.max(2, queryInfo.getPageNum());
        logger.info("batchRunQuerySchedule acct:" + queryInfo.getAcct() + ",pages " + startPage + "-" + totalPage
                + ",concurrent:" + concurrent + ",first service:" + (firstService == null ? null : firstService.getClass().getName()));
        List<Integer> pages = new ArrayList<>(Math.max(0, totalPage - startPage + 1));
        for (int page = startPage; page <= totalPage; page++) {
            pages.add(page);
        }
        AtomicBoolean failed = new AtomicBoolean(false);
        AtomicBoolean abandoned = new AtomicBoolean(false);
        for (int from = 0; from < pages.size(); from += concurrent) {
            List<Integer> batch = pages.subList(from, Math.min(from + concurrent, pages.size()));
            CountDownLatch latch = new CountDownLatch(batch.size());
            for (Integer page : batch) {
                EleDraftBillQueryInfo pageInfo = copyForPage(queryInfo, page);
                ThreadPools.executeOnce("cdm_queryhold_" + queryInfo.getAcct() + "_" + page, () -> {
                    try {
                        IEBService<List<NoteResult>> service = EBServiceFactory.getTicketInfoService(pageInfo);
                        List<NoteResult> pageResults = executor.execute(service);
                        if (pageResults != null) {
                            synchronized (resultList) {
                                if (!abandoned.get()) {
                                    resultList.addAll(pageResults);
                                }
                            }
                        }
                    } catch (Exception e) {
                        failed.set(true);
                        logger.error("batchRunQuerySchedule page " + page + " failed, acct:" + queryInfo.getAcct(), e);
                    } finally {
                        latch.countDown();
                    }
                });
            }
            try {
                if (!latch.await(BATCH_TIMEOUT_MINUTES, TimeUnit.MINUTES)) {
                    synchronized (resultList) {
                        abandoned.set(true);
                    }
                    logger.error("batchRunQuerySchedule timeout, acct:" + queryInfo.getAcct());
                    return;
                }
            } catch (InterruptedException e) {
                synchronized (resultList) {
                    abandoned.set(true);
                }
                Thread.currentThread().interrupt();
                logger.error("batchRunQuerySchedule interrupted, acct:" + queryInfo.getAcct());
                return;
            }
        }
        if (failed.get()) {
            logger.error("batchRunQuerySchedule incomplete, acct:" + queryInfo.getAcct());
            return;
        }
        // 全部页已读完
        queryInfo.setPageNum(totalPage + 1);
        queryInfo.setKeepFlag("1");
    }

    private static EleDraftBillQueryInfo copyForPage(EleDraftBillQueryInfo source, int page) {
        EleDraftBillQueryInfo copy = new EleDraftBillQueryInfo();
        copy.setObj(source.getObj());
        copy.setAcct(source.getAcct());
        copy.setStatus(source.getStatus());
        copy.setCurrencyNumber(source.getCurrencyNumber());
        copy.setDraftType(source.getDraftType());
        copy.setStartDate(source.getStartDate());
        copy.setEndDate(source.getEndDate());
        copy.setBizSubType(source.getBizSubType());
        copy.setQueryBatchSeq(source.getQueryBatchSeq());
        copy.setIsNewECDS(source.getIsNewECDS());
        copy.setKeepFlag(source.getKeepFlag());
        copy.setTotalPage(source.getTotalPage());
        copy.setConcurrent(source.getConcurrent());
        copy.setFromBankImport(source.getFromBankImport());
        copy.setDraftBillType(source.getDraftBillType());
        copy.setBizDate(source.getBizDate());
        copy.setOrgId(source.getOrgId());
        copy.setAccountId(source.getAccountId());
        copy.setCurrencyId(source.getCurrencyId());
        copy.setPageNum(page);
        return copy;
    }
}
