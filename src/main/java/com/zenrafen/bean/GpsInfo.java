/*
 * Plain mutable holder with no methods: callers read and write each public field directly, and
 * unset fields keep Java's zero, false or null defaults.
 */
package com.zenrafen.bean;

/**
 * Flight data that ProtocolOfGPS unpacks from the GPS drone's reply.
 */
public class GpsInfo {
    public int IsLowVtg1;
    public int IsLowVtg2;
    public int distanceGps;
    /**
     * The spelling of heigthGps is part of the public field name, so renaming it breaks every
     * reader that uses the field directly.
     */
    public double heigthGps;
    public double latitudePlane;
    public double longitudePlane;
    public byte locationGpsBaseData;
    public int pitchGps;
    public int rollGps;
    public int yawGps;
    public byte planeBatVal;
    public int planeFlagBit0;
    public int planeFlagBit1;
    public boolean planeGpsFine;
    public byte planeGpsNum;
    public double speedGpsH;
    public double speedGpsV;
}
