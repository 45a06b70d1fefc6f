/*
 * Builds a fillable PDF form from a line-based description file, optionally drawn over the first
 * page of an existing PDF. main takes the input PDF, description file and output names from
 * environment properties or arguments, and the constructor runs go, which reads the description
 * line by line. Lines starting with @ set options through opcion_nueva, $PDF_LOAD lines start a
 * page over an imported PDF page, lines starting with # are skipped, and every other non-empty
 * line becomes a field through campo_nuevo. campo_nuevo scales grid units to points, picks a font
 * registered by a FONT option and hands off to campo_texto, campo_check, campo_radio or
 * campo_lista, which share the writer, content byte, font tables and style fields set up in go.
 * After the last line, go adds up to six submit buttons along the bottom of the current page and
 * closes the document.
 */
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.PageSize;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.GrayColor;
import com.lowagie.text.pdf.PdfAction;
import com.lowagie.text.pdf.PdfAnnotation;
import com.lowagie.text.pdf.PdfAppearance;
import com.lowagie.text.pdf.PdfBorderDictionary;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfFormField;
import com.lowagie.text.pdf.PdfImportedPage;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfWriter;
import com.lowagie.text.pdf.PushbuttonField;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.StringTokenizer;

public class ger_PDFCampos  {

   /**
    * Created in go and shared by every field method; cb is the writer's direct content, used to
    * place imported pages and to create appearance templates.
    */
   Document          document;
   PdfWriter         writer;
   FileOutputStream  outputStream;
   PdfContentByte    cb;

   /**
    * page_height is used by every field method to turn offsets counted down from the top into
    * PDF's bottom-up y. It stays 842 even when a page takes another size from an imported PDF;
    * page_width is used only to spread the submit buttons.
    */
   int               page_height;      
   int               page_width;          
   /**
    * Fill color for text drawn in text field appearances and their default appearance strings.
    */
   Color             textColor;  

   /**
    * Per-font text start offsets inside a field appearance, indexed like the font tables: 4,4 when
    * opcion_estilo is 1 at the time the font is registered, otherwise 2,4.
    */
   int[]             matrix_x       = new int[15]; 
   int[]             matrix_y       = new int[15];		

   /**
    * Parallel font tables indexed by font slot. Slot 0 is the default Helvetica 10 named DEFECTO
    * set in go, and each FONT option fills the next slot, so fifteen entries leave room for
    * fourteen FONT options.
    */
   String[]          fontName       = new String[15];		
   BaseFont[]        fontBase       = new BaseFont[15];		  
   float[]           fontSize       = new float[15];		  
   String[]          fontStyle      = new String[15];		  
   String[]          fontAlign      = new String[15];		  
   /**
    * nfont is the last filled slot. ifont is the slot chosen by the latest campo_nuevo and read by
    * campo_texto and campo_lista, so an option line reuses the font of the field before it.
    */
   int               ifont,nfont;

   /**
    * field holds the widget built by the latest field method. radio holds the current radio group
    * from the *I* call that creates it until the *F* call that adds it to the page.
    */
   PdfFormField      field;
   PdfFormField      radio;
   PdfAppearance     tp;

   /**
    * Scale factors from the description's column (dim_x) and row (dim_y) units to points; e.g.
    * column 10 gives round(28.4) = 28 and row 20 gives 57.
    */
   double            dim_x  = 2.84;
   double            dim_y  = 2.85;
   /**
    * dim_fy is the height in points given to every field. dim_fx × 1.2 rounds to 9, the side of
    * check and radio boxes, which are centered in a 7.35 by 15 cell.
    */
   double            dim_fx = 7.35;
   double            dim_fy = 15;

   /**
    * Holds tokens whose value is ignored; campo_nuevo also parses the row number from it.
    */
   String            snulo;

   /**
    * Set by STYLE options 0 to 3, but only 1 changes output: inset gray-bordered white widgets,
    * plus a 4,4 text offset for fonts registered afterwards.
    */
   int               opcion_estilo  = 0;
   /**
    * With 1, calculated values are formatted as 1.234,50 by the generated JavaScript; a
    * PDF_DECIMAL option of '.' switches to 0, giving 1234.50.
    */
   int               opcion_decimal = 1;    
        
   /**
    * Submit targets for up to six buttons, replaced by LINKn options. A button is drawn only when
    * its LINKn_TXT label is non-empty, so a link on its own adds nothing.
    */
   String            boton_link1     = "http://localhost/t.php";      
   String            boton_link2     = "http://localhost/t.php";      
   String            boton_link3     = "http://localhost/t.php";      
   String            boton_link4     = "http://localhost/t.php";      
   String            boton_link5     = "http://localhost/t.php";      
   String            boton_link6     = "http://localhost/t.php"; 
   String            boton_link1_txt = "";      
   String            boton_link2_txt = "";      
   String            boton_link3_txt = "";      
   String            boton_link4_txt = "";      
   String            boton_link5_txt = "";      
   String            boton_link6_txt = "";      

   /**
    * Resolves the three file names: GFILE_PDF_IN, GFILE_IN and GFILE_PDF_OUT from the properties
    * returned by ReadEnv.getEnvVars when they are non-empty. Positional arguments then override
    * them unless given as *DEF. Any throwable is printed rather than rethrown, so main returns
    * normally even when generation fails.
    */
   public static void main(String[] args) throws Exception {
	      String inPdfName  = "";
	      String inFileName = "";
	      String outPdfName = "";
	      
	      try {
              Properties envVars   = ReadEnv.getEnvVars();
              String     property  = "";

              if(envVars.getProperty("GFILE_PDF_IN") != null){
                  property = envVars.getProperty("GFILE_PDF_IN"); 
                  if(property.length()>0) {
                     inPdfName = property;
                  } 
              }

              if(envVars.getProperty("GFILE_IN") != null){
                  property = envVars.getProperty("GFILE_IN"); 
                  if(property.length()>0) {
                     inFileName = property;
                  } 
              }

              if(envVars.getProperty("GFILE_PDF_OUT") != null){
	              property = envVars.getProperty("GFILE_PDF_OUT"); 
	              if(property.length()>0) {
	                 outPdfName = property;
	              } 
              }              
              
              // Example: arguments in.pdf, *DEF, out.pdf keep GFILE_IN for the description but
              // replace both PDF names.
              if(args.length>=1) { if(!args[0].equalsIgnoreCase("*DEF")) { inPdfName  = args[0]; }}
              if(args.length>=2) { if(!args[1].equalsIgnoreCase("*DEF")) { inFileName = args[1]; }}
              if(args.length>=3) { if(!args[2].equalsIgnoreCase("*DEF")) { outPdfName = args[2]; }}

   	          System.out.println("ger_PDFCampos. the current value of inPdfName("   + inPdfName  + ")");
   	          System.out.println("ger_PDFCampos. the current value of inFileName("  + inFileName + ")");
   	          System.out.println("ger_PDFCampos. the current value of outPdfName("  + outPdfName + ")");

   	          // The Boolean from go is not visible here; failures show up only as printed
   	          // messages.
   	          new  ger_PDFCampos(inPdfName,inFileName,outPdfName);

      } catch (Throwable expt) {expt.printStackTrace(); }
	}

   /**
    * All of the work happens during construction.
    */
   public ger_PDFCampos(String p_inPdfName,String p_inFileName,String p_outPdfName) {go(p_inPdfName,p_inFileName,p_outPdfName);}
   
