package trade.recap.sidecar;

/** Result of classifying a send response. */
public enum SendOutcome
{
    /**
     * Outcome of classifyResponse; TRANSIENT_ERROR covers null and unrecognized responses.
     */
    ACCEPTED, UNAUTHORIZED, INVALID_FILL, TRANSIENT_ERROR;
}
