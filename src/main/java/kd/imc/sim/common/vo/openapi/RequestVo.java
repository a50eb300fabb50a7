/*
 * Carries an OpenAPI request as OpenApiService.processer receives it: a request id, the interface
 * code, the calling business system code, and the business payload as a single string.
 */
package kd.imc.sim.common.vo.openapi;

// OpenAPI 请求参数
public class RequestVo {

    private String requestId;
    private String interfaceCode;
    private String businessSystemCode;
    // 业务数据（加密或编码后）
    private String data;

    public String getRequestId() { return requestId; }
    public void setRequestId(String requestId) { this.requestId = requestId; }
    public String getInterfaceCode() { return interfaceCode; }
    public void setInterfaceCode(String interfaceCode) { this.interfaceCode = interfaceCode; }
    public String getBusinessSystemCode() { return businessSystemCode; }
    public void setBusinessSystemCode(String businessSystemCode) { this.businessSystemCode = businessSystemCode; }
    public String getData() { return data; }
    public void setData(String data) { this.data = data; }
}
