package com.velnenor.cinemapro.util.capability;

/**
 * Declares a single no-argument prepare method that every implementer must provide.
 */
public interface ParameterHolder {

    public void prepare();
}
