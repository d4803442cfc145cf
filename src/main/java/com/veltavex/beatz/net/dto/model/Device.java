package com.veltavex.beatz.net.dto.model;

public class Device {

    public static final String OS = "Android";
    /**
     * Source Id
     */
    public static final String SourceId = "1";

    /**
     * These are mutable statics shared across the whole process. Each stays null until something
     * assigns it.
     */
    public static String DeviceId, OsVersion;

    /**
     * Model name
     */
    public static String Model;

    /**
     * Asset images size name
     */
    public static String ImageSize;
    public static String AppVersion;
}
