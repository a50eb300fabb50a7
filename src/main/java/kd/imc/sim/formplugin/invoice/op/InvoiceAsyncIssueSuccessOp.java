/*
 * Operation plugin that marks asynchronously issued invoices as successfully issued. It loads
 * every field of sim_async_issue_invoice, then in the transaction checks each record through the
 * async handler. The returned invoice and its async record both go to the success handler, and
 * records with no invoice are skipped.
 */
package kd.imc.sim.formplugin.invoice.op;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.sim.async.LqAsyncIssueHandlerImpl;

/**
 * <p>
 * 发票异步开具成功
 * </p>
 */
public class InvoiceAsyncIssueSuccessOp extends AbstractOperationServicePlugIn {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		e.getFieldKeys().addAll(PropertieUtil.addFieldKey("sim_async_issue_invoice"));
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		DynamicObject[] asyncInvoices = e.getDataEntities();
		LqAsyncIssueHandlerImpl lqAsyncIssueHandler = new LqAsyncIssueHandlerImpl();
		for (DynamicObject asyncInvoice : asyncInvoices) {
			DynamicObject invoice = lqAsyncIssueHandler.checkInvoiceIssue(asyncInvoice);
			if (invoice == null) {
				continue;
			}
			lqAsyncIssueHandler.handleLqptInvoiceSuccess(invoice, asyncInvoice);
		}
	}
}
