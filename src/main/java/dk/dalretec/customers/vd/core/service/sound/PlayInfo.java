/*
 * Immutable snapshot of the sound service's playback state, read by NotificationPlayerController
 * to draw its notification; fileId is copied from the audio file at construction and stays null
 * when there is no file.
 */
package dk.dalretec.customers.vd.core.service.sound;

import dk.dalretec.customers.vd.core.model.AudioFile;

public class PlayInfo {

    private AudioFile audioFile;
    private boolean hasNext;
    private int queueSize;
    private boolean isPlaying;
    private String fileId;

    public PlayInfo(AudioFile audioFile, boolean hasNext, int queueSize, boolean isPlaying) {
        this.audioFile = audioFile;
        this.hasNext = hasNext;
        this.queueSize = queueSize;
        this.isPlaying = isPlaying;

        if(audioFile != null) {
            this.fileId = audioFile.getUniqueId();
        }
    }

    public boolean hasNext() {
        return hasNext;
    }

    public AudioFile getAudioFile() {
        return audioFile;
    }

    public int getQueueSize() {
        return queueSize;
    }

    /**
     * True when at least one item is queued.
     */
    public boolean hasOne() {
        return queueSize > 0;
    }

    public String getFileId() {
        return fileId;
    }

    public boolean isPlaying() {
        return isPlaying;
    }
}
