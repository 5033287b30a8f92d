// Stand-in for the amplite player library's com.akamai.android.amplite.media.AnaMediaJniWrapper
// (not served by any registry here): there is no native Verimatrix library, so setupVmx always
// reports failure and the initialized flag is a plain field.
package com.akamai.android.amplite.media;

public class AnaMediaJniWrapper {

    /**
     * setupVmx status for success.
     */
    private static final int VMX_OK = 0;
    /**
     * setupVmx status when no Verimatrix library is present.
     */
    private static final int VMX_NOT_AVAILABLE = -1;

    private static final AnaMediaJniWrapper INSTANCE = new AnaMediaJniWrapper();

    private volatile boolean vmxInitialized;

    private AnaMediaJniWrapper() {
    }

    public static AnaMediaJniWrapper getInstance() {
        return INSTANCE;
    }

    public int setupVmx(String androidId, String server, String dataPath) {
        return VMX_NOT_AVAILABLE;
    }

    public void setVmxInitialized(int status) {
        vmxInitialized = status == VMX_OK;
    }

    public boolean isVmxInitialized() {
        return vmxInitialized;
    }
}
