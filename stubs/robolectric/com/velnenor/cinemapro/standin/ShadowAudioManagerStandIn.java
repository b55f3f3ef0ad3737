/*
 * Stand-in for the phone's audio HAL behind AudioManager, under Robolectric. Robolectric's
 * ShadowAudioManager keeps the parameters given to setParameters but answers every
 * getParameters with null; the HAL answers each key it knows with "key=value", several keys
 * joined by ";". Here getParameters answers from the parameters the HAL holds. The parameters of
 * the phone's HAL (wind noise reduction, a third, rear microphone that is attached) and its
 * built-in microphones (the bottom pair and the rear one, told apart by their addresses) come
 * with CameraStandIn.install().
 */
package com.velnenor.cinemapro.standin;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@Implements(AudioManager.class)
public class ShadowAudioManagerStandIn extends ShadowAudioManager {

    /** Address of the rear microphone. */
    public static final String REAR_MIC_ADDRESS = "back";
    /** Address of the bottom microphones. */
    private static final String BOTTOM_MIC_ADDRESS = "bottom";

    @Override
    @Implementation
    protected String getParameters(String keys) {
        List<String> pairs = new ArrayList<>();
        for (String key : keys.split(";")) {
            String value = getParameter(key);
            if (value != null) {
                pairs.add(key + "=" + value);
            }
        }
        return String.join(";", pairs);
    }

    /**
     * Gives the phone its audio: the HAL reports wind noise reduction and an
     * attached third microphone at the rear, and the inputs are the built-in microphones at the
     * bottom and at the rear.
     */
    public static void installPhoneAudio() {
        AudioManager audioManager = (AudioManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.AUDIO_SERVICE);
        audioManager.setParameters("wind_nr_supported=1;3rd_mic_capable_pf=2;3rd_mic_attached=1;");
        List<AudioDeviceInfo> inputs = new ArrayList<>();
        inputs.add(builtInMic(BOTTOM_MIC_ADDRESS));
        inputs.add(builtInMic(REAR_MIC_ADDRESS));
        ShadowAudioManager shadow = Shadow.extract(audioManager);
        shadow.setInputDevices(inputs);
    }

    private static AudioDeviceInfo builtInMic(String address) {
        AudioDeviceInfo info = AudioDeviceInfoBuilder.newBuilder()
                .setType(AudioDeviceInfo.TYPE_BUILTIN_MIC).build();
        // The builder gives the device an output's internal type; a microphone has an input's.
        Object port = ReflectionHelpers.getField(info, "mPort");
        ReflectionHelpers.setField(port, "mType", AudioDeviceInfo
                .convertDeviceTypeToInternalInputDevice(AudioDeviceInfo.TYPE_BUILTIN_MIC));
        ReflectionHelpers.setField(port, "mAddress", address);
        return info;
    }
}
