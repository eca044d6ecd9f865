/*
 * Runs whole conversions through the main class on small XML, HTML and XSL-FO inputs written to a
 * temporary folder, and checks what comes out: the styled dump, the FO text, and the PDF's page
 * sizes, text, bookmarks, annotations and language. The helper run parses command-line style
 * arguments and writes a PDF, while fo asks the host entry for the FO as a string. The helper
 * pages reduces a PDF to one line per page, so a whole layout can be compared with a single
 * string. The shared XML and CSS constants feed both the first test and the host-entry test.
 */
package com.valtevik.chemistry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.valtevik.chemistry.util.PDFUtil;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * XML and HTML with CSS become a styled dump, XSL-FO and PDF, through the main class.
 */
public class CssJobsTest {
  /**
   * Gives each test its own folder, deleted after it, so the outputs of one test never meet
   * another's.
   */
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * A two-chapter book: the second chapter has role='wide' so the CSS gives it a named page, the
   * first chapter's reference points at the second, and a footnote, a list and a table with a row
   * span exercise the other layouts.
   */
  static final String XML = "<book><title>My Book</title>"
      + "<chapter id='c1'><h>Intro</h><p class='note'>See <ref href='#c2'>two</ref>.</p>"
      + "<list><item>one</item><item>two</item></list><p>Text<fn>Note.</fn></p></chapter>"
      + "<chapter id='c2' role='wide'><h>Second</h><table><caption>Cap</caption>"
      + "<row><cell rowspan='2'>A</cell><cell>B</cell></row><row><cell>C</cell></row></table></chapter></book>";

  /**
   * Chapters start new pages and count themselves, the wide chapter uses the landscape page
   * 'wide', headings get a Roman chapter prefix and a bookmark, the reference gets its target's
   * page number, and the default page is A5 with the book title on top and 'Page n of m' at the
   * bottom.
   */
  static final String CSS = "book { display: block; -oxy-pdf-meta-title: 'The Book'; -oxy-pdf-meta-author: 'Me' }"
      + "title { display: block; string-set: booktitle content() }"
      + "chapter { display: block; counter-increment: chap; page-break-before: always }"
      + "chapter[role=wide] { page: wide }"
      + "h { display: block; bookmark-label: content() }"
      + "h::before { content: 'Chapter ' counter(chap, upper-roman) ': ' }"
      + "p { display: block } p.note { color: red }"
      + "ref { link: attr(href) } ref::after { content: ' (page ' target-counter(attr(href), page) ')' }"
      + "list { display: block; list-style-type: lower-alpha } item { display: list-item }"
      + "fn { float: footnote } table { display: table } caption { display: table-caption }"
      + "row { display: table-row } cell { display: table-cell }"
      + "@page { size: A5; @top-center { content: string(booktitle) }"
      + " @bottom-right { content: 'Page ' counter(page) ' of ' counter(pages) } }"
      + "@page wide { size: A5 landscape }";

  /**
   * The file is passed by path to -in or -css; an existing file of the same name is replaced,
   * since Files.write truncates by default.
   */
  File write(String name, String content) throws IOException {
    File file = new File(tmp.getRoot(), name);
    Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
    return file;
  }

  static String read(File file) throws IOException {
    return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
  }

  /**
   * With both flags false the run writes the output named by -out, and the host test shows it then
   * returns null, so the result file is taken from the options instead.
   */
  File run(String... args) throws Exception {
    OxygenPDFChemistryOptions options = new OxygenPDFChemistryOptions();
    options.parse(args);
    new OxygenPDFChemistry().process(options, false, false);
    return options.getOut();
  }

  /**
   * @return Each page of the PDF as its size in points and its text, without the stamp.
   */
  static String pages(File pdf) throws IOException {
    StringBuilder pages = new StringBuilder();
    // try-with-resources closes the document even when a stripper call fails.
    try (PDDocument doc = PDDocument.load(pdf)) {
      PDFTextStripper stripper = new PDFTextStripper();
      // Pages are one-based for the stripper but zero-based for getPage, hence i - 1 below.
      for (int i = 1; i <= doc.getNumberOfPages(); i++) {
        stripper.setStartPage(i);
        stripper.setEndPage(i);
        PDRectangle box = doc.getPage(i - 1).getMediaBox();
        // The regex drops everything from 'Evaluation output' to the end of its line and collapses
        // whitespace, so stamped and unstamped runs give the same line; A5 portrait rounds to
        // 420x595, US letter to 612x792.
        pages.append(Math.round(box.getWidth())).append('x').append(Math.round(box.getHeight())).append(' ')
            .append(stripper.getText(doc).replaceAll("Evaluation output.*|\\s+", " ").trim()).append('\n');
      }
    }
    return pages.toString();
  }

