package com.dorviza.edifact.parser;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.XMLFilterImpl;

/**
 * SAX parser that reads one EDIFACT interchange from a character stream and reports it to its
 * content handler as INTERCHANGE, M_ messages, G_SG segment groups, S_ segments, C_ composites and
 * D_ data elements, nested as the UN/EDIFACT directory named in each UNH nests them.
 */
public class EdifactParser extends XMLFilterImpl
{
    // Directories served as data by the d01b-mapping package, %s being e.g. d01b
    private static final String DIRECTORY = "/org_milyn_edi_unedifact/%s-mapping/1_7_1_0/";
    private static final String MEDI = "http://www.milyn.org/schema/edi-message-mapping-1.5.xsd";

    // Service segments (ISO 9735), which the directory doesn't hold; components in brackets
    private static final Map<String, String> SERVICE = Map.of(
        "UNB", "S001(0001,0002,0080,0133) S002(0004,0007,0008,0042) S003(0010,0007,0014,0046) S004(0017,0019) 0020 S005(0022,0025) 0026 0029 0031 0032 0035",
        "UNG", "0038 S006(0040,0007) S007(0044,0007) S004(0017,0019) 0048 0051 S008(0052,0054,0057) 0058",
        "UNH", "0062 S009(0065,0052,0054,0051,0057,0110,0113) 0068 S010(0070,0073) S016(0115,0116,0118,0051) S017(0121,0122,0124,0051) S018(0127,0128,0130,0051)",
        "UNT", "0074 0062",
        "UNE", "0060 0048",
        "UNZ", "0036 0020");

    // Separators, defaults unless UNA sets them
    private char component, element, release, terminator;

    // Type of the open message, its directory and that directory's segment definitions, by tag
    private String message, directory;
    private Map<String, Element> definitions;

    // Open segment groups, innermost first; the message itself is the outermost
    private Deque<Level> levels = new ArrayDeque<Level>();

    // A segment group, or the message, with the position reached in it
    private static class Level
    {
        final Element group;
        int position;

        Level(Element group, int position)
        {
            this.group = group;
            this.position = position;
        }
    }

    @Override
    public void parse(InputSource input) throws SAXException, IOException
    {
        StringWriter text = new StringWriter();
        input.getCharacterStream().transferTo(text);
        String edi = text.toString();

        // Component, data element, decimal, release, reserved, segment terminator
        String separators = ":+.? '";
        if(edi.startsWith("UNA") && edi.length() >= 9)
        {
            separators = edi.substring(3, 9);
            edi = edi.substring(9);
        }
        component = separators.charAt(0);
        element = separators.charAt(1);
        release = separators.charAt(3);
        terminator = separators.charAt(5);

        List<List<String>> segments = new ArrayList<List<String>>();
        for(String segment : split(edi, terminator))
        {
            // Line breaks between segments are not data
            segment = segment.replaceAll("^\\s+", "");
            if(!segment.isEmpty())
                segments.add(split(segment, element));
        }
        if(segments.isEmpty() || !segments.get(0).get(0).equals("UNB"))
            throw new SAXException("The input is not an EDIFACT interchange: it doesn't start with UNB");

        levels.clear();
        startDocument();
        start("INTERCHANGE");
        for(List<String> segment : segments)
        {
            String tag = segment.get(0);
            if(levels.isEmpty() && tag.equals("UNH"))
                openMessage(segment);
            else if(levels.isEmpty())
            {
                if(!SERVICE.containsKey(tag))
                    throw new SAXException("Segment " + tag + " has no place outside a message");
                write(segment, service(tag));
            }
            else if(tag.equals("UNT"))
            {
                // UNT closes all open groups
                while(levels.size() > 1)
                    end(groupName(levels.pop().group));
                levels.pop();
                write(segment, service(tag));
                end("M_" + message);
            }
            else
                place(segment);
        }
        end("INTERCHANGE");
        endDocument();
    }

    // Start M_<type> and load the directory that S009 names, e.g. ORDERS:D:01B is d01b
    private void openMessage(List<String> segment) throws SAXException, IOException
    {
        List<String> id = split(segment.size() > 2 ? segment.get(2) : "", component);
        message = unescape(id.get(0));
        String version = id.size() > 2 ? id.get(1) + id.get(2) : "";
        Element segments = (Element) load(version, message).getElementsByTagNameNS(MEDI, "segments").item(0);

        // Messages of the same directory share its definitions
        if(!version.equals(directory))
        {
            definitions = new HashMap<String, Element>();
            NodeList nodes = load(version, "__modelset_definitions").getElementsByTagNameNS(MEDI, "segment");
            for(int i = 0; i < nodes.getLength(); i++)
                definitions.put(((Element) nodes.item(i)).getAttribute("segcode"), (Element) nodes.item(i));
            directory = version;
        }

        start("M_" + message);
        write(segment, service("UNH"));
        levels.push(new Level(segments, 0));
    }

    private static Element load(String version, String name) throws SAXException, IOException
    {
        InputStream stream = EdifactParser.class.getResourceAsStream(String.format(DIRECTORY, version.toLowerCase()) + name + ".xml");
        if(stream == null)
            throw new SAXException("There is no definition of " + name + " in directory '" + version + "'");
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        try
        {
            return dbf.newDocumentBuilder().parse(stream).getDocumentElement();
        }
        catch(ParserConfigurationException e)
        {
            throw new SAXException(e);
        }
        finally
        {
            stream.close();
        }
    }

