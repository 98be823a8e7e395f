/*
 * Holds one scene's light settings (intensity, colour temperature, x/y, RGB colour, cool-white
 * flag) together with its index and name. The set*SceneData methods do not change these fields:
 * they build a Protocol command and send it through the master instance. setTemperature clamps a
 * value into a unit's range and stores it only locally, and copyLightSettings copies the light
 * values from another scene.
 */
package se.selnezo.mylight.model;

import se.selnezo.mylight.model.communication.MyLightAddress;
import se.selnezo.mylight.model.communication.Protocol;

public class MyLightScene {
    public int intensity;
    public int temperature;
    public int x;
    public int y;
    public int sceneIndex;
    public String name;
    public int rgbColor;
    public boolean isCoolWhite;

    /**
     * Only intensity (50), rgbColor and name get starting values; sceneIndex stays 0 until the
     * caller assigns it.
     */
    public MyLightScene(String name) {
        this.name = name;
        this.intensity = 50;
        this.rgbColor = 0xffff0000;
    }

    /**
     * Uses the index argument, not this scene's sceneIndex, so any scene slot can be written.
     */
    public void setSceneData(MyLightAddress address, int index, int intensity, int temperature) {
        Application.masterInstance().sendCommand(Protocol.setSceneData(address, index, intensity, temperature));
    }

    /**
     * Sends to this scene's own sceneIndex; the float x and y are passed straight on, and the int
     * fields x and y are left unchanged.
     */
    public void setXYSceneData(MyLightAddress address, int intensity, float x, float y) {
        Application.masterInstance().sendCommand(Protocol.setXYSceneData(address, sceneIndex, intensity, x, y));
    }

    public void setAdaptSceneData(int intensity, int temperature) {
        Application.masterInstance().sendCommand(Protocol.setAdaptSceneData(sceneIndex, intensity, temperature));
    }

    public void setMimicSceneData(int intensity, int temperature) {
        Application.masterInstance().sendCommand(Protocol.setMimicSceneData(sceneIndex, intensity, temperature));
    }

    /**
     * Clamps to the unit's range, e.g. with 2700..6500 a value of 7000 is stored as 6500 and 2000
     * as 2700; nothing is sent.
     */
    public void setTemperature(MyLightUnit unit, int temperature) {
        if(temperature < unit.minTemperatureRange) {
            temperature = unit.minTemperatureRange;
        }
        this.temperature = temperature > unit.maxTemperatureRange ? unit.maxTemperatureRange : temperature;
    }

    /**
     * name and sceneIndex are not copied, so the target keeps its slot and label.
     */
    public void copyLightSettings(MyLightScene scene)
    {
        this.intensity = scene.intensity;
        this.temperature = scene.temperature;
        this.isCoolWhite = scene.isCoolWhite;
        this.rgbColor = scene.rgbColor;
        this.x = scene.x;
        this.y = scene.y;
    }
}
