/*
 * Pure static helpers that turn fill and position data into JSON request bodies and read reply
 * bodies back. Futures symbols are normalized by scanning dot-separated segments from the right
 * for a root, a month letter and trailing year digits. Fill and position bodies are written field
 * by field through jsonEscape and formatJsonNumber. Replies are probed by substring search for
 * single string or boolean fields and sorted into a SendOutcome. Nothing here holds mutable state,
 * so the methods can be called in any order and from any thread.
 */
package trade.recap.sidecar;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

/**
 * Side-effect-free logic: symbol normalization, fill/position JSON
 * construction, minimal JSON field extraction and response classification.
 */
public final class RecapSidecarCore
{

    private RecapSidecarCore() {
    }

    /** Minimal JSON string escaping. */
    public static String jsonEscape( String value )
    {

        // A null value becomes an empty string, so a null field is written as "" and never as JSON
        // null.
        if( value == null ) {
            return "";
        }
        StringBuilder builder = new StringBuilder( value.length() + 8 );

        for( int i = 0; i < value.length(); i++ )
        {
            char ch = value.charAt( i );
            switch( ch ) {
                case '"': builder.append( "\\\"" ); break;
                case '\\': builder.append( "\\\\" ); break;
                case '\n': builder.append( "\\n" ); break;
                case '\r': builder.append( "\\r" ); break;
                case '\t': builder.append( "\\t" ); break;
                case '\b': builder.append( "\\b" ); break;
                case '\f': builder.append( "\\f" ); break;
                default:
                    if( ch < 0x20 ) {
                        builder.append( "\\u" ).append( String.format( Locale.ROOT, "%04x", (int) ch ) );
                    }
                    else {
                        builder.append( ch );
                    }
            }
        }

        return builder.toString();
    }

    public static String formatJsonNumber( double value )
    {

        // BigDecimal.valueOf starts from the shortest decimal form of the double; stripping zeros
        // and printing plain avoids both trailing zeros and exponent notation, e.g. 2.50 gives
        // "2.5" and 100.0 gives "100". NaN and infinities make BigDecimal.valueOf throw
        // NumberFormatException.
        return BigDecimal.valueOf( value ).stripTrailingZeros().toPlainString();
    }

    /**
     * Converts a {@code float} quantity to a {@code double} for emission
     * to JSON. {@code Float.toString} produces the shortest decimal that
     * uniquely identifies the float, so parsing it back gives the double
     * nearest to that decimal (0.1f -&gt; 0.1d) instead of the widened
     * binary value a plain {@code (double) someFloat} cast would give.
     */
    public static double floatToJsonDouble( float value )
    {

        return Double.parseDouble( Float.toString( value ) );
    }

