package kd.imc.bdm.common.dto.allelespecial;

/** Stand-in for module kd.imc.bdm: a traveller line of a special invoice. */
public class BillTravelerVo {
    private String traveler;
    private String idNo;
    private String departure;
    private String destination;

    public String getTraveler() { return traveler; }
    public void setTraveler(String traveler) { this.traveler = traveler; }

    public String getIdNo() { return idNo; }
    public void setIdNo(String idNo) { this.idNo = idNo; }

    public String getDeparture() { return departure; }
    public void setDeparture(String departure) { this.departure = departure; }

    public String getDestination() { return destination; }
    public void setDestination(String destination) { this.destination = destination; }
}
