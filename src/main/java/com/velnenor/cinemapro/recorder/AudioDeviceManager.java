/*
 * Singleton that records 48 kHz 16-bit stereo PCM, scales each sample by the chosen audio level,
 * and reports per-channel peak levels in dBFS to listeners. Public calls only post messages to a
 * dedicated HandlerThread. There AudioHandler runs a state machine and opens or releases the
 * AudioRecord: INIT moves to PROXY, START to ACTIVE, STOP back to PROXY, DEINIT to UNINITIALIZED,
 * and a failure to ERROR. A separate capture thread reads buffers while the state is ACTIVE and
 * posts copies back as NOTIFY messages, so the level math and listener callbacks run on the
 * handler thread. Input-device changes rescan the inputs and restart recording when the audio
 * source changes.
 */
package com.velnenor.cinemapro.recorder;

import android.content.Context;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.velnenor.cinemapro.CinemaProApplication;
import com.velnenor.cinemapro.common.util.CamLog;
import com.velnenor.cinemapro.research.ResearchUtil;
import com.velnenor.cinemapro.setting.CinemaSettingKeys;
import com.velnenor.cinemapro.setting.CinemaSettings;
import com.velnenor.cinemapro.setting.parameters.AudioLevel;
import com.velnenor.cinemapro.setting.parameters.Mic;
import com.velnenor.cinemapro.util.capability.PlatformCapability;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

public class AudioDeviceManager {

    private static final String TAG = "AudioDeviceManager";
    private static final int SAMPLING_RATE = 48000;
    /** Audio reads per second */
    private static final int AUDIO_READ_SAMPLING_RATE = 25;
    private static final int RECORDER_AUDIO_ENCODING_FORMAT = AudioFormat.ENCODING_PCM_16BIT;
    /** Bytes per 16-bit sample */
    private static final int BYTE_PER_SAMPLE_16BIT = 2;
    /**
     * Full-scale magnitude of a 16-bit sample, used as the 0 dBFS reference in
     * calculateAudioLevel.
     */
    private static final int AUDIO_SAMPLE_PEAK_16BIT = 0x7fff;
    /**
     * Reported for a channel whose peak in a buffer is zero, where log10 would give negative
     * infinity.
     */
    private static final int AUDIO_LEVEL_MIN_DBFS = -96;
    /**
     * Fixed at two, so startRecorder always picks CHANNEL_IN_STEREO and each level array has two
     * entries.
     */
    private static final int CHANNEL_COUNT = 2;
    /** Buffer size in bytes used for the AudioRecord */
    private static final int AUDIO_ALLOCATE_BUFFER_SIZE = 0x10000;
    /**
     * Combined with TYPE_BUILTIN_MIC in isRearMic to pick out the rear built-in microphone.
     */
    private static final String REAR_MIC_ADDRESS = "back";
    /**
     * Guarded by this object's monitor. updateAudioSource sets it to UNPROCESSED when an external
     * mic is found and to CAMCORDER otherwise.
     */
    private int mAudioSource = MediaRecorder.AudioSource.CAMCORDER;

    /**
     * PROXY means the device callback is registered but no recorder has started. ERROR is entered
     * after a failed start or stop, and only INIT (to PROXY) or DEINIT (to UNINITIALIZED) leave
     * it.
     */
    private enum State {
        UNINITIALIZED,
        PROXY,
        ACTIVE,
        ERROR
    }

    /**
     * Keys of mAudioDeviceInfos. LR is always stored with a null device, so the LR mic never gets
     * a preferred device.
     */
    private enum AudioDeviceType {
        LR,
        REAR,
        EXTERNAL_MIC
    }

    public interface AudioRecorderListener {
        void onReportAudioLevel(int[] peakValues);
        void onError();
    }

    public interface AudioResourceChangedListener {
        void onAudioResourceChanged();
    }

    public interface AudioEnableStateChangedListener {
        void onEnableStateChanged(boolean enabled);
    }

    private class AudioHandler implements Handler.Callback {
        private static final int MESSAGE_INIT = 0;
        private static final int MESSAGE_DEINIT = 1;
        private static final int MESSAGE_START = 2;
        private static final int MESSAGE_STOP = 3;
        private static final int MESSAGE_RESTART = 4;
        private static final int MESSAGE_ERROR = 5;
        private static final int MESSAGE_NOTIFY = 6;
        private static final int MESSAGE_AUDIO_LEVEL_CHANGE = 7;
        private static final int MESSAGE_ENABLE = 8;
        private static final int MESSAGE_DISABLE = 9;
        private static final int MESSAGE_NOTIFY_ENABLE_STATE_CHANGE = 10;