  /**
   * @return The FO that the host entry returns for the document and stylesheet.
   */
  static String fo(OxygenPDFChemistryOptions options, String... args) throws Exception {
    options.parse(args);
    // The two true flags make process return the FO text instead of writing a PDF, as the
    // host-entry test checks.
    return new OxygenPDFChemistry().process(options, true, true);
  }

  @Test
  public void xmlWithCssBecomesStyledDumpAndPdf() throws Exception {
    // -dump-styled-content and -dump-fo leave doc.style.xml and doc.fo beside the output.
    File pdf = run("-in", write("doc.xml", XML).getPath(), "-css", write("doc.css", CSS).getPath(),
        "-out", new File(tmp.getRoot(), "doc.pdf").getPath(), "-dump-styled-content", "-dump-fo");
    String dump = read(new File(tmp.getRoot(), "doc.style.xml"));
    // The dump keeps the wide chapter's page name, a page definition named wide, the counter
    // already formatted (II for the second chapter) and the red colour of p.note as a css:
    // attribute.
    for (String expected : new String[] {"<css:page-sequence page=\"wide\">", "<css:page name=\"wide\">",
        "<css:text>Chapter </css:text><css:counter name=\"chap\" value=\"II\"/>", "css:color=\"red\""}) {
      assertTrue(expected, dump.contains(expected));
    }
    assertTrue(new File(tmp.getRoot(), "doc.fo").exists());

    String text = PDFUtil.getTextFromPDF(pdf);
    // The title fills page 1 and each chapter is forced onto a new page, so the second chapter,
    // and the reference's target, land on page 3 of 3.
    for (String expected : new String[] {"Chapter I: Intro", "See two (page 3)", "My Book", "Page 3 of 3"}) {
      assertTrue(expected + " in " + text, text.replaceAll("\\s+", " ").contains(expected));
    }
    // Two A5 portrait pages and one A5 landscape page: width and height swap for the wide chapter,
    // 420x595 becoming 595x420.
    assertTrue(pages(pdf).matches("420x595 .*\n420x595 .*\n595x420 .*\n"));

    // Running the styled dump as input, with no -css, must give the same PDF text as the first
    // run.
    File again = run("-in", new File(tmp.getRoot(), "doc.style.xml").getPath(), "-out",
        new File(tmp.getRoot(), "again.pdf").getPath());
    assertEquals(text, PDFUtil.getTextFromPDF(again));
  }

  @Test
  public void htmlGetsItsDefaultsItsStyleElementAndLinkedStylesheet() throws Exception {
    // Written beside the HTML so that the relative href page.css resolves.
    write("page.css", "p { font-size: 20pt; color: #00ff00 } h1 { color: blue }");
    // h1 is red in the style element but blue in the later linked stylesheet; h2 stays red; the
    // other elements exercise the HTML defaults for lists, tables, line breaks, dir and image
    // sizes.
    File html = write("page.html", "<!DOCTYPE html><html><head><style>h1 { color: red } h2 { color: red }</style>"
        + "<link rel=stylesheet href=page.css></head><body><h1>Head</h1><h2>Sub</h2><p>Para<br>next</p>"
        + "<ul><li>one<li>two</ul><table><tr><th>H</th></tr><tr><td>cell</td></tr></table>"
        + "<p dir='rtl'>right</p><img src='pic.png' width='200' height='100'></body></html>");
    String fo = fo(new OxygenPDFChemistryOptions(), "-in", html.getPath(), "-out", new File(tmp.getRoot(), "page.pdf").getPath());
    // font-size 2em comes from an HTML default, not from the given styles; the bullet from the
    // default list style, rl-tb from dir='rtl', and the width and height attributes become content
    // sizes in px.
    assertTrue(fo, fo.contains("color=\"blue\"") && fo.contains("color=\"red\"") && fo.contains("font-size=\"20pt\"")
        && fo.contains("font-size=\"2em\"") && fo.contains("<fo:list-block") && fo.contains("\u2022") && fo.contains("<fo:table-cell")
        && fo.contains("<fo:block-container writing-mode=\"rl-tb\">") && fo.contains("content-height=\"100px\" content-width=\"200px\""));
    // The linked stylesheet's rules are applied; its path is not copied into the FO.
    assertFalse(fo.contains("page.css"));
  }

