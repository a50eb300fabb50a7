package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;

/**
 * Stand-in for the platform's operation service: runs "save"; any other operation is refused.
 */
public class OperationServiceHelper {

    public static OperationResult executeOperate(String operation, String entity, DynamicObject[] objects, Object option) {
        OperationResult result = new OperationResult();
        if ("save".equals(operation)) {
            SaveServiceHelper.save(objects);
        } else {
            result.getErrors().add("不支持的操作" + operation + "(" + entity + ")");
        }
        return result;
    }
}
