package kd.imc.bdm.common.constant.table;

/** Stand-in for module kd.imc.bdm: red info constants. */
public class RedInfoConstant {

    public enum ApplicantEnum {
        SALER("0");

        private final String code;

        ApplicantEnum(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }
}
