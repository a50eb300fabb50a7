/*
 * Carries one red confirmation bill application: the blue invoice it targets, the red reason,
 * optional line-level amounts, and optional special-element detail lists. ApiRedService and
 * PartRedService read the line items, and InvoiceAllESpecialCheckService validates the traveler
 * and vehicle lists.
 */
package kd.imc.sim.common.vo.redconfirm;

import java.math.BigDecimal;
import java.util.List;

import kd.imc.bdm.common.dto.allelespecial.BillTravelerVo;
import kd.imc.bdm.common.dto.allelespecial.BillVehicheVesselShipVo;

// 红字确认单申请请求
public class RedConfirmApplyRequestDTO {

    private String invoiceCode;
    private String invoiceNo;
    private String serialNo;
    private String orderNo;
    // 红冲原因（接口值）
    private String redReason;
    private String remark;
    private String account;
    // 按明细红冲时传入
    private List<Item> invoiceDetail;
    /**
     * When null, dealCheckTravelerItemMethod skips validation; otherwise every row needs traveler,
     * id number, departure and destination.
     */
    private List<BillTravelerVo> travelerList;
    /**
     * When null, dealCheckVesselVehicheItemMethod skips validation; otherwise every row needs
     * insurance number, tax period, licence plate and vessel tax.
     */
    private List<BillVehicheVesselShipVo> vehicheVesselShipList;

    public String getInvoiceCode() { return invoiceCode; }
    public void setInvoiceCode(String invoiceCode) { this.invoiceCode = invoiceCode; }
    public String getInvoiceNo() { return invoiceNo; }
    public void setInvoiceNo(String invoiceNo) { this.invoiceNo = invoiceNo; }
    public String getSerialNo() { return serialNo; }
    public void setSerialNo(String serialNo) { this.serialNo = serialNo; }
    public String getOrderNo() { return orderNo; }
    public void setOrderNo(String orderNo) { this.orderNo = orderNo; }
    public String getRedReason() { return redReason; }
    public void setRedReason(String redReason) { this.redReason = redReason; }
    public String getRemark() { return remark; }
    public void setRemark(String remark) { this.remark = remark; }
    public String getAccount() { return account; }
    public void setAccount(String account) { this.account = account; }
    public List<Item> getInvoiceDetail() { return invoiceDetail; }
    public void setInvoiceDetail(List<Item> invoiceDetail) { this.invoiceDetail = invoiceDetail; }
    public List<BillTravelerVo> getTravelerList() { return travelerList; }
    public void setTravelerList(List<BillTravelerVo> travelerList) { this.travelerList = travelerList; }
    public List<BillVehicheVesselShipVo> getVehicheVesselShipList() { return vehicheVesselShipList; }
    public void setVehicheVesselShipList(List<BillVehicheVesselShipVo> vehicheVesselShipList) { this.vehicheVesselShipList = vehicheVesselShipList; }

    // 红冲明细
    public static class Item {
        // 原蓝票行号
        private Long originalSeq;
        /**
         * The sign is ignored downstream: PartRedService uses abs().negate(), so 30 and -30 both
         * become -30. dealCheckInvoiceDetailMethod rejects null or zero.
         */
        private BigDecimal amount;
        /**
         * A null tax becomes zero on the red line.
         */
        private BigDecimal tax;
        /**
         * When null, the red quantity is derived as amount divided by the blue unit price.
         */
        private BigDecimal num;

        public Long getOriginalSeq() { return originalSeq; }
        public void setOriginalSeq(Long originalSeq) { this.originalSeq = originalSeq; }
        public BigDecimal getAmount() { return amount; }
        public void setAmount(BigDecimal amount) { this.amount = amount; }
        public BigDecimal getTax() { return tax; }
        public void setTax(BigDecimal tax) { this.tax = tax; }
        public BigDecimal getNum() { return num; }
        public void setNum(BigDecimal num) { this.num = num; }
    }
}

