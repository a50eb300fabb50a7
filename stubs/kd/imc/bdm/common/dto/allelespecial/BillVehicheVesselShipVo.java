package kd.imc.bdm.common.dto.allelespecial;

/** Stand-in for module kd.imc.bdm: a vehicle and vessel tax line of a special invoice. */
public class BillVehicheVesselShipVo {
    private String insuranceNo;
    private String taxPeriod;
    private String licensePlate;
    private String vesselTax;

    public String getInsuranceNo() { return insuranceNo; }
    public void setInsuranceNo(String insuranceNo) { this.insuranceNo = insuranceNo; }

    public String getTaxPeriod() { return taxPeriod; }
    public void setTaxPeriod(String taxPeriod) { this.taxPeriod = taxPeriod; }

    public String getLicensePlate() { return licensePlate; }
    public void setLicensePlate(String licensePlate) { this.licensePlate = licensePlate; }

    public String getVesselTax() { return vesselTax; }
    public void setVesselTax(String vesselTax) { this.vesselTax = vesselTax; }
}
