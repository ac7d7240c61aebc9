// Stand-in for Dropbox sign-in (a sign-in service): it completes the OAuth flow that the SDK's
// AuthActivity started, as Dropbox's page would after the user signs in and allows access: the
// redirect to db-<app key>://1/connect carries a new token and the flow's state back to
// AuthActivity, where Auth.getOAuth2Token() reads it.
package com.pelbezo.punku.stubs;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.dropbox.core.android.AuthActivity;
import com.pelbezo.punku.R;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

public class InicioSesionDropbox {

    /**
     * Runs the AuthActivity that the given screen started, signs in and returns the token given.
     */
    public static String completar(Activity desde) {
        Intent auth = shadowOf(desde).getNextStartedActivity();
        ActivityController<AuthActivity> controller = Robolectric.buildActivity(AuthActivity.class, auth).setup();
        ShadowLooper.idleMainLooper();
        // The page AuthActivity opened: its state must come back with the token.
        Intent pagina = shadowOf(controller.get()).getNextStartedActivity();
        Uri datos = pagina.getData();
        String state = datos.getQueryParameter("state");
        String clave = auth.getStringExtra(AuthActivity.EXTRA_CONSUMER_KEY);
        if (clave == null) {
            clave = desde.getString(R.string.dropbox_app_key);
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        Uri redireccion = Uri.parse("db-" + clave + "://1/connect").buildUpon()
                .appendQueryParameter("oauth_token", "oauth2:")
                .appendQueryParameter("oauth_token_secret", token)
                .appendQueryParameter("uid", "1")
                .appendQueryParameter("state", state)
                .build();
        controller.newIntent(new Intent(Intent.ACTION_VIEW, redireccion));
        ShadowLooper.idleMainLooper();
        return token;
    }

    /** Forgets the last sign-in: the SDK keeps its result in a static field, which outlives a test's app. */
    public static void olvidar() {
        AuthActivity.result = null;
    }
}
