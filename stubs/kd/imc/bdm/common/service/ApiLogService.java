package kd.imc.bdm.common.service;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Stand-in for module kd.imc.bdm: API call log (table bdm_api_log). */
public class ApiLogService {
    private final DynamicObject log = BusinessDataServiceHelper.newDynamicObject("bdm_api_log");

    public ApiLogService(String interfaceCode, String type, String request) {
        log.set("interfacecode", interfaceCode);
        log.set("type", type);
        log.set("request", request);
    }

    public void saveLog(String response) {
        log.set("response", response);
        log.set("createtime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{log});
    }
}
