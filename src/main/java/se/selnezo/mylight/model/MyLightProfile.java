/*
 * Plain data holder for a profile's index, name and PIN flag.
 */
package se.selnezo.mylight.model;

public class MyLightProfile {
    public int index;
    public String name;
    public boolean hasPIN;
}