    /**
     * The 'Z' is a literal, which is correct only because formatRfc3339Utc always formats at the
     * UTC offset; output always has exactly three fraction digits.
     */
    private static final DateTimeFormatter RFC3339_MS =
        DateTimeFormatter.ofPattern( "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT );

    public static String formatRfc3339Utc( long epochMillis )
    {

        return RFC3339_MS.format( Instant.ofEpochMilli( epochMillis ).atOffset( ZoneOffset.UTC ) );
    }

    public static int monthCodeToNum( char code )
    {

        // Maps futures month letters, in either case, to 1 through 12; any other character gives
        // 0, which normalizeContractSegment treats as "not a contract".
        switch( Character.toUpperCase( code ) ) {
            case 'F': return 1;

            case 'G': return 2;

            case 'H': return 3;

            case 'J': return 4;

            case 'K': return 5;

            case 'M': return 6;

            case 'N': return 7;

            case 'Q': return 8;

            case 'U': return 9;

            case 'V': return 10;

            case 'X': return 11;

            case 'Z': return 12;

            default: return 0;
        }
    }

    /**
     * Splits a segment such as "ESZ24" into trailing year digits "24", the month letter before
     * them 'Z' (12) and the root "ES", giving "ES 12-24"; returns "" when there are no trailing
     * digits, no letter before them, an unknown month letter or an empty root.
     */
    private static String normalizeContractSegment( String segment )
    {

        int digitStart = segment.length();
        while(
            digitStart > 0
            && segment.charAt( digitStart - 1 ) >= '0'
            && segment.charAt( digitStart - 1 ) <= '9' ) {
            digitStart--;
        }

        String yearSuffix = segment.substring( digitStart );
        // digitStart of 0 means the segment is all digits, leaving no character for the month
        // letter.
        if( yearSuffix.length() == 0 || digitStart == 0 ) {
            return "";
        }

        int monthNum = monthCodeToNum( segment.charAt( digitStart - 1 ) );
        if( monthNum == 0 ) {
            return "";
        }

        String root = segment.substring( 0, digitStart - 1 );
        if( root.length() == 0 ) {
            return "";
        }

        // Pads months below 10 to two digits, so 'H' yields "03".
        String monthStr = (monthNum < 10 ? "0" : "") + monthNum;

        return root + " " + monthStr + "-" + yearSuffix;
    }

    public static String normalizeFuturesSymbol( String symbol )
    {

        if( symbol == null ) {
            return "";
        }
        String trimmed = symbol.trim();
        if( trimmed.length() == 0 ) {
            return symbol;
        }

        int end = trimmed.length();
        while( true )
        {
            // A dotIdx of -1 makes the candidate start at index 0, so the leftmost segment is
            // tried last; when end reaches 0 the candidate is empty and the loop stops.
            int dotIdx = end == 0 ? -1 : trimmed.lastIndexOf( '.', end - 1 );
            String candidate = trimmed.substring( dotIdx + 1, end );
            // Segments are tried rightmost first and the first one that normalizes wins, e.g.
            // "CME.ESZ24" gives "ES 12-24" from its last segment.
            String normalized = normalizeContractSegment( candidate );

            if( normalized.length() > 0 ) {
                return normalized;
            }

            if( dotIdx < 0 ) {
                // With no segment matching, the original untrimmed input is returned unchanged, as
                // it is for blank input.
                return symbol;
            }

            // The next search looks strictly left of this dot.
            end = dotIdx;
        }
    }

    /**
     * Returns the primary id if present, otherwise builds a fill key from
     * account, symbol and time.
     */
    public static String makeFillId( String primaryId, String account, String symbol, long epochMillis )
    {

        // Null or empty primary ids fall back to a synthetic key, and null account or symbol
        // become empty, e.g. (null, "A1", "ES", 5) gives "MW:A1:ES:5".
        if( primaryId != null && primaryId.length() > 0 ) {
            return primaryId;
        }
        String acct = account == null ? "" : account;
        String sym = symbol == null ? "" : symbol;
        return "MW:" + acct + ":" + sym + ":" + epochMillis;
    }

    public static String buildFillJson( FillRecord fill )
    {

        StringBuilder builder = new StringBuilder( 192 );

        // Fields are written in a fixed order; a null fill throws NullPointerException on the
        // first field access.
        builder.append( "{\"fill_id\":\"" ).append( jsonEscape( fill.fillId ) ).append( "\"," );
        builder.append( "\"instrument\":\"" ).append( jsonEscape( fill.instrument ) ).append( "\"," );
        builder.append( "\"account\":\"" ).append( jsonEscape( fill.account ) ).append( "\"," );
        builder.append( "\"side\":\"" ).append( jsonEscape( fill.side ) ).append( "\"," );
        // size is appended in its plain Java text form, without the zero-stripping applied to
        // price.
        builder.append( "\"size\":" ).append( fill.size ).append( "," );
        builder.append( "\"price\":" ).append( formatJsonNumber( fill.price ) ).append( "," );
        builder.append( "\"timestamp\":\"" ).append( jsonEscape( fill.timestamp ) ).append( "\"}" );

        return builder.toString();
    }

    /** Builds a position snapshot JSON body. */
    public static String buildPositionJson(
        String account,
        String symbol,
        long netPosition,
        double averagePrice,
        String observedAtIso8601
        )
    {

        StringBuilder builder = new StringBuilder( 160 );

        builder.append( "{\"instrument\":\"" ).append( jsonEscape( symbol ) ).append( "\"," );
        builder.append( "\"account\":\"" ).append( jsonEscape( account ) ).append( "\"," );
        builder.append( "\"net_position\":" ).append( netPosition ).append( "," );
        builder.append( "\"average_price\":" ).append( formatJsonNumber( averagePrice ) ).append( "," );
        builder.append( "\"timestamp\":\"" ).append( jsonEscape( observedAtIso8601 ) ).append( "\"}" );

        return builder.toString();
    }

    /** Extracts a simple top-level string field from a response body, or "" if absent or unterminated. */
    public static String extractJsonStringField( String json, String field )
    {

        if( json == null || field == null ) {
            return "";
        }

        // The first occurrence of the quoted key anywhere in the body is used, nested or not, and
        // the first double quote after the following colon opens the value.
        String token = "\"" + field + "\"";
        int keyIdx = json.indexOf( token );
        if( keyIdx < 0 ) {
            return "";
        }

        int colonIdx = json.indexOf( ':', keyIdx + token.length() );
        if( colonIdx < 0 ) {
            return "";
        }

        int quoteStart = json.indexOf( '"', colonIdx + 1 );
        if( quoteStart < 0 ) {
            return "";
        }

        StringBuilder builder = new StringBuilder();

        for( int i = quoteStart + 1; i < json.length(); i++ )
        {
            char ch = json.charAt( i );

            // A backslash in last position does not count as an escape; it is appended and the
            // loop then ends without a closing quote.
            if( ch == '\\' && i + 1 < json.length() )
            {
                char next = json.charAt( i + 1 );
                switch( next ) {
                    case 'n': builder.append( '\n' ); break;

                    case 'r': builder.append( '\r' ); break;

                    case 't': builder.append( '\t' ); break;

                    case '"': builder.append( '"' ); break;

                    case '\\': builder.append( '\\' ); break;

                    case '/': builder.append( '/' ); break;

                    case 'b': builder.append( '\b' ); break;

                    case 'f': builder.append( '\f' ); break;

                    case 'u':
                        String hex = json.substring( i + 2, Math.min( i + 6, json.length() ) );
                        if( hex.matches( "[0-9a-fA-F]{4}" ) ) {
                            builder.append( (char) Integer.parseInt( hex, 16 ) );
                            i += 4;
                        }
                        else {
                            builder.append( next );
                        }
                        break;

                    default: builder.append( next );
                }
                // Steps over the character after the backslash, so an escaped quote never ends the
                // value.
                i++;
            }
            else if( ch == '"' )
            {
                return builder.toString();
            }
            else
            {
                builder.append( ch );
            }
        }

        // Reaching the end without a closing quote counts as absent.
        return "";
    }

    /** Same as {@link #extractJsonStringField} but for a top-level boolean field. */
    public static boolean extractJsonBoolField( String json, String field, boolean defaultValue )
    {

        if( json == null || field == null ) {
            return defaultValue;
        }

        String token = "\"" + field + "\"";
        int keyIdx = json.indexOf( token );
        if( keyIdx < 0 ) {
            return defaultValue;
        }

        int colonIdx = json.indexOf( ':', keyIdx + token.length() );
        if( colonIdx < 0 ) {
            return defaultValue;
        }

        // Whitespace after the colon is skipped so both "ok":true and "ok": true are read.
        int valueStart = colonIdx + 1;
        while( valueStart < json.length() )
        {
            char ch = json.charAt( valueStart );
            if( ch != ' ' && ch != '\t' && ch != '\r' && ch != '\n' ) {
                break;
            }
            valueStart++;
        }

        // Matching ignores case, so True is accepted; a quoted "true", a number or null falls
        // through to defaultValue.
        if( regionMatchesCI( json, valueStart, "true" ) ) {
            return true;
        }

        if( regionMatchesCI( json, valueStart, "false" ) ) {
            return false;
        }

        return defaultValue;
    }

    private static boolean regionMatchesCI( String value, int offset, String expected )
    {

        // regionMatches returns false when the region runs past the end of the string, so a
        // truncated body yields the default.
        return value.regionMatches( true, offset, expected, 0, expected.length() );
    }

    /** Classifies a response body by the markers it contains. */
    public static SendOutcome classifyResponse( String raw )
    {

        // A missing body counts as a transient error.
        if( raw == null ) {
            return SendOutcome.TRANSIENT_ERROR;
        }

        // Checks run in priority order on plain substrings anywhere in the body, so a body
        // containing "status" and "accepted" is ACCEPTED even if it also mentions unauthorized.
        if( raw.contains( "\"status\"" ) && (raw.contains( "accepted" ) || raw.contains( "reconciled" )) ) {
            return SendOutcome.ACCEPTED;
        }

        if( raw.contains( "unauthorized" ) ) {
            return SendOutcome.UNAUTHORIZED;
        }

        // Position rejections share the INVALID_FILL outcome with fill rejections.
        if( raw.contains( "invalid_fill" ) || raw.contains( "invalid_position" ) ) {
            return SendOutcome.INVALID_FILL;
        }

        return SendOutcome.TRANSIENT_ERROR;
    }

}