   /**
    * Writes p_outPdfName from the description in p_inFileName. page_holder tracks page state: 0
    * before any page is begun, -1 while @ options wait in texto_pre because no page exists yet,
    * and 1 once a page has been started. Buffered options are replayed right after the first
    * newPage, so the hidden fields they create land on that page. An exception inside the reading
    * loop is printed, ends reading, and still lets the buttons and close run.
    */
   public Boolean go(String p_inPdfName,String p_inFileName,String p_outPdfName) {
      // Up to 100 @ lines can wait here for the first page; one more throws inside the reading
      // loop and ends it.
      String[]       texto_pre = new String[100];
      int            numero_pre = -1;
      int            page_holder = 0;

      // A4 applies only to pages started before an imported page sets another size.
      document = new Document(PageSize.A4);	
      try {
          outputStream = new FileOutputStream(p_outPdfName);
          writer       = PdfWriter.getInstance(document, outputStream);

          document.open();

          cb = writer.getDirectContent();
          // With an input PDF, its first page becomes the background of the first output page, and
          // page_holder becomes 1 so later @ lines apply at once instead of being buffered.
          if(p_inPdfName.length()>0) {
             PdfReader reader = new PdfReader(new FileInputStream(p_inPdfName));
             int iPage        = 1;  

             // setPageSize affects the next page, so it must come before newPage.
             document.setPageSize(reader.getPageSizeWithRotation(iPage));
             document.newPage();
             page_holder = 1;
             PdfImportedPage page = writer.getImportedPage(reader, iPage);
             int rotation = reader.getPageRotation(iPage);

             // A page rotated 90 or 270 degrees is drawn with the matrix (0,-1,1,0), shifted up by
             // its rotated height, so it fills the rotated page size just set. Other pages are
             // placed unchanged.
             if(rotation == 90 || rotation == 270) {
                cb.addTemplate(page, 0, -1f, 1f, 0, 0, reader.getPageSizeWithRotation(iPage).getHeight());
             } else {
                cb.addTemplate(page, 1f, 0, 0, 1f, 0, 0);
             }
         }  

         // Field coordinates use these fixed values whatever page size is set.
         page_height = 842;
         page_width  = 596;

         textColor = Color.BLACK;
         
         // Slot 0 is the fallback for fields whose font name matches no FONT option. No option has
         // been read yet on a fresh object, so opcion_estilo is still 0 and the offsets are 2,4.
         nfont = 0;
         fontName[nfont]  = "DEFECTO";
         fontBase[nfont]  = BaseFont.createFont("Helvetica","winansi",false);
         fontSize[nfont]  = 10;
         fontStyle[nfont] = "";
         fontAlign[nfont] = "";
         if(opcion_estilo == 1) {
            matrix_x[nfont] = 4;	
            matrix_y[nfont] = 4;			
         } else {
            matrix_x[nfont] = 2;	
            matrix_y[nfont] = 4;	
         }   

         FileReader      fr               = null;
	      try {
             String         buffer;

	          //Using the FileReader object
             File file  = new File(p_inFileName);
             fr         = new FileReader(file);
             BufferedReader br = new BufferedReader(fr);
             // Order of the checks matters: @ lines are options, then $PDF_LOAD lines, then any
             // line not starting with # is a field, while # lines fall through and are ignored.
             // Empty lines are skipped first so substring(0,1) cannot fail.
             while ((buffer = br.readLine()) != null) {
                   if(buffer.length() == 0) { continue; }
                   Boolean  was_known = false;

                   if(was_known == false && buffer.substring(0,1).equalsIgnoreCase("@") ) {
                      was_known = true;
                      // Before any page exists, the option is buffered and page_holder is set to
                      // -1 so the next page start replays it; after that, it applies to the
                      // current page at once.
                      if(page_holder<=0) {
                         page_holder = -1;
                         numero_pre++;
                         texto_pre[numero_pre] = buffer;
                      } else {
                         opcion_nueva(buffer);       
                      }   
                   }   

                   // Format $PDF_LOAD|file|page, with the page number defaulting to 1. With a
                   // file, the new page takes that page's rotated size and shows it as background;
                   // without one, a plain new page starts. Either way buffered options are
                   // replayed only the first time, since page_holder becomes 1.
                   if(was_known == false && buffer.length() >= 9 && (buffer.substring(0,9).equalsIgnoreCase("$PDF_LOAD"))) {
                      was_known = true;
                      String pdf_name    = "";
                      String pdf_numpage = "";

				          // StringTokenizer treats consecutive | characters as one separator, so
				          // an empty column is skipped rather than read as empty and later columns
				          // shift left.
				          StringTokenizer t = new StringTokenizer(buffer,"|");
				          if(t.hasMoreTokens()) { snulo       = t.nextToken().trim(); }
				          if(t.hasMoreTokens()) { pdf_name    = t.nextToken().trim(); }
                      if(t.hasMoreTokens()) { pdf_numpage = t.nextToken().trim(); }
                      if(pdf_name.length()>0) {
                         if(pdf_numpage.length()==0) {pdf_numpage = "1"; }
                         int iPage     = Integer.parseInt(pdf_numpage);
                         PdfReader new_reader = new PdfReader(new FileInputStream(pdf_name));
                         document.setPageSize(new_reader.getPageSizeWithRotation(iPage));
                         // Replay comes after newPage so the fields the options create go on the
                         // new page.
                         if(page_holder<0) {
                            document.newPage();	
                            page_holder = 1;
                            for(int i_ger=0; i_ger<=numero_pre; i_ger++) {
                                opcion_nueva(texto_pre[i_ger]);
                            }
                         } else {
                            document.newPage();
                            page_holder = 1;
                         }   
                         PdfImportedPage new_page = writer.getImportedPage(new_reader, iPage);
                         int rotation = new_reader.getPageRotation(iPage);
                         // Same rotation handling as for the input PDF's first page.
                         if(rotation == 90 || rotation == 270) {
                            cb.addTemplate(new_page, 0, -1f, 1f, 0, 0, new_reader.getPageSizeWithRotation(iPage).getHeight());
                         } else {
                            cb.addTemplate(new_page, 1f, 0, 0, 1f, 0, 0);
                         }
                      } else {
                        if(page_holder<0) {
                           document.newPage(); 
                           page_holder = 1;
                           for(int i_ger=0; i_ger<=numero_pre; i_ger++) {
                               opcion_nueva(texto_pre[i_ger]); 
                           }
                        } else {
                          document.newPage();
                          page_holder = 1;
                        }   
                      }
                   }

                   // A field line makes sure a page exists. With page_holder -1 it replays the
                   // buffered options, with 0 it starts a page, and with 1 the field goes on the
                   // current page.
                   if(was_known == false && !buffer.substring(0,1).equalsIgnoreCase("#")) {
                      was_known = true;
                      if(page_holder<0) {
                         document.newPage();
                         page_holder = 1;
                         for(int i_ger=0; i_ger<=numero_pre; i_ger++) {
                             opcion_nueva(texto_pre[i_ger]); 
                         }
                      } else {
                        if(page_holder == 0) {
                           document.newPage();
                           page_holder = 1;
                        }   
                      } 
                      campo_nuevo(buffer);
                   }   

             }
          } catch(Exception e){ 
          e.printStackTrace();
			} finally{
   		      if(null != fr) { try {fr.close();} catch(Exception lexpt) {lexpt.printStackTrace(); }}
          }
         
		    // y_dim_b is the button width and x_dim_b its height, both in points; x_pos_inicial is
		    // the bottom edge, measured from the page bottom.
		    int y_dim_b = 75;
		    int x_dim_b = 18;
		    int x_pos_inicial = 2;
		    int num_buttons=0;
		    if(boton_link1_txt.length()>0) {num_buttons++;}
		    if(boton_link2_txt.length()>0) {num_buttons++;}
		    if(boton_link3_txt.length()>0) {num_buttons++;}		    
		    if(boton_link4_txt.length()>0) {num_buttons++;}		    
		    if(boton_link5_txt.length()>0) {num_buttons++;}		    
		    if(boton_link6_txt.length()>0) {num_buttons++;}		    

		    // Equal gaps: page width minus total button width, split into num_buttons + 1 gaps and
		    // truncated. Example with two labels: (596 − 150) / 3 = 148.67, so the gap is 148 and
		    // the buttons span x 148 to 223 and 371 to 446.
		    double dim_source  = (page_width - (num_buttons*y_dim_b));
		    double dim_targetb = (dim_source/(num_buttons+1));
		    int i_targetb  = (int) dim_targetb; 

            int i_pos  = 0;
		    PdfFormField submit; 
		    
		    // Each present label advances i_pos by one gap, places its button, then advances by
		    // the button width. Absent labels leave no hole, so buttons 1 and 3 alone sit where 1
		    // and 2 would. The button posts the form fields as HTML form data to its link, is
		    // visible on screen but not printed, and goes on the page current after the last
		    // description line.
		    if(boton_link1_txt.length()>0) {
		       i_pos = i_pos + i_targetb;
               PushbuttonField button1 = new PushbuttonField(writer, new Rectangle(i_pos, x_pos_inicial, i_pos+y_dim_b, x_pos_inicial+x_dim_b), "submitPOST1");
               button1.setBackgroundColor(Color.GRAY);
               button1.setBorderStyle(PdfBorderDictionary.STYLE_BEVELED);
               button1.setText(boton_link1_txt);
               button1.setOptions(PushbuttonField.VISIBLE_BUT_DOES_NOT_PRINT);
               submit = button1.getField();
               submit.setAction(PdfAction.createSubmitForm(boton_link1, null,PdfAction.SUBMIT_HTML_FORMAT));
               button1.setLayout(PushbuttonField.LAYOUT_ICON_TOP_LABEL_BOTTOM);
               writer.addAnnotation(submit);
               i_pos = i_pos + y_dim_b;
		    }
		    
		    // Same steps as the first button, using the second label and link and the field name
		    // submitPOST2; the other buttons follow the same steps with their own number.
		    if(boton_link2_txt.length()>0) {
		       i_pos = i_pos + i_targetb;		
               PushbuttonField button2 = new PushbuttonField(writer, new Rectangle(i_pos, x_pos_inicial, i_pos+y_dim_b, x_pos_inicial+x_dim_b), "submitPOST2");
               button2.setBackgroundColor(Color.GRAY);
               button2.setBorderStyle(PdfBorderDictionary.STYLE_BEVELED);
               button2.setText(boton_link2_txt);
               button2.setOptions(PushbuttonField.VISIBLE_BUT_DOES_NOT_PRINT);
               submit = button2.getField();
               submit.setAction(PdfAction.createSubmitForm(boton_link2, null,PdfAction.SUBMIT_HTML_FORMAT));
               button2.setLayout(PushbuttonField.LAYOUT_ICON_TOP_LABEL_BOTTOM);
               writer.addAnnotation(submit);
               i_pos = i_pos + y_dim_b;
		    }

		    if(boton_link3_txt.length()>0) {
		       i_pos = i_pos + i_targetb;
               PushbuttonField button3 = new PushbuttonField(writer, new Rectangle(i_pos, x_pos_inicial, i_pos+y_dim_b, x_pos_inicial+x_dim_b), "submitPOST3");
               button3.setBackgroundColor(Color.GRAY);
               button3.setBorderStyle(PdfBorderDictionary.STYLE_BEVELED);
               button3.setText(boton_link3_txt);
               button3.setOptions(PushbuttonField.VISIBLE_BUT_DOES_NOT_PRINT);
               submit = button3.getField();
               submit.setAction(PdfAction.createSubmitForm(boton_link3, null,PdfAction.SUBMIT_HTML_FORMAT));
               button3.setLayout(PushbuttonField.LAYOUT_ICON_TOP_LABEL_BOTTOM);
               writer.addAnnotation(submit);
               i_pos = i_pos + y_dim_b;
		    }
		    
		    if(boton_link4_txt.length()>0) {
		       i_pos = i_pos + i_targetb;
               PushbuttonField button4 = new PushbuttonField(writer, new Rectangle(i_pos, x_pos_inicial, i_pos+y_dim_b, x_pos_inicial+x_dim_b), "submitPOST4");
               button4.setBackgroundColor(Color.GRAY);
               button4.setBorderStyle(PdfBorderDictionary.STYLE_BEVELED);
               button4.setText(boton_link4_txt);
               button4.setOptions(PushbuttonField.VISIBLE_BUT_DOES_NOT_PRINT);
               submit = button4.getField();
               submit.setAction(PdfAction.createSubmitForm(boton_link4, null,PdfAction.SUBMIT_HTML_FORMAT));
               button4.setLayout(PushbuttonField.LAYOUT_ICON_TOP_LABEL_BOTTOM);
               writer.addAnnotation(submit);
               i_pos = i_pos + y_dim_b;
		    }

		    if(boton_link5_txt.length()>0) {
		       i_pos = i_pos + i_targetb;
               PushbuttonField button5 = new PushbuttonField(writer, new Rectangle(i_pos, x_pos_inicial, i_pos+y_dim_b, x_pos_inicial+x_dim_b), "submitPOST5");
               button5.setBackgroundColor(Color.GRAY);
               button5.setBorderStyle(PdfBorderDictionary.STYLE_BEVELED);
               button5.setText(boton_link5_txt);
               button5.setOptions(PushbuttonField.VISIBLE_BUT_DOES_NOT_PRINT);
               submit = button5.getField();
               submit.setAction(PdfAction.createSubmitForm(boton_link5, null,PdfAction.SUBMIT_HTML_FORMAT));
               button5.setLayout(PushbuttonField.LAYOUT_ICON_TOP_LABEL_BOTTOM);
               writer.addAnnotation(submit);
               i_pos = i_pos + y_dim_b;
		    }
             
		    if(boton_link6_txt.length()>0) {
		       i_pos = i_pos + i_targetb;
               PushbuttonField button6 = new PushbuttonField(writer, new Rectangle(i_pos, x_pos_inicial, i_pos+y_dim_b, x_pos_inicial+x_dim_b), "submitPOST6");
               button6.setBackgroundColor(Color.GRAY);
               button6.setBorderStyle(PdfBorderDictionary.STYLE_BEVELED);
               button6.setText(boton_link6_txt);
               button6.setOptions(PushbuttonField.VISIBLE_BUT_DOES_NOT_PRINT);
               submit = button6.getField();
               submit.setAction(PdfAction.createSubmitForm(boton_link6, null,PdfAction.SUBMIT_HTML_FORMAT));
               button6.setLayout(PushbuttonField.LAYOUT_ICON_TOP_LABEL_BOTTOM);
               writer.addAnnotation(submit);
               i_pos = i_pos + y_dim_b;
		    }
		    
       } catch (DocumentException de) {
                System.err.println(de.getMessage());
                return false;
       } catch (IOException ioe) {
                System.err.println(ioe.getMessage());
                return false;
       } 

         // Closing the document ends the last page and finishes the output file.
         document.close();		
         return true;
	}

