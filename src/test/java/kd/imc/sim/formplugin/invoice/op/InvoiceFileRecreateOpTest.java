/*
 * Runs InvoiceFileRecreateOp on sim_vatinvoice_file rows and opens each written file to prove it
 * is readable. The XML is parsed for goods names, the PDF's first page text is extracted, the JPG
 * is decoded by ImageIO and the OFD page count is read with ofdrw. Before each test the
 * sim.file.dir system property points at a fresh TemporaryFolder, which JUnit deletes after the
 * test. The tests also check that invoice 1001's snapshoturl follows either the local JPG or a
 * remote URL.
 */
package kd.imc.sim.formplugin.invoice.op;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.ofdrw.reader.OFDReader;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.sim.SimTestBase;

public class InvoiceFileRecreateOpTest extends SimTestBase {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Before
    public void fileDir() {
        // System properties outlive a test, so the directory is reset before each one to the
        // folder of the current test.
        System.setProperty("sim.file.dir", dir.getRoot().getPath());
    }

    static String url(long id) {
        return row("sim_vatinvoice_file", id).getString("localfileurl");
    }

    @Test
    public void recreate() throws Exception {
        InvoiceAsyncIssueOpTest.op(new InvoiceFileRecreateOp(), "sim_vatinvoice_file", 5001, 5002, 5003, 5004);
        String xml = url(5001), jpg = url(5003);
        // item(1) is the second goodsname element in the XML.
        assertEquals("办公椅", DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(xml))
                .getElementsByTagName("goodsname").item(1).getTextContent());
        try (PDDocument pdf = PDDocument.load(new File(url(5002)))) {
            PDFTextStripper text = new PDFTextStripper();
            // Text is taken from page 1 only.
            text.setEndPage(1);
            String page = text.getText(pdf);
            assertTrue(page, page.contains("购方名称：北京示例贸易有限公司") && page.contains("办公桌  1  100"));
        }
        assertNotNull(ImageIO.read(new File(jpg)));
        try (OFDReader ofd = new OFDReader(new File(url(5004)).toPath())) {
            assertEquals(1, ofd.getNumberOfPages());
        }
        // The local JPG path becomes the invoice's snapshot URL.
        assertEquals(jpg, row("sim_vatinvoice", 1001).getString("snapshoturl"));
    }

    @Test
    public void remoteSnapshotAndMissingInvoice() {
        DynamicObject pdf = row("sim_vatinvoice_file", 5002), jpg = row("sim_vatinvoice_file", 5003);
        // The PDF row is switched to remote callback and the JPG gets a remote URL; lost points at
        // invoice 9999, which the sample data lacks.
        pdf.set("callbacktype", "remote");
        jpg.set("remotefileurl", "http://r/1.jpg");
        DynamicObject lost = BusinessDataServiceHelper.newDynamicObject("sim_vatinvoice_file");
        lost.set("invoiceid", 9999L);
        lost.set("filetype", "xml");
        SaveServiceHelper.save(new DynamicObject[]{pdf, jpg, lost});
        // The primary key exists only after the save above, and the cast expects a Long key.
        InvoiceAsyncIssueOpTest.op(new InvoiceFileRecreateOp(), "sim_vatinvoice_file", 5002, (Long) lost.getPkValue());
        assertEquals("http://r/1.jpg", row("sim_vatinvoice", 1001).getString("snapshoturl"));
        assertTrue(new File(url(5003)).isFile());
        // A file row whose invoice is missing ends with an empty localfileurl instead of failing
        // the run.
        assertEquals("", url((Long) lost.getPkValue()));
    }
}