        private static final String TAG = "AudioHandler";
        private final Handler mHandler;
        private final Looper mLooper;

        public AudioHandler() {
            final HandlerThread audioThread = new HandlerThread("AudioHandler");
            audioThread.start();
            mLooper = audioThread.getLooper();
            mHandler = new Handler(mLooper, this);
            mState = State.UNINITIALIZED;
        }

        @Override
        public boolean handleMessage(Message msg) {
            if (CamLog.DEBUG && msg.what != MESSAGE_NOTIFY) {
                CamLog.d(TAG, " msg.what = " + msg.what
                        + ", mState = " + mState);
            }
            switch (msg.what) {
                case MESSAGE_INIT:
                    // The enable flag carried by INIT is applied even when the state is already
                    // ACTIVE.
                    sendEnableStateChange((boolean) msg.obj);
                    // While ACTIVE, INIT changes only the enable flag. The running recorder is
                    // kept and the device scan is skipped.
                    if (mState != State.ACTIVE) {
                        registerAudioDeviceCallback();
                        updateAudioSource();
                        initAudioLevel();
                        mState = State.PROXY;
                    }
                    break;
                case MESSAGE_DEINIT:
                    if (mState != State.UNINITIALIZED) {
                        unregisterAudioDeviceCallback();
                        mState = State.UNINITIALIZED;
                    }
                    break;
                case MESSAGE_START:
                    // START is ignored outside PROXY, so a start before init, a repeated start, or
                    // a start after an error does nothing.
                    if (mState == State.PROXY) {
                        startRecorder();
                        mState = State.ACTIVE;
                    }
                    break;
                case MESSAGE_STOP:
                    // stopRecorder runs in every state so that it always releases any stop latch,
                    // even when nothing was recording.
                    stopRecorder();
                    if (mState == State.ACTIVE) {
                        mState = State.PROXY;
                    }
                    break;
                case MESSAGE_RESTART:
                    // Reopens the recorder so that a new audio source, preferred device or mic
                    // setting takes effect. It does nothing unless ACTIVE.
                    if (mState == State.ACTIVE) {
                        stopRecorder();
                        startRecorder();
                    }
                    break;
                case MESSAGE_ERROR:
                    onError();
                    break;
                case MESSAGE_NOTIFY:
                    notifyAudioLevel((short[]) msg.obj);
                    break;
                case MESSAGE_AUDIO_LEVEL_CHANGE:
                    changeAudioLevel((AudioLevel) msg.obj);
                    break;
                case MESSAGE_ENABLE:
                    sendEnableStateChange(true);
                    // In PROXY the enable only sets the flag, and the recorder opens later on
                    // START.
                    if (mState == State.ACTIVE) {
                        startRecorder();
                    }
                    break;
                case MESSAGE_DISABLE:
                    sendEnableStateChange(false);
                    // The state stays ACTIVE, so a later ENABLE reopens the recorder without
                    // another START.
                    stopRecorder();
                    break;
                case MESSAGE_NOTIFY_ENABLE_STATE_CHANGE:
                    notifyEnableStateChanged((boolean) msg.obj);
                    break;
                default:
                    break;
            }
            return false;
        }

        /**
         * MESSAGE_AUDIO_LEVEL_CHANGE is not in this list, so a queued level change survives the
         * reset done by INIT.
         */
        private void removeAllMessages() {
            if (mHandler != null) {
                mHandler.removeMessages(MESSAGE_INIT);
                mHandler.removeMessages(MESSAGE_DEINIT);
                mHandler.removeMessages(MESSAGE_START);
                mHandler.removeMessages(MESSAGE_STOP);
                mHandler.removeMessages(MESSAGE_RESTART);
                mHandler.removeMessages(MESSAGE_ERROR);
                mHandler.removeMessages(MESSAGE_NOTIFY);
                mHandler.removeMessages(MESSAGE_ENABLE);
                mHandler.removeMessages(MESSAGE_DISABLE);
                mHandler.removeMessages(MESSAGE_NOTIFY_ENABLE_STATE_CHANGE);
            }
        }

