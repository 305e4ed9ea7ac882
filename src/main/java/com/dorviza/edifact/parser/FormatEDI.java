/*
 * Detects which EDIFACT message an XML string holds and strips empty elements from the XML file
 * for that message type. getType does a plain substring test on the serialized XML. Each remove
 * method builds an ordered list of absolute XPaths and passes it, with the file, to removeXML.
 * removeXML parses the file into a DOM, deletes every matched element that has no child nodes, and
 * returns the tree re-serialized as indented XML. The list order matters: a child is listed before
 * its parent composite, so a parent that is emptied by an earlier path can be removed by a later
 * one.
 */
package com.dorviza.edifact.parser;

import java.io.File;
import java.io.StringWriter;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Holds only static methods and no state, so each call parses its own document and the calls can
 * be made in any order.
 */
public final class FormatEDI {

    // Return type of the message
    public static String getType(String xml)
    {
        String type = null;
        // The match is on exact text, so an element with attributes or whitespace around the code
        // does not match. INVOIC is tested first and wins if several codes appear.
        if(xml.contains("<D_0065>INVOIC</D_0065>"))
            type = "INVOIC";
        else if(xml.contains("<D_0065>ORDERS</D_0065>"))
            type = "ORDERS";
        else if(xml.contains("<D_0065>DESADV</D_0065>"))
            type = "DESADV";
        else
            type = "NOT SUPPORTED";
        return type;
    }

    // Remove unnecessary tags and prettify XML file
    public static String removeORDERS(String path) throws Exception
    {
        // XPaths of the tags to remove when empty
        ArrayList<String> xpathOrder = new ArrayList<String>();
        // Header segment
        xpathOrder.add("/INTERCHANGE/S_UNB/C_S005");
        // These four interchange header paths open all three lists and are removed only when the
        // element is empty, never when it has a value.
        xpathOrder.add("/INTERCHANGE/S_UNB/D_0029");
        xpathOrder.add("/INTERCHANGE/S_UNB/D_0031");
        xpathOrder.add("/INTERCHANGE/S_UNB/D_0032");
        // Message segment
        xpathOrder.add("/INTERCHANGE/M_ORDERS/S_FTX/D_4453");
        // S_FTX is listed directly under the message, so only free-text segments at message level
        // are touched here, not those inside line-item groups.
        xpathOrder.add("/INTERCHANGE/M_ORDERS/S_FTX/C_C107");
        xpathOrder.add("/INTERCHANGE/M_ORDERS/G_SG2/S_NAD/C_C082/D_1131");
        xpathOrder.add("/INTERCHANGE/M_ORDERS/G_SG2/S_NAD/C_C819/D_3229");
        // C_C819 comes after its child D_3229. For <C_C819><D_3229/></C_C819>, the D_3229 pass
        // removes the empty child and leaves C_C819 childless, so this pass then removes it. In
        // the reverse order C_C819 would still have a child at its turn and would survive.
        xpathOrder.add("/INTERCHANGE/M_ORDERS/G_SG2/S_NAD/C_C819");
        xpathOrder.add("/INTERCHANGE/M_ORDERS/G_SG2/S_NAD/C_C058");
        xpathOrder.add("/INTERCHANGE/M_ORDERS/G_SG2/G_SG5/S_CTA/C_C056/D_3413");
        xpathOrder.add("/INTERCHANGE/M_ORDERS/G_SG12/S_TOD/D_4215");
        // Paths under G_SG28 are absolute but not indexed, so each one matches the element in
        // every repeated line-item group.
        xpathOrder.add("/INTERCHANGE/M_ORDERS/G_SG28/S_LIN/D_1229");
        xpathOrder.add("/INTERCHANGE/M_ORDERS/G_SG28/S_IMD/C_C272/D_7081");
        xpathOrder.add("/INTERCHANGE/M_ORDERS/G_SG28/S_IMD/C_C273/D_7009");
        xpathOrder.add("/INTERCHANGE/M_ORDERS/G_SG28/S_IMD/C_C273/D_1131");
        xpathOrder.add("/INTERCHANGE/M_ORDERS/G_SG28/S_IMD/C_C273/D_3055");
        // C_C272 follows its child D_7081 for the same reason as C_C819. C_C273 is never listed
        // itself, so it stays even after all its listed children are gone.
        xpathOrder.add("/INTERCHANGE/M_ORDERS/G_SG28/S_IMD/C_C272");
        xpathOrder.add("/INTERCHANGE/M_ORDERS/G_SG28/G_SG34/S_PAC/C_C531/D_7075");
        xpathOrder.add("/INTERCHANGE/M_ORDERS/G_SG28/G_SG34/S_PAC/C_C531");
        xpathOrder.add("/INTERCHANGE/M_ORDERS/G_SG28/G_SG34/S_PAC/C_C202/D_1131");
        xpathOrder.add("/INTERCHANGE/M_ORDERS/G_SG28/G_SG34/S_PAC/C_C202/D_3055");
        xpathOrder.add("/INTERCHANGE/M_ORDERS/G_SG28/G_SG37/S_LOC/C_C517/D_1131");
        xpathOrder.add("/INTERCHANGE/M_ORDERS/G_SG28/G_SG38/S_TAX/C_C243/D_5279");
        xpathOrder.add("/INTERCHANGE/M_ORDERS/G_SG28/G_SG38/S_TAX/C_C243/D_1131");
        xpathOrder.add("/INTERCHANGE/M_ORDERS/G_SG28/G_SG38/S_TAX/C_C243/D_3055");
        xpathOrder.add("/INTERCHANGE/M_ORDERS/G_SG28/G_SG38/S_TAX/D_5286");
        xpathOrder.add("/INTERCHANGE/M_ORDERS/G_SG28/G_SG38/S_TAX/C_C533");

        // Start removeXML()
        return removeXML(new File(path), xpathOrder);
    }

