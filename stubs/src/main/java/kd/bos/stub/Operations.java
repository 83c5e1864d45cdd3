/*
 * Stand-in plumbing: runs an operation by (entity, operation key) the way the platform does. The
 * records are loaded from the store (or taken as given), each registered validator runs on the
 * records still valid, then the registered services run their steps, with the built-in behaviour of
 * the operation type (save numbers and stores, submit sets billstatus B, audit C, unaudit A, delete removes;
 * push converts them to the registered target entity, saving the targets through the target's
 * registered save operation; any other type changes nothing; a save gives new records their ids
 * first). The run joins the running transaction (or is one): when a step throws, handlerException
 * is called, the store goes back to how it was before this operation and the exception goes on to
 * the caller, whose transaction decides about the rest.
 */
package kd.bos.stub;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.helper.CodeRuleHelper;

public class Operations {

    public static OperationResult execute(String key, String entity, Object[] ids, OperateOption option) {
        return run(key, entity, ids, null, option);
    }

    public static OperationResult execute(String key, String entity, DynamicObject[] dataEntities, OperateOption option) {
        return run(key, entity, null, dataEntities, option);
    }

    private static OperationResult run(String key, String entity, Object[] ids, DynamicObject[] given, OperateOption option) {
        OperateOption opt = option == null ? OperateOption.create() : option;
        JSONObject op = Registration.operation(entity, key);
        String type = op != null && op.getString("type") != null ? op.getString("type") : key;
        OperationResult result = new OperationResult();
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entity);

        List<DynamicObject> objects = new ArrayList<>();
        if (given != null) {
            objects.addAll(Arrays.asList(given));
        } else if (ids != null && ids.length > 0) {
            DynamicObject[] loaded = BusinessDataServiceHelper.load(ids, entityType);
            Set<String> found = Arrays.stream(loaded).map(o -> String.valueOf(o.getPkValue())).collect(Collectors.toSet());
            for (Object id : ids) {
                if (!found.contains(String.valueOf(id))) {
                    result.addErrorInfo(error(id, entity, "The record " + id + " of " + entity + " does not exist."));
                }
            }
            objects.addAll(Arrays.asList(loaded));
        }
        if ("save".equals(type)) {
            // new records get their ids before the validators and services run, as on the platform
            for (DynamicObject o : objects) {
                if (DynamicObject.toLong(o.getPkValue()) == 0L) {
                    o.set("id", MemStore.newId());
                }
            }
        }
        DynamicObject[] dataEntities = objects.toArray(new DynamicObject[0]);
        HostLog.add("operation " + entity + " " + key + " " + pks(dataEntities));

        List<String> lockIds = new ArrayList<>();
        List<AbstractTmcBizOppValidator> validators = new ArrayList<>();
        for (String spec : Registration.strings(op, "validators")) {
            validators.add((AbstractTmcBizOppValidator) Registration.create(spec, lockIds));
        }
        List<AbstractTmcBizOppService> services = new ArrayList<>();
        for (String spec : Registration.strings(op, "services")) {
            services.add((AbstractTmcBizOppService) Registration.create(spec, lockIds));
        }

        TXHandle tx = TX.required();
        // the store as it was before this run: a transaction the run starts holds it already
        Object snapshot = tx.stubSnapshot() != null ? tx.stubSnapshot() : MemStore.snapshot();
        try {
            List<ExtendedDataEntity> valid = new ArrayList<>();
            for (DynamicObject o : objects) {
                valid.add(new ExtendedDataEntity(o));
            }
            for (AbstractTmcBizOppValidator validator : validators) {
                if (valid.isEmpty()) {
                    break;
                }
                ExtendedDataEntity[] current = valid.toArray(new ExtendedDataEntity[0]);
                validator.initialize(entity, key, opt, current);
                validator.validate(current);
                if (!validator.getValidateResult().getAllErrorInfo().isEmpty()) {
                    result.getValidateResult().getValidateErrors().add(validator.getValidateResult());
                }
                valid.removeIf(validator::isFailed);
            }
            dataEntities = valid.stream().map(ExtendedDataEntity::getDataEntity).toArray(DynamicObject[]::new);
            if (dataEntities.length > 0) {
                for (AbstractTmcBizOppService service : services) {
                    service.initialize(opt, result);
                    service.beforeProcess(valid);
                }
                for (AbstractTmcBizOppService service : services) {
                    service.process(dataEntities);
                }
                for (AbstractTmcBizOppService service : services) {
                    service.beforeCommit(dataEntities);
                }
                builtIn(type, key, op, entity, entityType, dataEntities, opt, result);
                result.setSuccessPkIds(pks(dataEntities));
                for (AbstractTmcBizOppService service : services) {
                    service.afterProcess(dataEntities);
                }
                for (AbstractTmcBizOppService service : services) {
                    service.onReturnOperation(result);
                }
            }
        } catch (RuntimeException | Error e) {
            for (AbstractTmcBizOppService service : services) {
                try {
                    service.handlerException(dataEntities);
                } catch (RuntimeException ignored) {
                    // the first failure is the one reported
                }
            }
            MemStore.restore(snapshot);
            HostLog.add("operation " + entity + " " + key + " failed: " + e.getMessage());
            throw e;
        } finally {
            tx.close();
        }
        if (result.getValidateResult().getErrorCount() > 0 || !result.getAllErrorInfo().isEmpty()) {
            result.setSuccess(false);
        }
        return result;
    }

    private static void builtIn(String type, String key, JSONObject op, String entity, MainEntityType entityType,
            DynamicObject[] dataEntities, OperateOption option, OperationResult result) {
        switch (type) {
            case "push":
                Botp.push(entity, op.getString("target"), dataEntities, option, key, result);
                break;
            case "save":
                number(dataEntities);
                SaveServiceHelper.save(dataEntities);
                break;
            case "submit":
                setStatus(dataEntities, "B");
                break;
            case "audit":
                setStatus(dataEntities, "C");
                break;
            case "unaudit":
                setStatus(dataEntities, "A");
                break;
            case "delete":
                DeleteServiceHelper.delete(entityType, pks(dataEntities).toArray());
                break;
            default:
                break;
        }
    }

    private static void setStatus(DynamicObject[] dataEntities, String status) {
        for (DynamicObject o : dataEntities) {
            o.set("billstatus", status);
        }
        SaveServiceHelper.save(dataEntities);
    }

    /** Like the platform's save, gives a bill saved without a bill number one from the code rule. */
    static void number(DynamicObject[] bills) {
        for (DynamicObject bill : bills) {
            if (StringUtils.isBlank(bill.getString("billno"))) {
                bill.set("billno", CodeRuleHelper.generateNumber(bill.getDataEntityType().getName(), bill, null, null));
            }
        }
    }

    /** The ids of the objects, in their order. */
    static List<Object> pks(DynamicObject[] objects) {
        List<Object> pks = new ArrayList<>();
        for (DynamicObject o : objects) {
            pks.add(o.getPkValue());
        }
        return pks;
    }

    /** An error of the operation about one record. */
    public static OperateErrorInfo error(Object pk, String entity, String message) {
        OperateErrorInfo info = new OperateErrorInfo("", ErrorLevel.Error, pk, entity);
        info.setMessage(message);
        return info;
    }
}
