package kd.imc.bdm.common.constant;

/** Stand-in for module kd.imc.bdm: invoice types (code, special, fully electronic). */
public enum InvoiceType {
    PAPER_SPECIAL("004", true, false),
    PAPER_NORMAL("007", false, false),
    ELECTRONIC_NORMAL("026", false, false),
    ELECTRONIC_SPECIAL("028", true, false),
    ALL_E_SPECIAL("08", true, true),
    ALL_E_NORMAL("10", false, true),
    ALL_E_VEHICLE_NORMAL("12", false, true);

    private final String typeCode;
    private final boolean special;
    private final boolean allE;

    InvoiceType(String typeCode, boolean special, boolean allE) {
        this.typeCode = typeCode;
        this.special = special;
        this.allE = allE;
    }

    public String getTypeCode() {
        return typeCode;
    }

    /** The fully electronic counterpart's code; fully electronic and unknown codes stay as they are. */
    public static String blueTypeToAllEType(String type) {
        for (InvoiceType t : values()) {
            if (t.typeCode.equals(type) && !t.allE) {
                return (t.special ? ALL_E_SPECIAL : ALL_E_NORMAL).typeCode;
            }
        }
        return type;
    }
}
