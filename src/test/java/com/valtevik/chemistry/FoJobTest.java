package com.valtevik.chemistry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.valtevik.chemistry.commandline.CommandLineException;
import com.valtevik.chemistry.license.LicenseException;
import com.valtevik.chemistry.render.SlicingException;
import com.valtevik.chemistry.util.PDFUtil;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.AccessControlException;
import java.util.Base64;

import javax.imageio.ImageIO;

import org.apache.fop.render.intermediate.ChemistryEvaluationStampRenderer;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The FO job, the license check, the network guard, logging and the options, through the main class.
 */
public class FoJobTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private static final String FO = "<fo:root xmlns:fo='http://www.w3.org/1999/XSL/Format'>"
      + "<fo:layout-master-set><fo:simple-page-master master-name='p' page-width='100mm' page-height='80mm'"
      + " margin='10mm'><fo:region-body/></fo:simple-page-master></fo:layout-master-set>"
      + "<fo:page-sequence master-reference='p'><fo:flow flow-name='xsl-region-body'>"
      + "<fo:block>Alpha page text</fo:block><fo:block><fo:external-graphic src='%s'/></fo:block>"
      + "<fo:block break-before='page'>Beta page text</fo:block>%s</fo:flow></fo:page-sequence></fo:root>";

  private File writeFo(String extra) throws IOException {
    File fo = tmp.newFile("doc.fo");
    File image = new File(tmp.getRoot(), "dot.png");
    ImageIO.write(new java.awt.image.BufferedImage(8, 8, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", image);
    Files.write(fo.toPath(), String.format(FO, image.toURI(), extra).getBytes(StandardCharsets.UTF_8));
    return fo;
  }

  private File run(String... args) throws Exception {
    OxygenPDFChemistryOptions options = new OxygenPDFChemistryOptions();
    options.parse(args);
    new OxygenPDFChemistry().process(options, false, false);
    return options.getOut();
  }

  private String out() {
    return new File(tmp.getRoot(), "doc.pdf").getPath();
  }

  @Test
  public void foBecomesStampedPdfWithoutKey() throws Exception {
    File pdf = run("-in", writeFo("").getPath(), "-out", out(), "-licensekey-dir", tmp.newFolder().getPath());
    String text = PDFUtil.getTextFromPDF(pdf);
    assertTrue(text, text.contains("Alpha page text") && text.contains("Beta page text"));
    assertEquals(text, 2, text.split(ChemistryEvaluationStampRenderer.STAMP_TEXT, -1).length - 1);
    assertTrue(text.indexOf("Alpha page text") < text.indexOf(ChemistryEvaluationStampRenderer.STAMP_TEXT));
  }

  @Test
  public void everyKeyFileIsRefused() throws Exception {
    File fo = writeFo("");
    for (String key : new String[] {"AAAA-BBBB-CCCC\n", " \n\n"}) {
      File dir = tmp.newFolder();
      Files.write(new File(dir, "licensekey.txt").toPath(), key.getBytes(StandardCharsets.UTF_8));
      try {
        run("-in", fo.getPath(), "-out", out(), "-licensekey-dir", dir.getPath());
        fail("A key file was accepted: " + key);
      } catch (LicenseException e) {
        assertTrue(e.getMessage(), e.getMessage().contains(key.trim().isEmpty() ? "You must have a valid" : "Invalid license"));
      }
    }
  }

  @Test
  public void remoteInputRendersUnlessNetworkIsDenied() throws Exception {
    byte[] fo = Files.readAllBytes(writeFo("").toPath());
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      byte[] body = fo;
      exchange.sendResponseHeaders(200, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    server.start();
    try {
      String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/doc.fo";
      assertTrue(PDFUtil.getTextFromPDF(run("-in", url, "-out", out())).contains("Alpha page text"));
      try {
        run("-in", url, "-out", out(), "-no-network");
        fail("The network was used with -no-network.");
      } catch (AccessControlException e) {
        assertTrue(e.getMessage(), e.getMessage().contains("-no-network"));
      }
    } finally {
      server.stop(0);
    }
  }

  @Test
  public void foErrorShowsTheLinesAroundIt() throws Exception {
    try {
      run("-in", writeFo("\n<fo:block>\n<fo:no-such-element/>\n</fo:block>").getPath(), "-out", out());
      fail("A broken FO rendered.");
    } catch (SlicingException e) {
      assertTrue(e.getMessage(), e.getMessage().contains("Content around the error")
          && e.getMessage().contains("3: <fo:no-such-element/>"));
    }
  }

  @Test
  public void versionUsageAndOptionErrors() throws Exception {
    PrintStream stdout = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    System.setOut(new PrintStream(printed, true, "UTF-8"));
    try {
      for (String option : new String[] {"-v", "-help"}) {
        try {
          new OxygenPDFChemistryOptions().parse(new String[] {option});
          fail(option);
        } catch (CommandLineException e) {
          assertEquals(null, e.getMessage());
        }
      }
    } finally {
      System.setOut(stdout);
    }
    String text = printed.toString("UTF-8");
    assertTrue(text, text.startsWith("Chemistry version ") && text.contains("Usage: -in"));
    String[][] wrong = {{"-out", "a.pdf"}, {"-in", "a.fo", "-out", "a.pdf", "-image-resolution", "many"}};
    String[] said = {"Required option is missing: -in", "'many' is not an integer"};
    for (int i = 0; i < wrong.length; i++) {
      try {
        new OxygenPDFChemistryOptions().parse(wrong[i]);
        fail(said[i]);
      } catch (CommandLineException e) {
        assertTrue(e.getMessage(), e.getMessage().contains(said[i]));
      }
    }
  }
}
