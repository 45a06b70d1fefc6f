/*
 * Runs ger_PDFCampos end to end and checks the PDF form it produces. Each test writes a
 * pipe-separated field description to a temporary file and runs the program's main method with a
 * background PDF path (empty when there is none), that file and an output path. It then reopens
 * the output with PdfReader and checks the AcroForm. The helper methods pull out a field's first
 * widget dictionary, its field flags, page content, its blur JavaScript and the text of a page's
 * first XObject. The cases cover field types and flags, environment defaults, background pages,
 * option lines, submit buttons, calculations and skipped rows.
 */
import com.lowagie.text.Document;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.AcroFields;
import com.lowagie.text.pdf.PRStream;
import com.lowagie.text.pdf.PdfDictionary;
import com.lowagie.text.pdf.PdfFormField;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

public class ger_PDFCamposTest {

   @TempDir
   Path dir;

   /**
    * Writes the rows to form.txt and the result to out.pdf in the temp directory, so a second call
    * in one test would overwrite the first; the returned reader reads the generated output.
    */
   PdfReader run(String inPdf, String... lines) throws Exception {
      Path txt = dir.resolve("form.txt");
      Files.write(txt, Arrays.asList(lines));
      String out = dir.resolve("out.pdf").toString();
      ger_PDFCampos.main(new String[] {inPdf, txt.toString(), out});
      return new PdfReader(out);
   }

   /**
    * Builds a background PDF whose page i shows the text "FONDO i", so later assertions can tell
    * which source page was imported; the page count is part of the file name so backgrounds of
    * different lengths do not clash.
    */
   String background(Rectangle size, int pages) throws Exception {
      String name = dir.resolve("bg" + pages + ".pdf").toString();
      Document document = new Document(size);
      PdfWriter.getInstance(document, new FileOutputStream(name));
      document.open();
      for (int i = 1; i <= pages; i++) { document.newPage(); document.add(new Paragraph("FONDO " + i)); }
      document.close();
      return name;
   }

   /**
    * Returns the merged dictionary of the field's first widget, which holds both the field keys
    * (FF, MAXLEN, DA) and the widget keys (F, RECT, MK).
    */
   static PdfDictionary campo(PdfReader reader, String name) {
      return reader.getAcroFields().getFieldItem(name).getMerged(0);
   }

   static int flags(PdfReader reader, String name) {
      return campo(reader, name).getAsNumber(PdfName.FF).intValue();
   }

   /**
    * ISO-8859-1 maps each byte to exactly one char, so PDF operators stay searchable as plain
    * text.
    */
   static String content(PdfReader reader, int page) throws Exception {
      return new String(reader.getPageContent(page), "ISO-8859-1");
   }

   static String stream(PdfDictionary dictionary, PdfName key) throws Exception {
      return new String(PdfReader.getStreamBytes((PRStream) PdfReader.getPdfObject(dictionary.get(key))), "ISO-8859-1");
   }

   /**
    * Reads the JavaScript of the field's additional-action entry "Bl", which the PDF format fires
    * when the field loses focus.
    */
   static String javascript(PdfReader reader, String name) throws Exception {
      return stream(campo(reader, name).getAsDict(PdfName.AA).getAsDict(new PdfName("Bl")), PdfName.JS);
   }

   /**
    * Takes the first XObject in the page resources and returns its stream. This assumes the
    * imported background page is the only XObject on the page.
    */
   static String drawnText(PdfReader reader, int page) throws Exception {
      PdfDictionary xobjects = reader.getPageN(page).getAsDict(PdfName.RESOURCES).getAsDict(PdfName.XOBJECT);
      return stream(xobjects, (PdfName) xobjects.getKeys().iterator().next());
   }

