package com.km.sunnymoonfaces;

import android.os.Environment;

import java.io.File;

/**
 * The app's folders on external storage, and where the face goes in each frame.
 */
public class Constant {

    /** Folder of the saved collages, listed by the gallery. */
    public static final String FRUITFACE = Environment.getExternalStorageDirectory() + File.separator
            + "SunnyMoonFaces";

    /** Folder of the cut-out faces; hidden inside FRUITFACE, where the gallery skips subfolders. */
    public static final String TEMP = FRUITFACE + File.separator + ".temp";

    /**
     * FRAMES and PLACES run in step: the place at index i belongs to the frame at index i. Add,
     * remove or reorder both together.
     */
    private static final int[] FRAMES = {R.drawable.moon1, R.drawable.moon2, R.drawable.moon3, R.drawable.moon4,
            R.drawable.sun1, R.drawable.sun2, R.drawable.sun3, R.drawable.sun4};

    /** The face's place in each frame of FRAMES: centre x, centre y, width, height, in bitmap pixels. */
    private static final float[][] PLACES = {{150, 200, 132, 148}, {150, 170, 108, 122}, {160, 220, 144, 162},
            {140, 190, 120, 135}, {150, 200, 132, 148}, {150, 180, 120, 135}, {155, 210, 138, 155},
            {145, 190, 114, 128}};

    /**
     * Returns {centre x, centre y, width, height} of the face's place in the given frame drawable's
     * bitmap, or null for a drawable that is not a frame.
     */
    public static float[] getArrayForLayout(int frameDrawable) {
        for (int i = 0; i < FRAMES.length; i++) {
            if (FRAMES[i] == frameDrawable) {
                // Returns the shared row itself, so a caller writing into it changes the place for
                // every later call.
                return PLACES[i];
            }
        }
        return null;
    }
}