        public void sendInit(boolean enabled) {
            sendSetupMessageCommand(MESSAGE_INIT, enabled);
        }

        public void sendDeinit() {
            sendMessageCommand(MESSAGE_DEINIT);
        }

        public void sendStart() {
            sendMessageCommand(MESSAGE_START);
        }

        public void sendStop() {
            sendMessageCommand(MESSAGE_STOP);
        }

        public void sendRestart() {
            sendMessageCommand(MESSAGE_RESTART);
        }

        public void sendNotify(short[] data) {
            sendMessageCommand(MESSAGE_NOTIFY, data);
        }

        public void sendAudioLevelChange(AudioLevel audioLevel) {
            sendMessageCommand(MESSAGE_AUDIO_LEVEL_CHANGE, audioLevel);
        }

        public void sendEnable() {
            sendMessageCommand(MESSAGE_ENABLE);
        }

        public void sendDisable() {
            sendMessageCommand(MESSAGE_DISABLE);
        }

        /**
         * Sets the atomic flag at once and queues a listener notification only when the value
         * changes. Repeated enables or disables therefore notify once.
         */
        public void sendEnableStateChange(boolean enable) {
            if (mIsEnabled.get() != enable) {
                mIsEnabled.set(enable);
                sendMessageCommand(MESSAGE_NOTIFY_ENABLE_STATE_CHANGE, enable);
            }
        }

        public void sendError() {
            sendMessageCommand(MESSAGE_ERROR);
        }

        private void onError() {
            mState = State.ERROR;

            for (AudioRecorderListener listener : mAudioLevelListeners) {
                listener.onError();
            }
        }

        /**
         * Each send first drops an identical message still waiting in the queue, so bursts
         * collapse into one. For example, three restarts queued before the thread runs execute
         * once.
         */
        private void sendMessageCommand(int messageId) {
            if (mHandler != null) {
                mHandler.removeMessages(messageId);
                mHandler.sendEmptyMessage(messageId);
            }
        }

        /**
         * For NOTIFY, a buffer not yet handled is replaced by the newer one, so listeners may skip
         * buffers under load.
         */
        private void sendMessageCommand(int messageId, short[] values) {
            if (mHandler != null) {
                mHandler.removeMessages(messageId);
                mHandler.obtainMessage(messageId, values).sendToTarget();
            }
        }

        private void sendMessageCommand(int messageId, AudioLevel audioLevel) {
            if (mHandler != null) {
                mHandler.removeMessages(messageId);
                mHandler.obtainMessage(messageId, audioLevel).sendToTarget();
            }
        }

        /**
         * The boolean is boxed into msg.obj and unboxed by the (boolean) casts in handleMessage.
         */
        private void sendMessageCommand(int messageId, boolean enable) {
            if (mHandler != null) {
                mHandler.removeMessages(messageId);
                mHandler.obtainMessage(messageId, enable).sendToTarget();
            }
        }

        /**
         * INIT first discards every queued command, such as a START sent earlier, so setup
         * begins from an empty queue. A pending STOP is kept and runs before the INIT.
         */
        private void sendSetupMessageCommand(int messageId, boolean enable) {
            boolean hasPendingStop = mHandler != null && mHandler.hasMessages(MESSAGE_STOP);
            removeAllMessages();
            if (mHandler != null) {
                if (hasPendingStop) {
                    // Queued before the INIT message, and handled first, because messages without
                    // delay run in send order.
                    mHandler.sendEmptyMessage(MESSAGE_STOP);
                }
                mHandler.obtainMessage(messageId, enable).sendToTarget();
            }
        }
    }

    /**
     * Created eagerly, so loading the class starts the AudioHandler thread.
     */
    private static AudioDeviceManager sInstance = new AudioDeviceManager();
    /**
     * Volatile because the handler thread replaces or clears it while the capture thread compares
     * it in its loop condition.
     */
    private volatile AudioRecord mAudioRecord;
    /**
     * Set on the handler thread when capture starts, and cleared by stop() on the caller's thread.
     */
    private Thread mRecordingThread;

