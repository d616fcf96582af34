// Stand-in for the host platform: runs an operation (opKey on an entity) through the operation plug-ins
// bound to it (op.<entity>.<opKey>), in the host's order, with the operation's own effect in the middle:
// save stores; submit, audit and unaudit set billstatus (status where there is none) to B, C and A and
// store; delete removes; any other key has no effect of its own. As the host does, a save refuses an
// object whose number another stored object of its entity has, and a delete an object that another
// stored object refers to.
package kdhost;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;

/**
 * Validators run before any transaction event, and each one sees only objects that no earlier
 * Error stopped. Their messages, plus the store's number and reference refusals, go into one
 * result. Only the objects still open reach the plug-in transaction events and the effect. The
 * result is marked failed when any object was stopped, even if others succeeded.
 */
public final class Operations {
    private Operations() {
    }

    public static OperationResult execute(String opKey, String entity, Object[] pks, OperateOption option) {
        List<DynamicObject> objects = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject o = Store.load(entity, pk);
            if (o != null) {
                objects.add(o);
            }
        }
        return execute(opKey, entity, objects.toArray(new DynamicObject[0]), option);
    }

    public static OperationResult execute(String opKey, String entity, DynamicObject[] objects, OperateOption option) {
        List<AbstractOperationServicePlugIn> plugins = Settings.plugins("op." + entity + "." + opKey);
        PreparePropertysEventArgs prepare = new PreparePropertysEventArgs();
        // The field keys that plug-ins add here are never read; every object is passed on whole,
        // as loaded from the store.
        plugins.forEach(p -> p.onPreparePropertys(prepare));
        AddValidatorsEventArgs validators = new AddValidatorsEventArgs();
        plugins.forEach(p -> p.onAddValidators(validators));

        OperationResult result = new OperationResult();
        Set<DynamicObject> stopped = new LinkedHashSet<>();
        for (AbstractValidator v : validators.getValidators()) {
            List<ExtendedDataEntity> open = new ArrayList<>();
            for (DynamicObject o : objects) {
                if (!stopped.contains(o)) {
                    open.add(new ExtendedDataEntity(o));
                }
            }
            v.setDataEntities(open.toArray(new ExtendedDataEntity[0]));
            v.validate();
            for (Object[] m : v.getMessages()) {
                OperateErrorInfo info = (OperateErrorInfo) m[1];
                result.getAllErrorOrValidateInfo().add(info);
                if ("Error".equals(info.getLevel())) {
                    stopped.add(((ExtendedDataEntity) m[0]).getDataEntity());
                }
            }
        }
        for (DynamicObject o : objects) {
            String refused = "save".equals(opKey) ? Store.numberTaken(entity, o) : "delete".equals(opKey) ? Store.referrer(entity, o.getPkValue()) : null;
            if (refused != null && stopped.add(o)) {
                result.getAllErrorOrValidateInfo().add(new OperateErrorInfo("Error", o.getPkValue(), refused));
            }
        }
        DynamicObject[] go = java.util.Arrays.stream(objects).filter(o -> !stopped.contains(o)).toArray(DynamicObject[]::new);
        if (go.length > 0) {
            plugins.forEach(p -> p.beforeExecuteOperationTransaction(new BeforeOperationArgs()));
            plugins.forEach(p -> p.beginOperationTransaction(new BeginOperationTransactionArgs(opKey, go)));
            // No transaction surrounds these calls here, so if a plug-in or the effect throws,
            // whatever was already stored or deleted stays.
            effect(opKey, entity, go);
            plugins.forEach(p -> p.endOperationTransaction(new EndOperationTransactionArgs(opKey, go)));
            plugins.forEach(p -> p.afterExecuteOperationTransaction(new AfterOperationArgs(opKey, go)));
        }
        for (DynamicObject o : go) {
            result.getSuccessPkIds().add(o.getPkValue());
        }
        result.setSuccess(stopped.isEmpty());
        if (!stopped.isEmpty()) {
            result.setMessage(result.getAllErrorInfo().stream().map(OperateErrorInfo::getMessage).collect(Collectors.joining("; ")));
        }
        return result;
    }

    private static void effect(String opKey, String entity, DynamicObject[] objects) {
        String status = "submit".equals(opKey) ? "B" : "audit".equals(opKey) ? "C" : "unaudit".equals(opKey) ? "A" : null;
        if (status != null) {
            for (DynamicObject o : objects) {
                o.set(o.getValues().containsKey("billstatus") ? "billstatus" : "status", status);
            }
        }
        if (status != null || "save".equals(opKey)) {
            Store.save(objects);
        } else if ("delete".equals(opKey)) {
            for (DynamicObject o : objects) {
                Store.delete(entity, o.getPkValue());
            }
        }
    }
}