   /**
    * Applies one option line of the form @|name|value|type|row|column|flags. LINKn and LINKn_TXT
    * set button targets and labels, PDF_DECIMAL and STYLE set the number format and widget style,
    * and FONT registers a font slot. Whatever the name, the option is also written as a hidden,
    * zero-sized text field named after it and holding its value, using the font slot ifont last
    * pointed to. Returns false if anything throws, such as a FONT size that is not a number.
    */
   public Boolean opcion_nueva(String p_linea) {
        try {      
	           String text1    = "";
              String fieldnam = "";
              String fieldtyp = "";
              String fieldrow = "";
              String fieldclm = "";
              String fieldfla = "";
              String fieldval = "";


	           // The leading @ token is discarded. Because empty columns collapse, a FONT line
	           // needs its type, size and style all present for the alignment to be read from the
	           // right column.
	           StringTokenizer t = new StringTokenizer(p_linea,"|");
	           if(t.hasMoreTokens()) {snulo    = t.nextToken().trim();}
	           if(t.hasMoreTokens()) {fieldnam = t.nextToken().trim();}
	           if(t.hasMoreTokens()) {fieldval = t.nextToken().trim();}
	           if(t.hasMoreTokens()) {fieldtyp = t.nextToken().trim();}
	           if(t.hasMoreTokens()) {fieldrow = t.nextToken().trim();}
	           if(t.hasMoreTokens()) {fieldclm = t.nextToken().trim();}
	           if(t.hasMoreTokens()) {fieldfla = t.nextToken().trim();}

              if(fieldnam.equalsIgnoreCase("LINK1")) {boton_link1     = fieldval;}
              if(fieldnam.equalsIgnoreCase("LINK1_TXT")) {boton_link1_txt = fieldval;}
              if(fieldnam.equalsIgnoreCase("LINK2")) {boton_link2     = fieldval;}
              if(fieldnam.equalsIgnoreCase("LINK2_TXT")) {boton_link2_txt = fieldval;}
              if(fieldnam.equalsIgnoreCase("LINK3")) {boton_link3     = fieldval;}
              if(fieldnam.equalsIgnoreCase("LINK3_TXT")) {boton_link3_txt = fieldval;}
              if(fieldnam.equalsIgnoreCase("LINK4")) {boton_link4     = fieldval;}
              if(fieldnam.equalsIgnoreCase("LINK4_TXT")) {boton_link4_txt = fieldval;}              
              if(fieldnam.equalsIgnoreCase("LINK5")) {boton_link5     = fieldval;}
              if(fieldnam.equalsIgnoreCase("LINK5_TXT")) {boton_link5_txt = fieldval;}              
              if(fieldnam.equalsIgnoreCase("LINK6")) {boton_link6     = fieldval;}
              if(fieldnam.equalsIgnoreCase("LINK6_TXT")) {boton_link6_txt = fieldval;}              

              // Any other PDF_DECIMAL value leaves the current format unchanged rather than
              // setting it back to 1.
              if(fieldnam.equalsIgnoreCase("PDF_DECIMAL") && fieldval.equalsIgnoreCase(".")) {opcion_decimal = 0;}

              // STYLE values other than 0 to 3 are ignored.
              if(fieldnam.equalsIgnoreCase("STYLE")) {if(fieldval.equalsIgnoreCase("0")) {opcion_estilo = 0;} }
              if(fieldnam.equalsIgnoreCase("STYLE")) {if(fieldval.equalsIgnoreCase("1")) {opcion_estilo = 1;} }
              if(fieldnam.equalsIgnoreCase("STYLE")) {if(fieldval.equalsIgnoreCase("2")) {opcion_estilo = 2;} }
              if(fieldnam.equalsIgnoreCase("STYLE")) {if(fieldval.equalsIgnoreCase("3")) {opcion_estilo = 3;} }
              
              if(fieldnam.equalsIgnoreCase("FONT")) {
                 nfont++;
                 fontName[nfont]  = fieldval;	
                 fontSize[nfont]  = Float.parseFloat(fieldrow);	
                 fontStyle[nfont] = fieldclm;	
                 fontAlign[nfont] = fieldfla;	

                 if(opcion_estilo == 1) {
                    matrix_x[nfont] = 4; 
                    matrix_y[nfont] = 4;    
                 } else {
                    matrix_x[nfont] = 2; 
                    matrix_y[nfont] = 4;    
                 }   

                 if(fieldtyp.equalsIgnoreCase("SYMBOL")) {
                    fontBase[nfont] = BaseFont.createFont("Symbol","Cp1252",false);
                 } else if(fieldtyp.equalsIgnoreCase("COURIER")) {
                           if(fontStyle[nfont].indexOf("B") != -1 &&
                              fontStyle[nfont].indexOf("I") != -1) {   
                              fontBase[nfont] = BaseFont.createFont("Courier-BoldOblique","Cp1252",false);
                           } else {
                              if(fontStyle[nfont].indexOf("B") != -1) {   
                                 fontBase[nfont] = BaseFont.createFont("Courier-Bold","Cp1252",false);
                              } else if(fontStyle[nfont].indexOf("I") != -1) {   
                                        fontBase[nfont] = BaseFont.createFont("Courier-Oblique","Cp1252",false);
                                     } else {
                                        fontBase[nfont] = BaseFont.createFont("Courier","Cp1252",false);
                              }
                          }  
                 } else if(fieldtyp.equalsIgnoreCase("TIMES")) {
                           if(fontStyle[nfont].indexOf("B") != -1 &&
                              fontStyle[nfont].indexOf("I") != -1) {   
                              fontBase[nfont] = BaseFont.createFont("Times-BoldItalic","Cp1252",false);
                           } else {
                              if(fontStyle[nfont].indexOf("B") != -1) {   
                                 fontBase[nfont] = BaseFont.createFont("Times-Bold","Cp1252",false);
                              } else if(fontStyle[nfont].indexOf("I") != -1) {   
                                        fontBase[nfont] = BaseFont.createFont("Times-Italic","Cp1252",false);
                                     } else {
                                        fontBase[nfont] = BaseFont.createFont("Times-Roman","Cp1252",false);
                              }
                          }  
                 } else {
                           if(fontStyle[nfont].indexOf("B") != -1 &&
                              fontStyle[nfont].indexOf("I") != -1) {   
                              fontBase[nfont] = BaseFont.createFont("Helvetica-BoldOblique","Cp1252",false);
                           } else {
                              if(fontStyle[nfont].indexOf("B") != -1) {   
                                 fontBase[nfont] = BaseFont.createFont("Helvetica-Bold","Cp1252",false);
                              } else if(fontStyle[nfont].indexOf("I") != -1) {   
                                        fontBase[nfont] = BaseFont.createFont("Helvetica-Oblique","Cp1252",false);
                                     } else {
                                        fontBase[nfont] = BaseFont.createFont("Helvetica","Cp1252",false);
                              }
                          }  
                 }                    
              }
              // This runs for every option line, known or not. The H flag hides the field, and
              // zero offsets put it 2 points in from the top with its left edge at −2.
              campo_texto(fieldnam,fieldval,0,0,0,0,0,text1,"H"); 
       } catch (Throwable e) {
               e.printStackTrace();
               return false;
       }
       return true;
	}

