/*
 * Runs Main.main end to end on temporary input files and checks the TYPE line it prints and the
 * XML it writes beside the input, under the same base name with .xml. The ORDERS, DESADV and
 * INVOIC tests expect nested groups with selected empty elements removed. Another type keeps the
 * parser's output as it came. Argument and input errors are expected in the printed text rather
 * than thrown.
 */
package com.dorviza.edifact.parser;

import static com.dorviza.edifact.parser.EdifactParserTest.interchange;
import static com.dorviza.edifact.parser.EdifactParserTest.xpath;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;

public class MainTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    // Runs the program on a file of that name and content, in the platform charset, and returns what it prints
    private String run(String name, String content) throws Exception
    {
        File file = new File(folder.getRoot(), name);
        Files.write(file.toPath(), content.getBytes());
        return run(file.getPath());
    }

    private static String run(String... args) throws Exception
    {
        // System.out is restored in finally, so a failing run doesn't leave later tests printing
        // into the buffer.
        PrintStream console = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Printed with UTF-8 and autoflush, so the bytes decode back with the same charset below.
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        try
        {
            Main.main(args);
        }
        finally
        {
            System.setOut(console);
        }
        return printed.toString("UTF-8");
    }

    private Document written(String name) throws Exception
    {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(folder.getRoot(), name));
    }

    private String text(String name) throws Exception
    {
        return new String(Files.readAllBytes(new File(folder.getRoot(), name).toPath()), "UTF-8");
    }

    @Test
    public void ordersIsNestedAndCleaned() throws Exception
    {
        // ?' releases the apostrophe in Bolt?'s, so it doesn't end IMD. Liège is the first
        // component of the fourth NAD position, C_C080.
        String printed = run("orders.edi", "UNA:+.? '\nUNB+UNOC:3+SENDER+RECEIVER+261217:1030+1'\nUNH+1+ORDERS:D:01B:UN'\n"
            + "BGM+220+PO1+9'\nNAD+BY+5412::9++Liège'\nCTA+PD+:Jan'\nLIN+1++4000:SRS'\nIMD+F++:::Bolt?'s'\n"
            + "PAC+4+:52'\nTAX+7+VAT+++:::21+S'\nUNS+S'\nUNT+10+1'\nUNZ+1+1'\n");
        assertTrue(printed, printed.contains("TYPE: EDIFACT ORDERS"));
        Document xml = written("orders.xml");
        String message = "/INTERCHANGE/M_ORDERS/";
        for(String path : new String[] {"G_SG2/S_NAD", "G_SG2/G_SG5/S_CTA", "G_SG28/S_LIN", "G_SG28/G_SG34/S_PAC", "G_SG28/G_SG38/S_TAX"})
            assertEquals(path, "1", xpath(xml, "count(" + message + path + ")"));
        assertEquals("Bolt's Liège", xpath(xml, "concat(" + message + "G_SG28/S_IMD/C_C273/D_7008, ' ', //S_NAD/C_C080/D_3036)"));
        // The listed empty elements are gone, the rest stay
        assertEquals("0 0 0 0 0 0", xpath(xml, "concat(count(//C_C082/D_1131), ' ', count(//S_CTA/C_C056/D_3413), ' ', count(//S_PAC/C_C531/D_7075), ' ', count(//S_TAX/C_C533), ' ', count(//S_TAX/D_5286), ' ', count(//S_TAX/C_C243/D_5279))"));
        // Non-empty siblings of those removed elements stay.
        assertEquals("9 52 21", xpath(xml, "concat(//C_C082/D_3055, ' ', //S_PAC/C_C531/D_7233, ' ', //S_TAX/C_C243/D_5278)"));
        // The file is indented by four spaces per level.
        assertTrue(text("orders.xml").contains("\n    <M_ORDERS>"));
    }

    @Test
    public void desadvOnOneLineIsNestedAndCleaned() throws Exception
    {
        // PAC follows CPS+1, so it falls in the first SG10. CPS+2 starts a second SG10, where LIN
        // opens SG17.
        String printed = run("desadv.txt", interchange("DESADV", "BGM+351+D1+9'NAD+ST+12::9'CPS+1++1'PAC+2+:52'CPS+2+1'LIN+1++4000:SRS'IMD+F++:::Nut'"));
        assertTrue(printed, printed.contains("TYPE: EDIFACT DESADV"));
        Document xml = written("desadv.xml");
        String message = "/INTERCHANGE/M_DESADV/";
        assertEquals("1 2 1 1", xpath(xml, "concat(count(" + message + "G_SG2/S_NAD), ' ', count(" + message + "G_SG10/S_CPS), ' ', count("
            + message + "G_SG10[1]/G_SG11/S_PAC), ' ', count(" + message + "G_SG10[2]/G_SG17/S_LIN))"));
        // CPS+1++1 leaves D_7166 empty and IMD+F++:::Nut leaves C_C272 empty. No empty D_7166 may
        // remain, and no C_C272 at all.
        assertEquals("0 0 0", xpath(xml, "concat(count(//S_CPS/D_7166[not(node())]), ' ', count(//C_C531/D_7075), ' ', count(//S_IMD/C_C272))"));
    }

    @Test
    public void invoicIsNestedAndCleaned() throws Exception
    {
        // ALC before LIN lands in SG16, and the TAX after it in SG22. PRI and ALC+C follow LIN in
        // SG26. After UNS, TAX and ALC go to SG52 and SG53.
        String printed = run("invoic.edi", interchange("INVOIC", "BGM+380+I1+9'ALC+A++1'TAX+7+VAT'LIN+1++4000:SRS'PRI+AAA:10'ALC+C'UNS+S'TAX+7+VAT'ALC+A'"));
        assertTrue(printed, printed.contains("TYPE: EDIFACT INVOIC"));
        Document xml = written("invoic.xml");
        for(String path : new String[] {"G_SG16/G_SG22/S_TAX", "G_SG26/G_SG29/S_PRI", "G_SG26/G_SG39/S_ALC", "G_SG52/S_TAX", "G_SG53/S_ALC"})
            assertEquals(path, "1", xpath(xml, "count(/INTERCHANGE/M_INVOIC/" + path + ")"));
        // Only ALC+A++1 gives C_C552 a position, an empty one, and it is removed.
        assertEquals("0", xpath(xml, "count(//S_ALC/C_C552)"));
    }

    @Test
    public void otherTypeKeepsTheParsersOutput() throws Exception
    {
        String printed = run("ordrsp.edi", interchange("ORDRSP", "BGM+231+R1+29'NAD+BY+12::9'"));
        assertTrue(printed, printed.contains("TYPE: EDIFACT NOT SUPPORTED"));
        String xml = text("ordrsp.xml");
        // The unsupported type is written unindented and keeps empty elements such as D_1131.
        assertTrue(xml, xml.startsWith("<INTERCHANGE><S_UNB>") && xml.contains("<G_SG3><S_NAD><D_3035>BY</D_3035><C_C082><D_3039>12</D_3039><D_1131/>"));
    }

    @Test
    public void inputErrorsArePrinted() throws Exception
    {
        assertTrue(run().contains("ERROR: There is no path provided in arg[0]"));
        assertTrue(run(new File(folder.getRoot(), "missing.edi").getPath()).contains("is not a valid file"));
        // Even text starting with UNB is refused under a .csv name.
        assertTrue(run("orders.csv", "UNB'").contains("ERROR: orders.csv doesn't have a .txt or .edi extension"));
        String printed = run("notes.txt", "Dear customer");
        // A parser failure is printed under TRANSFORMATION ERROR together with the parser's own
        // message.
        assertTrue(printed, printed.contains("TRANSFORMATION ERROR") && printed.contains("The input is not an EDIFACT interchange"));
    }
}