   @Test
   public void formFromDescription() throws Exception {
      // Columns checked below: 2 and 3 are positions, 4 becomes MAXLEN, 6 holds option letters
      // such as H, 8 is the value and 11 the type. Radio rows then name their group, and LISTA
      // rows list their options.
      PdfReader reader = run("",
            "NOMBRE|20|20|30| | | |Juan| | |TEXTO",
            "OCULTO|25|20|5| |H| |x| | |TEXTO",
            "CLAVE|30|20|8| |*PMRCN| |abc| | |TEXTO",
            "FECHA|35|20|19| | | |@NOW| | |TEXTO",
            "ACEPTA|40|20|1| | | |1| | |CHECK",
            "NIEGA|40|40|1| | | |0| | |CHECK",
            "SI|50|20|1| | | |0| | |RADIO|SEXO|*I*",
            "NO|50|40|1| | | |On| | |RADIO|SEXO|*F*",
            "PAIS|60|20|12| | | |Peru| | |LISTA|Chile|Peru|Espana");
      AcroFields fields = reader.getAcroFields();
      assertEquals("Juan", fields.getField("NOMBRE"));
      assertEquals(30, campo(reader, "NOMBRE").getAsNumber(PdfName.MAXLEN).intValue());
      assertEquals(PdfFormField.FLAGS_PRINT, campo(reader, "NOMBRE").getAsNumber(PdfName.F).intValue());
      assertEquals(PdfFormField.FLAGS_HIDDEN, campo(reader, "OCULTO").getAsNumber(PdfName.F).intValue());
      // The option string *PMRCN must yield exactly this combination of field flags, with no other
      // bits set.
      assertEquals(8192 | PdfFormField.FF_READ_ONLY | PdfFormField.FF_MULTILINE | 2 | 16777216 | 8388608, flags(reader, "CLAVE"));
      assertTrue(fields.getField("FECHA").matches("\\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d"));
      assertEquals(PdfFormField.FF_READ_ONLY, flags(reader, "FECHA"));
      assertEquals(AcroFields.FIELD_TYPE_CHECKBOX, fields.getFieldType("ACEPTA"));
      assertEquals("On", fields.getField("ACEPTA"));
      assertEquals("Off", fields.getField("NIEGA"));
      assertEquals(AcroFields.FIELD_TYPE_RADIOBUTTON, fields.getFieldType("SEXO"));
      // Both radio rows join group SEXO; the group value is the export name of the row whose value
      // was On, so NO wins over SI with 0.
      assertEquals("NO", fields.getField("SEXO"));
      assertEquals(2, fields.getFieldItem("SEXO").size());
      assertEquals(AcroFields.FIELD_TYPE_COMBO, fields.getFieldType("PAIS"));
      assertArrayEquals(new String[] {"Chile", "Peru", "Espana"}, fields.getListOptionExport("PAIS"));
      assertEquals("Peru", fields.getField("PAIS"));
   }