   /**
    * Parses one field line and creates its widget. The columns after the name are row, column,
    * maximum length, an ignored column, flag letters, font name, initial text, an ignored column,
    * repeat count and type. After those, TEXTO takes formula columns, RADIO a group name and
    * marker, and LISTA the options. An unknown type creates nothing. Returns false when a numeric
    * column does not parse; the widget methods report their own failures.
    */
   public Boolean campo_nuevo(String p_linea) {
        try {      
	           String field           = "";
	           String field_text      = "";
	           String field_font      = "";
	           String field_rec       = "";
	           int    field_128       = 0;
	           int    field_len       = 0;
	           int    field_pos_x     = 0;
	           int    field_maxlen    = 0;
	           // Every field is 15 points tall, and the same height is subtracted from the scaled
	           // row below.
	           int    field_pdf_row   = (int) round(dim_fy,0);
	           String field_type      = "";	           
	           String text1           = "";
	           double double_aux      = 0;
	           double double_aux3     = 0;	           
	           
	           StringTokenizer t = new StringTokenizer(p_linea,"|");
	           if(t.hasMoreTokens()) {field       = t.nextToken().trim();}
	           // Top offset = 2.85 × row − 15. For example, row 20 gives 57 − 15 = 42 points below
	           // the page top, so the 15-point box ends about at the scaled row.
	           if(t.hasMoreTokens()) {snulo       = t.nextToken();
				   							  double_aux = Double.parseDouble(snulo);
				   							  field_128  = (int) round(dim_y * double_aux - 1 * field_pdf_row,0);
               }
               // −1 marks a missing column so the right-alignment shift below applies only when a
               // column was given.
               double_aux3 = -1;
	           // Example: column 10 gives round(28.4) = 28 points from the left edge.
	           if(t.hasMoreTokens()) {double_aux3    = Double.parseDouble(t.nextToken());
				   										  field_pos_x = (int) round(dim_x * double_aux3,0); 
              }				   										  
	           if(t.hasMoreTokens()) {field_maxlen = (int) Double.parseDouble(t.nextToken());}
             
	           if(t.hasMoreTokens()) {snulo       = t.nextToken().trim();}
	           if(t.hasMoreTokens()) {text1       = t.nextToken().trim();}
	           if(t.hasMoreTokens()) {field_font  = t.nextToken().trim();}
	           if(t.hasMoreTokens()) {field_text  = t.nextToken().trim();}
	           if(t.hasMoreTokens()) {snulo       = t.nextToken();}
	           if(t.hasMoreTokens()) {field_rec   = t.nextToken().trim();}
	           if(t.hasMoreTokens()) {field_type  = t.nextToken().trim();}
              
				   // @NOW replaces the text with the current local time as yyyy/MM/dd HH:mm:ss and
				   // adds the P flag, so the field is read-only.
				   if(field_text.equalsIgnoreCase("@NOW")) {
			         text1 = text1 + "P";
			         SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
			         field_text = sdf.format(new Date());
				   }

				   // Font lookup ignores case and stops at the first match. An unknown or missing
				   // name leaves slot 0, the default font, and ifont stays set for the widget
				   // methods and later option lines.
				   ifont = 0;			  
				   for(int index=0; index<=nfont; index++) {
					   if(fontName[index].equalsIgnoreCase(field_font)) {ifont = index; break;}
				   }

              // Width is the maximum length times the width of X in the chosen font and size, plus
              // 3.2 percent, truncated. For example, if X measured 6 points, 10 characters give 10
              // × 6 × 1.032 = 61.92, so 61.
              field_len = (int)(field_maxlen * fontBase[ifont].getWidthPoint("X", fontSize[ifont]) * 1.032);

				   // For fonts aligned D the column marks the right edge, so the left edge moves
				   // left by the width; e.g. column offset 400 and width 61 give 339.
				   if(fontAlign[ifont].equalsIgnoreCase("D") && double_aux3 != -1) {   
		               field_pos_x = field_pos_x - field_len;
            }
				   
				   // Each remaining | column is a formula. The first non-empty one starts the
				   // script with three helpers: fnumber rounds to two decimals and formats,
				   // rnumber turns a displayed value back into a plain number, and chgcar replaces
				   // every occurrence of one character. It also adds code that reformats this
				   // field's own value. Each formula then appends its calculation, and the script
				   // runs when the field loses focus.
				   if(field_type.equalsIgnoreCase("TEXTO")) {
				      String code_javascript = "";
				      String jscript_variab = "";
		            while (t.hasMoreTokens()) {
		                  String Linea = t.nextToken().trim();
                        if(Linea.length()>0) {
					              if(code_javascript.length()==0) {
		                           String java_number =  "";
		                           java_number = java_number + "function fnumber(num) {";
	                              // Comma mode example: 1234.5 becomes 123450 hundredths with
	                              // cents 50 and integer part '1234'. One pass of the loop inserts
	                              // a dot, giving '1.234', so the result is '1.234,50'; sign keeps
	                              // a leading minus for negatives.
	                              if(opcion_decimal==1) {	                           
		                              java_number = java_number + "   num = num.toString().replace(/\\$|\\,/g,'');"; 
		                              java_number = java_number + "   if(isNaN(num)) num = \"0\";";     
		                              java_number = java_number + "   sign = (num == (num = Math.abs(num)));";    
		                              java_number = java_number + "   num = Math.floor(num*100+0.50000000001);";   
		                              java_number = java_number + "   cents = num%100;";   
		                              java_number = java_number + "   num = Math.floor(num/100).toString();"; 
		                              java_number = java_number + "   if(cents<10) cents = \"0\" + cents;";   
		                              java_number = java_number + "   for (var i = 0; i < Math.floor((num.length-(1+i))/3); i++)";  
		                              java_number = java_number + "      num = num.substring(0,num.length-(4*i+3))+'.'+";  
		                              java_number = java_number + "   num.substring(num.length-(4*i+3));";
		                              java_number = java_number + "   return (((sign)?'':'-') + num + ',' + cents);";
                                 } else {
		                              java_number = java_number + "   num = num.toString().replace(/\\$|\\,/g,'');";
		                              java_number = java_number + "   if(isNaN(num)) num = \"0\";";
		                              java_number = java_number + "   sign = (num == (num = Math.abs(num)));";
		                              java_number = java_number + "   num = Math.floor(num*100+0.50000000001);";
		                              java_number = java_number + "   cents = num%100;";
		                              java_number = java_number + "   num = Math.floor(num/100).toString();";
		                              java_number = java_number + "   if(cents<10) cents = \"0\" + cents;";
		                              java_number = java_number + "   for (var i = 0; i < Math.floor((num.length-(1+i))/3); i++)";
		                              java_number = java_number + "      num = num.substring(0,num.length-(4*i+3))+";
		                              java_number = java_number + "   num.substring(num.length-(4*i+3));";
		                              java_number = java_number + "   return (((sign)?'':'-') + num + '.' + cents);";
									   }
		                           java_number = java_number + "}";
		                           java_number = java_number + "function rnumber(str) {";
	                              // In comma mode rnumber drops dots and turns the comma into a
	                              // decimal point, so '1.234,50' reads back as 1234.50; in dot
	                              // mode it returns the text unchanged.
	                              if(opcion_decimal==1) {
		                              java_number = java_number + "   str=chgcar(str, '.', '');";
		                              java_number = java_number + "   str=chgcar(str, ',', '.');";
						                }
		                           java_number = java_number + "   return (str);";
		                           java_number = java_number + "}";
		                           java_number = java_number + "function chgcar(str, cin, cout) {";
		                           java_number = java_number + "   var r='';";
		                           java_number = java_number + "   var s=str.toString();";
		                           java_number = java_number + "   for (var i=0;i<s.length;i++) {";    
		                           java_number = java_number + "      if(s.substr(i,1)==cin) {";
		                           java_number = java_number + "         r+=cout;";    
		                           java_number = java_number + "      } ";    
		                           java_number = java_number + "      else { ";    
		                           java_number = java_number + "         r+=s.substr(i,1);";              
		                           java_number = java_number + "      } ";   
		                           java_number = java_number + "   } ";                       
		                           java_number = java_number + "   return (r);";   
		                           java_number = java_number + "}";   
		                           // This field's own value, when not empty, is read back and
		                           // rewritten through fnumber.
		                           java_number = java_number + "var nombre = this.getField('" + field + "');"; 
		                           java_number = java_number + "var xxx = rnumber(nombre.value);";
		                           java_number = java_number + "if (xxx.length !=0) nombre.value = fnumber(xxx);";
		                           code_javascript = java_number;
			                      }

							           // A formula is split on spaces, at most 100 words. An @
							           // word before any operation word is the target, and the
							           // first plain word is the operation; after it, @ words
							           // become operands and plain words are copied as operators.
							           // Example: '@TOTAL = @A + @B' gives s = 1 * (xxx_A) + 1 *
							           // (xxx_B), then TOTAL is blanked if s is 0 or set to
							           // fnumber(s).
							           StringTokenizer tunti = new StringTokenizer(Linea," ");
		                       String[] texto = new String[100];
		                       int numero=-1;
		                       while(tunti.hasMoreTokens()) {
		                          numero++;
		                          texto[numero] = tunti.nextToken().trim();
		                       }
		                       if(texto[0] != null) {   
                                String code_op     = "";
                                String code_local  = "";
                                String code_boca   = "";
                                String code_rec   = "";
							                   int    text_pos;     
	                             for(int i=0; i<texto.length && texto[i] != null; i++) {
	                                String hold_str = texto[i];
                                   if(hold_str.length()>0) {
							                       // An @ word names a field: the text after @, with
							                       // dots turned into underscores, so @LIN.IMP refers
							                       // to LIN_IMP.
							                       text_pos = hold_str.indexOf("@");
							                       jscript_variab = "";
							                       if(text_pos != -1) {
							                          jscript_variab = hold_str.substring(text_pos+1,hold_str.length()).replace('.', '_');
		                                   String fieldaux = jscript_variab;
											   								       // A # cuts the name there. When a repeat count
											   								       // column was read and this field's name contains _,
											   								       // the part after its last _ is appended. Example: in
											   								       // field ROW_3, @PRICE#x becomes PRICE_3, so each
											   								       // repeated row refers to its own siblings.
											   								       text_pos = jscript_variab.indexOf("#"); 
		             										   if(text_pos != -1) {
		                                      jscript_variab = jscript_variab.substring(0,text_pos);
		
		                                      int iaux = 0;
		                                      if(field_rec != "" && field.indexOf("_",iaux) != -1) {
						                                    while(field.indexOf("_",iaux+1) != -1) {
					                                            iaux = field.indexOf("_",iaux+1); 
					                                     }
							                                  String suffix = field.substring(iaux+1,field.length());
						                                   if(suffix.length()>0) {
                                                   jscript_variab = jscript_variab + "_" + suffix; 
                                               }
                                            }   
		
		                                   } 
							   								         
							                              // A target gets a variable, a parsed copy, and its
							                              // .value added to code_boca, which receives the
							                              // result.
							                              if(code_op.length()==0) {   
						                           		   code_local = code_local + " var " + jscript_variab + " = this.getField('" + jscript_variab + "');";
						                                   code_local = code_local + " var xxx_" + jscript_variab + " = rnumber(" + jscript_variab + ".value);";
		             										   code_boca  = code_boca  + " " + jscript_variab + ".value";
		                                   }
		                                   else if(code_op.equalsIgnoreCase("SUM")) {
		                                           text_pos = fieldaux.indexOf("#"); 
		             										           if(text_pos != -1) {
												                           while(fieldaux.indexOf("#",text_pos+1) != -1) {
														                       text_pos = fieldaux.indexOf("#",text_pos+1); 
																                 }
														                 String modulo  = fieldaux.substring(0,text_pos);
		                                           int    triples = Integer.parseInt(field_rec); 
		             										           for(int imodulo=1; imodulo<=triples; imodulo++) {
		                                              String this_varia = modulo + "_" + imodulo; 
		                                              code_local  = code_local + " var " + this_varia + " = this.getField('" + this_varia + "');";
						                                      code_local  = code_local + " var xxx_" + this_varia + " = rnumber(" + this_varia + ".value);";
						                                      if(imodulo>1) { code_rec = code_rec + " + "; }
		                                              code_rec = code_rec + " 1 * (xxx_" + this_varia + ")";
		                                             } 
		                                          }
		                                   }
		                                   else {   
                                              code_local = code_local + " var " + jscript_variab + " = this.getField('" + jscript_variab + "');";
						                                code_local = code_local + " var xxx_" + jscript_variab + " = rnumber(" + jscript_variab + ".value);";
		                                    code_rec = code_rec + " 1 * (xxx_" + jscript_variab + ")";
		                                   }
								   								     
		                          } else {	   
							                        // Plain words after the operation go into the
							                        // expression verbatim, so operators and constants
							                        // pass straight through.
							                        if(code_op.length()!=0) {
							                           code_rec = code_rec + " " + hold_str;
		                          		  } else {
		                             		   code_op = hold_str;
		                       		  }
										   }
		                       }
				             }
                           // Each formula appends its variables and result assignment to the
                           // script built so far. A zero result blanks the target instead of
                           // showing a zero amount.
                           String code_l = code_javascript + code_local;
                           code_l        = code_l + "s = " + code_rec + ";";
									code_l        = code_l + "if(s==0) {";
									code_l        = code_l + code_boca + " = '';";
									code_l        = code_l + "} else {";
									code_l        = code_l + code_boca + " = fnumber(s);";
									code_l        = code_l + "}";
									code_javascript = code_l;
		             }
	             }
		       }
				      // Text fields get the script as a focus-loss action and the maximum length
				      // as their character limit.
				      campo_texto(field,field_text,field_128,field_pos_x,field_len,field_pdf_row,field_maxlen,code_javascript,text1);
				   }

				   if(field_type.equalsIgnoreCase("CHECK")) { campo_check(field,field_text,field_128,field_pos_x,field_len,field_pdf_row,text1); }
				   // Two more columns follow: the group name and a marker, *I* to open a new group
				   // and *F* to add the finished group to the page. Buttons of one group must come
				   // in consecutive lines between those two markers.
				   if(field_type.equalsIgnoreCase("RADIO")) { 
				      String fbesta  = "";
				      String fvalue  = ""; 

		            if(t.hasMoreTokens()) { fbesta = t.nextToken().trim(); }
		            if(t.hasMoreTokens()) { fvalue = t.nextToken().trim(); }
				      campo_radio(field,field_text,field_128,field_pos_x,field_len,field_pdf_row,fbesta,fvalue,text1);
					}    
				   // Up to 250 remaining columns become the list options, in order.
				   if(field_type.equalsIgnoreCase("LISTA")) {
		            String[] texto = new String[250];
		            int numero=-1;
		            while(t.hasMoreTokens()) {
		               numero++;
		               texto[numero] = t.nextToken().trim();
		            }
					   campo_lista(field,field_text,field_128,field_pos_x,field_len,field_pdf_row,texto,text1);
				   }

       } catch (Throwable e) {
               e.printStackTrace();
               return false;
       } 
       return true;
	}