    // Remove unnecessary tags and prettify XML file
    public static String removeDESADV(String path) throws Exception
    {
        // XPaths of the tags to remove when empty
        ArrayList<String> xpathDesadv = new ArrayList<String>();
        // Header segment
        xpathDesadv.add("/INTERCHANGE/S_UNB/C_S005");
        xpathDesadv.add("/INTERCHANGE/S_UNB/D_0029");
        xpathDesadv.add("/INTERCHANGE/S_UNB/D_0031");
        xpathDesadv.add("/INTERCHANGE/S_UNB/D_0032");
        // Message segment
        xpathDesadv.add("/INTERCHANGE/M_DESADV/G_SG2/S_NAD/C_C082/D_1131");
        // D_7166 is a direct child of S_CPS; S_CPS itself is not listed and is always kept.
        xpathDesadv.add("/INTERCHANGE/M_DESADV/G_SG10/S_CPS/D_7166");
        xpathDesadv.add("/INTERCHANGE/M_DESADV/G_SG10/G_SG11/S_PAC/C_C531/D_7075");
        xpathDesadv.add("/INTERCHANGE/M_DESADV/G_SG10/G_SG11/S_PAC/C_C531");
        xpathDesadv.add("/INTERCHANGE/M_DESADV/G_SG10/G_SG17/S_LIN/D_1229");
        xpathDesadv.add("/INTERCHANGE/M_DESADV/G_SG10/G_SG17/S_IMD/C_C272/D_7081");
        // Listed after D_7081 so that a C_C272 left empty by that removal is also removed.
        xpathDesadv.add("/INTERCHANGE/M_DESADV/G_SG10/G_SG17/S_IMD/C_C272");
        xpathDesadv.add("/INTERCHANGE/M_DESADV/G_SG10/G_SG17/S_IMD/C_C273/D_7009");
        xpathDesadv.add("/INTERCHANGE/M_DESADV/G_SG10/G_SG17/S_IMD/C_C273/D_3055");
        xpathDesadv.add("/INTERCHANGE/M_DESADV/G_SG10/G_SG17/S_FTX/D_4453");
        xpathDesadv.add("/INTERCHANGE/M_DESADV/G_SG10/G_SG17/S_FTX/C_C107");
        // Start removeXML()
        return removeXML(new File(path), xpathDesadv);
    }

