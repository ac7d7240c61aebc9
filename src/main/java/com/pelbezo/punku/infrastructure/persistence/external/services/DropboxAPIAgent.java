package com.pelbezo.punku.infrastructure.persistence.external.services;

import android.content.Context;

import com.dropbox.core.DbxException;
import com.dropbox.core.android.Auth;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.WriteMode;
import com.pelbezo.punku.R;
import com.pelbezo.punku.infrastructure.crosscutting.resources.PunkuApplication;
import com.pelbezo.punku.infrastructure.persistence.DropboxClientFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Representa un intermediario entre la aplicación y el servicio de Dropbox
 */
public class DropboxAPIAgent {
    /**
     * Read when the class loads, so the first use of this class must come after
     * PunkuApplication.onCreate.
     */
    private static final String APP_KEY = PunkuApplication.getContext().getString(R.string.dropbox_app_key);
    private static final String APP_SECRET = PunkuApplication.getContext().getString(R.string.dropbox_app_secret);

    private Context activity;
    private DbxClientV2 dropboxClient;

    private String accessTokenKey;
    private String accessTokenSecret;

    public Context getActivity() {
        return activity;
    }

    /**
     * this(context) runs the null check before the token sets up the shared client factory.
     */
    public DropboxAPIAgent(String accessToken, Context context) {
        this(context);
        this.accessTokenKey = accessToken;
        DropboxClientFactory.init(this.accessTokenKey);
        // dropboxClient is set only here. Agents built with the context-only constructor keep it
        // null, and every transfer method then throws DropboxAPIException.
        this.dropboxClient = DropboxClientFactory.getClient();
    }

    /**
     * A null context is rejected with IllegalArgumentException.
     */
    public DropboxAPIAgent(Context parentActivity) {
        if (parentActivity == null) {
            throw new IllegalArgumentException(PunkuApplication.getContext().getString(R.string.warning_ElContextoNoPuedeSerNulo));
        }

        this.activity = parentActivity;
    }

    public void startAuthentication() {
        // Only starts the OAuth2 flow. Transfers need an agent built with the resulting access
        // token.
        Auth.startOAuth2Authentication(activity, APP_KEY);
    }

    /**
     * Uploads a local file given its filesystem path to the specified remote
     * location, overwriting it. Returns true if the operation was successful.
     */
    public boolean uploadFile(String sourceFilePath, String path) throws DropboxAPIException {
        // A null client means no token was given, and the exception then has no inner exception.
        if(dropboxClient==null)
            throw new DropboxAPIException(PunkuApplication.getContext().getString(R.string.dropbox_warning_AplicacionNoAutenticada), null);

        File localFile = new File(sourceFilePath);

        // try-with-resources closes the stream on both success and failure.
        try(InputStream inputStream = new FileInputStream(localFile)){
            // OVERWRITE replaces any existing remote file at path.
            dropboxClient.files().uploadBuilder(path).withMode(WriteMode.OVERWRITE).uploadAndFinish(inputStream);
            // Never returns false; every failure arrives as DropboxAPIException.
            return true;
        } catch (DbxException | IOException e) {
            // Keeps the original message and the cause as the inner exception.
            throw new DropboxAPIException(e.getMessage(), e);
        }
    }

    /**
     * Uploads a string (UTF-8) to a remote file given its path, overwriting it.
     * Returns true if the operation was successful.
     */
    public boolean uploadString(String sourceFileContent, String path) throws DropboxAPIException {
        if(dropboxClient==null)
            throw new DropboxAPIException(PunkuApplication.getContext().getString(R.string.dropbox_warning_AplicacionNoAutenticada), null);

        // An unsupported encoding would throw an IOException, caught below like upload errors.
        try(InputStream inputStream = new ByteArrayInputStream(sourceFileContent.getBytes("UTF-8"))){
            dropboxClient.files().uploadBuilder(path).withMode(WriteMode.OVERWRITE).uploadAndFinish(inputStream);
            return true;
        } catch (DbxException | IOException e) {
            throw new DropboxAPIException(e.getMessage(), e);
        }
    }

    /**
     * Downloads a remote file given its path to the desired filesystem path.
     * Returns true if the operation was successful.
     */
    public boolean downloadFile(String destFilepath, String remoteFilepath) throws DropboxAPIException {
        if(dropboxClient==null)
            throw new DropboxAPIException(PunkuApplication.getContext().getString(R.string.dropbox_warning_AplicacionNoAutenticada), null);

        File localFile = new File(destFilepath);

        // The download is taken whole before the local file is opened (which truncates it), so a
        // failed download leaves the file as it was.
        ByteArrayOutputStream descarga = new ByteArrayOutputStream();
        try {
            dropboxClient.files().downloadBuilder(remoteFilepath).download(descarga);
            try (OutputStream outputStream = new FileOutputStream(localFile)) {
                descarga.writeTo(outputStream);
            }
            return true;
        } catch (DbxException | IOException e) {
            throw new DropboxAPIException(e.getMessage(), e);
        }
    }
}
