/*
 * Renders one invoice into xml, pdf, jpg or ofd files, all named by file() from invoiceno. lines()
 * builds the shared text used by both the pdf and ofd writers: one labelled line per header field,
 * then a column title, then one line per item. value() formats every field the same way in all
 * outputs. createJpg depends on createPdf, because it rasterises the pdf that createPdf wrote.
 * Each writer logs failures and leaves localfileurl unchanged in that case.
 */
package kd.imc.sim.common.helper.allele;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.imageio.ImageIO;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.ofdrw.font.Font;
import org.ofdrw.font.FontName;
import org.ofdrw.layout.OFDDoc;
import org.ofdrw.layout.element.Paragraph;

/**
 * 发票版式文件：由发票头（代码、号码、日期、销方、购方、合计）和明细（名称、数量、单价、金额、税额）生成
 * xml、pdf、jpg、ofd 文件，写入系统属性 sim.file.dir（默认 files）目录，文件名为发票号码加扩展名，
 * 并把写入路径设到文件记录的 localfileurl。
 */
public class AllEleInvoiceFileHelper {
    private static final Log LOGGER = LogFactory.getLog(AllEleInvoiceFileHelper.class);
    /**
     * HEAD and HEAD_NAME are parallel arrays that lines() pairs by index, so they must keep the
     * same length and order.
     */
    private static final String[] HEAD = {"invoicecode", "invoiceno", "issuetime", "salertaxno", "salername",
            "buyertaxno", "buyername", "invoiceamount", "totaltax", "totalamount"};
    private static final String[] HEAD_NAME = {"发票代码", "发票号码", "开票日期", "销方税号", "销方名称",
            "购方税号", "购方名称", "合计金额", "合计税额", "价税合计"};
    private static final String[] ITEM = {"goodsname", "num", "unitprice", "amount", "tax"};
    /**
     * Item rows are joined with two spaces to sit roughly under this title.
     */
    private static final String ITEM_NAME = "项目名称  数量  单价  金额  税额";

    public static void createXml(DynamicObject invoice, DynamicObject invoiceFile) {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<invoice>\n");
        for (String field : HEAD) {
            xml.append(tag(field, value(invoice, field)));
        }
        xml.append("<items>\n");
        // Each entry in the items collection becomes one item element, containing the ITEM fields
        // in order.
        for (DynamicObject item : invoice.getDynamicObjectCollection("items")) {
            xml.append("<item>");
            for (String field : ITEM) {
                xml.append(tag(field, value(item, field)));
            }
            xml.append("</item>\n");
        }
        xml.append("</items>\n</invoice>\n");
        File file = file(invoice, ".xml");
        try {
            Files.write(file.toPath(), xml.toString().getBytes(StandardCharsets.UTF_8));
            // The path is recorded only after the write succeeds. On IOException the record is
            // left as it was and the error is only logged.
            invoiceFile.set("localfileurl", file.getPath());
        } catch (IOException e) {
            LOGGER.error("createXmlError:" + e.getMessage(), e);
        }
    }

    /**
     * @return left: 写入的 pdf 路径，right: 文件名；失败时 null
     */
    public static Pair<String, String> createPdf(DynamicObject invoice, DynamicObject invoiceFile) {
        File file = file(invoice, ".pdf");
        try (PDDocument doc = new PDDocument()) {
            // The font file is read from the sim.font system property on every call. A missing
            // file throws, and the catch below returns null.
            PDType0Font font = PDType0Font.load(doc, new File(System.getProperty("sim.font",
                    "/usr/share/fonts/truetype/droid/DroidSansFallbackFull.ttf")));
            PDPageContentStream stream = null;
            // Starting at 0 forces the first iteration to open a page.
            float y = 0;
            for (String line : lines(invoice)) {
                // A default PDPage is 612 by 792 units, so the first line sits at y 752 and each
                // page holds 45 lines (752 down to 48) before a new one opens.
                if (y < 40) {
                    if (stream != null) {
                        stream.close();
                    }
                    PDPage page = new PDPage();
                    doc.addPage(page);
                    stream = new PDPageContentStream(doc, page);
                    y = page.getMediaBox().getHeight() - 40;
                }
                stream.beginText();
                stream.newLineAtOffset(40, y);
                // ASCII 用标准字体（默认中文字体无 ASCII 字形），其余用 sim.font
                int start = 0;
                // Splits the line into runs of ASCII and non-ASCII characters and writes each run
                // with its own font. For example, with "发票号码：123", characters 0–4 are non-ASCII
                // (the fullwidth colon included). At i=5 the class changes, so "发票号码：" is shown in
                // sim.font. At i=8 the end is reached, so "123" is shown in Helvetica.
                for (int i = 1; i <= line.length(); i++) {
                    if (i == line.length() || (line.charAt(i) < 128) != (line.charAt(start) < 128)) {
                        stream.setFont(line.charAt(start) < 128 ? PDType1Font.HELVETICA : font, 10);
                        stream.showText(line.substring(start, i));
                        start = i;
                    }
                }
                stream.endText();
                y -= 16;
            }
            // lines() always returns at least eleven entries, so a stream is open here and this
            // closes the last page's stream.
            stream.close();
            doc.save(file);
            invoiceFile.set("localfileurl", file.getPath());
            // The left value is the full path that createJpg reopens; the right value is just the
            // file name.
            return Pair.of(file.getPath(), file.getName());
        } catch (Exception e) {
            LOGGER.error("createPdfError:" + e.getMessage(), e);
            return null;
        }
    }

