/*
 * Operation plugin that forces asynchronously issued invoices into the failed state. It loads each
 * record's orderno, then inside the operation transaction asks the async handler for the linked
 * invoice. Any invoice it finds is sent down the failure path with a shared fail response, and
 * records for which the check returns null are skipped.
 */
package kd.imc.sim.formplugin.invoice.op;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.lqpt.model.response.LqptResponse;
import kd.imc.bdm.lqpt.service.InvoiceNoService;
import kd.imc.sim.async.LqAsyncIssueHandlerImpl;

/**
 * <p>
 * 发票异步开具失败
 * </p>
 */
public class InvoiceAsyncIssueFailOp extends AbstractOperationServicePlugIn {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		e.getFieldKeys().add("orderno");
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		DynamicObject[] asyncInvoices = e.getDataEntities();
		InvoiceNoService invoiceNoService = new InvoiceNoService();
		LqAsyncIssueHandlerImpl lqAsyncIssueHandler = new LqAsyncIssueHandlerImpl();
		// One response is built once and reused for every invoice, so each handleFailed call
		// receives the same fail code and fixed description.
		LqptResponse lqptResponse = new LqptResponse();
		lqptResponse.setErrcode(ErrorType.FAIL.getCode());
		lqptResponse.setDescription("强制失败");
		for (DynamicObject asyncInvoice : asyncInvoices) {
			DynamicObject invoice = lqAsyncIssueHandler.checkInvoiceIssue(asyncInvoice);
			if (invoice == null) {
				continue;
			}
			lqAsyncIssueHandler.handleFailed(invoice, invoiceNoService, lqptResponse);
		}
	}
}
