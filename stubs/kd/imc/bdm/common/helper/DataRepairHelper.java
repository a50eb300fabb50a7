package kd.imc.bdm.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.message.model.MsgResponse;
import kd.imc.remote.TaxControlCloud;

/** Stand-in for module kd.imc.bdm: invoice file repair through the tax-control cloud. */
public class DataRepairHelper {

    /** SUCCESS once the cloud made the files, "3333" when it holds nothing for the order number. */
    public static MsgResponse recreateInvoiceFile(DynamicObject invoice) {
        String orderNo = invoice.getString("orderno");
        return TaxControlCloud.makeFiles(orderNo) ? new MsgResponse(ErrorType.SUCCESS.getCode(), "")
                : new MsgResponse("3333", "税控云无流水号" + orderNo + "的发票");
    }

    /** Pushes the invoice to the cloud again and has its files made, answered as recreateInvoiceFile. */
    public static MsgResponse repairImcAndIsmcData(DynamicObject invoice) {
        TaxControlCloud.push(invoice);
        return recreateInvoiceFile(invoice);
    }
}
