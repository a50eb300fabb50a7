package kd.imc.remote;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bdm.common.constant.allele.AllEleInterfaceTypeEnum;
import kd.imc.bdm.common.dto.allele.AllEleVehicleResponseDTO;
import kd.imc.bdm.common.message.constant.ErrorType;

/** Stand-in for the remote tax platform: answers from its tables alle_vehicle, alle_login, alle_redconfirm. */
public class TaxPlatform {
    private static final String RED = "alle_redconfirm";

    /** Answers {"errcode", "description", "data"} for the request at its request_path. */
    public static String handle(String taxNo, String requestJson) {
        JSONObject req = JSON.parseObject(requestJson);
        String path = req.getString("request_path");
        for (AllEleInterfaceTypeEnum type : AllEleInterfaceTypeEnum.values()) {
            if (type.getRequestPath().equals(path)) {
                switch (type) {
                    case ELE_PAPER_MOTORVEHICLE_INFO_QUERY:
                        return vehicle(req.getString("chassisNo"));
                    case ALLE_LOGIN_CHECK:
                        DynamicObject login = QueryServiceHelper.queryOne("alle_login", "loggedin", new QFilter("taxno", "=",
                                req.getString("taxNo")).and("account", "=", req.getString("account")).toArray());
                        return login != null && login.getBoolean("loggedin") ? answer(null, null) : answer("账号未登录", null);
                    case RED_CONFIRM_UPLOAD:
                        return upload(req.getJSONObject("bill"));
                    case RED_CONFIRM_REVOKE:
                        return revoke(req.getString("number"));
                    default:
                        return query(req);
                }
            }
        }
        return answer("未知接口" + path, null);
    }

    private static String vehicle(String chassisNo) {
        DynamicObject row = QueryServiceHelper.queryOne("alle_vehicle", "", new QFilter("chassisNo", "=", chassisNo).toArray());
        if (row == null) {
            return answer("未查到车架号" + chassisNo + "的车辆", null);
        }
        return answer(null, fields(row, Arrays.stream(AllEleVehicleResponseDTO.class.getFields()).map(Field::getName).toArray(String[]::new)));
    }

    /** Registers a new bill; a known bill answers as held. */
    private static String upload(JSONObject bill) {
        if (bill == null) {
            return answer("缺少红字确认单", null);
        }
        DynamicObject row = BusinessDataServiceHelper.loadSingle(RED, "", new QFilter("orderno", "=", bill.getString("orderno"))
                .and("salertaxno", "=", bill.getString("salertaxno")).toArray());
        if (row == null) {
            row = BusinessDataServiceHelper.newDynamicObject(RED);
            for (String key : bill.keySet()) {
                if (!"id".equals(key) && !(bill.get(key) instanceof JSON)) {
                    row.set(key, bill.get(key));
                }
            }
            row.set("number", new SimpleDateFormat("yyyyMMddHHmmss").format(new Date())
                    + String.format("%06d", ThreadLocalRandom.current().nextInt(1000000)));
            row.set("govuuid", UUID.randomUUID().toString().replace("-", ""));
            row.set("confirmstatus", "1".equals(bill.getString("enteridentity")) ? "03" : "02");
            SaveServiceHelper.save(new DynamicObject[]{row});
        }
        return answer(null, fields(row, "number", "govuuid", "confirmstatus"));
    }

    /** 02, 03 or 04 become 07 (void). */
    private static String revoke(String number) {
        DynamicObject row = BusinessDataServiceHelper.loadSingle(RED, "", new QFilter("number", "=", number).toArray());
        if (row == null) {
            return answer("红字确认单" + number + "不存在", null);
        }
        String status = row.getString("confirmstatus");
        if (!Arrays.asList("02", "03", "04").contains(status)) {
            return answer("红字确认单状态" + status + "不可撤销", null);
        }
        row.set("confirmstatus", "07");
        SaveServiceHelper.save(new DynamicObject[]{row});
        return answer(null, fields(row, "number", "confirmstatus"));
    }

    /** Bills by seller tax number and number, paged (pageNumber from 1). */
    private static String query(JSONObject req) {
        List<QFilter> filters = new ArrayList<>();
        if (StringUtils.isNotBlank(req.getString("xsfnsrsbh"))) {
            filters.add(new QFilter("salertaxno", "=", req.getString("xsfnsrsbh")));
        }
        if (StringUtils.isNotBlank(req.getString("hzfpxxqrdbh"))) {
            filters.add(new QFilter("number", "=", req.getString("hzfpxxqrdbh")));
        }
        DynamicObject[] rows = BusinessDataServiceHelper.load(RED, "", filters.toArray(new QFilter[0]), "id", -1);
        int size = req.getIntValue("pageSize");
        int from = Math.max(req.getIntValue("pageNumber") - 1, 0) * size;
        JSONArray list = new JSONArray();
        for (int i = from; i < rows.length && (size <= 0 || i < from + size); i++) {
            Date issued = rows[i].getDate("redissuetime");
            JSONObject item = new JSONObject(true);
            item.put("hzfpxxqrdbh", rows[i].getString("number"));
            item.put("hzfphm", rows[i].getString("redinvoiceno"));
            item.put("hzkprq", issued == null ? null : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(issued));
            list.add(item);
        }
        JSONObject data = new JSONObject(true);
        data.put("list", list);
        data.put("total", rows.length);
        return answer(null, data);
    }

    private static JSONObject fields(DynamicObject row, String... names) {
        JSONObject data = new JSONObject(true);
        for (String name : names) {
            data.put(name, row.get(name));
        }
        return data;
    }

    /** SUCCESS with data when failReason is null, else FAIL with it as description. */
    private static String answer(String failReason, Object data) {
        JSONObject json = new JSONObject(true);
        json.put("errcode", (failReason == null ? ErrorType.SUCCESS : ErrorType.FAIL).getCode());
        json.put("description", failReason == null ? "" : failReason);
        json.put("data", data);
        return json.toJSONString();
    }
}
