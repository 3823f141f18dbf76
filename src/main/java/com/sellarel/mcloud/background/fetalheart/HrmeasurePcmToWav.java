package com.sellarel.mcloud.background.fetalheart;

/**
 * PCM to WAV conversion; HrmeasureAudio keeps one, and the recording goes to MP3 instead, so no
 * member of it is called.
 */
public class HrmeasurePcmToWav {
}
