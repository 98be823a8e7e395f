/*
 * Plain data holder for three public integers: major, minor and type.
 */
package se.selnezo.mylight.model;

public class MyLightBundleInfo {
    public int major;
    public int minor;
    public int type;
}
