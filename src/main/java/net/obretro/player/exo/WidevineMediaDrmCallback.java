/*
 * Both callbacks go through one post helper, and the raw response body is handed back to MediaDrm.
 */
package net.obretro.player.exo;

import android.media.MediaDrm;

import com.github.kevinsawicki.http.HttpRequest;
import com.google.android.exoplayer.drm.MediaDrmCallback;

import java.io.ByteArrayOutputStream;
import java.util.UUID;

/**
 * Sends a Widevine DRM session's provisioning requests to the provisioning server and its key
 * requests to the stream's license server.
 */
public class WidevineMediaDrmCallback implements MediaDrmCallback {

    private final String mLicenseServerUrl;

    public WidevineMediaDrmCallback(String licenseServerUrl) {
        mLicenseServerUrl = licenseServerUrl;
    }

    @Override
    public byte[] executeProvisionRequest(UUID uuid, MediaDrm.ProvisionRequest request) {
        // The provisioning data goes into the query string, turned into text with the platform
        // default charset, and the POST carries no body.
        return post(request.getDefaultUrl() + "&signedRequest=" + new String(request.getData()), null);
    }

    @Override
    public byte[] executeKeyRequest(UUID uuid, MediaDrm.KeyRequest request) {
        // Key requests are posted as the raw request bytes to the license server given at
        // construction.
        return post(mLicenseServerUrl, request.getData());
    }

    private static byte[] post(String url, byte[] data) {
        HttpRequest http = HttpRequest.post(url).contentType("application/octet-stream");
        if (data != null) {
            http.send(data);
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // receive streams the whole response body into the buffer.
        http.receive(body);
        return body.toByteArray();
    }
}