    // Write the segment where it fits in the open groups, opening and closing groups on the way
    private void place(List<String> segment) throws SAXException
    {
        String tag = segment.get(0);
        while(true)
        {
            Level level = levels.peek();
            List<Element> parts = parts(level.group);
            for(int i = level.position; i < parts.size(); i++)
            {
                Element part = parts.get(i);
                if(!trigger(part).equals(tag))
                    continue;
                level.position = i;
                if(part.getLocalName().equals("segmentGroup"))
                {
                    start(groupName(part));
                    // Position 1 skips the trigger: seen again, it starts the next repeat
                    levels.push(new Level(part, 1));
                }
                write(segment, definition(tag));
                return;
            }
            if(levels.size() == 1)
                throw new SAXException("Segment " + tag + " has no place in message " + message);
            end(groupName(levels.pop().group));
        }
    }

    // The segments and segment groups of a group, in order
    private static List<Element> parts(Element group)
    {
        List<Element> parts = new ArrayList<Element>();
        for(Node node = group.getFirstChild(); node != null; node = node.getNextSibling())
            if(node instanceof Element && node.getLocalName().startsWith("segment"))
                parts.add((Element) node);
        return parts;
    }

    // The tag of a segment, or of the first segment of a group
    private static String trigger(Element part)
    {
        return part.getLocalName().equals("segment") ? part.getAttribute("segcode") : trigger(parts(part).get(0));
    }

    // Segment_group_28 is G_SG28
    private static String groupName(Element group)
    {
        return "G_SG" + group.getAttribute("xmltag").replaceAll("\\D", "");
    }

    // Names of a directory segment's data elements, each followed by its components' names
    private List<String[]> definition(String tag)
    {
        List<String[]> elements = new ArrayList<String[]>();
        NodeList fields = definitions.get(tag).getElementsByTagNameNS(MEDI, "field");
        for(int i = 0; i < fields.getLength(); i++)
        {
            NodeList components = ((Element) fields.item(i)).getElementsByTagNameNS(MEDI, "component");
            String[] names = new String[components.getLength() + 1];
            names[0] = name(((Element) fields.item(i)).getAttribute("xmltag"));
            for(int j = 0; j < components.getLength(); j++)
                names[j + 1] = name(((Element) components.item(j)).getAttribute("xmltag"));
            elements.add(names);
        }
        return elements;
    }

    // The same for a service segment
    private static List<String[]> service(String tag)
    {
        List<String[]> elements = new ArrayList<String[]>();
        for(String codes : SERVICE.get(tag).split(" "))
        {
            String[] names = codes.split("[(,)]");
            for(int i = 0; i < names.length; i++)
                names[i] = name(names[i]);
            elements.add(names);
        }
        return elements;
    }

    // e3035 and 0020 are D_3035 and D_0020; C082 and S005 are C_C082 and C_S005; e3124_-_-2 is D_3124
    private static String name(String xmltag)
    {
        String code = xmltag.split("_")[0].replaceFirst("^e", "");
        return (Character.isDigit(code.charAt(0)) ? "D_" : "C_") + code;
    }

    // Data element positions are written up to the last one given, empty ones too
    private void write(List<String> segment, List<String[]> definition) throws SAXException
    {
        String tag = segment.get(0);
        if(segment.size() - 1 > definition.size())
            throw new SAXException("Segment " + tag + " has more data elements than the " + definition.size() + " it defines");
        start("S_" + tag);
        for(int i = 1; i < segment.size(); i++)
        {
            String[] names = definition.get(i - 1);
            if(names.length == 1)
                value(names[0], segment.get(i));
            else
            {
                // An empty composite has no components
                List<String> components = segment.get(i).isEmpty() ? List.of() : split(segment.get(i), component);
                if(components.size() > names.length - 1)
                    throw new SAXException("Data element " + names[0] + " of segment " + tag + " has more components than the " + (names.length - 1) + " it defines");
                start(names[0]);
                for(int j = 0; j < components.size(); j++)
                    value(names[j + 1], components.get(j));
                end(names[0]);
            }
        }
        end("S_" + tag);
    }

    // An empty simple element has no text
    private void value(String name, String raw) throws SAXException
    {
        String value = unescape(raw);
        start(name);
        if(!value.isEmpty())
            characters(value.toCharArray(), 0, value.length());
        end(name);
    }

    // Split at the separator where the release character doesn't precede it
    private List<String> split(String text, char separator)
    {
        List<String> parts = new ArrayList<String>();
        int start = 0;
        for(int i = 0; i < text.length(); i++)
        {
            if(text.charAt(i) == release)
                i++;
            else if(text.charAt(i) == separator)
            {
                parts.add(text.substring(start, i));
                start = i + 1;
            }
        }
        parts.add(text.substring(start));
        return parts;
    }

    private String unescape(String text)
    {
        return text.replaceAll("(?s)" + Pattern.quote(String.valueOf(release)) + "(.)", "$1");
    }

    private void start(String name) throws SAXException
    {
        startElement("", name, name, new AttributesImpl());
    }

    private void end(String name) throws SAXException
    {
        endElement("", name, name);
    }
}