    /**
     * One-shot latch handed out by requestStopLatch, then counted down and cleared by the next
     * stopRecorder.
     */
    private CountDownLatch mLatch = null;
    private AudioManager mAudioManager;
    /**
     * Rebuilt by every updateAudioSource and read under this object's monitor.
     */
    private Map<AudioDeviceType, AudioDeviceInfo> mAudioDeviceInfos
              = new HashMap<AudioDeviceType, AudioDeviceInfo>();
    private int mBufferSizeInShort;
    /**
     * Written by sendEnableStateChange and read by startRecorder and isEnabled from any thread.
     */
    private AtomicBoolean mIsEnabled = new AtomicBoolean(false);

    private final CopyOnWriteArrayList<AudioRecorderListener> mAudioLevelListeners
              = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<AudioEnableStateChangedListener> mAudioEnableStateChangedListeners
              = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<AudioResourceChangedListener> mAudioResourceChangedListeners
              = new CopyOnWriteArrayList<>();
    /**
     * Both additions and removals rescan the inputs. A restart is queued only when the source
     * switches between CAMCORDER and UNPROCESSED, so finding only a rear mic causes no restart.
     */
    private final AudioDeviceCallback mAudioDeviceCallback = new AudioDeviceCallback() {
        @Override
        public void onAudioDevicesAdded(AudioDeviceInfo[] addedDevices) {
            super.onAudioDevicesAdded(addedDevices);
            if (updateAudioSource()) {
                mHandler.sendRestart();
            }
        }

        @Override
        public void onAudioDevicesRemoved(AudioDeviceInfo[] removedDevices) {
            super.onAudioDevicesRemoved(removedDevices);
            if (updateAudioSource()) {
                mHandler.sendRestart();
            }
        }
    };

    private State mState = State.UNINITIALIZED;
    private AudioLevel mAudioLevel;
    private final AudioHandler mHandler = new AudioHandler();

    private AudioDeviceManager() {
        // do nothing.
    }

    public static AudioDeviceManager getInstance() {
        return sInstance;
    }

    public int getAudioChannelsCount() {
        return CHANNEL_COUNT;
    }

    /**
     * isRecResumed becomes the initial enable state that INIT applies.
     */
    public void init(boolean isRecResumed) {
        mHandler.sendInit(isRecResumed);
    }

    public void deinit() {
        mHandler.sendDeinit();
    }

    public void start() {
        mHandler.sendStart();
    }

    public void stop() {
        // Detaches the capture thread on the caller's thread before STOP is queued. The capture
        // loop itself ends once stopRecorder releases the recorder.
        Thread recordThread = mRecordingThread;
        mRecordingThread = null;

        if (recordThread != null) {
            recordThread.interrupt();
        }

        mHandler.sendStop();
    }

    public void setEnabled(boolean isEnabled) {
        if (isEnabled) {
            mHandler.sendEnable();
        } else {
            mHandler.sendDisable();
        }
    }

    public void postAudioData(short[] audioData) {
        mHandler.sendNotify(audioData);
    }

    public void setAudioLevel(AudioLevel audioLevel) {
        mHandler.sendAudioLevelChange(audioLevel);
    }

    public void registerAudioRecordListener(AudioRecorderListener listener) {
        mAudioLevelListeners.addIfAbsent(listener);
    }

    public void unregisterAudioRecordListener(AudioRecorderListener listener) {
        mAudioLevelListeners.remove(listener);
    }

    public void registerAudioEnableStateChangedListener(AudioEnableStateChangedListener listener) {
        mAudioEnableStateChangedListeners.addIfAbsent(listener);
    }

    public void unregisterAudioEnableStateChangedListener(AudioEnableStateChangedListener listener) {
        mAudioEnableStateChangedListeners.remove(listener);
    }

    public void registerAudioResourceChangedListener(AudioResourceChangedListener listener) {
        mAudioResourceChangedListeners.addIfAbsent(listener);
    }

    public void unregisterAudioResourceChangedListener(AudioResourceChangedListener listener) {
        mAudioResourceChangedListeners.remove(listener);
    }

    public synchronized int getAudioSource() {
        return mAudioSource;
    }

    public void onMicSettingChanged() {
        /* Rear Mic and LR Mic are both internal microphones,
        ** so we need to tell the Audio Recorder to restart
        ** when changing between them. */
        mHandler.sendRestart();
    }

