package com.google.android.exoplayer.drm;

import android.media.MediaDrm;

import java.util.UUID;

/**
 * Stand-in for ExoPlayer 1.x's DRM callback: the provisioning and key requests a DRM session
 * hands to the app's license server.
 */
public interface MediaDrmCallback {

    byte[] executeProvisionRequest(UUID uuid, MediaDrm.ProvisionRequest request) throws Exception;

    byte[] executeKeyRequest(UUID uuid, MediaDrm.KeyRequest request) throws Exception;
}
