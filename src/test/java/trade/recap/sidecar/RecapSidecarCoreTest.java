package trade.recap.sidecar;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class RecapSidecarCoreTest {

    @Test
    void normalizeFuturesSymbol() {
        assertEquals("ES 12-24", RecapSidecarCore.normalizeFuturesSymbol("ESZ24"));
        assertEquals("NQ 03-5", RecapSidecarCore.normalizeFuturesSymbol("NQH5"));
        assertEquals("cl 01-25", RecapSidecarCore.normalizeFuturesSymbol(" clf25 "));
        assertEquals("NQ 03-5", RecapSidecarCore.normalizeFuturesSymbol("ESZ24.NQH5"));
        assertEquals("ES 12-24", RecapSidecarCore.normalizeFuturesSymbol("ESZ24.CME"));
        assertEquals("ES24", RecapSidecarCore.normalizeFuturesSymbol("ES24"));
        assertEquals("Z24", RecapSidecarCore.normalizeFuturesSymbol("Z24"));
        assertEquals(".X", RecapSidecarCore.normalizeFuturesSymbol(".X"));
        assertEquals("  ", RecapSidecarCore.normalizeFuturesSymbol("  "));
        assertEquals("", RecapSidecarCore.normalizeFuturesSymbol(null));
    }

    @Test
    void buildJsonEscapesStringsAndFormatsNumbers() {
        FillRecord fill = new FillRecord();
        fill.fillId = "id\"1\\";
        fill.instrument = "ES\n12-24\u0001";
        fill.account = "A\tB";
        fill.side = "buy";
        fill.size = 2;
        fill.price = RecapSidecarCore.floatToJsonDouble(4500.1f);
        fill.timestamp = RecapSidecarCore.formatRfc3339Utc(0L);
        assertEquals("{\"fill_id\":\"id\\\"1\\\\\",\"instrument\":\"ES\\n12-24\\u0001\",\"account\":\"A\\tB\","
            + "\"side\":\"buy\",\"size\":2,\"price\":4500.1,\"timestamp\":\"1970-01-01T00:00:00.000Z\"}",
            RecapSidecarCore.buildFillJson(fill));
        assertEquals("{\"instrument\":\"ES 12-24\",\"account\":\"\",\"net_position\":-3,\"average_price\":0.0000001,"
            + "\"timestamp\":\"t\"}", RecapSidecarCore.buildPositionJson(null, "ES 12-24", -3, 1e-7, "t"));
        assertEquals("100", RecapSidecarCore.formatJsonNumber(100.0));
    }

    @Test
    void extractFields() {
        String json = "{\"token\":\"a\\\"b\\\\c\\/d\\n\", \"open\":\"abc, \"on\": True, \"off\":\n false, \"n\": 1}";
        assertEquals("a\"b\\c/d\n", RecapSidecarCore.extractJsonStringField(json, "token"));
        assertEquals("", RecapSidecarCore.extractJsonStringField(json, "absent"));
        assertEquals("", RecapSidecarCore.extractJsonStringField("{\"open\":\"abc", "open"));
        assertTrue(RecapSidecarCore.extractJsonBoolField(json, "on", false));
        assertFalse(RecapSidecarCore.extractJsonBoolField(json, "off", true));
        assertTrue(RecapSidecarCore.extractJsonBoolField(json, "absent", true));
        assertTrue(RecapSidecarCore.extractJsonBoolField(json, "n", true));
    }

    @Test
    void classifyResponse() {
        assertEquals(SendOutcome.ACCEPTED, RecapSidecarCore.classifyResponse("{\"status\":\"accepted\"}"));
        assertEquals(SendOutcome.ACCEPTED, RecapSidecarCore.classifyResponse("{\"status\":\"reconciled\"}"));
        assertEquals(SendOutcome.ACCEPTED,
            RecapSidecarCore.classifyResponse("{\"status\":\"accepted\",\"warning\":\"unauthorized invalid_fill\"}"));
        assertEquals(SendOutcome.UNAUTHORIZED, RecapSidecarCore.classifyResponse("{\"error\":\"unauthorized\"}"));
        assertEquals(SendOutcome.INVALID_FILL, RecapSidecarCore.classifyResponse("{\"error\":\"invalid_fill\"}"));
        assertEquals(SendOutcome.INVALID_FILL, RecapSidecarCore.classifyResponse("{\"error\":\"invalid_position\"}"));
        assertEquals(SendOutcome.TRANSIENT_ERROR, RecapSidecarCore.classifyResponse("accepted"));
        assertEquals(SendOutcome.TRANSIENT_ERROR, RecapSidecarCore.classifyResponse(null));
    }

    @Test
    void makeFillId() {
        assertEquals("given", RecapSidecarCore.makeFillId("given", "acct", "ES 12-24", 5L));
        assertEquals("MW:acct:ES 12-24:5", RecapSidecarCore.makeFillId("", "acct", "ES 12-24", 5L));
        assertEquals("MW:::5", RecapSidecarCore.makeFillId(null, null, null, 5L));
    }
}
