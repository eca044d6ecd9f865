package com.valtevik.chemistry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.valtevik.chemistry.util.PDFUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Tracked changes and comments become PDF sticky notes, through the main class.
 */
public class ReviewJobTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private static String marker(String kind, String author, String date, String hour, String zone, String extra) {
    return "<o:" + kind + "><o:oxy-author>" + author + "</o:oxy-author><o:oxy-date>" + date + "</o:oxy-date><o:oxy-hour>"
        + hour + "</o:oxy-hour>" + (zone == null ? "" : "<o:oxy-tz>" + zone + "</o:oxy-tz>") + extra + "</o:" + kind + ">";
  }

  private static final String DOC = "<doc xmlns:o='http://www.valtevik.com/extensions/author'>"
      + "<p>Start <o:oxy-range-start id='k1' hr_id='1'/>" + marker("oxy-insert", "Ann", "2024/03/04", "10:11:12", "+02:00", "")
      + "inserted words<o:oxy-range-end hr_id='1'/> middle.</p>"
      + "<p>Keep <o:oxy-range-start id='k2' hr_id='2'/>removed words<o:oxy-range-end hr_id='2'/>"
      + marker("oxy-delete", "Bob", "2024/03/05", "08:00:00", "-05:00", "") + " end.</p>"
      + "<p>Note <o:oxy-range-start id='k3' hr_id='3'/>" + marker("oxy-comment", "R&amp;D &lt;QA>", "2024/03/06", "09:30:00", null,
          "<o:oxy-comment-text>Check the R&amp;D budget</o:oxy-comment-text>" + marker("oxy-comment", "Dee", "2024/03/07", "11:00:00", null,
              "<o:oxy-comment-text>Done it</o:oxy-comment-text>"))
      + "commented<o:oxy-range-end hr_id='3'/> text.</p>"
      + "<p class='hidden'>Gone <o:oxy-range-start id='k4' hr_id='4'/>" + marker("oxy-comment", "Eve", "2024/03/08", "12:00:00",
          null, "<o:oxy-comment-text>Unseen</o:oxy-comment-text>") + "x<o:oxy-range-end hr_id='4'/></p>"
      + "<p>Open <o:oxy-range-start id='k5' hr_id='5'/>" + marker("oxy-insert", "Fay", "2024/03/09", "13:00:00", null, "")
      + "never closed</p></doc>";

  private String annotations(String... options) throws Exception {
    File xml = new File(tmp.getRoot(), "rev.xml");
    Files.write(xml.toPath(), DOC.getBytes(StandardCharsets.UTF_8));
    File css = new File(tmp.getRoot(), "rev.css");
    Files.write(css.toPath(), "doc, p { display: block } p.hidden { display: none }".getBytes(StandardCharsets.UTF_8));
    String[] args = {"-in", xml.getPath(), "-css", css.getPath(), "-out", new File(tmp.getRoot(), "rev.pdf").getPath()};
    String[] all = new String[args.length + options.length];
    System.arraycopy(args, 0, all, 0, args.length);
    System.arraycopy(options, 0, all, args.length, options.length);
    OxygenPDFChemistryOptions parsed = new OxygenPDFChemistryOptions();
    parsed.parse(all);
    new OxygenPDFChemistry().process(parsed, false, false);
    return PDFUtil.getAnnotationsFromPDF(parsed.getOut()) + PDFUtil.getTextFromPDF(parsed.getOut());
  }

  @Test
  public void changesAndCommentsBecomeStickyNotes() throws Exception {
    String pdf = annotations();
    assertTrue(pdf, pdf.contains("<p>inserted: </p><p style='color:#0000FF; text-decoration:underline;'>inserted words</p>")
        && pdf.contains("<p>deleted: </p><p style='color:#FF0000;text-decoration:line-through;'>removed words</p>")
        && pdf.contains("Author:Ann") && pdf.contains("Author:Bob"));
    // Dates are read in their own time zone.
    assertTrue(pdf, pdf.contains("Date:D:20240304081112+00'00'") && pdf.contains("Date:D:20240305130000+00'00'"));
    assertTrue(pdf, pdf.matches("(?s).*Contents:[^\\n]*Done it.*\\n\\s*Author:Dee\\s*\\n\\s*In reply to:[^\\n]*Check the R&amp;D budget.*") && pdf.contains("Author:R&D <QA>\n"));
    assertTrue(pdf, pdf.contains("Start inserted words middle."));
    // Hidden content gets no note, and a range that never ends still gets its note, without text.
    assertFalse(pdf, pdf.contains("Unseen") || pdf.contains("Gone"));
    assertTrue(pdf, pdf.contains("Author:Fay") && !pdf.contains("never closed</p>"));
  }

  @Test
  public void optionsTurnTheNotesOrTheirTextOff() throws Exception {
    String none = annotations("-show-changes-and-comments-as-pdf-sticky-notes", "no");
    assertFalse(none, none.contains("Annotation") || none.contains("Ann"));
    assertTrue(none, none.contains("Start inserted words middle."));
    String keywords = annotations("-show-changed-text-in-pdf-sticky-notes-content", "no", "-generate-named-destinations", "no");
    assertTrue(keywords, keywords.contains("<p>inserted</p>") && keywords.contains("<p>deleted</p>"));
    assertEquals(-1, keywords.indexOf("removed words</p>"));
  }
}
