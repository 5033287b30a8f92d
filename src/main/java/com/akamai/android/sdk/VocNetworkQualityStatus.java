package com.akamai.android.sdk;

/**
 * Network quality status levels used to identify deteriorating
 * or poor connection quality and take subsequent action based on the levels found.
 * Application may abstain from moving time-consuming and expensive downloads under 
 * these conditions
 */
public final class VocNetworkQualityStatus {
    /** Excellent quality. */
    public static final int EXCELLENT = 0;
    
    /** Good quality. */
    public static final int GOOD = 1;
    
    /** Poor quality. */
    public static final int POOR = 2;
    
    /** Quality not available. */
    public static final int NA = -1;
    
    /**
     * Value of.
     *
     * @param status the quality status
     * @return the display name of the status
     */
    public static String valueOf(int status) {
        // Unknown values, including NA (-1), map to "NA".
        String stringValue = "";
        switch (status) {
            case EXCELLENT:
                // The labels differ in case: EXCELLENT gives "Excellent", but the others are upper
                // case. Callers comparing strings must match them exactly.
                stringValue = "Excellent";
                break;
        
            case GOOD:
                stringValue = "GOOD";
                break;
        
            case POOR:
                stringValue = "POOR";
                break;
                
            default:
                stringValue = "NA";
                break;
        }
        return stringValue;
    }
    
}
