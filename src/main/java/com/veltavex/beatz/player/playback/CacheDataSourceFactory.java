/*
 * Turns a file URI into a stream that decrypts the file's bytes as the player reads them.
 */
package com.veltavex.beatz.player.playback;

import android.net.Uri;

import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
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
public class CacheDataSourceFactory implements DataSource.Factory {

    public CacheDataSourceFactory(DefaultBandwidthMeter bandwidthMeter) {
    }

    @Override
    public InputStream openStream(Uri uri) throws IOException {
        // The URI's path is opened as a local file, and the cipher is built in DECRYPT_MODE to
        // match the one used to encrypt it; no decrypted copy is written.
        return new CipherInputStream(new FileInputStream(uri.getPath()),
                CryptoUtils.createHeaderCipher(Cipher.DECRYPT_MODE));
    }
}