	 /**
	  * Adds one button to the radio group held in the shared radio field. A *I* marker first
	  * creates a new group named fuser with flags from fuser2. Every call then adds a 9 by 9 kid
	  * named field_name, whose on appearance is a dot of radius 2 at its center and whose off
	  * appearance is empty. A text of 1 or On selects it and sets the group value to its name, and
	  * *F* adds the whole group to the page. radio must hold a group opened by an earlier *I*
	  * call; before any, it is null and the method returns false.
	  */
	 public Boolean campo_radio(String field_name,String field_text,int top_base,int left_base,int dim_x,int dim_y,String fuser,String fuser1,String fuser2) {
		   // Box side is round(7.35 × 1.2) = round(8.82) = 9, and the center is round(4.5) = 5,
		   // since rounding is half-up.
		   double f_dim1 =  round(dim_fx * 1.2,0);
 		   int f_dim1nx =  (int) f_dim1;
 		   int f_dim2nx =  (int) f_dim1;
		   int dcir     = (int) round(f_dim2nx * 0.5,0);	// centro del circulo	
		   
		   // Centering in a 7.35 by 15 cell moves the top down by (15 − 9) / 2 = 3 and the left by
		   // (7.35 − 9) / 2 = −0.825, which rounds to one point left for whole numbers. For
		   // example, top 42 and left 28 give 45 and 27.
		   int rec_x0 = (int) round(top_base + (dim_fy - f_dim2nx) / 2.00,0);
		   int rec_y0 = (int) round(left_base + (dim_fx - f_dim1nx) / 2.00,0);

		   try {
		       if(fuser1.equalsIgnoreCase("*I*")) {
			       radio  = PdfFormField.createRadioButton(writer, true);
			       poner_flags(radio,fuser2,"RadioButton",fuser);
			       radio.setFieldName(fuser);
		       }
           
		       PdfAppearance tpon = cb.createAppearance(f_dim1nx,f_dim2nx);
	           PdfAppearance tp   = cb.createAppearance(f_dim1nx,f_dim2nx);
 
	           tp.circle(dcir, dcir, 2);
	           tp.fillStroke();

	           PdfFormField field = PdfFormField.createEmpty(writer); 
		       poner_flags(field,fuser2,"Empty",field_name);
	           // Vertical offsets count down from the top, so the widget spans y 842 − rec_x0 down
	           // to 842 − (rec_x0 + 9); e.g. 797 to 788 for rec_x0 45.
	           field.setWidget(new Rectangle(rec_y0, page_height - rec_x0, rec_y0+f_dim1nx, page_height - (rec_x0+f_dim2nx)),PdfAnnotation.APPEARANCE_NORMAL);
               if(opcion_estilo==1) {      
                  field.setBorderStyle(new PdfBorderDictionary(1f, PdfBorderDictionary.STYLE_INSET));
                  field.setMKBorderColor(new GrayColor(0.80f));
                  field.setMKBackgroundColor(Color.WHITE);
               }   
	       
	           // The kid's on state is named after field_name, so each button in a group needs its
	           // own name for the group value to tell them apart.
	           if(field_text.equalsIgnoreCase("1") || field_text.equalsIgnoreCase("On")) {radio.setValueAsName(field_name);field.setAppearanceState(field_name);} else {field.setAppearanceState("Off"); }

	           field.setAppearance(PdfAnnotation.APPEARANCE_NORMAL,"Off",tpon);
	           field.setAppearance(PdfAnnotation.APPEARANCE_NORMAL,field_name,tp);

		       radio.addKid(field);			   
		   
		       if(fuser1.equalsIgnoreCase("*F*")) {writer.addAnnotation(radio);}
		   } catch (Throwable e) {
               e.printStackTrace();
               return false;
           }
		   
           return true;
	 } 

