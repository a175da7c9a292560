// Stand-in for the APNG library's oupson.apng.Apng (not served): the frames of one animation.
package oupson.apng;

import java.util.ArrayList;

public class Apng {
    final ArrayList<Frame> frames = new ArrayList<>();

    public ArrayList<Frame> getFrames() {
        return frames;
    }
}
