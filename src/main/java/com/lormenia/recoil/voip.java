/*
 * Streams microphone audio out and received audio in, both as 8-bit mono PCM at 16 kHz.
 * StartRecording sets the shared _voipEnabled flag and starts a thread that keeps replacing
 * _audioRecordingBuffer with the newest read, which GetMicrophoneSamples returns.
 * StartVoipPlayback starts a thread that drains the queue AddSamples fills and writes each array
 * to an AudioTrack. StopVOIP clears the flag, so both threads leave their loops and release their
 * audio objects.
 */
package com.lormenia.recoil;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Process;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class voip
{
	// RECOIL: AUDIO RECORDING VARS
	private static final int SAMPLE_RATE = 16000;	
	private static final int ENCODING_FORMAT = AudioFormat.ENCODING_PCM_8BIT;
	private static final int CHANNEL_TYPE = AudioFormat.CHANNEL_IN_MONO;
	/**
	 * Volatile because the caller of StartRecording or StopVOIP writes it while both worker
	 * threads read it.
	 */
	private static volatile boolean _voipEnabled;

	private	static volatile byte[]	_audioRecordingBuffer = null;
	public static void StartRecording() 
	{
		_voipEnabled = true;
		new Thread(new Runnable() 
		{ 
		  public void run() 
		  {   
	        Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO);
	
	        // Set up Audio Recorder
	        int bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, CHANNEL_TYPE, ENCODING_FORMAT);                
	        if( bufferSize == AudioRecord.ERROR_BAD_VALUE || bufferSize ==  AudioRecord.ERROR)
	        {
	        	// Fallback when the minimum size can't be found: 32000 bytes, so each read takes
	        	// 16000 bytes, which is one second of 8-bit mono audio at 16 kHz.
	        	bufferSize = SAMPLE_RATE * 2;
	        }
	
	        // Gives GetMicrophoneSamples a zero-filled array of the read size before the first
	        // read completes.
	        _audioRecordingBuffer = new byte[bufferSize/2];
	
	        AudioRecord audioRecorder = new AudioRecord
	        (
	        	MediaRecorder.AudioSource.MIC, 
	        	SAMPLE_RATE,
	        	CHANNEL_TYPE,
	        	ENCODING_FORMAT,
	        	bufferSize
	        );
	
	        if (audioRecorder.getState() == AudioRecord.STATE_INITIALIZED) 
	        {
	        	audioRecorder.startRecording();
	
	        	// Runs until StopVOIP clears the flag, after which the field is reset to null, so
	        	// GetMicrophoneSamples returns null both before a session and after one.
	        	while(_voipEnabled) 
	        	{ 
	        		// Each read fills a new array, so one that GetMicrophoneSamples handed out is
	        		// never written again.
	        		byte[] samples = new byte[bufferSize/2];
	        		audioRecorder.read(samples, 0, samples.length);
	        		_audioRecordingBuffer = samples;
	        	}
	
	        	// stop recording  ...
	        	_audioRecordingBuffer = null;
	        	audioRecorder.stop();
	        	audioRecorder.release();
	        }
	        else
	        {
	        	// A recorder that could not start still holds native resources.
	        	audioRecorder.release();
	        }
		  }
		}).start();

	}

	private static AudioTrack	_audioTrack = null;
	private static Queue<byte[]>	_receiveBuffer = null;
	public static void StartVoipPlayback() 
	{
		_receiveBuffer = new ConcurrentLinkedQueue<byte[]>();
		new Thread(new Runnable() 
		{ 
		  public void run() 
		  {   
	        int bufferSize = AudioTrack.getMinBufferSize(SAMPLE_RATE,
                    AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_8BIT); 
		            
		    if( bufferSize == AudioRecord.ERROR_BAD_VALUE || bufferSize ==  AudioRecord.ERROR)
		    {
		    	bufferSize = SAMPLE_RATE * 2;
		    }
		
		    _audioTrack = new AudioTrack(
		            AudioManager.STREAM_MUSIC,
		            SAMPLE_RATE,
		            AudioFormat.CHANNEL_OUT_MONO,
		            AudioFormat.ENCODING_PCM_8BIT,
		            bufferSize,
		            AudioTrack.MODE_STREAM);
		    
		    _audioTrack.play();
		    // The flag starts false and only StartRecording sets it, so without a prior
		    // StartRecording this loop exits at once.
		    while(_voipEnabled) 
        	{ 
		    	// Polls without blocking, and this loop is the only place that removes from the
		    	// queue, so the size check guarantees remove finds an element.
		    	if(_receiveBuffer.size() > 0)
		    	{
		    		byte[] soundData = _receiveBuffer.remove();
			        // Write the byte array to the track
			        _audioTrack.write(soundData, 0, soundData.length);
		    	}
        	}
		    // The queue is null from here on, so AddSamples may only be called between
		    // StartVoipPlayback and the end of this loop.
		    _receiveBuffer = null;
		    _audioTrack.release();
		  }
		}).start();
	}
	
    public static void StopVOIP() {
    	_voipEnabled = false;
    }
    
	public static byte[] GetMicrophoneSamples()
	{
		// The array of the latest read, which is not written again. It is null before the recording
		// thread allocates it.
		return _audioRecordingBuffer;
	}
	
	public static void AddSamples(byte[] samplesToPlay)
	{
		_receiveBuffer.add(samplesToPlay);
	}
}
