package com.zendaza.argo.WebRTC;

import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioManager;

import java.util.EnumSet;
import java.util.Set;

/**
 * Audio set-up for a call (after the AppRTC demo's class of the same name, without its Bluetooth and
 * proximity parts): communication mode and audio focus while the call runs, the speaker unless a
 * wired headset is in, and the phone's settings back afterwards.
 */
public class AppRTCAudioManager {

    public enum AudioDevice { SPEAKER_PHONE, WIRED_HEADSET, EARPIECE }

    public interface AudioManagerEvents {
        void onAudioDeviceChanged(AudioDevice selectedAudioDevice, Set<AudioDevice> availableAudioDevices);
    }

    private final Context context;
    private final AudioManager audioManager;
    private int savedAudioMode;
    private boolean savedIsSpeakerPhoneOn;

    private AppRTCAudioManager(Context context) {
        this.context = context;
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    public static AppRTCAudioManager create(Context context) {
        return new AppRTCAudioManager(context);
    }

    public void start(AudioManagerEvents events) {
        savedAudioMode = audioManager.getMode();
        savedIsSpeakerPhoneOn = audioManager.isSpeakerphoneOn();
        audioManager.requestAudioFocus(null, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);

        Set<AudioDevice> available = EnumSet.of(AudioDevice.SPEAKER_PHONE);
        if (audioManager.isWiredHeadsetOn()) {
            available.add(AudioDevice.WIRED_HEADSET);
        } else if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
            available.add(AudioDevice.EARPIECE);
        }
        // A video call goes to the speaker unless a headset is plugged in.
        AudioDevice selected = available.contains(AudioDevice.WIRED_HEADSET) ? AudioDevice.WIRED_HEADSET : AudioDevice.SPEAKER_PHONE;
        audioManager.setSpeakerphoneOn(selected == AudioDevice.SPEAKER_PHONE);
        events.onAudioDeviceChanged(selected, available);
    }

    public void stop() {
        audioManager.setSpeakerphoneOn(savedIsSpeakerPhoneOn);
        audioManager.setMode(savedAudioMode);
        audioManager.abandonAudioFocus(null);
    }
}
