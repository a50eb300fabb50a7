package kd.imc.bdm.lqpt.model.response;

/** Stand-in for module kd.imc.bdm: a direct-connect channel answer. */
public class LqptResponse {
    private String errcode;
    private String description;

    public void setErrcode(String errcode) { this.errcode = errcode; }

    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
}