    // Remove unnecessary tags and prettify XML file
    public static String removeINVOIC(String path) throws Exception
    {
        // XPaths of the tags to remove when empty
        ArrayList<String> xpathInvoic = new ArrayList<String>();
        // Header segment
        xpathInvoic.add("/INTERCHANGE/S_UNB/C_S005");
        xpathInvoic.add("/INTERCHANGE/S_UNB/D_0029");
        xpathInvoic.add("/INTERCHANGE/S_UNB/D_0031");
        xpathInvoic.add("/INTERCHANGE/S_UNB/D_0032");
        // Message segment
        xpathInvoic.add("/INTERCHANGE/M_INVOIC/S_ALI/D_3239");
        // The two S_ALI elements are removed independently; the S_ALI segment itself stays.
        xpathInvoic.add("/INTERCHANGE/M_INVOIC/S_ALI/D_9213");
        xpathInvoic.add("/INTERCHANGE/M_INVOIC/S_FTX/D_4453");
        xpathInvoic.add("/INTERCHANGE/M_INVOIC/S_FTX/C_C107");
        xpathInvoic.add("/INTERCHANGE/M_INVOIC/G_SG2/S_NAD/C_C082/D_1131");
        xpathInvoic.add("/INTERCHANGE/M_INVOIC/G_SG2/S_NAD/C_C058");
        xpathInvoic.add("/INTERCHANGE/M_INVOIC/G_SG2/S_NAD/C_C819/D_3229");
        xpathInvoic.add("/INTERCHANGE/M_INVOIC/G_SG2/S_NAD/C_C819");
        xpathInvoic.add("/INTERCHANGE/M_INVOIC/G_SG2/S_FII/C_C088/D_3433");
        xpathInvoic.add("/INTERCHANGE/M_INVOIC/G_SG2/S_FII/C_C088/D_1131");
        xpathInvoic.add("/INTERCHANGE/M_INVOIC/G_SG2/S_FII/C_C088/D_3055");
        xpathInvoic.add("/INTERCHANGE/M_INVOIC/G_SG16/S_ALC/C_C552/D_1230");
        // The child-before-parent order repeats for C_C552 here and in G_SG39 and G_SG53 below.
        xpathInvoic.add("/INTERCHANGE/M_INVOIC/G_SG16/S_ALC/C_C552");
        xpathInvoic.add("/INTERCHANGE/M_INVOIC/G_SG16/S_ALC/D_4471");
        xpathInvoic.add("/INTERCHANGE/M_INVOIC/G_SG16/S_ALC/D_1227");
        xpathInvoic.add("/INTERCHANGE/M_INVOIC/G_SG16/S_ALC/C_C214/D_1131");
        xpathInvoic.add("/INTERCHANGE/M_INVOIC/G_SG16/G_SG22/S_TAX/C_C243/D_5279");
        xpathInvoic.add("/INTERCHANGE/M_INVOIC/G_SG16/G_SG22/S_TAX/C_C243/D_1131");
        xpathInvoic.add("/INTERCHANGE/M_INVOIC/G_SG16/G_SG22/S_TAX/C_C243/D_3055");
        xpathInvoic.add("/INTERCHANGE/M_INVOIC/G_SG16/G_SG22/S_TAX/D_5286");
        xpathInvoic.add("/INTERCHANGE/M_INVOIC/G_SG16/G_SG22/S_TAX/C_C533");
        xpathInvoic.add("/INTERCHANGE/M_INVOIC/G_SG26/S_LIN/D_1229");
        xpathInvoic.add("/INTERCHANGE/M_INVOIC/G_SG26/S_IMD/C_C272/D_7081");
        xpathInvoic.add("/INTERCHANGE/M_INVOIC/G_SG26/S_IMD/C_C273/D_7009");
        xpathInvoic.add("/INTERCHANGE/M_INVOIC/G_SG26/S_IMD/C_C273/D_1131");
        // D_7008 is listed only for INVOIC; the ORDERS and DESADV lists do not strip it.
        xpathInvoic.add("/INTERCHANGE/M_INVOIC/G_SG26/S_IMD/C_C273/D_7008");
        xpathInvoic.add("/INTERCHANGE/M_INVOIC/G_SG26/S_IMD/C_C273/D_3055");
        xpathInvoic.add("/INTERCHANGE/M_INVOIC/G_SG26/S_IMD/C_C272");
        xpathInvoic.add("/INTERCHANGE/M_INVOIC/G_SG26/S_MEA/C_C502/D_6313");
        xpathInvoic.add("/INTERCHANGE/M_INVOIC/G_SG26/S_MEA/C_C502");
        xpathInvoic.add("/INTERCHANGE/M_INVOIC/G_SG26/S_FTX/D_4453");
        xpathInvoic.add("/INTERCHANGE/M_INVOIC/G_SG26/S_FTX/C_C107");
        xpathInvoic.add("/INTERCHANGE/M_INVOIC/G_SG26/G_SG29/S_PRI/C_C509/D_5375");
        xpathInvoic.add("/INTERCHANGE/M_INVOIC/G_SG26/G_SG29/S_PRI/C_C509/D_5387");
        xpathInvoic.add("/INTERCHANGE/M_INVOIC/G_SG26/G_SG29/S_PRI/C_C509/D_5284");
        xpathInvoic.add("/INTERCHANGE/M_INVOIC/G_SG26/G_SG34/S_TAX/C_C243/D_5279");
        xpathInvoic.add("/INTERCHANGE/M_INVOIC/G_SG26/G_SG34/S_TAX/C_C243/D_1131");
        xpathInvoic.add("/INTERCHANGE/M_INVOIC/G_SG26/G_SG34/S_TAX/C_C243/D_3055");
        xpathInvoic.add("/INTERCHANGE/M_INVOIC/G_SG26/G_SG34/S_TAX/D_5286");
        xpathInvoic.add("/INTERCHANGE/M_INVOIC/G_SG26/G_SG34/S_TAX/C_C533");
        xpathInvoic.add("/INTERCHANGE/M_INVOIC/G_SG26/G_SG39/S_ALC/C_C552/D_1230");
        xpathInvoic.add("/INTERCHANGE/M_INVOIC/G_SG26/G_SG39/S_ALC/C_C552");
        xpathInvoic.add("/INTERCHANGE/M_INVOIC/G_SG26/G_SG39/S_ALC/D_4471");
        xpathInvoic.add("/INTERCHANGE/M_INVOIC/G_SG26/G_SG39/S_ALC/D_1227");
        xpathInvoic.add("/INTERCHANGE/M_INVOIC/G_SG26/G_SG39/S_ALC/C_C214/D_1131");
        // The deepest path in any list: a tax element inside an allowance group inside each
        // line-item group.
        xpathInvoic.add("/INTERCHANGE/M_INVOIC/G_SG26/G_SG39/G_SG44/S_TAX/C_C243/D_5279");
        xpathInvoic.add("/INTERCHANGE/M_INVOIC/G_SG26/G_SG39/G_SG44/S_TAX/C_C243/D_1131");
        xpathInvoic.add("/INTERCHANGE/M_INVOIC/G_SG26/G_SG39/G_SG44/S_TAX/C_C243/D_3055");
        xpathInvoic.add("/INTERCHANGE/M_INVOIC/G_SG26/G_SG39/G_SG44/S_TAX/D_5286");
        xpathInvoic.add("/INTERCHANGE/M_INVOIC/G_SG26/G_SG39/G_SG44/S_TAX/C_C533");
        xpathInvoic.add("/INTERCHANGE/M_INVOIC/G_SG52/S_TAX/C_C243/D_5279");
        xpathInvoic.add("/INTERCHANGE/M_INVOIC/G_SG52/S_TAX/C_C243/D_1131");
        xpathInvoic.add("/INTERCHANGE/M_INVOIC/G_SG52/S_TAX/C_C243/D_3055");
        xpathInvoic.add("/INTERCHANGE/M_INVOIC/G_SG52/S_TAX/D_5286");
        xpathInvoic.add("/INTERCHANGE/M_INVOIC/G_SG52/S_TAX/C_C533");
        xpathInvoic.add("/INTERCHANGE/M_INVOIC/G_SG53/S_ALC/C_C552/D_1230");
        xpathInvoic.add("/INTERCHANGE/M_INVOIC/G_SG53/S_ALC/C_C552");
        xpathInvoic.add("/INTERCHANGE/M_INVOIC/G_SG53/S_ALC/D_4471");
        xpathInvoic.add("/INTERCHANGE/M_INVOIC/G_SG53/S_ALC/D_1227");
        xpathInvoic.add("/INTERCHANGE/M_INVOIC/G_SG53/S_ALC/C_C214/D_1131");

        // Returns the whole cleaned document as a string; the file on disk is left unchanged.
        return removeXML(new File(path), xpathInvoic);
    }

