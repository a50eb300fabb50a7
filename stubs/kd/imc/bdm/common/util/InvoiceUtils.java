package kd.imc.bdm.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.imc.bdm.common.constant.InvoiceType;

/** Stand-in for module kd.imc.bdm: invoice type lists. */
public class InvoiceUtils {

    /** Codes of the fully electronic types (those that map to themselves). */
    public static List<String> getAllEInvoiceType() {
        List<String> codes = new ArrayList<>();
        for (InvoiceType type : InvoiceType.values()) {
            if (type.getTypeCode().equals(InvoiceType.blueTypeToAllEType(type.getTypeCode()))) {
                codes.add(type.getTypeCode());
            }
        }
        return codes;
    }
}
