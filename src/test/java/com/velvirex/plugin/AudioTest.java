package com.velvirex.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioTest {
    private static final int RATE = 16000;

    private final PluginActivity plugin = Robolectric.buildActivity(PluginActivity.class).setup().get();

    /** Checks the Ogg pages one by one; returns the last page's offset. */
    private static int checkStream(byte[] ogg) {
        ByteBuffer buffer = ByteBuffer.wrap(ogg).order(ByteOrder.LITTLE_ENDIAN);
        // The first page holds the Vorbis identification header alone.
        assertEquals("OggS", new String(ogg, 0, 4, StandardCharsets.US_ASCII));
        int body = 27 + (ogg[26] & 0xFF);
        assertEquals("\u0001vorbis", new String(ogg, body, 7, StandardCharsets.US_ASCII));
        assertEquals(1, ogg[body + 11]);
        assertEquals(RATE, buffer.getInt(body + 12));
        int offset = 0, last = 0;
        while (offset < ogg.length) {
            assertEquals("OggS", new String(ogg, offset, 4, StandardCharsets.US_ASCII));
            int segments = ogg[offset + 26] & 0xFF, length = 27 + segments;
            for (int i = 0; i < segments; i++) length += ogg[offset + 27 + i] & 0xFF;
            last = offset;
            offset += length;
        }
        assertEquals(ogg.length, offset);
        assertTrue("the last page ends the stream", (ogg[last + 5] & 4) != 0);
        return last;
    }

    @Test
    public void compressAudioMakesAnOggVorbisStreamOfEverySample() {
        float[] tone = new float[RATE];
        for (int i = 0; i < tone.length; i++) tone[i] = (float) (0.5 * Math.sin(2 * Math.PI * 440 * i / RATE));
        byte[] ogg = plugin.compressAudio(tone).array;
        int last = checkStream(ogg);
        long granule = ByteBuffer.wrap(ogg).order(ByteOrder.LITTLE_ENDIAN).getLong(last + 6);
        assertEquals(tone.length, granule);
    }

    @Test
    public void compressAudioOfNoSamplesIsStillAValidStream() {
        byte[] ogg = plugin.compressAudio(new float[0]).array;
        checkStream(ogg);
    }
}
