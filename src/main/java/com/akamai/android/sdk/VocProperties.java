package com.akamai.android.sdk;

import android.content.Context;

import com.akamai.android.sdk.util.VocUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

/**
 * This extension of the Properties object reads the sdk.properties
 * file from the application data path, if present.
 */

class VocProperties extends Properties {
    /**
     * This is created eagerly once per process, and every caller shares it. Loads add to the
     * properties already held and never clear them.
     */
    private static final VocProperties instance = new VocProperties();

    private VocProperties() {
        super();
    }

    public static VocProperties getInstance() {
        return instance;
    }

    public boolean loadFromDataPath(Context context) {
        boolean propFound = true;
        // First , check to see that the sdk.properties exist in the
        // application data path.
        try {
            String propPath = VocUtils.getDataPath(context);
            // The data path is concatenated with no separator, so it must already end with one.
            propPath += "sdk.properties";
            File propsFile = new File(propPath);
            if (!propsFile.exists()) {
                propFound = false;
            } else {
                // The stream is closed whether or not load throws.
                try (InputStream is = new FileInputStream(propsFile)) {
                    InputStreamReader isr = new InputStreamReader(is, "UTF-8");
                    this.load(isr);
                }
            }
        } catch (Exception e) {
            // Any failure, including a partly read file, returns false. Keys that were read before
            // the error may still remain.
            propFound = false;
        }

        return propFound;
    }

    public boolean getBoolean(String key,
            boolean dflt) {
        boolean rval = dflt;
        try {
            // Any value other than a case-insensitive "true" gives false, not dflt. dflt applies
            // only when the key is absent.
            rval = Boolean.parseBoolean(getProperty(key, String.valueOf(dflt)));
        } catch (Exception e) {
            rval = dflt;
            // Do nothing, just ignore any exception, rval == dflt
        }
        return rval;
    }
}
