/*
 * Sorts units by signalStrength in ascending order; Integer.compareTo avoids the overflow that
 * subtracting the values could cause.
 */
package se.selnezo.mylight.model;

import java.util.Comparator;

public class SignalStrengthComparator implements Comparator<MyLightUnit> {
    @Override
    public int compare(MyLightUnit unit1, MyLightUnit unit2) {
        Integer signalStrength1 = unit1.signalStrength;
        Integer signalStrength2 = unit2.signalStrength;
        return signalStrength1.compareTo(signalStrength2);
    }
}
