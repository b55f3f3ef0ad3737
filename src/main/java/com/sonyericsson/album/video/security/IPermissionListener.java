package com.sonyericsson.album.video.security;

/**
 * Told of the result of a permission request.
 */
public interface IPermissionListener {
    void onPermissionResult(PermissionManager.ResultList resultList);
}