    /**
     * An external mic takes priority over the mic setting. With LR selected the result is always
     * null because LR maps to null. With REAR it is null if no rear mic was found.
     */
    public synchronized AudioDeviceInfo getAudioDeviceInfo() {
        if (isExternalMicConnected()) {
            return mAudioDeviceInfos.get(AudioDeviceType.EXTERNAL_MIC);
        }
        Mic mic = CinemaSettings.getInstance().get(CinemaSettingKeys.KEY_MIC);
        if (mic == Mic.LR) {
            return mAudioDeviceInfos.get(AudioDeviceType.LR);
        } else if (mic == Mic.REAR) {
            return mAudioDeviceInfos.get(AudioDeviceType.REAR);
        } else {
            return null;
        }
    }

    public AudioLevel getAudioLevel() {
        return mAudioLevel;
    }

    /**
     * A latch still pending is returned again, so callers share it. Its count of one is released
     * by the next stopRecorder, which includes the one run for DISABLE.
     */
    public CountDownLatch requestStopLatch() {
        synchronized (this) {
            if (mLatch != null) {
                CamLog.e("latch object already exists.");
            } else {
                mLatch = new CountDownLatch(1);
            }
            return mLatch;
        }
    }

    public boolean isEnabled() {
        return mIsEnabled.get();
    }

    public synchronized boolean isExternalMicConnected() {
        return mAudioDeviceInfos.containsKey(AudioDeviceType.EXTERNAL_MIC);
    }

    private boolean isExternalMic(AudioDeviceInfo device) {
        int type = device.getType();
        if (type == AudioDeviceInfo.TYPE_WIRED_HEADSET ||
                type == AudioDeviceInfo.TYPE_USB_HEADSET ||
                type == AudioDeviceInfo.TYPE_USB_DEVICE) {
            return true;
        }
        return false;
    }

    /**
     * Always false on platforms without rear-mic support, even if such a device is listed.
     */
    private boolean isRearMic(AudioDeviceInfo device) {
        if (!PlatformCapability.isRearMicSupported()) {
            return false;
        }
        return (device.getType() == AudioDeviceInfo.TYPE_BUILTIN_MIC
                && REAR_MIC_ADDRESS.equals(device.getAddress()));
    }

    private void registerAudioDeviceCallback() {
        if (mAudioManager == null) {
            mAudioManager = (AudioManager)CinemaProApplication.getContext()
                    .getSystemService(Context.AUDIO_SERVICE);
        }

        if (mAudioManager != null) {
            mAudioManager.registerAudioDeviceCallback(mAudioDeviceCallback, null);
        }
    }

    private void unregisterAudioDeviceCallback() {
        if (mAudioManager != null) {
            mAudioManager.unregisterAudioDeviceCallback(mAudioDeviceCallback);
        }
    }

    /**
     * Runs from INIT on the handler thread and from device callbacks. Each call resets to
     * CAMCORDER and rescans every input. With several external inputs, the last one in getDevices
     * order is stored.
     */
    private synchronized boolean updateAudioSource() {
        boolean resourceChanged = false;
        // Read before the reset so the change check compares the old source with the new one.
        int prevAudioSource = getAudioSource();
        mAudioSource = MediaRecorder.AudioSource.CAMCORDER;
        mAudioDeviceInfos.clear();
        mAudioDeviceInfos.put(AudioDeviceType.LR, null);

        if (mAudioManager != null) {
            AudioDeviceInfo[] devices = mAudioManager.getDevices(AudioManager.GET_DEVICES_INPUTS);

            for (AudioDeviceInfo device : devices) {
                if (isRearMic(device)) {
                    mAudioDeviceInfos.put(AudioDeviceType.REAR, device);
                } else if (isExternalMic(device)) {
                    mAudioSource = MediaRecorder.AudioSource.UNPROCESSED;
                    mAudioDeviceInfos.put(AudioDeviceType.EXTERNAL_MIC, device);
                }
            }
        }

        if (CamLog.DEBUG) {
            CamLog.d("[Current AudioSource, Previous AudioSource][" + getAudioSource() + ", " + prevAudioSource + "]");
        }
        if (prevAudioSource != getAudioSource()) {
            resourceChanged = true;
        }

        if (resourceChanged) {
            for (AudioResourceChangedListener listener : mAudioResourceChangedListeners) {
                listener.onAudioResourceChanged();
            }

            // The research flag is updated only when the source changes, at the same point as the
            // listeners.
            ResearchUtil.getInstance().setIsExternalMic(isExternalMicConnected());
        }
        return resourceChanged;
    }

