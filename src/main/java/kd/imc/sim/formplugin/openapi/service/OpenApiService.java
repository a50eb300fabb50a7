/*
 * The contract each OpenAPI implementation class fulfils: take a RequestVo and return an
 * ApiResult.
 */
package kd.imc.sim.formplugin.openapi.service;

import kd.bos.entity.api.ApiResult;
import kd.imc.sim.common.vo.openapi.RequestVo;

// OpenAPI 业务处理接口
public interface OpenApiService {

    ApiResult processer(RequestVo requestVo);
}
