// Stand-in for the device's Google account: a Robolectric shadow of the framework Credential
// Manager that answers a sign-in request with an ID token carrying the account and the nonce.
package stubs;

import android.content.Context;
import android.credentials.Credential;
import android.credentials.CredentialManager;
import android.credentials.GetCredentialException;
import android.credentials.GetCredentialRequest;
import android.credentials.GetCredentialResponse;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.OutcomeReceiver;

import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.Executor;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Answers every sign-in at once with no account chooser and ignores the cancellation signal,
 * unlike the framework Credential Manager: with no account set it reports a user cancel, else an
 * unsigned ID token holding the email and the first option's nonce.
 */
@Implements(value = CredentialManager.class, minSdk = 34)
public class GoogleAccount {
  /** The account signed in on the device, or null for none. */
  public static String email;

  @Implementation
  protected void getCredential(Context context, GetCredentialRequest request,
      CancellationSignal cancellation, Executor executor,
      OutcomeReceiver<GetCredentialResponse, GetCredentialException> callback) throws Exception {
    String account = email;
    if (account == null) {
      executor.execute(() -> callback.onError(new GetCredentialException(
          GetCredentialException.TYPE_USER_CANCELED, "No Google account on this device.")));
      return;
    }
    Bundle option = request.getCredentialOptions().get(0).getCredentialRetrievalData();
    JSONObject claims = new JSONObject().put("email", account)
        .put("nonce", option.getString("com.google.android.libraries.identity.googleid.siwg.BUNDLE_KEY_NONCE"));
    Base64.Encoder base64 = Base64.getUrlEncoder().withoutPadding();
    String token = base64.encodeToString("{\"alg\":\"none\"}".getBytes(StandardCharsets.UTF_8))
        + "." + base64.encodeToString(claims.toString().getBytes(StandardCharsets.UTF_8)) + ".";
    GoogleIdTokenCredential credential =
        new GoogleIdTokenCredential.Builder().setId(account).setIdToken(token).build();
    executor.execute(() -> callback.onResult(new GetCredentialResponse(
        new Credential(credential.getType(), credential.getData()))));
  }
}