  @Test
  public void hostEntryReturnsPredictiveFoAndLeavesNoPdf() throws Exception {
    File out = new File(tmp.getRoot(), "host.pdf");
    // Puts a range and a tracked deletion in the author namespace before 'See', so the run has
    // review entries to place.
    String reviewed = XML.replace("<book>", "<book xmlns:o='http://www.valtevik.com/extensions/author'>").replace("See ",
        "See <o:oxy-range-start id='k1' hr_id='1'/>old<o:oxy-range-end hr_id='1'/><o:oxy-delete><o:oxy-author>Bob</o:oxy-author>"
        + "<o:oxy-date>2024/03/05</o:oxy-date><o:oxy-hour>08:00:00</o:oxy-hour></o:oxy-delete>");
    // An anonymous subclass forces predictive mode, in which generated ids are renumbered, as the
    // last check of this block shows.
    OxygenPDFChemistryOptions options = new OxygenPDFChemistryOptions() {
      @Override
      public boolean isPredictive() {
        return true;
      }
    };
    options.parse(new String[] {"-in", write("doc.xml", reviewed).getPath(), "-css", write("doc.css", CSS).getPath(), "-out", out.getPath()});
    OxygenPDFChemistry host = new OxygenPDFChemistry();
    // The host call returns FO with predictive ids and writes neither the PDF nor an FO dump.
    String fo = host.process(options, true, true);
    assertTrue(fo, fo.contains("<fo:root") && fo.contains("internal-destination=\"generated-id-1\""));
    assertFalse(out.exists());
    assertFalse(new File(tmp.getRoot(), "host.fo").exists());
    // In this example d1e5 becomes generated-id-1, and the longer d1e50 gets its own number,
    // generated-id-2, rather than being read as d1e5 followed by 0.
    assertEquals("id=\"generated-id-1\" ref=\"generated-id-2\"", OxygenPDFChemistry.changeToPredictiveIDs("id=\"d1e5\" ref=\"d1e50\""));

    // The next run on the same object carries nothing of the first one.
    options = new OxygenPDFChemistryOptions();
    // The FO returned above becomes the input of a plain run on the same host object.
    options.parse(new String[] {"-in", write("again.fo", fo).getPath(), "-out", out.getPath()});
    assertEquals(null, host.process(options, false, false));
    // That run writes the PDF; the deletion's author must not appear among its annotations.
    assertFalse(PDFUtil.getAnnotationsFromPDF(out).contains("Bob"));
  }

