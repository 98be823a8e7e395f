/*
 * Plain data holder pairing a numeric address with a connected flag.
 */
package se.selnezo.mylight.model;

public class FollowerUnit {
    public int address;
    public boolean connected;
}
