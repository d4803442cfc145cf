package com.veltavex.beatz.player.playback;

import android.net.Uri;

import com.google.android.exoplayer2.upstream.f;
import com.google.android.exoplayer2.upstream.k;
import com.veltavex.beatz.util.CryptoUtils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;

/**
 * Reads a downloaded .bts file, which CryptoUtils encrypted with the subscriber's key, back as
 * plain audio for the player.
 */
public class CacheDataSourceFactory implements f.a_2 {

    public CacheDataSourceFactory(k bandwidthMeter) {
    }

    @Override
    public InputStream openStream(Uri uri) throws IOException {
        return new CipherInputStream(new FileInputStream(uri.getPath()),
                CryptoUtils.createHeaderCipher(Cipher.DECRYPT_MODE));
    }
}
