package com.dorviza.edifact.parser;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.apache.ws.commons.serialize.XMLWriter;
import org.apache.ws.commons.serialize.XMLWriterImpl;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Command-line entry point that turns one .txt or .edi EDIFACT file into an .xml file next to it.
 */
public class Main
{
    /**
     * Handled errors are only printed and main returns normally, so the exit status doesn't show
     * failure.
     */
    public static void main(String args[]) throws Exception
    {
        Writer out = null;
        String extension = null;
        String createFile = null;

        System.out.println("*************************************************");
        System.out.println("1 - Transform EDIFACT to XML ");
        System.out.println("*************************************************");

        // args[0]
        if(args.length == 0)
            System.out.println("ERROR: There is no path provided in arg[0]");
        else
        {
            // Check if the path is an existing file
            File fileEntry = new File(args[0]);
            // Both checks always run; a missing path and a directory are rejected alike.
            if(!fileEntry.exists() | fileEntry.isDirectory())
                System.out.println("ERROR: The path provided as arg[0] is not a valid file: " + args[0]);
            else
            {
                // Get pathName extension name
                if(fileEntry.getName().length() > 3)
                    extension = fileEntry.getName().substring(fileEntry.getName().length() - 4);
                // Continue if end with .txt or .edi
                if(".txt".equals(extension) | ".edi".equals(extension))
                {
                    // Set the parser and handler for the new xml document
                    System.out.println("*************************************************");
                    System.out.println("READ: " + fileEntry.getPath());
                    // The extension check guarantees a '.' in the name, so this cuts at the
                    // extension, e.g. data/order.edi becomes data/order.xml; an existing file of
                    // that name is overwritten.
                    createFile = fileEntry.getPath().substring(0,fileEntry.getPath().lastIndexOf('.')) + ".xml";
                    // Opened outside the try, so a failure here propagates out of main instead of
                    // printing the transformation error.
                    out = new OutputStreamWriter(new FileOutputStream(createFile), "UTF-8");
                    // The parser writes its SAX events through handler straight into createFile,
                    // which later also receives the final result.
                    XMLReader edifactParser = new EdifactParser();
                    XMLWriter handler = new XMLWriterImpl();
                    handler.setWriter(out);
                    edifactParser.setContentHandler(handler);

                    // Try to parse the file
                    try
                    {
                        // Shouldn't throw an exception if it is an EDIFACT.
                        edifactParser.parse(new InputSource(new FileReader(fileEntry.getPath())));

                        // Close the OutputStreamWriter
                        out.flush();
                        // Must be flushed and closed before the file is read back here and
                        // reparsed by FormatEDI, or the read sees incomplete XML.
                        out.close();

                        // Read temp xml file to Java String
                        String sXml = new String(Files.readAllBytes(Paths.get(createFile)), "UTF-8");
                        // Find the message type
                        String type = FormatEDI.getType(sXml);
                        System.out.println("TYPE: EDIFACT " + type);

                        // Remove unneeded tags depending on the message type
                        String transXML = sXml;

                        if(type != "NOT SUPPORTED")
                        {
                            // Unsupported types skip the cleanup, but their raw parser output is
                            // still written back below.
                            if(type.equals("ORDERS"))
                                transXML = FormatEDI.removeORDERS(createFile);
                            else if (type.equals("DESADV"))
                                transXML = FormatEDI.removeDESADV(createFile);
                            else if(type.equals("INVOIC"))
                                transXML = FormatEDI.removeINVOIC(createFile);
                        }

                        // Write output to an xml file
                        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(createFile), "UTF-8"));
                        // Overwrites the parser's output in createFile with the cleaned text.
                        writer.write(transXML);
                        writer.close();
                        System.out.println("WRITE: " + fileEntry.getPath().substring(0,fileEntry.getPath().lastIndexOf('.')) + ".xml");
                    }
                    catch(Exception e)
                    {
                        // Generate an error if this isn't a valid EDIFACT
                        System.out.println("TRANSFORMATION ERROR: " + fileEntry.getPath() + " isn't a valid EDIFACT.");
                        // Any exception inside the try, including those from reading back,
                        // cleaning up or writing, lands here and is reported as invalid EDIFACT.
                        System.out.println("ERROR description:");
                        System.out.println(e.getMessage());
                        // Release the output file and leave no partial xml behind
                        out.close();
                        Files.deleteIfExists(Paths.get(createFile));
                    }
                    System.out.println("*************************************************");
                }
                // If the file doesn't end with .txt or .edi print error
                else
                    System.out.println("ERROR: " + fileEntry.getName() + " doesn't have a .txt or .edi extension");
            }
        }
    }
}
