package kd.imc.bdm.common.enums;

/** Stand-in for module kd.imc.bdm: invoice issue states. */
public enum IssueStatusEnum {
    none("0"), issuing("1"), success("2"), failed("3");

    private final String code;

    IssueStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
