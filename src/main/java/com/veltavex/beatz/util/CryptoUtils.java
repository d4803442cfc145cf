/*
 * Encrypts downloaded files in place and turns text into an encrypted, URL-safe form using AES.
 * encryptDownloadedFile finds the file through DownloadUtils, streams it through a cipher keyed
 * from the header_msisdn preference into a temp file, then copies that ciphertext back over the
 * original if the download is still marked successful. encodeForUrl encrypts with a separate fixed
 * key and wraps the result in two Base64 passes and URL encoding. Cipher setup errors are only
 * printed, so the cipher factories return null in that case.
 */
package com.veltavex.beatz.util;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;

import com.veltavex.beatz.BeatzApplication;
import com.veltavex.beatz.download.DownloadUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class CryptoUtils {

    static String encodeForUrl(String text) {
        try {
            // If URL encoding throws, the assignment never happens and the original text is
            // returned.
            text = URLEncoder.encode(Base64.encodeToString(encryptBase64(text).getBytes(), Base64.NO_WRAP), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return text;
    }

    public static Cipher createHeaderCipher(int mode) {
        String msisdn = AppPreferences.getStringPref(BeatzApplication.getAppContext(), "header_msisdn");
        // The key is the stored value followed by its first four characters, so a 12-character
        // value gives the 16 bytes AES-128 needs; a value shorter than four characters makes
        // substring throw.
        String password = msisdn.concat(msisdn.substring(0, 4));

        Cipher cipher = null;
        byte[] seed = password.getBytes();
        SecretKeySpec secretKeySpec = new SecretKeySpec(seed, "AES");
        try {
            // Plain "AES" leaves mode and padding to the provider default, and decrypting these
            // files has to request the same transformation and key.
            cipher = Cipher.getInstance("AES");
            cipher.init(mode, secretKeySpec);
        } catch (NoSuchAlgorithmException | InvalidKeyException | NoSuchPaddingException e) {
            e.printStackTrace();
        }
        return cipher;
    }

    public static void encryptDownloadedFile(long downloadId) throws IOException, NoSuchAlgorithmException, NoSuchPaddingException,
            InvalidKeyException, NoSuchProviderException{

        // An empty or null local URI is handed back unchanged by extractFileName and appended to
        // the directory path.
        String filePath = DownloadUtils.getDownloadDirectory() + extractFileName(DownloadUtils.getLocalUri(downloadId));

        // The prefix is the three characters that end three before the path's end, so "track1.mp3"
        // gives "k1."; the path must be at least six characters long.
        String tempFilePrefix = filePath.substring(filePath.length() - 6, filePath.length() - 3);
        File tempFile = File.createTempFile(tempFilePrefix, ".bts");
        tempFile.deleteOnExit();

        FileInputStream fis = new FileInputStream(filePath);
        FileOutputStream fos = new FileOutputStream(tempFile);

        CipherOutputStream cos = new CipherOutputStream(fos, createHeaderCipher(Cipher.ENCRYPT_MODE));
        byte[] b = new byte[1024];
        int read;

        while ((read = fis.read(b)) != -1) {
            cos.write(b, 0, read);
        }
        cos.flush();
        // Closing the CipherOutputStream runs the cipher's final block, so the temp file is
        // complete only after this call.
        cos.close();
        fis.close();
        // The status is checked once more after encryption; if the download is no longer
        // successful, the plain file is deleted instead of being replaced.
        if (DownloadUtils.getDownloadStatus(downloadId) == DownloadManager.STATUS_SUCCESSFUL) {
            // The original path is truncated and rewritten, so the encrypted bytes keep the
            // downloaded file's name.
            copyFile(tempFile, filePath);
        } else {
            File file = new File(filePath);
            if (file.exists()) {
                file.delete();
            }
        }
    }

    private static void copyFile(File sourceFile, String destPath) throws IOException {
        byte[] buffer = new byte[1024];
        FileInputStream input = new FileInputStream(sourceFile);
        FileOutputStream output = new FileOutputStream(destPath);
        int read;
        while ((read = input.read(buffer)) != -1) {
            output.write(buffer, 0, read);
        }
        output.flush();
        output.close();
        input.close();
    }

    private static String extractFileName(String filePath) {
        if (!TextUtils.isEmpty(filePath)) {
            Uri fileUri = Uri.parse(filePath);
            return fileUri.getLastPathSegment();
        } else {
            return filePath;
        }
    }

    @SuppressLint("GetInstance")
    private static Cipher createAesCipher(int mode) {
        String password = "YOUR_AES_KEY_16B";
        byte[] seed = password.getBytes();
        SecretKeySpec secretKeySpec = new SecretKeySpec(seed, "AES");

        Cipher cipher = null;
        try {
            cipher = Cipher.getInstance("AES/ECB/PKCS5PADDING");
            cipher.init(mode, secretKeySpec);
        } catch (NoSuchAlgorithmException | InvalidKeyException | NoSuchPaddingException e) {
            e.printStackTrace();
        }
        return cipher;
    }

    /**
     * Null or empty text is returned as is, and on a padding, encoding or block-size exception the
     * input also comes back unchanged.
     */
    private static String encryptBase64(String text) {
        if (!TextUtils.isEmpty(text)) {
            try {
                text = Base64.encodeToString(createAesCipher(Cipher.ENCRYPT_MODE).doFinal(text.getBytes("UTF-8")), Base64.NO_WRAP);
            } catch (BadPaddingException e) {
                e.printStackTrace();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (IllegalBlockSizeException e) {
                e.printStackTrace();
            }
        }
        return text;
    }
}
