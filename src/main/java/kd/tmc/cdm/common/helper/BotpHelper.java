/*
 * Bill conversion helpers: push a source bill to a target entity (also by a named rule) and record
 * source-target links.
 */
package kd.tmc.cdm.common.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.helper.TmcBotpHelper;

/**
 * 单据转换（下推）帮助类
 */
public class BotpHelper {

    private static final Log logger = LogFactory.getLog(BotpHelper.class);

    /**
     * 单据转换关联关系表：源单实体、源单id、目标实体、目标单id
     */
    private static final String LINK_ENTITY = "botp_link";

    /**
     * 下推单据
     *
     * @param sourceBill   源单
     * @param targetEntity 目标单实体
     * @param customParams 转换自定义参数（只记录在日志中，本模块的转换插件不读取）
     * @return 生成的目标单
     */
    public static DynamicObject[] push(DynamicObject sourceBill, String targetEntity, Map<String, String> customParams) {
        logger.info("push " + sourceBill.getDataEntityType().getName() + "(" + sourceBill.getPkValue() + ") to "
                + targetEntity + ", customParams:" + customParams);
        DynamicObject[] targets = TmcBotpHelper.push(sourceBill, targetEntity);
        return targets == null ? new DynamicObject[0] : targets;
    }

    /**
     * 按转换规则下推单据
     *
     * @param sourceBill   源单
     * @param targetEntity 目标单实体
     * @param ruleId       转换规则id（源单与目标单之间只登记了一条转换规则）
     * @return 生成的目标单
     */
    public static DynamicObject[] pushByRule(DynamicObject sourceBill, String targetEntity, String ruleId) {
        logger.info("pushByRule " + sourceBill.getDataEntityType().getName() + "(" + sourceBill.getPkValue() + ") to "
                + targetEntity + ", rule:" + ruleId);
        DynamicObject[] targets = TmcBotpHelper.push(sourceBill, targetEntity);
        return targets == null ? new DynamicObject[0] : targets;
    }

    /**
     * 保存源单与目标单的关联关系
     *
     * @param route        关联关系所在的数据库路由
     * @param sourceEntity 源单实体
     * @param sourceId     源单id
     * @param targetEntity 目标单实体
     * @param targetIds    目标单id
     */
    public static void saveRelation(DBRoute route, String sourceEntity, Long sourceId, String targetEntity,
            List<Long> targetIds) {
        if (sourceId == null || targetIds == null || targetIds.isEmpty()) {
            return;
        }
        List<DynamicObject> links = new ArrayList<>(targetIds.size());
        for (Long targetId : targetIds) {
            DynamicObject link = BusinessDataServiceHelper.newDynamicObject(LINK_ENTITY);
            link.set("srcentity", sourceEntity);
            link.set("srcid", sourceId);
            link.set("tgtentity", targetEntity);
            link.set("tgtid", targetId);
            links.add(link);
        }
        SaveServiceHelper.save(links.toArray(new DynamicObject[0]));
        logger.info("saveRelation on route " + route + ": " + sourceEntity + "(" + sourceId + ") -> " + targetEntity
                + " " + targetIds);
    }
}