   @Test
   public void defaultsFromEnvironment() throws Exception {
      Path txt = dir.resolve("env.txt");
      Files.write(txt, Arrays.asList("DESDE_ENV|20|20|10| | | |si| | |TEXTO"));
      File out = dir.resolve("env.pdf").toFile();
      ProcessBuilder builder = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
            "-cp", System.getProperty("java.class.path"), "ger_PDFCampos", "*DEF", "*DEF");
      Map<String, String> env = builder.environment();
      env.remove("GFILE_PDF_IN");
      env.put("GFILE_IN", txt.toString());
      env.put("GFILE_PDF_OUT", out.getPath());
      builder.inheritIO();
      assertEquals(0, builder.start().waitFor());
      assertEquals("si", new PdfReader(out.getPath()).getAcroFields().getField("DESDE_ENV"));
   }

   @Test
   public void backgroundPageTurnedWhenRotated() throws Exception {
      PdfReader reader = run(background(PageSize.A4.rotate(), 1), "CAMPO|20|20|10| | | |x| | |TEXTO");
      assertEquals(1, reader.getNumberOfPages());
      assertEquals(90, reader.getPageRotation(1));
      assertEquals(842f, reader.getPageSizeWithRotation(1).getWidth());
      // A landscape A4 background (842 wide, 595 high) must be placed with a 90-degree rotation
      // matrix shifted by 595, while the page keeps rotation 90.
      assertTrue(content(reader, 1).contains("0 -1 1 0 0 595 cm"));
      assertTrue(drawnText(reader, 1).contains("FONDO 1"));
      // getPage returns a 1-based page number.
      assertEquals(1, reader.getAcroFields().getFieldItem("CAMPO").getPage(0).intValue());
   }

   @Test
   public void pdfLoadStartsNewPages() throws Exception {
      String bg = background(PageSize.A5, 3);
      // "$PDF_LOAD|file|3" starts a page on page 3 of file, without a number on page 1, and with
      // no file on a blank page; each following field lands on the newest page.
      PdfReader reader = run("",
            "UNO|20|20|10| | | |1| | |TEXTO",
            "$PDF_LOAD|" + bg + "|3",
            "DOS|20|20|10| | | |2| | |TEXTO",
            "$PDF_LOAD|" + bg,
            "TRES|20|20|10| | | |3| | |TEXTO",
            "$PDF_LOAD",
            "CUATRO|20|20|10| | | |4| | |TEXTO");
      assertEquals(4, reader.getNumberOfPages());
      assertEquals(PageSize.A5.getHeight(), reader.getPageSize(2).getHeight());
      // The A5 background is unrotated, so it is placed with the identity matrix.
      assertTrue(content(reader, 2).contains("1 0 0 1 0 0 cm"));
      assertTrue(drawnText(reader, 2).contains("FONDO 3"));
      assertTrue(drawnText(reader, 3).contains("FONDO 1"));
      assertNull(reader.getPageN(4).getAsDict(PdfName.RESOURCES).get(PdfName.XOBJECT));
      String[] names = {"UNO", "DOS", "TRES", "CUATRO"};
      for (int i = 0; i < names.length; i++) {
         assertEquals(i + 1, reader.getAcroFields().getFieldItem(names[i]).getPage(0).intValue());
      }
   }

   @Test
   public void optionLinesBeforeFirstPage() throws Exception {
      // Rows starting with @ set options; FONT defines an alias (NEGRITA, FIJA) that column 7 of a
      // field row can name.
      PdfReader reader = run("",
            "@|STYLE|1",
            "@|FONT|NEGRITA|HELVETICA|12|B|D",
            "@|FONT|FIJA|COURIER|9| |",
            "IMPORTE|20|100|10| | |NEGRITA|5| | |TEXTO",
            "CODIGO|30|100|10| | |FIJA|A1| | |TEXTO");
      PdfDictionary importe = campo(reader, "IMPORTE");
      assertTrue(importe.get(PdfName.DA).toString().startsWith("/HeBo 12 Tf"));
      assertEquals(PdfFormField.Q_RIGHT, importe.getAsNumber(PdfName.Q).intValue());
      // RECT index 2 is the upper-right x, so the right edge of IMPORTE must stay at or below 284.
      assertTrue(importe.getAsArray(PdfName.RECT).getAsNumber(2).floatValue() <= 284);
      assertTrue(campo(reader, "CODIGO").get(PdfName.DA).toString().startsWith("/Cour 9 Tf"));
      assertNull(campo(reader, "CODIGO").get(PdfName.Q));
      assertEquals(new PdfName("I"), importe.getAsDict(PdfName.BS).get(PdfName.S));
      assertNotNull(importe.getAsDict(PdfName.MK).get(PdfName.BG));
      // The STYLE option is also written out as a hidden field with the value given.
      assertEquals("1", reader.getAcroFields().getField("STYLE"));
      assertEquals(PdfFormField.FLAGS_HIDDEN, campo(reader, "STYLE").getAsNumber(PdfName.F).intValue());
   }

   @Test
   public void submitButtonsOnLastPage() throws Exception {
      PdfReader reader = run("",
            "@|LINK1|http://localhost/enviar",
            "@|LINK1_TXT|Enviar",
            "@|LINK2|http://localhost/sin_texto",
            "CAMPO|20|20|10| | | |x| | |TEXTO",
            "$PDF_LOAD",
            "OTRO|20|20|10| | | |y| | |TEXTO");
      AcroFields fields = reader.getAcroFields();
      assertEquals(AcroFields.FIELD_TYPE_PUSHBUTTON, fields.getFieldType("submitPOST1"));
      assertNull(fields.getFieldItem("submitPOST2"));
      assertEquals(2, fields.getFieldItem("submitPOST1").getPage(0).intValue());
      PdfDictionary action = campo(reader, "submitPOST1").getAsDict(PdfName.A);
      assertEquals(PdfName.SUBMITFORM, action.get(PdfName.S));
      assertEquals("http://localhost/enviar", action.getAsDict(PdfName.F).getAsString(PdfName.F).toString());
      // The submit action must carry a flags value of exactly 4.
      assertEquals(4, action.getAsNumber(PdfName.FLAGS).intValue());
   }

   @Test
   public void calculatedFields() throws Exception {
      // PDF_DECIMAL is set between the two rows, so only rows after it use "." (A still formats
      // with "," and converts it back); "@LINEA#" with 3 in column 10 expands to LINEA_1 through
      // LINEA_3.
      PdfReader reader = run("",
            "A|20|20|10| | | |1,50| | |TEXTO|@TOTAL = @A + @B",
            "@|PDF_DECIMAL|.",
            "LINEA_1|30|20|10| | | |1| |3|TEXTO|@SUMA SUM @LINEA#");
      String suma = javascript(reader, "A");
      assertTrue(suma.contains("var B = this.getField('B');"));
      assertTrue(suma.contains("s =  1 * (xxx_A) + 1 * (xxx_B);"));
      assertTrue(suma.contains("TOTAL.value = fnumber(s);"));
      assertTrue(suma.contains("num + ',' + cents"));
      assertTrue(suma.contains("str=chgcar(str, ',', '.');"));
      String lineas = javascript(reader, "LINEA_1");
      assertTrue(lineas.contains("s =  1 * (xxx_LINEA_1) +  1 * (xxx_LINEA_2) +  1 * (xxx_LINEA_3);"));
      assertTrue(lineas.contains("SUMA.value = fnumber(s);"));
      assertTrue(lineas.contains("num + '.' + cents"));
      assertFalse(lineas.contains("chgcar(str, ',', '.')"));
   }

   @Test
   public void badRowsBlankAndCommentLinesArePassedOver() throws Exception {
      // The blank line, the row starting with "#" and the row whose second column is not a number
      // are all skipped, leaving only BUENO as a field.
      PdfReader reader = run("",
            "",
            "# COMENTARIO|20|20|10| | | |x| | |TEXTO",
            "MALO|fila|20|10| | | |x| | |TEXTO",
            "BUENO|30|20|10| | | |ok| | |TEXTO");
      assertEquals(1, reader.getAcroFields().getFields().size());
      assertEquals("ok", reader.getAcroFields().getField("BUENO"));
   }
}
