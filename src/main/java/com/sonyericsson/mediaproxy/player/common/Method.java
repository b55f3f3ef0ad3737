package com.sonyericsson.mediaproxy.player.common;

/**
 * The calls of {@link com.sonyericsson.mediaproxy.player.IPlayer}, as checked against a
 * {@link State} and asked of IPlayer#isMethodSupported.
 */
public enum Method {
    Start,
    SeekTo,
    Stop,
    Pause,
    Release,
    Reset,
    Prepare,
    PrepareAsync,
    SetDisplay,
    SetDataSource,
    SetPlaySpeed,
    SetAudioStreamType,
    SetMute,
    GetDuration,
    GetCurrentPosition,
    GetVideoWidth,
    GetVideoHeight,
    GetAudioSessionId,
    GetTrackInfo,
    SelectTrack,
    DeselectTrack,
    IsPlaying,
    SetVideoScalingMode,
    SetScreenOnWhilePlaying,
    GetMetadata,
    GetErrorDetail,
}
