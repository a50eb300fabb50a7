/*
 * Regenerates stored invoice files of type XML, PDF or OFD for the selected sim_vatinvoice_file
 * records and saves them with their invoices. Each file's invoice is loaded at most once per
 * invoice id and cached, and the generator is chosen by file type. A PDF rebuild also rebuilds the
 * JPG record with the same invoice number and updates the invoice's snapshot URL. Invoices and
 * files are saved in two batches after the loop.
 */
package kd.imc.sim.formplugin.invoice.op;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.FileType;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.sim.common.helper.allele.AllEleInvoiceFileHelper;

import org.apache.commons.lang3.tuple.Pair;

/**
 * <p>
 * 重新生成发票文件
 * </p>
 */
public class InvoiceFileRecreateOp extends AbstractOperationServicePlugIn {


	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		e.getFieldKeys().addAll(PropertieUtil.addFieldKey("sim_vatinvoice_file"));
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		DynamicObject[] invoiceFiles = e.getDataEntities();
		List<DynamicObject> invoiceFileList = new ArrayList<>(invoiceFiles.length);
		// A set, so an invoice shared by several files, which getInvoice returns as the same
		// cached object, is saved once.
		Set<DynamicObject> invoiceList = new HashSet<>(invoiceFiles.length);
		// Cache of full invoices keyed by invoiceid, filled by getInvoice.
		Map<Long, DynamicObject> invoiceMap = new HashMap<>(invoiceFiles.length);

		for (DynamicObject invoiceFile : invoiceFiles) {
			DynamicObject invoice = getInvoice(invoiceMap, invoiceFile);
			if (invoice == null) {
				continue;
			}
			invoiceList.add(invoice);
			String fileType = invoiceFile.getString("filetype");
			if (FileType.XML.getFileExtension().equals(fileType)) {
				AllEleInvoiceFileHelper.createXml(invoice, invoiceFile);
			} else if (FileType.PDF.getFileExtension().equals(fileType)) {
				Pair<String, String> pdf = AllEleInvoiceFileHelper.createPdf(invoice, invoiceFile);
				// The JPG record is found by the PDF's invoice number and the JPG extension, not
				// by invoice id.
				DynamicObject jpgInvoiceFile = BusinessDataServiceHelper.loadSingle("sim_vatinvoice_file",
						PropertieUtil.getAllPropertiesSplitByComma("sim_vatinvoice_file"),
						new QFilter("invoiceno", "=", invoiceFile.getString("invoiceno"))
								.and("filetype", "=", FileType.JPG.getFileExtension()).toArray());
				// The JPG is built from the PDF result, so it is rebuilt only when both the PDF
				// pair and a JPG record exist; otherwise only the PDF file is saved.
				if (pdf != null && jpgInvoiceFile != null) {
					AllEleInvoiceFileHelper.createJpg(invoice, jpgInvoiceFile, pdf);
					// 发票快照地址
					if ("local".equals(invoiceFile.getString("callbacktype"))) {
						invoice.set("snapshoturl", jpgInvoiceFile.getString("localfileurl"));
					} else {
						invoice.set("snapshoturl", jpgInvoiceFile.getString("remotefileurl"));
					}
					invoiceFileList.add(jpgInvoiceFile);
				}
			} else if (FileType.OFD.getFileExtension().equals(fileType)) {
				AllEleInvoiceFileHelper.createOfd(invoice, invoiceFile);
			}
			// Files of any other type are still added here and saved unchanged.
			invoiceFileList.add(invoiceFile);
		}

		ImcSaveServiceHelper.save(invoiceList.toArray(new DynamicObject[0]));
		ImcSaveServiceHelper.save(invoiceFileList);
	}

	private DynamicObject getInvoice(Map<Long, DynamicObject> invoiceMap, DynamicObject invoiceFile) {
		long invoiceId = invoiceFile.getLong("invoiceid");
		DynamicObject invoice = invoiceMap.get(invoiceId);
		if (invoice != null) {
			return invoice;
		}
		// A light id-only query checks existence first, so a missing invoice returns null and its
		// file is skipped; only then is the full invoice loaded and cached.
		invoice = BusinessDataServiceHelper.loadSingle("sim_vatinvoice", "id",
				new QFilter("id", "=", invoiceId).toArray());
		if (invoice != null) {
			invoice = BusinessDataServiceHelper.loadSingle(invoice.getPkValue(), "sim_vatinvoice");
			invoiceMap.put(invoiceId, invoice);
		}
		return invoice;
	}
}
