/*
 * Carries a request to revoke a red confirmation bill, identified by its number, the entering
 * party, the tax number, the business type and the operating account.
 */
package kd.imc.sim.common.vo.redconfirm;

// 红字确认单撤销请求
public class RedConfirmRevokeRequestDTO {

    // 红字确认单号
    private String number;
    // 录入方 0 销方 1 购方
    private String enteridentity;
    /**
     * The taxpayer number on whose behalf the revoke is made.
     */
    private String taxNo;
    // 业务类型
    private String qrlx;
    private String account;

    public String getNumber() { return number; }
    public void setNumber(String number) { this.number = number; }
    public String getEnteridentity() { return enteridentity; }
    public void setEnteridentity(String enteridentity) { this.enteridentity = enteridentity; }
    public String getTaxNo() { return taxNo; }
    public void setTaxNo(String taxNo) { this.taxNo = taxNo; }
    public String getQrlx() { return qrlx; }
    public void setQrlx(String qrlx) { this.qrlx = qrlx; }
    public String getAccount() { return account; }
    public void setAccount(String account) { this.account = account; }
}