	 /**
	  * Creates a single-line text field named field_name holding field_text and limited to dim_len
	  * characters. It is dim_x by dim_y points, with its top-left at top_base, left_base measured
	  * from the page's top-left. A non-empty jscript runs when the field loses focus (the Bl
	  * additional action). Unless fopca contains H, a font aligned D right-justifies the text.
	  * Font and offsets come from the shared ifont slot, so campo_nuevo must set it first.
	  */
	 public Boolean campo_texto(String field_name,String field_text,int top_base,int left_base,int dim_x,int dim_y,int dim_len,String jscript,String fopca) {  
		   int rec_x0 = 0;
		   // Fields in the top 200 points drop 2 points, lower ones 1, and the left edge moves 2
		   // points left; e.g. top 42, left 28 give rec_x0 44 and rec_y0 26.
		   if (top_base <= 200) { rec_x0 = top_base + 2;  } else { rec_x0 = top_base + 1;  }
		   int rec_y0 = left_base - 2;

		   try {
		          field = PdfFormField.createTextField(writer, false, false, dim_len);
		          field.setFieldName(field_name);
		          if(jscript.length()>0) {field.setAdditionalActions(new PdfName("Bl"), PdfAction.javaScript(jscript,writer)); }
		          if(fopca.indexOf("H") == -1 && fontAlign[ifont].equalsIgnoreCase("D")) { field.setQuadding(PdfFormField.Q_RIGHT); } 
		          poner_flags(field,fopca,"TextField",field_name);
			      field.setWidget(new Rectangle(rec_y0, page_height - rec_x0, rec_y0+dim_x, page_height - (rec_x0+dim_y)),PdfAnnotation.APPEARANCE_NORMAL);
                  if(opcion_estilo==1) {      
                     field.setBorderStyle(new PdfBorderDictionary(1f, PdfBorderDictionary.STYLE_INSET));
                     field.setMKBorderColor(new GrayColor(0.80f));
                     field.setMKBackgroundColor(Color.WHITE);
                  }   
		          field.setFieldName(field_name);
		          field.setValueAsString(field_text);
		          field.setDefaultValueAsString(field_text);
		          // Ties the widget to the page that is current in the writer.
		          field.setPage();

                  // tp_n, a copy of the empty template, only carries font, size and color into the
                  // default appearance string used when the text is redrawn. tp is the appearance
                  // shown before any edit.
                  PdfAppearance tp = cb.createAppearance(dim_x,dim_y);
			         PdfAppearance tp_n  = (PdfAppearance)tp.getDuplicate();

		          tp_n.setFontAndSize(fontBase[ifont],fontSize[ifont]);
		          tp_n.setColorFill(textColor);
		          field.setDefaultAppearanceString(tp_n);

                  // The text sits inside a variable-text block. It is drawn from the font slot's
                  // offsets, e.g. 2,4 or 4,4, or right-aligned so it ends 2 points from the right
                  // edge on baseline 4.
                  tp.beginVariableText();
                  tp.beginText();
		          tp.setFontAndSize(fontBase[ifont],fontSize[ifont]);
		          tp.setColorFill(textColor);
		          tp.setTextMatrix(matrix_x[ifont],matrix_y[ifont]);

		          int aling_text = 0;
		          if(fopca.indexOf("H") == -1 && fontAlign[ifont].equalsIgnoreCase("D")) { aling_text = 1; } 
	              if(aling_text == 0) {  
		             tp.showText(field_text);
		          } else {
			         tp.showTextAligned(PdfContentByte.ALIGN_RIGHT ,field_text,dim_x-2,4,0);
		          }

		          tp.endText();
		          tp.endVariableText();
			      tp.stroke();
			   
		          field.setAppearance(PdfAnnotation.APPEARANCE_NORMAL, tp);
				  writer.addAnnotation(field);   
		   } catch (Throwable e) {
           	e.printStackTrace();
               return false;
           }
           return true;
     }