    private void startRecorder() {
        if (CamLog.DEBUG) {
            CamLog.d(TAG, " startRecorder");
        }
        // While disabled no recorder is created. A later ENABLE opens it if the state is ACTIVE.
        if (!mIsEnabled.get()) {
            if (CamLog.DEBUG) {
                CamLog.d("AudioRecord is not started during disabled.");
            }
            return;
        }
        // Prevents a second AudioRecord while one is open, for example an ENABLE received during
        // recording.
        if (mAudioRecord != null) {
            if (CamLog.DEBUG) {
                CamLog.d("AudioRecord is already initialized.");
            }
            return;
        }

        int channel = getAudioChannelsCount() == 1 ?
                AudioFormat.CHANNEL_IN_MONO : AudioFormat.CHANNEL_IN_STEREO;

        configureRecorder(channel, AUDIO_ALLOCATE_BUFFER_SIZE);
        try {
            captureAudioData();
        } catch (IllegalStateException e) {
            CamLog.e(TAG, "Start record failed." + e.getMessage());
            // Releases and clears the recorder so a later attempt can create a new one. The START
            // case still sets ACTIVE after this returns, and the queued ERROR then replaces it.
            mAudioRecord.release();
            mAudioRecord = null;
            mHandler.sendError();
        }
    }

    private void stopRecorder() {
        if (CamLog.DEBUG) {
            CamLog.d(TAG, " stopRecorder");
        }
        // On failure the recorder reference is kept and ERROR is queued. Outside ACTIVE, nothing
        // is stopped here.
        if (mState == State.ACTIVE && mAudioRecord != null) {
            try {
                mAudioRecord.stop();
                mAudioRecord.release();
                mAudioRecord = null;
            } catch (IllegalStateException e) {
                CamLog.e(TAG, "Stop record failed." + e.getMessage());
                mHandler.sendError();
            }
        }

        countDownLatch();
    }

    private void changeAudioLevel(AudioLevel audioLevel) {
        mAudioLevel = audioLevel;
        // Persists the level. The capture thread reads mAudioLevel for every sample, so a new
        // factor takes effect within the current buffer.
        CinemaSettings.getInstance().set(CinemaSettingKeys.KEY_AUDIO_LEVEL, mAudioLevel);
        CinemaSettings.getInstance().apply();
    }

    private void initAudioLevel() {
        mAudioLevel = CinemaSettings.getInstance().get(CinemaSettingKeys.KEY_AUDIO_LEVEL);
    }

    private void configureRecorder(int channel, int bufferSize) {
        mAudioRecord = new AudioRecord(getAudioSource(),
                SAMPLING_RATE,
                channel,
                RECORDER_AUDIO_ENCODING_FORMAT,
                bufferSize);
        mAudioRecord.setPreferredDevice(getAudioDeviceInfo());
        // The buffer size is in bytes. For example, 65536 bytes gives 32768 shorts, a value
        // captureAudio later replaces with its per-read size.
        mBufferSizeInShort = bufferSize / BYTE_PER_SAMPLE_16BIT;

        if (CamLog.DEBUG) {
            CamLog.d(TAG, " AudioRecord state = " + mAudioRecord.getState());
        }
    }

