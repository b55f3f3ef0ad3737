/*
 * Receives user setting values, with one set overload per setting type. This lets each value's
 * apply call settings.set(this) and reach the matching setter through overload resolution. commit
 * is a separate method from all the setters.
 */
package com.velnenor.cinemapro.configuration.parameters;

public interface UserSettingApplicable {

    public void set(AwbLock value);

    public void set(CapturingMode mode);

    public void set(ZoomRatio value);

    public void set(WhiteBalance value);

    public void set(FocusRange value);

    public void set(FocusMode value);

    public void set(WbMode value);

    public void set(CaptureFps value);

    public void set(VideoHdr value);

    public void set(MfHdrMode value);

    public void set(Look value);

    public void set(Fps value);

    public void set(VideoSize value);

    public void set(VideoCodec value);

    public void set(Lens lens);

    public void set(ShutterSpeed shutterSpeed);

    public void set(Histogram value);

    public void set(Peaking value);

    public void set(PeakingColor value);

    public void set(MeteredManual value);

    public void set(Iso value);

    public void set(Iris iris);

    public void set(VideoStabilizer value);

    public void commit();

}