	   /**
	    * Creates a 9 by 9 checkbox named field_name. It is checked when field_text is 1 or On,
	    * with export value On, and unchecked otherwise. The off appearance draws nothing, and the
	    * on appearance is an X from corner to corner, 1 point in from each edge; fuser holds the
	    * flag letters.
	    */
	   public Boolean campo_check(String field_name,String field_text,int top_base,int left_base,int dim_x,int dim_y,String fuser) {
		   int rec_x0 = 0;
		   // Offset example: top 42 and left 28 give 44 and 27 before centering, then round(44 +
		   // 3) = 47 and round(27 − 0.825) = 26 after; left offsets above 160 move 2 points
		   // instead of 1.
		   if (top_base <= 200) { rec_x0 = top_base + 2;  } else { rec_x0 = top_base + 1;  }
		   int rec_y0 = 0;
		   if (left_base >  160) { rec_y0 = left_base - 2;  } else {  rec_y0 = left_base - 1; }
		   double f_dim1 =  round(dim_fx * 1.2,0);
 		   int f_dim1nx =  (int) f_dim1;
 		   int f_dim2nx =  (int) f_dim1;
		   rec_x0 =  (int) round(rec_x0 + (dim_fy - f_dim2nx) / 2.00,0);
		   rec_y0 =  (int) round(rec_y0 + (dim_fx - f_dim1nx) / 2.00,0);

		   try {
               field = PdfFormField.createCheckBox(writer);
	           poner_flags(field,fuser,"CheckBox",field_name);
		       PdfAppearance tpon = cb.createAppearance(f_dim1nx,f_dim2nx);
	           PdfAppearance tp   = cb.createAppearance(f_dim1nx,f_dim2nx);
 
	           tpon.stroke();
		       tp.setRGBColorFill(255,128,128);
		       tp.fillStroke();
	           tp.moveTo(1,1);
		       tp.lineTo(f_dim1nx-1,f_dim2nx-1);
	           tp.moveTo(1, f_dim2nx-1);
		       tp.lineTo(f_dim1nx-1,1);
	           tp.stroke();
          
	           field.setWidget(new Rectangle(rec_y0, page_height - rec_x0, rec_y0 + f_dim1nx, page_height - (rec_x0 + f_dim2nx)),PdfAnnotation.APPEARANCE_NORMAL);
               if(opcion_estilo==1) {      
                  field.setBorderStyle(new PdfBorderDictionary(1f, PdfBorderDictionary.STYLE_INSET));
                  field.setMKBorderColor(new GrayColor(0.80f));
                  field.setMKBackgroundColor(Color.WHITE);
               }   
		   
	           field.setFieldName(field_name);
		       if(field_text.equalsIgnoreCase("1") || field_text.equalsIgnoreCase("On")) {field.setValueAsName("On"); field.setAppearanceState("On"); } else {field.setValueAsName("Off");field.setAppearanceState("Off"); }
		   
	           field.setAppearance(PdfAnnotation.APPEARANCE_NORMAL,"Off",tpon);
	           field.setAppearance(PdfAnnotation.APPEARANCE_NORMAL,"On",tp);
		   
	           writer.addAnnotation(field);   
		   } catch (Throwable e) {
               e.printStackTrace();
               return false;
           }
           return true;
	  } 

