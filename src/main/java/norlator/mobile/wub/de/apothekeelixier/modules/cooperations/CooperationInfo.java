package norlator.mobile.wub.de.apothekeelixier.modules.cooperations;

/**
 * One cooperation of the asset cooperations/avo-cooperations.json: its reference key and its brand colour as
 * "#RRGGBB". A Java class, so that Moshi's reflective adapter reads it.
 */
public final class CooperationInfo {

    private String referenceKey;
    private String color;

    public String getReferenceKey() {
        return referenceKey;
    }

    /** The brand colour as RGB without alpha. */
    public long getColor() {
        return Long.parseLong(color.substring(1), 16);
    }
}
