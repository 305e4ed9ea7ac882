/*
 * Drives EdifactParser with small interchanges and checks either the element tree its events build
 * or the SAXException it throws. parse lets the JDK identity transformer collect the events into a
 * DOM, which the tests read with XPath and with names. assertFails calls the parser with no
 * content handler, so only the exception counts. interchange and xpath are package-visible so
 * MainTest can reuse them.
 */
package com.dorviza.edifact.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.StringReader;

import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.sax.SAXSource;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.junit.Test;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class EdifactParserTest
{
    // One interchange with one D.01B message of the type around the segments
    static String interchange(String type, String segments)
    {
        // The type goes into S009 as type:D:01B:UN, so the d01b directory is loaded. UNT's count
        // of 9 is never checked, only written as D_0074.
        return "UNB+UNOC:3+SENDER+RECEIVER+261217:1030+1'UNH+1+" + type + ":D:01B:UN'" + segments + "UNT+9+1'UNZ+1+1'";
    }

    static String xpath(Node document, String expression) throws Exception
    {
        return XPathFactory.newInstance().newXPath().evaluate(expression, document);
    }

    // Names of the child elements, e.g. "S_UNB M_ORDERS S_UNZ"
    static String names(Node parent)
    {
        String names = "";
        // Text children would show as #text, but the parser emits characters only inside D_
        // elements.
        for(Node child = parent.getFirstChild(); child != null; child = child.getNextSibling())
            names += (names.isEmpty() ? "" : " ") + child.getNodeName();
        return names;
    }

    // A caller with its own ContentHandler: the JDK's identity transformer builds a DOM from the events
    private static Node parse(String edi) throws Exception
    {
        DOMResult result = new DOMResult();
        SAXSource source = new SAXSource(new EdifactParser(), new InputSource(new StringReader(edi)));
        TransformerFactory.newInstance().newTransformer().transform(source, result);
        return result.getNode();
    }

    private static void assertFails(String edi, String cause) throws Exception
    {
        try
        {
            new EdifactParser().parse(new InputSource(new StringReader(edi)));
            fail("No error for " + edi);
        }
        catch(SAXException e)
        {
            assertTrue(e.getMessage(), e.getMessage().contains(cause));
        }
    }

    @Test
    public void unaSetsSeparatorsAndReleaseCharacter() throws Exception
    {
        // UNA|*,# ~ makes | the component separator, * the data element separator, # the release
        // character and ~ the terminator. In A#*B#|C##D every separator is released, so it stays
        // one component, the first of C_C108, and unescaping gives A*B|C#D.
        String edi = "UNA|*,# ~\nUNB*UNOC|3*S*R*261217|1030*1~\nUNH*1*ORDERS|D|01B|UN~\nFTX*AAI***A#*B#|C##D~\nUNT*3*1~\nUNZ*1*1~";
        Node document = parse(edi);
        assertEquals("A*B|C#D", xpath(document, "/INTERCHANGE/M_ORDERS/S_FTX/C_C108/D_4440"));
        assertEquals("ORDERS", xpath(document, "/INTERCHANGE/M_ORDERS/S_UNH/C_S009/D_0065"));
        // UNA is not written, nor the line breaks
        assertEquals("S_UNB M_ORDERS S_UNZ", names(document.getFirstChild()));
    }

    @Test
    public void emptyPositionsAreWrittenUpToTheLastGivenOne() throws Exception
    {
        // The sixth position, D_3164, is the last one given. ::9 gives C_C082 an empty D_3039, an
        // empty D_1131 and a D_3055 of 9.
        Node nad = (Node) XPathFactory.newInstance().newXPath().evaluate("//S_NAD", parse(interchange("ORDERS", "NAD+BY+::9++++Gent'")), XPathConstants.NODE);
        // Positions after D_3164, the last one given, are not written
        assertEquals("D_3035 C_C082 C_C058 C_C080 C_C059 D_3164", names(nad));
        assertEquals("D_3039 D_1131 D_3055", names(nad.getChildNodes().item(1)));
        // Empty simple elements get no text and the empty composite C_C058 gets no components,
        // hence the zero counts.
        assertEquals("0 0 9", xpath(nad, "concat(count(C_C082/D_3039/node()), ' ', count(C_C058/node()), ' ', C_C082/D_3055)"));
    }

    @Test
    public void segmentsArePlacedInNestedRepeatedGroups() throws Exception
    {
        Node message = parse(interchange("ORDERS", "BGM+220+1'NAD+BY'CTA+PD'CTA+IC'NAD+SU'TOD+6'LIN+1'PAC+4'LIN+2'UNS+S'")).getFirstChild().getChildNodes().item(1);
        // A trigger seen again (CTA, NAD) starts its group's next repeat; TOD closes SG5 and SG2
        // and opens a later group
        assertEquals("S_UNH S_BGM G_SG2 G_SG2 G_SG12 G_SG28 G_SG28 S_UNS S_UNT", names(message));
        assertEquals("S_NAD G_SG5 G_SG5", names(message.getChildNodes().item(2)));
        assertEquals("S_LIN G_SG34", names(message.getChildNodes().item(5)));
    }

    @Test
    public void faultsAreReportedWithTheirCause() throws Exception
    {
        assertFails("", "not an EDIFACT interchange");
        // LIN opens SG28, which lies past BGM's position, so place closes SG28 and finds no later
        // BGM at message level.
        assertFails(interchange("ORDERS", "LIN+1'BGM+220'"), "Segment BGM has no place in message ORDERS");
        assertFails(interchange("ORDERS", "BGM+220+1+9+AB+X'"), "Segment BGM has more data elements");
        // The resource path is lowercased to d96a, but the message keeps the version as written.
        assertFails(interchange("ORDERS", "").replace(":01B:", ":96A:"), "no definition of ORDERS in directory 'D96A'");
    }
}