	   /**
	    * Creates an editable combo box over the entries of texto up to the first null. The first
	    * option starts selected, then value and default value are set to field_text. Unlike the
	    * text field, top_base and left_base are used without adjustment, and the font comes from
	    * the shared ifont slot.
	    */
	   public Boolean campo_lista(String field_name,String field_text,int top_base,int left_base,int dim_x,int dim_y,String[] texto,String fopca) {   
          int numero=-1;
          // numero ends as the index of the last option, e.g. 2 for three options, so stext gets
          // exactly that many entries; with no options stext is empty.
          for(int i=0; i<texto.length && texto[i] != null; i++) {  numero = i; }
          String[] stext = new String[numero+1];
          for(int i=0; i<texto.length && texto[i] != null; i++) { stext[i] = texto[i]; }
		  
		  try { 
	              field = PdfFormField.createCombo(writer,true,stext,0);
		          poner_flags(field,fopca,"L",field_name);
		          
		          field.setWidget(new Rectangle(left_base, page_height - top_base, left_base + dim_x, page_height - (top_base + dim_y)),PdfAnnotation.APPEARANCE_NORMAL);
                  if(opcion_estilo==1) {      
                     field.setBorderStyle(new PdfBorderDictionary(1f, PdfBorderDictionary.STYLE_INSET));
                     field.setMKBorderColor(new GrayColor(0.80f));
                     field.setMKBackgroundColor(Color.WHITE);
                  }   

                  field.setFieldName(field_name);
		          field.setValueAsString(field_text);
		          field.setDefaultValueAsString(field_text);
		          field.setPage();
			   
		          PdfAppearance tp = cb.createAppearance(dim_x,dim_y);
			      PdfAppearance tp_n  = (PdfAppearance)tp.getDuplicate();
		          tp_n.setFontAndSize(fontBase[ifont],fontSize[ifont]);
		          field.setDefaultAppearanceString(tp_n);

                  tp.beginVariableText();
                  tp.beginText();
		          tp.setFontAndSize(fontBase[ifont],fontSize[ifont]);
		          tp.setTextMatrix(matrix_x[ifont],matrix_y[ifont]);
		          tp.showText(field_text);
		          tp.endText();
		          tp.endVariableText();
			      tp.stroke();
		          field.setAppearance(PdfAnnotation.APPEARANCE_NORMAL, tp);
				  
				  writer.addAnnotation(field);   
		  } catch (Throwable e) {
           	e.printStackTrace();
               return false;
          }
          return true;
     }

	 /**
	  * Sets widget and field flags from the letters in xca. Every widget starts printable and H
	  * makes it hidden instead, since setFlags replaces the annotation flags. The letters *, P, M,
	  * R, C and N add password, read-only, multiline, required, comb and do-not-scroll,
	  * accumulating through setFieldFlags. The checks repeat once per character with the same
	  * result as one pass, and an empty xca leaves only the print flag.
	  */
	 public void poner_flags(PdfFormField field, String xca, String xaccion, String xcampo) {
        int    ipdf   = 0;

		  field.setFlags(PdfAnnotation.FLAGS_PRINT);

        for (ipdf = 0; ipdf < xca.length();ipdf++) {
           if(xca.indexOf("H") != -1) {field.setFlags(PdfAnnotation.FLAGS_HIDDEN); }
           if(xca.indexOf("*") != -1) {field.setFieldFlags(PdfFormField.FF_PASSWORD); }
           if(xca.indexOf("P") != -1) {field.setFieldFlags(PdfFormField.FF_READ_ONLY); }
           if(xca.indexOf("M") != -1) {field.setFieldFlags(PdfFormField.FF_MULTILINE); }
           if(xca.indexOf("R") != -1) {field.setFieldFlags(PdfFormField.FF_REQUIRED); }
           if(xca.indexOf("C") != -1) {field.setFieldFlags(PdfFormField.FF_COMB); }
           if(xca.indexOf("N") != -1) {field.setFieldFlags(PdfFormField.FF_DONOTSCROLL); }
		}
     }     

	 /**
	  * Rounds half-up through the decimal string of f, so 2.675 rounds to 2.68 at two places
	  * instead of following its binary approximation. round(8.82, 0) is 9.0, round(4.5, 0) is 5.0,
	  * and negative halves move away from zero, e.g. −0.5 to −1.0.
	  */
	 public static double round(double f, int places){
		  BigDecimal bd = new BigDecimal(Double.toString(f));
		  bd = bd.setScale(places, BigDecimal.ROUND_HALF_UP);
		  return (bd.doubleValue());
	 }

}
