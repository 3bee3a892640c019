/*
 * Assembles a play queue with no visibility or autoplay checks, in the order the class comment
 * gives, and always returns at least one entry.
 */
package dk.dalretec.customers.vd.trafikinfo.service.sound;

import android.util.Log;

import dk.dalretec.customers.vd.core.model.AudioFile;
import dk.dalretec.customers.vd.core.service.sound.SoundUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Builds a default play queue: the newest P4 file followed by VD files, nearest first.
 */
public class TrafikinfoDefaultQueue {

    private static final String LOG_TAG = "TrafikinfoDefaultQueue";

    private static TrafikinfoDefaultQueue instance = null;

    /**
     * Creates the single instance on the first call and returns that same instance afterwards.
     */
    public static TrafikinfoDefaultQueue getInstance() {
        if (instance == null) {
            Log.i(LOG_TAG, "New instance");
            instance = new TrafikinfoDefaultQueue();
        }
        return instance;
    }

    private TrafikinfoDefaultQueue() {
    }

    public List<AudioFile> getQueue() {

        List<AudioFile> playQueue = new ArrayList<>();

        List<AudioFile> p4AudioFiles = SoundUtil.getP4AudioFiles(3600 * 1000);
        SoundUtil.sortNewestFirst(p4AudioFiles);

        List<AudioFile> vdAudioFiles = SoundUtil.getVDAudioFiles(true);
        vdAudioFiles = SoundUtil.removeFutureEvents(vdAudioFiles);
        Collections.sort(vdAudioFiles, SoundUtil.getDistanceComparator());

        // Only the head of the newest-first list is taken, and unlike the P4 autoplay generator,
        // listened or deleted files are not filtered out here.
        if (!p4AudioFiles.isEmpty()) {
            playQueue.add(p4AudioFiles.get(0));
        }

        playQueue.addAll(vdAudioFiles);

        // Example: no P4 files and no VD files give a one-element list holding the no-event file.
        if (playQueue.isEmpty()) {
            // A "no events" event
            playQueue.add(SoundUtil.getNoEventAudioFile(false));
        }

        return playQueue;

    }

}
