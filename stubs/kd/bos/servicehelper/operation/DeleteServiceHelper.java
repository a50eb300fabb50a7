package kd.bos.servicehelper.operation;

import kd.bos.host.DataStore;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the platform's delete service.
 */
public class DeleteServiceHelper {

    public static void delete(String entity, QFilter[] filters) {
        DataStore.delete(entity, row -> {
            for (QFilter filter : filters) {
                if (!filter.test(row)) {
                    return false;
                }
            }
            return true;
        });
    }
}
