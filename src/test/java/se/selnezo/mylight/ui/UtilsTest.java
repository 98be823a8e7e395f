package se.selnezo.mylight.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The value tables behind the pickers, and the name check, as the screens and the model use them. */
public class UtilsTest {

    private static int number(String label) {
        // Keeps only the digits, so "30 min" gives 30. Signs and separators are dropped too.
        return Integer.parseInt(label.replaceAll("[^0-9]", ""));
    }

    /** Each picker index maps to the value its label shows, and that value maps back to the index. */
    @Test
    public void pickerIndexesAndValuesAreInverses() {
        for (int i = 0; i < Utils.timeoutArray.length; i++) {
            // Timeout labels are in minutes and the values in seconds, so a label of 30 gives
            // 1800.
            assertEquals(number(Utils.timeoutArray[i]) * 60, Utils.indexToTimeout(i));
            assertEquals(i, Utils.timeoutToIndex(Utils.indexToTimeout(i)));
        }
        for (int i = 0; i < Utils.intensityArray.length; i++) {
            assertEquals(number(Utils.intensityArray[i]), Utils.indexToIntensity(i));
            assertEquals(i, Utils.intensityToIndex(Utils.indexToIntensity(i)));
        }
        for (int i = 0; i < Utils.harvestArray.length; i++) {
            assertEquals(number(Utils.harvestArray[i]), Utils.indexToHarvestOffset(i));
            assertEquals(i, Utils.harvestOffsetToIndex(Utils.indexToHarvestOffset(i)));
        }
        for (int i = 0; i < Utils.temperatureArray.length; i++) {
            assertEquals(number(Utils.temperatureArray[i]), Utils.indexToTemperature(i));
            assertEquals(i, Utils.temperatureToIndex(Utils.indexToTemperature(i)));
        }
        // Each default scene name must come back from its scene type.
        for (String scene : Utils.defaultScenesArray) {
            assertEquals(scene, Utils.sceneTypeToScene(Utils.sceneToSceneType(scene)));
        }
    }

    /** Names go out as 16 one-byte characters. */
    @Test
    public void validateStringTakesOnlyOneByteCharacters() {
        assertTrue(Utils.validateString("Reading 2"));
        assertFalse(Utils.validateString(""));
        // An empty name is refused, and so is any character that does not fit in one byte.
        assertFalse(Utils.validateString("Café"));
        assertFalse(Utils.validateString("読書"));
    }
}
