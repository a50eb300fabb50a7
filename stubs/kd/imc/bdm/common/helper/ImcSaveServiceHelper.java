package kd.imc.bdm.common.helper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Stand-in for module kd.imc.bdm: saving through the platform. */
public class ImcSaveServiceHelper {

    public static void save(DynamicObject object) {
        save(new DynamicObject[]{object});
    }

    public static void save(DynamicObject[] objects) {
        SaveServiceHelper.save(objects);
    }

    public static void save(List<DynamicObject> objects) {
        save(objects.toArray(new DynamicObject[0]));
    }

    public static void update(DynamicObject[] objects) {
        SaveServiceHelper.update(objects);
    }
}