    /**
     * 取 pdf（createPdf 的结果）第一页生成 jpg。
     */
    public static void createJpg(DynamicObject invoice, DynamicObject jpgFile, Pair<String, String> pdf) {
        File file = file(invoice, ".jpg");
        // pdf must be the non-null pair from createPdf, which returns null when it fails, so
        // callers check it first.
        try (PDDocument doc = PDDocument.load(new File(pdf.getLeft()))) {
            // Only page index 0 is rendered at 100 DPI, so items that spill onto later pdf pages
            // do not appear in the jpg.
            BufferedImage image = new PDFRenderer(doc).renderImageWithDPI(0, 100, ImageType.RGB);
            ImageIO.write(image, "jpg", file);
            jpgFile.set("localfileurl", file.getPath());
        } catch (IOException e) {
            LOGGER.error("createJpgError:" + e.getMessage(), e);
        }
    }

    public static void createOfd(DynamicObject invoice, DynamicObject invoiceFile) {
        File file = file(invoice, ".ofd");
        try (OFDDoc doc = new OFDDoc(file.toPath())) {
            // 宋体由阅读器提供，字宽按 ofdrw 的 ASCII 字宽表计算（本机无需该字体）
            Font font = new Font("宋体", "宋体").setPrintableAsciiWidthMap(FontName.NOTO_PRINTABLE_ASCII_WIDTH_MAP);
            for (String line : lines(invoice)) {
                // Each line is its own paragraph at size 3.5, and ofdrw's layout places the
                // paragraphs on pages.
                doc.add(new Paragraph(line, 3.5, font));
            }
        } catch (Exception e) {
            LOGGER.error("createOfdError:" + e.getMessage(), e);
            return;
        }
        // The OFD is written when the try-with-resources closes the document. The path is
        // therefore set only after a successful close, and the return in the catch skips it.
        invoiceFile.set("localfileurl", file.getPath());
    }

    private static List<String> lines(DynamicObject invoice) {
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < HEAD.length; i++) {
            lines.add(HEAD_NAME[i] + "：" + value(invoice, HEAD[i]));
        }
        lines.add(ITEM_NAME);
        for (DynamicObject item : invoice.getDynamicObjectCollection("items")) {
            List<String> values = new ArrayList<>();
            for (String field : ITEM) {
                values.add(value(item, field));
            }
            lines.add(String.join("  ", values));
        }
        return lines;
    }

    private static String value(DynamicObject obj, String field) {
        Object value = obj.get(field);
        if (value instanceof Date) {
            // A new formatter per call avoids sharing SimpleDateFormat, which is not thread-safe,
            // across callers of these static methods.
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(value);
        }
        if (value instanceof BigDecimal) {
            // toPlainString writes, for example, 1E+3 as "1000" instead of scientific notation.
            return ((BigDecimal) value).toPlainString();
        }
        // null becomes an empty string; other values are trimmed.
        return value == null ? "" : value.toString().trim();
    }

    private static String tag(String name, String value) {
        // & is escaped first so the entities produced for < and > are not escaped again. For
        // example, "A&B<1>" becomes "A&amp;B&lt;1&gt;".
        return "<" + name + ">" + value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                + "</" + name + ">\n";
    }

    private static File file(DynamicObject invoice, String extension) {
        // The default "files" is a relative path and resolves against the process working
        // directory. The mkdirs result is not checked.
        File dir = new File(System.getProperty("sim.file.dir", "files"));
        dir.mkdirs();
        // The name depends only on invoiceno and the extension, so a later call for the same
        // number replaces the earlier file.
        return new File(dir, invoice.getString("invoiceno") + extension);
    }
}
