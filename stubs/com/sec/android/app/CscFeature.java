/*
 * Stand-in for the device's carrier-feature registry, which the framework hands in on the device and
 * no registry serves. It answers from a plain feature file of "Name=true" lines whose path the system
 * property csc.feature.file names; with no file, every feature is off.
 */
package com.sec.android.app;

import android.os.SystemProperties;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

public class CscFeature {
    private static final CscFeature sInstance = new CscFeature();

    public static CscFeature getInstance() {
        return sInstance;
    }

    public boolean getEnableStatus(String tag) {
        Properties features = new Properties();
        try (FileInputStream in = new FileInputStream(SystemProperties.get("csc.feature.file"))) {
            features.load(in);
        } catch (IOException e) {
            return false;
        }
        return Boolean.parseBoolean(features.getProperty(tag));
    }
}
