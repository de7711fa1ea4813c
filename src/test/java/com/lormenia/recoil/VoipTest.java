/*
 * Runs both voice plug-ins through one scenario in recordAndPlay: recording starts against the
 * shadow microphone, the test waits for filled samples, then playback starts and 20000 one-byte
 * packets must reach the shadow speaker in order, and finally the samples first handed out must be
 * unchanged. The speaker listener runs on the playback thread and passes each buffer to the test
 * thread through played.
 */
package com.lormenia.recoil;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

/** Both voice chat plug-ins: the microphone's samples go out, and received samples are played. */
@RunWith(RobolectricTestRunner.class)
public class VoipTest {
    private final BlockingQueue<byte[]> played = new LinkedBlockingQueue<>();
    private final ShadowAudioTrack.OnAudioDataWrittenListener speaker = (track, data, format) -> played.add(data);

    @Before
    public void devices() {
        // The microphone hears a level that changes with each read: 1, 2, ... 100, 1, ...
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            // Counts reads over the whole test; the level 1 + reads % 100 runs from 1 to 100 and
            // is never 0, so the 101st read gives 1 again.
            private int reads;

            @Override
            public int readInByteArray(byte[] buffer, int offset, int size, boolean blocking) {
                Arrays.fill(buffer, offset, offset + size, (byte) (1 + reads++ % 100));
                return size;
            }
        });
        ShadowAudioTrack.addAudioDataListener(speaker);
    }

    @After
    public void release() {
        // The listener list is static in the shadow, so it is removed after each test; otherwise
        // later tests would also feed this queue.
        ShadowAudioTrack.removeAudioDataListener(speaker);
    }

    /**
     * Tries for up to five seconds, 100 tries 50 ms apart; a non-zero last byte means some read
     * has filled the array, since the source never writes 0.
     */
    private static byte[] awaitSamples(Supplier<byte[]> samples) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            byte[] s = samples.get();
            if (s != null && s.length > 0 && s[s.length - 1] != 0) return s;
            Thread.sleep(50);
        }
        return samples.get();
    }

    private void recordAndPlay(Runnable startRecording, Supplier<byte[]> samples, Runnable startPlayback,
                               java.util.function.Consumer<byte[]> addSamples, Runnable stop) throws InterruptedException {
        startRecording.run();
        try {
            byte[] heard = awaitSamples(samples);
            byte[] oneRead = new byte[heard.length];
            // One read fills the whole buffer with one level, so the expected copy repeats
            // heard[0]; it is taken before playback so a later read writing into heard shows at
            // the end.
            Arrays.fill(oneRead, heard[0]);
            startPlayback.run();
            // Unity adds packets two at a time while the playback thread takes them off the queue.
            for (int i = 0; i < 20000; i += 2) {
                for (int j = i; j < i + 2; j++) addSamples.accept(new byte[]{(byte) j});
                // poll gives null after five seconds, which fails the comparison; j is cast to
                // byte on both sides, so from 128 the values wrap to -128 and still match.
                for (int j = i; j < i + 2; j++) assertArrayEquals(new byte[]{(byte) j}, played.poll(5, TimeUnit.SECONDS));
            }
            Thread.sleep(1500); // the loops run on as in a call, long enough to be compiled
            // Later reads did not write into the samples handed out.
            assertArrayEquals(oneRead, heard);
        } finally {
            stop.run();
        }
    }

    @Test
    public void lormeniaRecordsAndPlaysUntilStopped() throws InterruptedException {
        recordAndPlay(voip::StartRecording, voip::GetMicrophoneSamples, voip::StartVoipPlayback, voip::AddSamples,
                voip::StopVOIP);
        // Once the playback loop has ended it drops its queue, and AddSamples throws.
        for (int i = 0; i < 100; i++) {
            try {
                voip.AddSamples(new byte[]{1});
            } catch (NullPointerException ended) {
                return;
            }
            Thread.sleep(50);
        }
        fail("playback still runs after StopVOIP");
    }

    @Test
    public void solvofenRecordsAndPlays() throws InterruptedException {
        recordAndPlay(com.solvofen.recoil.voip::StartRecording, com.solvofen.recoil.voip::GetMicrophoneSamples,
                com.solvofen.recoil.voip::StartVoipPlayback, com.solvofen.recoil.voip::AddSamples,
                com.solvofen.recoil.voip::StopVOIP);
    }
}
