package kd.imc.bdm.common.helper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.imc.bdm.common.dto.allele.AllEleResponseDTO;
import kd.imc.remote.TaxPlatform;

/** Stand-in for module kd.imc.bdm: calls to the tax platform. */
public class AllEleServiceHelper {

    /** Sends the request (JSON with its request_path) and parses the answer, data as clazz. */
    public static <T> AllEleResponseDTO<T> doPost(String taxNo, Object request, Class<T> clazz) {
        JSONObject answer = JSON.parseObject(TaxPlatform.handle(taxNo, JSON.toJSONString(request)));
        AllEleResponseDTO<T> response = new AllEleResponseDTO<>();
        response.setErrcode(answer.getString("errcode"));
        response.setDescription(answer.getString("description"));
        response.setData(answer.getObject("data", clazz));
        return response;
    }
}
