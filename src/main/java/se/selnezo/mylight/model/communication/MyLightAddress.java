/*
 * Wraps an integer node address, created through three factory methods: master() uses 0,
 * wholePAN() uses 0xFFFF, and slave() stores whatever it is given; equals compares the stored
 * integer alone.
 */
package se.selnezo.mylight.model.communication;

/**
 * Class MyLightAddress
 * <p>
 * Platform specific implementation of the slave/master address
 */
public class MyLightAddress {
    // The address
    public int address;

    // Constructor, private -> use factory methods
    private MyLightAddress(int address) {
        this.address = address;
    }

    static public MyLightAddress master() {
        return new MyLightAddress(0);
    }

    static public MyLightAddress wholePAN() {
        return new MyLightAddress(0xFFFF);
    }

    static public MyLightAddress slave(int address) {
        // No range check is made, so slave(0) equals master() and slave(0xFFFF) equals wholePAN().
        return new MyLightAddress(address);
    }

    @Override
    public boolean equals(Object object) {
        if (object == this) {
            return true;
        }
        if ((object instanceof MyLightAddress) == false) {
            return false;
        }
        MyLightAddress otherObject = (MyLightAddress) object;
        // Which factory built each side does not matter; only the numbers are compared.
        return address == otherObject.address;
    }
}
