// Stand-in for a phone's speaker: a Robolectric shadow of AudioTrack whose native_write_short keeps
// the samples written and blocks for the time they take to play at the track's rate.
package phone;

import android.media.AudioTrack;

import java.io.ByteArrayOutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

@Implements(AudioTrack.class)
public class Speaker extends ShadowAudioTrack {
    /** Every sample played, 16-bit little-endian, and the rate of the last track that played. */
    public static final ByteArrayOutputStream played = new ByteArrayOutputStream();
    public static int rate;

    @RealObject private AudioTrack track;
    private long playedUntil;

    @Implementation
    protected int native_write_short(short[] audioData, int offsetInShorts, int sizeInShorts,
                                     int format, boolean isBlocking) {
        rate = track.getSampleRate();
        synchronized (played) {
            for (int i = offsetInShorts; i < offsetInShorts + sizeInShorts; i++) {
                played.write(audioData[i]);
                played.write(audioData[i] >> 8);
            }
        }
        // a speaker that ran dry starts again now
        playedUntil = Math.max(playedUntil, System.nanoTime()) + sizeInShorts * 1_000_000_000L / rate;
        // isBlocking is ignored, so every write waits out the play time, unlike Android's
        // AudioTrack, which returns without waiting in non-blocking mode.
        long wait;
        while ((wait = playedUntil - System.nanoTime()) > 0) {
            try {
                Thread.sleep(wait / 1_000_000, (int) (wait % 1_000_000));
            } catch (InterruptedException e) {
                break;
            }
        }
        return sizeInShorts;
    }
}
