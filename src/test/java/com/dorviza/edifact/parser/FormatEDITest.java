/*
 * Checks FormatEDI's message type detection and its removal of empty ORDERS elements from a saved
 * XML file.
 */
package com.dorviza.edifact.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FormatEDITest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void earliestListedTypeWins()
    {
        // The results show getType ranking types by an order of its own, not by which D_0065 comes
        // first in the text.
        assertEquals("INVOIC", FormatEDI.getType("<D_0065>ORDERS</D_0065><D_0065>INVOIC</D_0065>"));
        assertEquals("ORDERS", FormatEDI.getType("<D_0065>DESADV</D_0065><D_0065>ORDERS</D_0065>"));
    }

    @Test
    public void parentListedAfterItsChildIsRemovedInTheSamePass() throws Exception
    {
        File file = folder.newFile("orders.xml");
        // Only C_C273 becomes empty as a result of D_7009 going, and it is expected to remain as
        // an empty element.
        Files.write(file.toPath(), ("<INTERCHANGE><M_ORDERS><G_SG2><S_NAD><C_C819><D_3229/></C_C819></S_NAD></G_SG2>"
            + "<G_SG28><S_IMD><C_C273><D_7009/></C_C273></S_IMD></G_SG28></M_ORDERS></INTERCHANGE>").getBytes("UTF-8"));
        String xml = FormatEDI.removeORDERS(file.getPath());
        assertTrue(xml, !xml.contains("C_C819") && !xml.contains("D_7009"));
        // C_C273 has no entry of its own and stays
        assertTrue(xml, xml.contains("<C_C273/>"));
    }
}
