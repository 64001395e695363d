/*
 * Round-trips data through the JSON library's streaming writer and reader. write serializes an
 * object into a byte buffer through EncodedWriter in the chosen encoding, and the tests read it
 * back through EncodedReader, which is given no encoding flag and reports through isOldDecoding
 * which one it found. Further tests check that unknown fields are refused unless a map collects
 * them, and that an error packet keeps its message.
 */
package com.inet.lib.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.inet.helpdesk.plugins.mobilerpc.data.TicketDetailsRequestData;
import com.inet.helpdesk.shared.rpc.Packet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/**
 * The JSON library as RPCClient uses it: a request object written through EncodedWriter and read
 * back through EncodedReader, in both the default and the legacy encoding.
 */
public class JsonTransportTest {

    private static byte[] write( Object data, boolean legacy ) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        EncodedWriter writer = new EncodedWriter( out, legacy );
        new Json().toJson( data, writer );
        // Without the flush, bytes still held by the writer would be missing from the buffer.
        writer.flush();
        return out.toByteArray();
    }

    private static TicketDetailsRequestData request() {
        // 42 is read back as the ticket id and 7 as the last ticket version.
        TicketDetailsRequestData request = new TicketDetailsRequestData( 42, 7 );
        request.setClientLanguage( "de" );
        request.setClientVersion( 2 );
        request.setOnlyMyResources( true );
        return request;
    }

    @Test
    public void requestRoundTripsInBothEncodings() throws Exception {
        for( boolean legacy : new boolean[] { false, true } ) {
            byte[] body = write( request(), legacy );
            // The property name "ticketId" must not appear in the encoded body in either encoding.
            assertFalse( new String( body, "UTF-8" ).contains( "ticketId" ) );
            EncodedReader reader = new EncodedReader( new ByteArrayInputStream( body ) );
            TicketDetailsRequestData read = new Json().fromJson( reader, TicketDetailsRequestData.class );
            // The reader finds the encoding from the bytes alone.
            assertEquals( legacy, reader.isOldDecoding() );
            assertEquals( 42, read.getTicketId() );
            assertEquals( 7, read.getLastTicketVersion() );
            assertEquals( "de", read.getClientLanguage() );
            assertEquals( 2, read.getClientVersion() );
            assertTrue( read.isOnlyMyResources() );
        }
    }

    @Test
    public void unknownFieldsFailUnlessCollected() throws Exception {
        // shoeSize is no field of the request.
        String json = "{\"ticketId\":5,\"shoeSize\":44}";
        try {
            new Json().fromJson( json, TicketDetailsRequestData.class );
            fail( "an unknown field must be refused" );
        } catch( JsonException expected ) {
        }
        Map<Object, Map<String, String>> extra = new HashMap<>();
        // The extra map is keyed by the object read; its value maps each unknown name to its value
        // as text, here "44".
        TicketDetailsRequestData read = new Json().fromJson( json, TicketDetailsRequestData.class, extra );
        assertEquals( 5, read.getTicketId() );
        assertEquals( "44", extra.get( read ).get( "shoeSize" ) );
    }

    @Test
    public void errorPacketCarriesTheMessage() throws Exception {
        // The error packet carries its message as data, read back with getData(String.class).
        byte[] body = write( new Packet( Packet.COMMAND_ERROR, "no such ticket" ), false );
        Packet packet = new Json().fromJson( new EncodedReader( new ByteArrayInputStream( body ) ), Packet.class );
        assertTrue( packet.isError() );
        assertEquals( "no such ticket", packet.getData( String.class ) );
    }
}
