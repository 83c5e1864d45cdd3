/*
 * Decides which bank-enterprise service executor callers get. A mock executor is returned only
 * when the current environment counts as a test environment; otherwise the real EBServiceExecutor
 * is returned. The test is computed on every call from two things: whether the table
 * t_cdm_bank_mock exists on the TMC database route, and whether the tenant and account of the
 * current request match one of a fixed set of pairs.
 */
package kd.tmc.cdm.business.ebservice;

import java.util.HashSet;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.cdm.business.ebservice.mock.EBServiceMockExecutor;
import kd.tmc.fbp.common.constant.DBRouteConst;
import kd.tmc.fbp.service.ebservice.service.IEBServiceExecutor;
import kd.tmc.fbp.service.ebservice.service.executor.EBServiceExecutor;

/**
 * path kd.tmc.cdm.business.ebservice
 */
public class EBServiceExecutorFactory {

    private static Log logger = LogFactory.getLog(EBServiceExecutorFactory.class);

    /**
     * Builds a new executor on every call, and the choice is made again each time from the current
     * request context.
     */
    public static IEBServiceExecutor getEBServiceExecutor() {

        if (isTestEvn()) {
            return new EBServiceMockExecutor();
        }
        return new EBServiceExecutor();
    }

    /**
     * 判断是否为测试环境
     *
     * @return 当前环境是否为测试环境
     */
    private static boolean isTestEvn() {
        /*  测试环境增加一张数据库表，保存当前银企使用的接口信息  */
        boolean existInterfaceInfo = DB.exitsTable(DBRouteConst.TMC, "t_cdm_bank_mock");

        // Tenant and account both come from the current RequestContext, so the same code gives
        // different answers for different requests.
        String tenantId = RequestContext.get().getTenantId();

        String accountId = RequestContext.get().getAccountId();
        /* 本地开发环境 */
        boolean isLocalEvn = "tenant_devfi_dev".equals(tenantId) && "1150100171577623552".equals(accountId);
        /*  sit测试环境 */
        boolean isSitEvn = "tenant_feature_sit_fi_test".equals(tenantId) && "1362153893307351040".equals(accountId);
        /*  patch环境 */
        boolean isPatchEvn = "patchfi".equals(tenantId) && "1001444809426077696".equals(accountId);
        /*  基线A */
        boolean isBaseLineEvn = "baseline_a".equals(tenantId) && "1173910536060928000".equals(accountId);
        /*  开发环境  */
        boolean isDevEvn = "tenant_devfi_test".equals(tenantId) && "1163775238144526336".equals(accountId);
        /*  Mysql-patch-冒烟  */
        boolean isPatchMysqlSmokeEvn = "tenant_patchfi_smoke".equals(tenantId) && "201912162149311205".equals(accountId);
        /*  PG-patch-冒烟  */
        boolean isPatchPGSmokeEvn = "tenant_patchfi_smoke".equals(tenantId) && "1480562499366423552".equals(accountId);
        boolean isGuoMaoEvn = "pri-pkg-xmgm".equals(tenantId) && "1523889991590084608".equals(accountId);
        boolean isGuoMaoEvn2 = "cosmic-xmgm".equals(tenantId) && "679008189806542848".equals(accountId);
        /*  EME测试环境  */
        boolean isEmeEvn = "eme_grayscole".equals(tenantId) && "1125344893896491008".equals(accountId);
        /*  EME现场环境  */
        boolean isEmeProductEvn = "eme_product".equals(tenantId) && "1125348138022862848".equals(accountId);
        /*  PATCH_V6_0_1测试环境  */
        boolean isPatchV6_0_1TestEvn = "tenant_patch_v6_0_1_test".equals(tenantId) && "1808117006654767104".equals(accountId);
        /*  基线V6_EME环境  */
        boolean isBaseLineV6EmeEvn = "tenant_baseline_v6_eme".equals(tenantId) && "1804558840478302208".equals(accountId);
        /*  基线V7_EME环境  */
        boolean isBaseLineV7EmeEvn = "tenant_baseline_v7_eme".equals(tenantId) && "2048697960153219072".equals(accountId);
        /*  基线A新环境  */
        boolean isBaseANew_LineEvn = "baseline_a".equals(tenantId) && "2010954166830104576".equals(accountId);
        boolean isBiz_autoui = "biz_autoui".equals(tenantId) && "1244753898309157888".equals(accountId);
        // Some tenants allow several account ids, so membership is checked in a set instead of by
        // a single equals.
        Set<String> setForBaseLineB = new HashSet<>(8);
        setForBaseLineB.add("1216519056631267328");
        setForBaseLineB.add("1226127092710638592");
        setForBaseLineB.add("1240577717141766144");
        boolean isBaseline_b = "baseline_b".equals(tenantId) && setForBaseLineB.contains(accountId);
        Set<String> setForBaseLineApic = new HashSet<>(8);
        setForBaseLineApic.add("1306467776260472832");
        setForBaseLineApic.add("1356507008919929856");
        setForBaseLineApic.add("1356508058351566848");
        boolean isBaseline_api = "baseline_api".equals(tenantId) && setForBaseLineApic.contains(accountId);
        // Returns true only when the table exists and at least one tenant-account pair matches; an
        // unlisted tenant, or a listed tenant with a different account, gets the real executor.
        return existInterfaceInfo && (isLocalEvn || isSitEvn || isPatchEvn || isBaseLineEvn || isDevEvn || isGuoMaoEvn || isGuoMaoEvn2 || isPatchMysqlSmokeEvn || isPatchPGSmokeEvn || isEmeEvn || isEmeProductEvn || isPatchV6_0_1TestEvn || isBaseLineV6EmeEvn || isBaseLineV7EmeEvn || isBaseANew_LineEvn || isBiz_autoui || isBaseline_b || isBaseline_api);


    }
}
