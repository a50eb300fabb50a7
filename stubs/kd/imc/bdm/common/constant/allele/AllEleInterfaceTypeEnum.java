package kd.imc.bdm.common.constant.allele;

/** Stand-in for module kd.imc.bdm: tax platform call paths. */
public enum AllEleInterfaceTypeEnum {
    ELE_PAPER_MOTORVEHICLE_INFO_QUERY("/vehicle/query"),
    ALLE_LOGIN_CHECK("/account/login"),
    RED_CONFIRM_UPLOAD("/redconfirm/upload"),
    RED_CONFIRM_REVOKE("/redconfirm/revoke"),
    RED_CONFIRM_QUERY("/redconfirm/query");

    private final String requestPath;

    AllEleInterfaceTypeEnum(String requestPath) {
        this.requestPath = requestPath;
    }

    public String getRequestPath() {
        return requestPath;
    }
}