  @Test
  public void optionsChangeTheFoAsTheirUsageSays() throws Exception {
    // Both w elements ask for the page wide, and p is right-to-left with a left and a top margin,
    // so each option's effect can be read in the FO.
    String in = write("o.xml", "<d><w id='w1'>one</w><w>two</w><p id='p1'>rtl</p></d>").getPath();
    String css = write("o.css", "d { display: block } w { display: block; page: wide }"
        + " p { display: block; direction: rtl; margin-left: 1cm; margin-top: 10pt }").getPath();
    String out = new File(tmp.getRoot(), "o.pdf").getPath();
    String plain = fo(new OxygenPDFChemistryOptions(), "-in", in, "-css", css, "-out", out);
    // By default the right-to-left paragraph's left margin is mirrored to margin-right, margin-top
    // becomes space-before, and the element with an id gets a named destination.
    assertTrue(plain, plain.contains("<fo:block id=\"p1\" margin-right=\"1cm\" space-before=\"10pt\">")
        && plain.contains("<fox:destination internal-destination=\"w1\"/>"));
    // split gives one more piece than there are page sequences, hence the - 1: two sequences by
    // default, three with -no-w3c-page-split-policy.
    assertEquals(2, plain.split("<fo:page-sequence ").length - 1);
    assertEquals(3, fo(new OxygenPDFChemistryOptions(), "-in", in, "-css", css, "-out", out,
        "-no-w3c-page-split-policy").split("<fo:page-sequence ").length - 1);
    assertTrue(fo(new OxygenPDFChemistryOptions(), "-in", in, "-css", css, "-out", out, "-no-rtl-mirroring")
        .contains("<fo:block id=\"p1\" margin-left=\"1cm\""));
    // Keeping block margins at page boundaries shows up as retain conditionality on space-before.
    assertTrue(fo(new OxygenPDFChemistryOptions(), "-in", in, "-css", css, "-out", out,
        "-drop-block-margins-at-page-boundary", "no").contains("space-before=\"10pt\" space-before.conditionality=\"retain\""));
    assertFalse(fo(new OxygenPDFChemistryOptions(), "-in", in, "-css", css, "-out", out,
        "-generate-named-destinations", "no").contains("fox:destination"));
  }

  @Test
  public void pageSequencesFollowThePageRules() throws Exception {
    String out = new File(tmp.getRoot(), "p.pdf").getPath();
    // All four elements are blocks and each chapter starts a new page.
    String blocks = "book, cover, chapter, p { display: block } chapter { page-break-before: always }";
    String in = write("p1.xml", "<book><cover>C</cover><chapter>One</chapter><chapter>Two</chapter></book>").getPath();
    // size: landscape with no page size gives 792x612, a letter page turned; keywords match
    // case-insensitively, so LANDSCAPE a5 gives 595x420.
    assertEquals("595x420 C\n792x612 One\n792x612 Two\n", pages(run("-in", in, "-css", write("p1.css", blocks
        + " cover { page: cover } @page { size: landscape } @page cover { size: LANDSCAPE a5 }").getPath(), "-out", out)));

    in = write("p2.xml", "<book><cover>C1</cover><cover>C2</cover><chapter>One</chapter></book>").getPath();
    // Each cover starts a cover page; the reset on the first cover makes it page 5 and the second
    // follows as 6, while the chapter, back on the A4 main page, restarts at 1.
    assertEquals("420x595 C1 5\n420x595 C2 6\n595x842 One 1\n", pages(run("-in", in, "-css", write("p2.css", blocks
        + " book { page: main; counter-reset: page 1 } cover { page: cover; page-break-before: always }"
        + " cover:first-child { counter-reset: page 5 } chapter { counter-reset: page 1 } @page main { size: A4 }"
        + " @page cover { size: A5 } @page { @bottom-center { content: counter(page) } }").getPath(), "-out", out)));

    in = write("p3.xml", "<book><p>a</p><chapter>W</chapter><p>b</p></book>").getPath();
    // With the policy off, the wide chapter gets A4 landscape (842x595) and restarts at 1, and the
    // paragraph after it goes back to the default page as 2, continuing from the chapter's count.
    assertEquals("612x792 a 1\n842x595 W 1\n612x792 b 2\n", pages(run("-in", in, "-css", write("p3.css", blocks
        + " chapter { page: wide; counter-reset: page 1 } @page { @bottom-center { content: counter(page) } }"
        + " @page wide { size: A4 landscape }").getPath(), "-out", out, "-no-w3c-page-split-policy")));

    // A page counter reset on an inline element does not split its paragraph; :first outweighs :right.
    in = write("p4.xml", "<book><p>a <s>b</s> c</p><chapter>d</chapter></book>").getPath();
    // The first page shows F from :first rather than R, and the pages are numbered 1 and 2 in
    // spite of the reset to 3 on s.
    assertEquals("612x792 F a b c 1\n612x792 d 2\n", pages(run("-in", in, "-css", write("p4.css", blocks
        + " s { counter-reset: page 3 } @page { @bottom-center { content: counter(page) } }"
        + " @page :first { @top-center { content: 'F' } } @page :right { @top-center { content: 'R' } }").getPath(),
        "-out", out, "-no-w3c-page-split-policy")));
  }

