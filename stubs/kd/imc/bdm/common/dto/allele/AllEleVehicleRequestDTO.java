package kd.imc.bdm.common.dto.allele;

import com.alibaba.fastjson.annotation.JSONField;

/** Stand-in for module kd.imc.bdm: vehicle query request. */
public class AllEleVehicleRequestDTO {
    private String chassisNo;
    private String taxNo;
    private String invoiceType;
    private String account;
    @JSONField(name = "request_path")
    private String request_path;

    public String getChassisNo() { return chassisNo; }
    public void setChassisNo(String chassisNo) { this.chassisNo = chassisNo; }

    public String getTaxNo() { return taxNo; }
    public void setTaxNo(String taxNo) { this.taxNo = taxNo; }

    public String getInvoiceType() { return invoiceType; }
    public void setInvoiceType(String invoiceType) { this.invoiceType = invoiceType; }

    public String getAccount() { return account; }
    public void setAccount(String account) { this.account = account; }

    public String getRequest_path() { return request_path; }
    public void setRequest_path(String request_path) { this.request_path = request_path; }
}
