/*
 * Chooses bill status from source alone; tableName is never read.
 */
package kd.imc.sim.common.helper;

public class BillHelper {

    // 单据状态：接口来源（source 4）的单据为已审核 C，其余为暂存 A
    public static String getBillStatusByTableName(String tableName, String source) {
        return "4".equals(source) ? "C" : "A";
    }
}
