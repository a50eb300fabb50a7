package kd.imc.bdm.common.dto.allele;

/** Stand-in for module kd.imc.bdm: vehicle facts (table alle_vehicle). */
public class AllEleVehicleResponseDTO {
    public String chassisNo;
    public String vehicleType;
    public String brandModel;
    public String origin;
    public String engineNo;
    public String certificateNo;
    public String tonnage;
    public String passengers;
}