  @Test
  public void missingTargetsAndUnmappedAnglesDoNotStopTheRun() throws Exception {
    String in = write("e.xml", "<doc><chapter>C<ref href='#missing'>r</ref></chapter><box>B</box></doc>").getPath();
    String css = write("e.css", "doc, chapter, box { display: block } chapter { counter-increment: chapter }"
        + " ref::after { content: target-counter(attr(href), chapter) } box { transform: rotate(45deg) }"
        + " @page { @top-center { content: 'M'; transform: rotate(45deg) } }").getPath();
    // The missing target and the 45-degree rotations still yield one letter page holding the
    // header M and all the text.
    assertEquals("612x792 M Cr B\n", pages(run("-in", in, "-css", css, "-out", new File(tmp.getRoot(), "e.pdf").getPath())));
  }

  @Test
  public void columnsBookmarkLevelsPageFormatsAndSizesReachTheFo() throws Exception {
    // Mixes a two-column chapter with a spanning banner, two bookmark levels, a footnote, a
    // half-width div and a rotated box, and declares the language en.
    String in = write("m.xml", "<doc xml:lang='en'><chapter><p>one</p><p>two</p><banner>span</banner><p>three</p></chapter>"
        + "<h1>A</h1><h2>A1</h2><h2>A2</h2><h1>B</h1><fn>note</fn><div>narrow</div><box>rot</box></doc>").getPath();
    String css = write("m.css", "doc, chapter, p, banner, h1, h2, div, box { display: block }"
        + " chapter { page-break-before: always; border: 2pt solid red; column-count: 2 } banner { column-span: all }"
        + " h1 { bookmark-level: 1; bookmark-label: content() } h2 { bookmark-level: 2; bookmark-label: content() }"
        + " fn { float: footnote } fn::footnote-call { content: '[' counter(footnote, lower-alpha) ']' }"
        + " fn::footnote-marker { content: counter(footnote, lower-alpha) ')' } div { width: 50% }"
        + " box { transform: rotate(90deg); width: 3cm } @page { @bottom-center { content: 'p' counter(page, lower-roman) }"
        + " @left-middle { content: 'Draft'; transform: rotate(90deg) } } @page :right { @bottom-right { content: 'R' } }").getPath();
    File pdf = run("-in", in, "-css", css, "-out", new File(tmp.getRoot(), "m.pdf").getPath(), "-dump-fo");
    String fo = read(new File(tmp.getRoot(), "m.fo"));
    // rotate(90deg) on the box becomes reference-orientation 270, followed by its width as
    // inline-progression-dimension; width 50% and column-span all pass through as FO properties.
    assertTrue(fo, fo.contains("column-count=\"2\"") && fo.contains("span=\"all\"") && fo.contains("inline-progression-dimension=\"50%\"")
        && fo.contains("reference-orientation=\"270\" inline-progression-dimension=\"3cm\""));
    String pages = pages(pdf);
    // The start of the line is matched loosely; it ends with the footnote a)note, then pi ('p'
    // followed by page 1 in lower roman), then R from :right, which applies to the first page.
    assertTrue(pages, pages.matches("612x792 [^\n]*one two span three A A1 A2 B \\[a\\] narrow rot a\\)note pi R\n"));
    // A1 and A2 are nested under A by their bookmark level, shown as a two-space indent.
    assertEquals("A\n  A1\n  A2\nB\n", PDFUtil.getBookmarksFromPDF(pdf));
    try (PDDocument doc = PDDocument.load(pdf)) {
      // xml:lang on the root becomes the language of the PDF catalog.
      assertEquals("en", doc.getDocumentCatalog().getLanguage());
    }

    in = write("n.xml", "<doc><front>F</front><p>One</p><p>Two</p></doc>").getPath();
    // content: none on the front page clears the Header that the default @page rule gives, so the
    // first page shows only F; p has no display here, so the paragraphs run together as OneTwo.
    assertEquals("612x792 F\n612x792 Header OneTwo\n", pages(run("-in", in, "-css", write("n.css", "front { display: block; page: front }"
        + " @page { @top-center { content: 'Header' } } @page front { @top-center { content: none } }").getPath(),
        "-out", new File(tmp.getRoot(), "n.pdf").getPath())));
  }
}