    /**
     * startRecording throws IllegalStateException for a recorder that failed to initialize.
     * startRecorder catches it.
     */
    private void captureAudioData() throws IllegalStateException {
        if (mAudioRecord != null) {
            mAudioRecord.startRecording();
            mRecordingThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);
                    captureAudio();
                }
            }, "AudioCapture Thread");
            mRecordingThread.start();
        }
    }

    private void captureAudio() {
        // 2 bytes × 48000 × 2 channels / 25 = 7680 bytes per 40 ms read, that is 3840 shorts or
        // 1920 frames per channel.
        int byteSize = BYTE_PER_SAMPLE_16BIT * SAMPLING_RATE * getAudioChannelsCount() / AUDIO_READ_SAMPLING_RATE;
        if (byteSize > 0) {
            mBufferSizeInShort = byteSize / BYTE_PER_SAMPLE_16BIT;
        }
        int bufferSize = mBufferSizeInShort;
        short[] samples = new short[bufferSize];
        AudioRecord audioRecord = mAudioRecord;
        // Ends when the recorder is released, replaced or stops recording, or when the state leaves ACTIVE.
        while (audioRecord != null && audioRecord == mAudioRecord && audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING && mState == State.ACTIVE) {
            // Returns the number of shorts read, or a negative error code. Non-positive results
            // skip the notify, and the loop rechecks its condition.
            int writeSamplesToBuffer = audioRecord.read(samples, 0, mBufferSizeInShort);
            if (writeSamplesToBuffer > 0) {
                // Each sample is scaled by the current factor and clamped to the short range. With
                // a factor of 2.0, 20000 becomes 40000 and is clamped to 32767.
                for (int writeSampleIndex = 0;
                        writeSampleIndex < bufferSize; writeSampleIndex++) {
                    double factoredSample = samples[writeSampleIndex] * mAudioLevel.getMultiplyingFactor();
                    if (factoredSample > Short.MAX_VALUE) {
                        samples[writeSampleIndex] = Short.MAX_VALUE;
                        if (CamLog.DEBUG) {
                            CamLog.d(TAG, " Audio data exceeds the range of short data type"
                                    + " double: " + factoredSample + ", short: " + samples[writeSampleIndex]);
                        }
                    } else if (factoredSample < Short.MIN_VALUE) {
                        samples[writeSampleIndex] = Short.MIN_VALUE;
                        if (CamLog.DEBUG) {
                            CamLog.d(TAG, " Audio data exceeds the range of short data type"
                                    + " double: " + factoredSample + ", short: " + samples[writeSampleIndex]);
                        }
                    } else {
                        samples[writeSampleIndex] = (short)factoredSample;
                    }
                }
                // Posts a fresh copy because samples is reused by the next read while the handler
                // thread may still hold the message.
                short[] notifyBuffer = new short[writeSamplesToBuffer];
                System.arraycopy(samples, 0, notifyBuffer, 0, writeSamplesToBuffer);
                mHandler.sendNotify(notifyBuffer);
            }
        }
    }

    private void notifyAudioLevel(short[] audioSamples) {
        for (AudioRecorderListener listener : mAudioLevelListeners) {
            // Levels are recomputed for each listener from the same buffer.
            listener.onReportAudioLevel(calculateAudioLevel(audioSamples, getAudioChannelsCount()));
        }
    }

    private void notifyEnableStateChanged(boolean isEnable) {
        for (AudioEnableStateChangedListener listener : mAudioEnableStateChangedListeners) {
            listener.onEnableStateChanged(isEnable);
        }
    }

    /**
     * Samples are interleaved, so channel c reads indices c, c+n, c+2n for n channels. A peak of
     * 16384 gives 20·log10(16384/32767) ≈ -6.02, truncated to -6. A peak of 1 gives -90, and a
     * peak of 32767 gives 0.
     */
    private static int[] calculateAudioLevel(short[] audioSamples, int channelCount) {
        int[] audioLevel = new int[channelCount];

        /* The audio samples are interleaved when there are two or more channels */
        for (int currentChannel = 0; currentChannel < channelCount; currentChannel++) {
            /* Each channel has its own peak level */
            int maxAudioLevel = 0;
            for (int audioSampleIndex = currentChannel; audioSampleIndex < audioSamples.length;
                    audioSampleIndex += channelCount) {
                // Math.abs on a short works in int, so -32768 becomes 32768 without overflow,
                // which still yields 0 dBFS after truncation.
                if (maxAudioLevel < Math.abs(audioSamples[audioSampleIndex])) {
                    maxAudioLevel = Math.abs(audioSamples[audioSampleIndex]);
                }
            }
            audioLevel[currentChannel] = maxAudioLevel == 0 ? AUDIO_LEVEL_MIN_DBFS
                    : (int)(20 * Math.log10(maxAudioLevel
                    / (double)AUDIO_SAMPLE_PEAK_16BIT));
        }

        return audioLevel;
    }

    private void countDownLatch() {
        synchronized (this) {
            if (mLatch == null) {
                return;
            }
            mLatch.countDown();
            // Cleared after the count-down so that the next requestStopLatch creates a new latch.
            mLatch = null;
        }
    }
}
