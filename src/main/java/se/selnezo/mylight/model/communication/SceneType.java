/*
 * Integer constants for the four scene types, with an annotation that lets lint check int values
 * against them.
 */
package se.selnezo.mylight.model.communication;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * SceneType defines the different scene types.
 */
public class SceneType {
    /**
     * Source retention keeps the annotation out of compiled classes; it serves only static checks.
     */
    @IntDef({eSceneTypeTemperature,eSceneTypeRgb,eSceneTypeActivate,eSceneTypeAdapt})
    @Retention(RetentionPolicy.SOURCE)
    public @interface SceneTypes {};
    public static final int eSceneTypeTemperature = 0;
    public static final int eSceneTypeRgb = 1;
    public static final int eSceneTypeActivate = 2;
    public static final int eSceneTypeAdapt = 3;
}