    // Remove unnecessary tags and prettify XML file
    public static String removeXML(File file, ArrayList<String> xpathList) throws Exception
    {
        // A default factory is not namespace-aware, so the unprefixed names in the XPaths match
        // the element names as written.
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // Refuse DOCTYPE declarations so no external entities are resolved
        dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        // Parsing throws if the file is not well-formed or has a DOCTYPE (refused by the feature
        // set above), and nothing is returned in that case.
        Document document = dbf.newDocumentBuilder().parse(file);

        // The paths run in list order against the same document, so removals made for earlier
        // paths are already visible to later ones.
        for(String xpathElement : xpathList)
        {
            // A factory, XPath and compiled expression are created anew for every path, so no
            // XPath object is shared between iterations.
            XPathFactory xpf = XPathFactory.newInstance();
            XPath xpath = xpf.newXPath();
            XPathExpression expression = xpath.compile(xpathElement);

            // Each match is an element node in the live document, so removing it through its
            // parent changes the tree that the remaining paths and the serializer see.
            NodeList nodes = (NodeList)expression.evaluate(document, XPathConstants.NODESET);
            if(nodes != null)
            {
                // A match removed here is detached from the document, so no later path can find it
                // again.
                for(int i = 0; i < nodes.getLength(); i++)
                {
                    // Remove node if empty
                    if(nodes.item(i).getNodeValue() == null & nodes.item(i).getLastChild() == null)
                        nodes.item(i).getParentNode().removeChild(nodes.item(i));
                }
            }
        }
        // Transformer to serialize the document
        StringWriter writer = new StringWriter();
        StreamResult result = new StreamResult(writer);
        TransformerFactory tf = TransformerFactory.newInstance();
        // A transformer with no stylesheet copies the DOM unchanged; only the output properties
        // below affect the text.
        Transformer t = tf.newTransformer();
        // Indent the output in a result tree
        t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
        t.setOutputProperty(OutputKeys.METHOD, "xml");
        // Asks the serializer to put line breaks and indentation between elements; the indent
        // width is left at the transformer's default.
        t.setOutputProperty(OutputKeys.INDENT, "yes");
        // The output goes to a StringWriter, so this setting only changes the encoding named in
        // the declaration, not how any bytes are written.
        t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        // Transform the source DOM tree to a result tree
        t.transform(new DOMSource(document), result);

        // Serialized XML
        return writer.toString();
    }
}
