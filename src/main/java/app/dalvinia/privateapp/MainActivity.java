/*
 * Runs a private chat client that signs the user in with Google against a server-issued challenge,
 * then builds its chat list, daily-budget and conversation screens in code. Every server call is a
 * JSON POST to one endpoint opened by connect: api reads a size-capped JSON reply, readChat reads
 * an event stream until the turn's terminal event, and readAudio reads capped MPEG audio. Network
 * work runs on the network and streams executors, and results return through runOnUiThread, where
 * each callback rechecks session, openScreen and activity state before touching views. Each
 * submitted turn's request id is committed to preferences under a hashed account key, so after a
 * failure, an early stream end or a restart the screen polls turn status instead of sending again.
 */
package app.dalvinia.privateapp;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Base64;
import android.view.View;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CustomCredential;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.GetCredentialException;

import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MainActivity extends Activity {
  /**
   * Only the browser button opens this address; API calls use the URL built in connect.
   */
  private static final String PRIVATE_WEB =
      "https://private-pilot.example/";
  /**
   * This code and REQUEST_VOICE_CALL tell onRequestPermissionsResult which pending continuation to
   * run for the same RECORD_AUDIO permission.
   */
  private static final int REQUEST_DICTATION = 14;
  private static final int REQUEST_VOICE_CALL = 15;
  /**
   * Single thread, so short API calls run one at a time in submit order; onDestroy stops it with
   * shutdownNow.
   */
  private final ExecutorService network = Executors.newSingleThreadExecutor();
  /**
   * Passed to getCredentialAsync and cancelled in onDestroy so a pending Google prompt does not
   * outlive the activity.
   */
  private final CancellationSignal cancellation = new CancellationSignal();
  /**
   * Kept apart from network so a chat stream, with a read timeout of up to 125 s, cannot hold back
   * status polls and list loads.
   */
  private final ExecutorService streams = Executors.newSingleThreadExecutor();
  /**
   * Posts the delayed status checks; onDestroy removes every pending callback.
   */
  private final Handler main = new Handler(Looper.getMainLooper());
  /**
   * Last submitted payload per conversation id, including its requestId. It is used to reuse the
   * id for an identical resend, and to restore a draft or offer a retry when the server reports
   * the turn missing. It is only read or changed on the UI thread and is cleared on sign-out.
   */
  private final Map<String, JSONObject> unsent = new HashMap<>();
  /**
   * Bearer token, or null when signed out; callbacks compare the bearer they captured with it and
   * drop results from an older session.
   */
  private String session;
  private String accountEmail;
  /**
   * Prefix for every preference key of the signed-in account, taken from localAccountKey so the
   * keys hold a hash rather than the email.
   */
  private String accountKey;
  /**
   * Non-null while a conversation screen is shown; onBackPressed uses it to go back to the list
   * instead of leaving.
   */
  private String conversationId;
  private boolean foreground;
  private boolean configured;
  /**
   * Blocks a second create or sign-out while one is running, and stops back from leaving the list
   * screen meanwhile.
   */
  private boolean chatBusy;
  private TextView status;
  private Button login;
  private NativeDictation dictation;
  private VoiceCall voice;
  /**
   * The one live ConversationScreen; a screen's current() is true only while it is this object, so
   * replaced screens ignore late results.
   */
  private ConversationScreen openScreen;
  /**
   * Continuation that starts dictation once the mic permission is granted; consumed once in
   * onRequestPermissionsResult.
   */
  private Runnable permissionGranted;
  /**
   * Set while the budget screen is shown so back returns to the chat list.
   */
  private boolean budgetOpen;
  /**
   * Continuation from allowCallMic, run or discarded when the REQUEST_VOICE_CALL result arrives.
   */
  private Runnable callPermission;

  /**
   * Builds the sign-in screen. The voice transport passes VoiceCall the same static helpers the
   * chat uses, so calls go to the same endpoint with whatever bearer VoiceCall is given.
   */
  @Override public void onCreate(Bundle saved) {
    super.onCreate(saved);
    // Created before any screen because chatScreen attaches it to every page and onStop and
    // onDestroy call it without a null check.
    voice = new VoiceCall(this, new VoiceCall.Transport() {
      @Override public JSONObject request(JSONObject payload, String bearer) throws Exception {
        return api(payload, bearer);
      }
      @Override public boolean question(JSONObject payload, String bearer, String turn) throws Exception {
        return readChat(payload, bearer, turn);
      }
      @Override public byte[] audio(JSONObject payload, String bearer) throws Exception {
        return readAudio(payload, bearer);
      }
    });
    configured = !"YOUR_GOOGLE_WEB_CLIENT_ID.apps.googleusercontent.com".isEmpty()
        && !"https://private-pilot.example".isEmpty();
    LinearLayout root = new LinearLayout(this);
    root.setBackgroundColor(getColor(R.color.paper));
    getWindow().setBackgroundDrawable(new ColorDrawable(getColor(R.color.paper)));
    root.setOrientation(LinearLayout.VERTICAL);
    root.setGravity(android.view.Gravity.CENTER);
    // Converts 24 dp to pixels at the device density, for example 63 px at density 2.625.
    int pad = Math.round(24 * getResources().getDisplayMetrics().density);
    root.setPadding(pad, pad, pad, pad);
    TextView title = new TextView(this);
    title.setText("dalviNia");
    title.setTextSize(36);
    title.setTextColor(getColor(R.color.ink));
    title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
    root.addView(title);
    status = new TextView(this);
    status.setTextSize(18);
    status.setTextColor(getColor(R.color.ink));
    status.setGravity(android.view.Gravity.CENTER);
    // A polite live region makes screen readers announce each new sign-in status without
    // interrupting.
    status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
    status.setText(configured
        ? "Private Google sign-in pilot. An invitation is required."
        : "Google sign-in is not configured in this review build.");
    root.addView(status);
    login = new Button(this);
    styleButton(login);
    login.setText("Sign in with Google");
    // When not configured the button stays disabled, and startGoogle also returns early, so no
    // challenge is requested.
    login.setEnabled(configured);
    login.setOnClickListener(v -> startGoogle());
    root.addView(login);
    Button browser = new Button(this);
    styleButton(browser);
    browser.setText("Open existing private dalviNia in browser");
    browser.setOnClickListener(v -> {
      // CATEGORY_BROWSABLE limits the view intent to apps that accept browsable links; with no
      // such app the catch shows a status instead of crashing.
      try {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(PRIVATE_WEB))
            .addCategory(Intent.CATEGORY_BROWSABLE));
      } catch (ActivityNotFoundException error) {
        status.setText("No browser is available.");
      }
    });
    root.addView(browser);
    setContentView(root);
  }

  /**
   * The tint list is matched in order: the first state set holds the negated enabled attribute, so
   * it applies only when disabled, and the empty set matches every other state. Swapping the rows
   * would make the empty set match first and hide the disabled color.
   */
  private void styleButton(Button button) {
    button.setAllCaps(false);
    button.setTextSize(16);
    button.setTextColor(getColor(R.color.ink));
    button.setBackgroundTintList(new ColorStateList(
        new int[][]{{-android.R.attr.state_enabled}, {}},
        new int[]{getColor(R.color.button_disabled), getColor(R.color.button_active)}));
  }

  /**
   * Disables the button until showResult re-enables it or the session opens. The challenge is
   * fetched on the network thread, then the credential request goes back to the UI thread because
   * Credential Manager needs the activity.
   */
  private void startGoogle() {
    if (!configured) return;
    login.setEnabled(false);
    status.setText("Starting private sign-in…");
    network.submit(() -> {
      try {
        // No bearer exists yet, so connect sends no Authorization header for this call.
        JSONObject challenge = api(action("challenge"), null);
        runOnUiThread(() -> requestCredential(challenge));
      } catch (Exception error) {
        showResult("Private sign-in is unavailable. Try again later.");
      }
    });
  }

  /**
   * Asks Credential Manager for a Google ID token carrying the server's nonce, so the token is
   * tied to this challenge. Results arrive on the UI thread through the runOnUiThread executor,
   * and each path ends in showResult or verifySession.
   */
  private void requestCredential(JSONObject challenge) {
    if (isDestroyed() || isFinishing()) return;
    try {
      GetSignInWithGoogleOption option = new GetSignInWithGoogleOption.Builder(
          "YOUR_GOOGLE_WEB_CLIENT_ID.apps.googleusercontent.com")
          .setNonce(challenge.getString("nonce")).build();
      GetCredentialRequest request = new GetCredentialRequest.Builder()
          .addCredentialOption(option).build();
      CredentialManager manager = CredentialManager.create(this);
      manager.getCredentialAsync(this, request, cancellation, this::runOnUiThread,
          new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {
            @Override public void onResult(GetCredentialResponse response) {
              if (isDestroyed() || isFinishing()) return;
              try {
                // Sign in with Google returns a CustomCredential whose type is the Google ID token
                // type; any other credential is rejected before parsing.
                if (!(response.getCredential() instanceof CustomCredential)
                    || !GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL.equals(
                        response.getCredential().getType())) {
                  showResult("Google did not return a usable credential.");
                  return;
                }
                GoogleIdTokenCredential credential =
                    GoogleIdTokenCredential.createFrom(response.getCredential().getData());
                String idToken = credential.getIdToken();
                // Token verification calls the server, so it moves off the UI thread.
                network.submit(() -> verifySession(challenge, idToken));
              } catch (Exception error) {
                showResult("Google did not return a usable credential.");
              }
            }

            @Override public void onError(GetCredentialException error) {
              showResult("Google sign-in was canceled or unavailable.");
            }
          });
    } catch (Exception error) {
      showResult("Google sign-in could not start on this device.");
    }
  }

  /**
   * Exchanges challengeId and the ID token for a session, then fetches the account with that
   * session. The fields are set on the UI thread only after both calls succeed, so any failure
   * leaves the app signed out and shows one message.
   */
  private void verifySession(JSONObject challenge, String idToken) {
    try {
      JSONObject payload = action("session")
          .put("challengeId", challenge.getString("challengeId"))
          .put("idToken", idToken);
      String bearer = api(payload, null).getString("session");
      JSONObject user = api(action("me"), bearer);
      runOnUiThread(() -> {
        if (isDestroyed() || isFinishing()) return;
        session = bearer;
        accountEmail = user.optString("email");
        accountKey = localAccountKey(accountEmail);
        String saved = preferences().getString(accountKey + ".chat", null);
        // A saved chat id from an earlier visit reopens that chat; otherwise the list is shown.
        if (saved != null) showConversation(saved);
        else showConversations();
      });
    } catch (Exception error) {
      showResult("Sign-in was not accepted. Check your invitation and try again.");
    }
  }

  /**
   * Every request body starts with an action field, which connect uses to pick the read timeout
   * and api uses to wrap list replies.
   */
  private static JSONObject action(String name) throws Exception {
    return new JSONObject().put("action", name);
  }

  /**
   * Replaces the content view with a new padded page whose header is the title, and attaches the
   * voice control to it so the call UI follows the current screen.
   */
  private LinearLayout chatScreen(String title) {
    final LinearLayout root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setBackgroundColor(getColor(R.color.paper));
    final int padding = Math.round(16 * getResources().getDisplayMetrics().density);
    root.setPadding(padding, padding, padding, padding);
    root.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
      @Override public WindowInsets onApplyWindowInsets(View view, WindowInsets inset) {
        // Padding is rebuilt from the fixed base plus the current insets each time, so repeated
        // inset passes do not add up.
        view.setPadding(padding + inset.getSystemWindowInsetLeft(),
            padding + inset.getSystemWindowInsetTop(),
            padding + inset.getSystemWindowInsetRight(),
            padding + inset.getSystemWindowInsetBottom());
        return inset;
      }
    });
    TextView header = label(title, 23);
    header.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
    root.addView(header);
    voice.attach(root);
    setContentView(root);
    // Asks for insets at once so the listener pads the new root before it is first laid out.
    root.requestApplyInsets();
    return root;
  }

  /**
   * Padding here is 8 raw pixels, not dp, so it does not scale with density.
   */
  TextView label(String text, int size) {
    TextView view = new TextView(this);
    view.setText(text);
    view.setTextSize(size);
    view.setTextColor(getColor(R.color.ink));
    view.setPadding(0, 8, 0, 8);
    return view;
  }

  /**
   * Adds the button to the given parent and returns it so callers can later enable, hide or
   * retarget it.
   */
  Button chatButton(LinearLayout root, String text, Runnable action) {
    Button button = new Button(this);
    styleButton(button);
    button.setText(text);
    button.setOnClickListener(view -> action.run());
    root.addView(button);
    return button;
  }

  /**
   * Height 0 with weight 1 makes the scroll view take the space left by the fixed views, pushing
   * later siblings to the bottom. Callers fill the returned inner layout, not the ScrollView.
   */
  private LinearLayout scrollArea(LinearLayout page) {
    ScrollView scroll = new ScrollView(this);
    LinearLayout content = new LinearLayout(this);
    content.setOrientation(LinearLayout.VERTICAL);
    scroll.addView(content);
    page.addView(scroll, new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
    return content;
  }

  /**
   * Shows the chat list for the current session. The bearer is captured so late list, create and
   * sign-out results can tell whether the session changed. Removing the saved chat key makes the
   * next sign-in open the list.
   */
  private void showConversations() {
    final String bearer = session;
    if (bearer == null || isDestroyed() || isFinishing()) return;
    // Clears openScreen first so any callbacks of the conversation just left fail current().
    leaveConversation();
    budgetOpen = false;
    preferences().edit().remove(accountKey + ".chat").apply();
    final LinearLayout root = chatScreen("dalviNia · Private chats");
    root.addView(label(accountEmail, 15));
    chatButton(root, "New chat", () -> createConversation(root, bearer, "Ask & Learn"));
    chatButton(root, "Speech for a simcha", () ->
        createConversation(root, bearer, SimchaForm.MODE));
    chatButton(root, "Daily AI budget", () -> showBudget(bearer));
    // Signs out locally before the server call: session is nulled so pending callbacks see a
    // mismatch, and chatBusy blocks back and repeat taps until the logout attempt ends. When
    // logout fails the user is told revocation is unconfirmed before the screen is rebuilt.
    chatButton(root, "Sign out", () -> {
      if (chatBusy) return;
      voice.end("");
      session = null;
      conversationId = null;
      unsent.clear();
      chatBusy = true;
      LinearLayout leaving = chatScreen("Signing out…");
      network.submit(() -> {
        boolean revoked;
        try {
          api(action("logout"), bearer);
          revoked = true;
        } catch (Exception ignored) {
          revoked = false;
        }
        final boolean confirmed = revoked;
        runOnUiThread(() -> {
          if (isDestroyed() || isFinishing()) return;
          chatBusy = false;
          // recreate builds a new activity instance, so all fields start again from their defaults
          // on the sign-in screen.
          if (confirmed) recreate();
          else {
            leaving.addView(label(
                "Signed out on this device. Server revocation could not be confirmed.", 17));
            chatButton(leaving, "Continue", this::recreate);
          }
        });
      });
    });
    chatButton(root, "Practical halacha guidance", () -> new AlertDialog.Builder(this)
        .setTitle("Practical halacha")
        .setMessage("Verify cited sources. For a ruling on your own situation, "
            + "consult a qualified Rav.")
        .setPositiveButton(android.R.string.ok, null).show());
    final LinearLayout list = scrollArea(root);
    network.submit(() -> {
      try {
        // The server replies to list with a bare JSON array, which api wraps under items.
        JSONArray items = api(action("list"), bearer).getJSONArray("items");
        runOnUiThread(() -> {
          // Results are dropped if the user signed out, opened a chat meanwhile, or the activity
          // is gone.
          if (!bearer.equals(session) || conversationId != null || isDestroyed()) return;
          if (items.length() == 0) list.addView(label("No saved chats yet.", 17));
          for (int index = 0; index < items.length(); index++) {
            // Entries that are not JSON objects give null here and are skipped.
            final JSONObject item = items.optJSONObject(index);
            if (item == null) continue;
            chatButton(list, item.optString("title", "Chat"),
                () -> showConversation(item.optString("id")));
          }
        });
      } catch (Exception error) {
        chatError(root, bearer);
      }
    });
  }

  /**
   * Opens the budget screen with a loading line and fetches the budget on the network thread.
   */
  private void showBudget(String bearer) {
    if (!bearer.equals(session) || isDestroyed()) return;
    leaveConversation();
    budgetOpen = true;
    LinearLayout frame = chatScreen("Daily AI budget");
    chatButton(frame, "‹ Chats", this::showConversations);
    final LinearLayout area = scrollArea(frame);
    final TextView loading = label("Loading your budget…", 17);
    loading.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
    area.addView(loading);
    network.submit(() -> {
      try {
        JSONObject budget = api(action("budget"), bearer);
        runOnUiThread(() -> {
          // isAttachedToWindow is false once another screen replaced this frame, so a late reply
          // does not draw onto a page no longer shown.
          if (!frame.isAttachedToWindow() || !bearer.equals(session) || isDestroyed()) return;
          showBudgetControls(frame, area, bearer, budget, false);
        });
      } catch (Exception error) {
        runOnUiThread(() -> loading.setText("Could not load your daily budget."));
      }
    });
  }

  /**
   * Rebuilds the budget area from a server payload. After a save it is called again with the
   * server's reply and saved set to true, so the shown figures come from the server rather than
   * the typed value.
   */
  private void showBudgetControls(LinearLayout frame, LinearLayout area,
      String bearer, JSONObject budget, boolean saved) {
    area.removeAllViews();
    TextView limitLabel = label("Your daily limit (USD)", 18);
    final EditText amount = new EditText(this);
    amount.setId(View.generateViewId());
    limitLabel.setLabelFor(amount.getId());
    area.addView(limitLabel);
    amount.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
    amount.setFilters(new InputFilter[]{new InputFilter.LengthFilter(8)});
    amount.setTextSize(20);
    amount.setTextColor(getColor(R.color.ink));
    // The limit arrives in whole cents; for example 250 shows as 2.50. Locale.US keeps a dot as
    // the decimal separator on any device locale.
    amount.setText(String.format(
        Locale.US, "%.2f", budget.optInt("personalLimitCents") / 100.0));
    area.addView(amount);
    area.addView(label("Approved per-user maximum: "
        + usd(budget, "userCeilingUsd"), 17));
    area.addView(label("Shared app-wide ceiling: "
        + usd(budget, "appCeilingUsd") + " per UTC day", 17));
    area.addView(label("Known estimated provider cost: "
        + usd(budget, "estimatedUsd"), 17));
    area.addView(label("Reserved for answers in progress: "
        + usd(budget, "activeReservationUsd"), 17));
    area.addView(label("Held for unresolved usage: "
        + usd(budget, "unreconciledHoldUsd"), 17));
    area.addView(label("Counted against your limit: "
        + usd(budget, "accountedUsd"), 17));
    area.addView(label("Each new answer needs "
        + usd(budget, "turnReserveUsd") + " available to reserve. $0 pauses paid AI. "
        + "Lowering your limit applies to new turns. Estimates may differ from "
        + "provider invoices.", 16));
    final TextView result = label(saved ? "Personal daily limit saved." : "", 17);
    result.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
    // A one-element array lets the click lambda refer to the button that chatButton is still
    // creating.
    final Button[] save = new Button[1];
    save[0] = chatButton(area, "Save daily limit", () -> {
      final int cents;
      try {
        String value = amount.getText().toString().trim();
        // Accepts digits with an optional dot or comma and one or two decimals: 3, 3.5 and 3,25
        // pass; 3., .5, -1 and 3.125 fail.
        if (!value.matches("[0-9]+(?:[.,][0-9]{1,2})?")) {
          throw new NumberFormatException();
        }
        // For example 3,25 becomes 3.25 and then 325 cents. intValueExact throws an
        // ArithmeticException, a RuntimeException caught below, if the value has a fraction or
        // does not fit an int.
        cents = new BigDecimal(value.replace(',', '.'))
            .movePointRight(2).intValueExact();
        // The ceiling is userCeilingUsd in cents, rounded; with 5.0 the maximum is 500, so 5.01 is
        // refused. A missing ceiling gives NaN, which Math.round turns into 0, so only 0 is then
        // accepted.
        if (cents < 0 || cents > Math.round(budget.optDouble("userCeilingUsd") * 100)) {
          throw new NumberFormatException();
        }
      } catch (RuntimeException error) {
        result.setText("Enter a dollar amount within your approved maximum, "
            + "with up to two decimal places.");
        return;
      }
      // Disabled to stop duplicate saves; it is re-enabled only on failure, because success
      // rebuilds the whole area.
      save[0].setEnabled(false);
      network.submit(() -> {
        try {
          JSONObject payload = api(action("saveBudget").put("limitCents", cents), bearer);
          runOnUiThread(() -> {
            if (!frame.isAttachedToWindow() || !bearer.equals(session) || isDestroyed()) return;
            showBudgetControls(frame, area, bearer, payload, true);
          });
        } catch (Exception error) {
          runOnUiThread(() -> {
            save[0].setEnabled(true);
            result.setText("Could not save your daily limit. Try again.");
          });
        }
      });
    });
    area.addView(result);
  }

  /**
   * Formats a budget field as US dollars with up to six decimals, so small estimates are not
   * rounded away: 0.000375 shows as $0.000375 and 1.5 as $1.50. A missing field shows $0.00.
   */
  private static String usd(JSONObject budget, String field) {
    NumberFormat money = NumberFormat.getCurrencyInstance(Locale.US);
    money.setMaximumFractionDigits(6);
    return money.format(budget.optDouble(field, 0));
  }

  /**
   * chatBusy keeps two create requests from running at once; it is reset on success or by
   * chatError. The new chat opens only if the session is still the one that created it.
   */
  private void createConversation(LinearLayout root, String bearer, String mode) {
    if (chatBusy) return;
    chatBusy = true;
    network.submit(() -> {
      try {
        String id = api(action("create").put("mode", mode), bearer).getString("id");
        runOnUiThread(() -> {
          chatBusy = false;
          if (bearer.equals(session)) showConversation(id);
        });
      } catch (Exception error) {
        chatError(root, bearer);
      }
    });
  }

  /**
   * Converts dp to whole pixels at the device density.
   */
  private int dp(int value) {
    return Math.round(value * getResources().getDisplayMetrics().density);
  }

  private GradientDrawable surface(int colorRole, int cornerRadius) {
    GradientDrawable drawable = new GradientDrawable();
    drawable.setColor(getColor(colorRole));
    drawable.setCornerRadius(dp(cornerRadius));
    return drawable;
  }

  /**
   * Cancels dictation and clears per-screen state; nulling openScreen makes the old screen's
   * current() false, so its late results and polls do nothing.
   */
  private void leaveConversation() {
    if (dictation != null) dictation.cancel();
    dictation = null;
    permissionGranted = null;
    conversationId = null;
    openScreen = null;
  }

  /**
   * Records the id as the account's resume point before loading, so an app restart returns to this
   * chat.
   */
  private void showConversation(String id) {
    if (session == null || isDestroyed() || isFinishing()) return;
    leaveConversation();
    conversationId = id;
    preferences().edit().putString(accountKey + ".chat", id).apply();
    openScreen = new ConversationScreen(id, session);
    openScreen.load();
  }

  private SharedPreferences preferences() {
    return getSharedPreferences("chat_resume", MODE_PRIVATE);
  }

  /**
   * Hashes the UTF-8 email with SHA-256 and encodes it as URL-safe Base64 without line breaks: 32
   * bytes give 44 characters, one of them padding. SHA-256 is required on every Java platform, so
   * the checked exception is only rethrown as unchecked.
   */
  private static String localAccountKey(String email) {
    try {
      byte[] hash = MessageDigest.getInstance("SHA-256")
          .digest(email.getBytes(StandardCharsets.UTF_8));
      return Base64.encodeToString(hash, Base64.NO_WRAP | Base64.URL_SAFE);
    } catch (NoSuchAlgorithmException error) {
      throw new IllegalStateException(error);
    }
  }

  /**
   * Returns the request id of the turn sent in this conversation but not yet settled, or null.
   */
  private String pendingId(String id) {
    return preferences().getString(accountKey + ".turn." + id, null);
  }

  /**
   * Removes the record only if it still holds this request id, so an older callback cannot erase
   * the record of a newer turn.
   */
  private void clearPending(String id, String requestId) {
    if (requestId.equals(pendingId(id))) {
      preferences().edit().remove(accountKey + ".turn." + id).apply();
    }
  }

  /**
   * Always resets chatBusy, but adds the error line only when the failure belongs to the current
   * session.
   */
  private void chatError(LinearLayout root, String bearer) {
    runOnUiThread(() -> {
      chatBusy = false;
      if (bearer.equals(session) && !isDestroyed()) {
        root.addView(label("Private chat is unavailable. Return to Chats and try again.", 16));
      }
    });
  }

  /**
   * From the list or the sign-in screen, back uses the default behavior unless chatBusy is set;
   * from a conversation or the budget screen it returns to the list.
   */
  @Override public void onBackPressed() {
    if (conversationId == null && !budgetOpen) {
      if (!chatBusy) super.onBackPressed();
      return;
    }
    showConversations();
  }

  /**
   * One open conversation, fixed to an id and the bearer at creation. awaiting means a turn is
   * outstanding on the server, submitting that a stream is open, querying that a status call is in
   * flight, and finalizingSpeech that Send waits for dictation to stop. statusChecks caps
   * automatic polls at 15, and missingChecks counts not-found replies.
   */
  private final class ConversationScreen {
    final String id;
    final String bearer;
    final LinearLayout page;
    final LinearLayout timeline;
    final LinearLayout composer;
    final EditText input;
    final Button send;
    final Button mic;
    final Button resume;
    final Button call;
    final TextView feedback;
    SimchaForm simcha;
    Button speech;
    boolean awaiting;
    boolean querying;
    boolean submitting;
    boolean finalizingSpeech;
    int statusChecks;
    int missingChecks;

    ConversationScreen(String id, String bearer) {
      this.id = id;
      this.bearer = bearer;
      page = chatScreen("");
      page.removeViewAt(1);
      LinearLayout header = new LinearLayout(MainActivity.this);
      header.setGravity(android.view.Gravity.CENTER_VERTICAL);
      chatButton(header, "‹ Chats", MainActivity.this::showConversations);
      TextView title = label("dalviNia", 21);
      title.setPadding(dp(12), 0, 0, 0);
      title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
      header.addView(title);
      // Dictation is cancelled before a call starts so both do not use the mic. The button stays
      // hidden until render sees voiceCalls in the payload.
      call = chatButton(header, "Call", () -> {
        if (dictation != null) dictation.cancel();
        voice.start(id, bearer);
      });
      call.setVisibility(View.GONE);
      page.addView(header);
      timeline = scrollArea(page);
      feedback = label("", 16);
      feedback.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
      feedback.setVisibility(View.GONE);
      page.addView(feedback);
      // Resetting both counters gives a manual check a fresh budget of 15 automatic polls.
      resume = chatButton(page, "Check answer status", () -> {
        statusChecks = 0;
        missingChecks = 0;
        checkProgress();
      });
      resume.setVisibility(View.GONE);
      composer = new LinearLayout(MainActivity.this);
      composer.setOrientation(LinearLayout.VERTICAL);
      composer.setPadding(dp(8), dp(5), dp(8), dp(5));
      composer.setBackground(surface(R.color.composer, 18));
      page.addView(composer);
      input = new EditText(MainActivity.this);
      input.setTextColor(getColor(R.color.ink));
      input.setHintTextColor(getColor(R.color.muted));
      input.setTextSize(19);
      input.setHint("Ask a question…");
      input.setMaxLines(4);
      // Drafts are capped at 5,000 characters.
      input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(5_000)});
      composer.addView(input);
      LinearLayout actions = new LinearLayout(MainActivity.this);
      composer.addView(actions);
      mic = chatButton(actions, "Mic", this::toggleDictation);
      mic.setContentDescription("Start dictation");
      // While dictating, Send first stops dictation and submits in the stop callback so the final
      // recognized words reach the draft; finalizingSpeech ignores further taps until then.
      send = chatButton(actions, "Send", () -> {
        if (dictation != null && dictation.active()) {
          if (finalizingSpeech) return;
          finalizingSpeech = true;
          dictation.stop(() -> {
            finalizingSpeech = false;
            submitText();
          });
        } else {
          submitText();
        }
      });
      send.setLayoutParams(new LinearLayout.LayoutParams(
          0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
      // The first callback mirrors dictation state on the mic button and shows live text; the
      // second appends each final result to the draft, separated by a space.
      dictation = new NativeDictation(MainActivity.this, liveText -> {
        if (!current()) return;
        boolean active = dictation != null && dictation.active();
        mic.setText(active ? "Mic on" : "Mic");
        mic.setContentDescription(active ? "Mic on. Stop dictation" : "Start dictation");
        mic.setActivated(active);
        if (active) {
          mic.setBackgroundTintList(ColorStateList.valueOf(getColor(R.color.mic_active)));
          mic.setTextColor(getColor(R.color.paper));
        } else {
          styleButton(mic);
        }
        if (!liveText.isEmpty()) notice(liveText);
        else if (!awaiting && !submitting) notice("");
      }, result -> {
        if (!current()) return;
        String existing = input.getText().toString();
        input.setText(existing.isEmpty() ? result : existing + " " + result);
        input.setSelection(input.length());
      });
      // Hidden until render decides whether this chat shows the composer or the speech form.
      composer.setVisibility(View.GONE);
    }

    /**
     * False for a screen that was replaced, one from an earlier session, or once the activity is
     * closing.
     */
    boolean current() {
      return openScreen == this && bearer.equals(session)
          && !isDestroyed() && !isFinishing();
    }

    /**
     * An empty message hides the feedback line so it takes no space.
     */
    void notice(String message) {
      feedback.setText(message);
      feedback.setVisibility(message.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /**
     * Refuses while a send or answer is pending or a call is active, stops dictation if running,
     * and otherwise starts it, asking for the mic permission first when needed.
     */
    void toggleDictation() {
      if (dictation == null || finalizingSpeech || awaiting || submitting) return;
      if (voice.active()) {
        notice("Hang up the call before using draft dictation.");
        return;
      }
      if (dictation.active()) {
        dictation.stop(null);
        return;
      }
      if (!dictation.available()) {
        notice("On-device dictation is unavailable. You can still type.");
        return;
      }
      if (checkSelfPermission(Manifest.permission.RECORD_AUDIO)
          != PackageManager.PERMISSION_GRANTED) {
        // Stored for onRequestPermissionsResult; it starts dictation only if this screen is still
        // current when the answer comes.
        permissionGranted = () -> {
          if (current() && dictation != null) dictation.start();
        };
        requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO},
            REQUEST_DICTATION);
        return;
      }
      dictation.start();
    }

    /**
     * Fetches the conversation and renders it only if the screen is still current.
     */
    void load() {
      network.submit(() -> {
        try {
          JSONObject payload = api(action("view").put("conversationId", id), bearer);
          runOnUiThread(() -> {
            if (current()) render(payload);
          });
        } catch (Exception error) {
          runOnUiThread(() -> {
            if (current()) notice("Could not open this chat. Try again from Chats.");
          });
        }
      });
    }

    /**
     * Rebuilds the timeline from the payload. A simcha-mode chat with no messages shows the speech
     * form instead of the composer. A turn counts as outstanding if the server lists a pending
     * message or a request id is stored locally, and then polling starts.
     */
    void render(JSONObject payload) {
      JSONArray messages = payload.optJSONArray("messages");
      if (messages == null) return;
      timeline.removeAllViews();
      boolean blankSpeech = SimchaForm.MODE.equals(payload.optString("mode"))
          && messages.length() == 0;
      call.setVisibility(payload.optBoolean("voiceCalls") ? View.VISIBLE : View.GONE);
      composer.setVisibility(blankSpeech ? View.GONE : View.VISIBLE);
      speech = null;
      if (blankSpeech) {
        timeline.addView(label("Speech for a simcha", 23));
        page.setFocusableInTouchMode(true);
        page.requestFocus();
        simcha = new SimchaForm(MainActivity.this, timeline,
            () -> {
              // Clears the notice only when the form is ready and the notice is still the form's
              // own prompt, so other messages stay.
              if (simcha != null && simcha.ready()
                  && "Choose the event, relationship and format.".contentEquals(
                      feedback.getText())) {
                notice("");
              }
            });
        speech = chatButton(timeline, "Draft my speech", () -> {
          try {
            // simcha.payload throwing, such as when choices are missing, lands in the catch and
            // shows the prompt.
            submit(action("speech").put("details", simcha.payload()));
          } catch (Exception error) {
            notice("Choose the event, relationship and format.");
          }
        });
      }
      boolean hasPending = false;
      for (int index = 0; index < messages.length(); index++) {
        JSONObject message = messages.optJSONObject(index);
        if (message == null) continue;
        boolean assistant = "assistant".equals(message.optString("role"));
        String speaker = assistant ? "dalviNia" : "You";
        String body = message.optString("content");
        TextView bubble = label(speaker + "\n" + body, 19);
        bubble.setPadding(dp(12), dp(10), dp(12), dp(10));
        bubble.setLineSpacing(dp(3), 1f);
        if (!assistant) bubble.setBackground(surface(R.color.composer, 16));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, dp(6), 0, dp(6));
        timeline.addView(bubble, params);
        JSONArray citations = message.optJSONArray("citations");
        if (citations != null) {
          for (int citationIndex = 0; citationIndex < citations.length(); citationIndex++) {
            JSONObject citation = citations.optJSONObject(citationIndex);
            // Only citations marked verified get a button that shows their exact passage.
            if (citation == null
                || !"verified".equals(citation.optString("verification_status"))) {
              continue;
            }
            final String ref = citation.optString("canonical_ref");
            chatButton(timeline, ref, () -> new AlertDialog.Builder(MainActivity.this)
                .setTitle(ref)
                .setMessage(citation.optString("exact_passage"))
                .setPositiveButton(android.R.string.ok, null).show());
          }
        }
        final String status = message.optString("status");
        final String messageId = message.optString("id");
        if ("pending".equals(status)) hasPending = true;
        if ("error".equals(status)) {
          timeline.addView(label("This question was saved. Its answer did not finish.", 16));
        }
        // Go Deeper is offered on assistant messages with an id, never while the empty speech form
        // is shown.
        if (assistant && !messageId.isEmpty() && !blankSpeech) {
          chatButton(timeline, "Go Deeper", () -> {
            try {
              submit(action("expand").put("answerId", messageId));
            } catch (Exception error) {
              notice("Could not open that answer for expansion.");
            }
          });
        }
      }
      awaiting = pendingId(id) != null || hasPending;
      refreshControls();
      if (awaiting) {
        notice("Checking for your answer…");
        scheduleStatus();
      }
      // Posted so the scroll runs after the new bubbles are laid out; otherwise it would stop
      // short of the last one.
      if (!blankSpeech) timeline.post(() ->
          ((ScrollView) timeline.getParent()).fullScroll(View.FOCUS_DOWN));
    }

    /**
     * Sends the trimmed draft as a chat action; blank drafts are ignored.
     */
    void submitText() {
      String message = input.getText().toString().trim();
      if (message.isEmpty()) return;
      try {
        submit(action("chat").put("message", message));
      } catch (Exception error) {
        notice("Could not prepare the question.");
      }
    }

    /**
     * Starts a turn: the pending request id is committed synchronously, so it is on disk before
     * the request goes out, and if the write fails nothing is sent. The stream runs on streams;
     * when it completes, the record is cleared and the chat reloaded, and otherwise status polling
     * decides the outcome.
     */
    void submit(JSONObject value) throws Exception {
      if (awaiting || submitting || !current()) return;
      value.put("conversationId", id);
      String requestId = UUID.randomUUID().toString();
      // Reuse the request id of an identical unsent payload so the server can deduplicate.
      JSONObject existing = unsent.get(id);
      if (existing != null && payloadIsSame(value, existing)) {
        requestId = existing.getString("requestId");
      }
      value.put("requestId", requestId);
      if (!preferences().edit()
          .putString(accountKey + ".turn." + id, requestId).commit()) {
        notice("Could not save the request. Your draft is still here.");
        return;
      }
      // Kept so a not-found result can restore this draft or offer a retry.
      unsent.put(id, value);
      submitting = true;
      awaiting = true;
      statusChecks = 0;
      missingChecks = 0;
      // Only chat drafts are cleared; the text stays in unsent until the turn settles.
      if ("chat".equals(value.optString("action"))) input.setText("");
      notice("Checking your question…");
      refreshControls();
      String currentRequestId = requestId;
      streams.submit(() -> {
        try {
          // An answer that did not finish falls back to polling the turn status, like a failure.
          if (!readChat(value, bearer, currentRequestId)) {
            throw new IllegalStateException("Answer did not finish");
          }
          runOnUiThread(() -> {
            if (!bearer.equals(session) || isDestroyed()) return;
            clearPending(id, currentRequestId);
            // Removed only if this payload was not replaced by a later submit for the same
            // conversation.
            if (unsent.get(id) == value) unsent.remove(id);
            submitting = false;
            if (current()) {
              awaiting = false;
              notice("");
              load();
            } else if (openScreen != null && id.equals(openScreen.id)) {
              openScreen.checkProgress();
            }
          });
        } catch (Exception error) {
          runOnUiThread(() -> {
            submitting = false;
            if (!current()) return;
            // HTTP 429 gets its own message; checkProgress still runs so the turn's real state is
            // checked.
            if (error instanceof NativeHttpError
                && ((NativeHttpError) error).code == 429) {
              notice("A rate or daily spending limit was reached. Your draft is kept.");
            }
            checkProgress();
          });
        }
      });
    }

    /**
     * Copies the remembered payload through toString so requestId can be removed without changing
     * the entry held in unsent, then compares the serialized forms.
     */
    private boolean payloadIsSame(JSONObject candidate, JSONObject remembered) {
      try {
        JSONObject rememberedPayload = new JSONObject(remembered.toString());
        rememberedPayload.remove("requestId");
        return candidate.toString().equals(rememberedPayload.toString());
      } catch (Exception error) {
        return false;
      }
    }

    /**
     * Send, mic and the speech button are off while a turn is outstanding, and the manual status
     * button shows only then.
     */
    void refreshControls() {
      send.setEnabled(!awaiting && !submitting);
      mic.setEnabled(!awaiting && !submitting);
      if (speech != null) speech.setEnabled(!awaiting && !submitting);
      resume.setVisibility(awaiting ? View.VISIBLE : View.GONE);
    }

    /**
     * Schedules the next check 6.5 s later, up to 15 checks, about 97.5 s of automatic polling.
     * Nothing is scheduled while in the background; onStart resumes by calling checkProgress.
     */
    void scheduleStatus() {
      if (!foreground || !current() || submitting || statusChecks >= 15) return;
      main.postDelayed(() -> {
        if (foreground && current()) checkProgress();
      }, 6_500);
    }

    /**
     * Without a stored request id it can only reload, up to 15 times, and render schedules again
     * while the server still lists a pending message. Otherwise it asks the server for the turn's
     * status; querying stops overlapping checks.
     */
    void checkProgress() {
      if (!current() || querying || submitting || !awaiting) return;
      final String turn = pendingId(id);
      if (turn == null) {
        if (++statusChecks <= 15) load();
        return;
      }
      querying = true;
      statusChecks++;
      network.submit(() -> {
        String state;
        try {
          state = api(action("turn").put("conversationId", id)
              .put("requestId", turn), bearer).getString("status");
        } catch (Exception error) {
          // A 404 counts as missing; any other failure counts as unavailable and polling goes on.
          state = error instanceof NativeHttpError
              && ((NativeHttpError) error).code == 404 ? "missing" : "unavailable";
        }
        final String current = state;
        runOnUiThread(() -> {
          querying = false;
          if (!current() || submitting) return;
          // One not-found reply alone is not enough; the turn is given up only on the second.
          if ("missing".equals(current) && ++missingChecks >= 2) {
            clearPending(id, turn);
            awaiting = false;
            JSONObject request = unsent.get(id);
            if (request != null && turn.equals(request.optString("requestId"))) {
              // A chat draft is restored only into an empty input so newer typing is kept; other
              // actions get a retry button instead.
              if ("chat".equals(request.optString("action")) && input.length() == 0) {
                input.setText(request.optString("message"));
              } else if (!"chat".equals(request.optString("action"))) {
                chatButton(timeline, "Retry previous request", () -> {
                  try {
                    // The copy drops requestId; submit then compares it with the entry still held
                    // in unsent, as for any resend.
                    JSONObject retry = new JSONObject(request.toString());
                    retry.remove("requestId");
                    submit(retry);
                  } catch (Exception error) {
                    notice("Could not retry this request.");
                  }
                });
              }
            }
            notice("No saved turn was found. Check your draft before sending again.");
            refreshControls();
            return;
          }
          // Terminal states clear the record, drop the matching unsent payload and reload to show
          // what the server saved.
          if ("complete".equals(current) || "error".equals(current)
              || "interrupted".equals(current)) {
            clearPending(id, turn);
            awaiting = false;
            JSONObject request = unsent.get(id);
            if (request != null && turn.equals(request.optString("requestId"))) {
              unsent.remove(id);
            }
            notice("complete".equals(current) ? ""
                : "The question was saved. Its answer did not finish.");
            refreshControls();
            load();
          } else {
            if ("unavailable".equals(current)) {
              notice("Could not check status yet. You can check again.");
            }
            scheduleStatus();
          }
        });
      });
    }

  }

  /**
   * Runs the continuation at once if the mic permission is already granted; otherwise stores it
   * and asks, and onRequestPermissionsResult runs it or ends the call.
   */
  void allowCallMic(Runnable granted) {
    if (checkSelfPermission(Manifest.permission.RECORD_AUDIO)
        == PackageManager.PERMISSION_GRANTED) {
      granted.run();
      return;
    }
    callPermission = granted;
    requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO},
        REQUEST_VOICE_CALL);
  }

  /**
   * Reloads only if the open screen shows that conversation.
   */
  void refreshCallChat(String conversation) {
    if (openScreen != null && conversation.equals(openScreen.id)) openScreen.load();
  }

  /**
   * Sends a payload and parses the reply as JSON. Any non-2xx status, including a redirect, throws
   * NativeHttpError with the code. The body is capped at 262,144 bytes, checked before each write
   * so the buffer never passes the cap.
   */
  private static JSONObject api(JSONObject payload, String bearer) throws Exception {
    HttpsURLConnection connection = connect(payload, bearer);
    try {
      int status = connection.getResponseCode();
      if (status < 200 || status >= 300) throw new NativeHttpError(status);
      try (InputStream input = connection.getInputStream();
          ByteArrayOutputStream buffer = new ByteArrayOutputStream()) {
        byte[] chunk = new byte[1024];
        int read;
        while ((read = input.read(chunk)) != -1) {
          if (buffer.size() + read > 262_144) {
            throw new IllegalStateException("Pilot response too large");
          }
          buffer.write(chunk, 0, read);
        }
        String body = new String(buffer.toByteArray(), StandardCharsets.UTF_8);
        // List replies are a bare array, wrapped here so every caller gets a JSONObject.
        if (payload.optString("action").equals("list")) {
          return new JSONObject().put("items", new JSONArray(body));
        }
        return new JSONObject(body);
      }
    } finally {
      connection.disconnect();
    }
  }

  // Reads the event stream until the terminal event for this turn arrives.
  private static boolean readChat(JSONObject payload, String bearer, String turn)
      throws Exception {
    // Only status 200 with an event-stream content type counts as admitted; any other reply
    // throws, and submit falls back to polling.
    HttpsURLConnection connection = connect(payload, bearer);
    try {
      int statusCode = connection.getResponseCode();
      if (statusCode != 200) throw new NativeHttpError(statusCode);
      if (!String.valueOf(connection.getContentType()).startsWith("text/event-stream")) {
        throw new IllegalStateException("Chat not admitted");
      }
      boolean complete = false;
      String eventName = "";
      int size = 0;
      try (BufferedReader reader = new BufferedReader(new InputStreamReader(
          connection.getInputStream(), StandardCharsets.UTF_8))) {
        while (true) {
          String line = reader.readLine();
          if (line == null) throw new IllegalStateException("Chat connection ended early");
          // Counts characters of lines read, not bytes, and not line endings; past 120,000 the
          // stream is treated as ended early.
          size += line.length();
          if (size >= 120_000) throw new IllegalStateException("Chat connection ended early");
          // The last event line names the following data lines; data under any other event name is
          // skipped.
          if (line.startsWith("event: ")) eventName = line.substring(7);
          if (line.startsWith("data: ") && (eventName.equals("complete")
              || eventName.equals("replay") || eventName.equals("error"))) {
            JSONObject event = new JSONObject(line.substring(6));
            String requestId = event.optString("request_id");
            // The terminal event must name this turn's request id, or the read fails.
            if (!turn.equals(requestId)) {
              throw new IllegalStateException("Unexpected turn");
            }
            // True only for a complete event or a replay whose status is complete; an error event,
            // or a replay with any other status, ends the loop and returns false.
            if (eventName.equals("complete")
                || (eventName.equals("replay")
                    && "complete".equals(event.optString("status")))) {
              complete = true;
            }
            break;
          }
        }
      }
      return complete;
    } finally {
      connection.disconnect();
    }
  }

  /**
   * Accepts only status 200 with audio/mpeg content and at most 3,000,000 bytes, returned whole as
   * one array.
   */
  private static byte[] readAudio(JSONObject payload, String bearer) throws Exception {
    HttpsURLConnection connection = connect(payload, bearer);
    try {
      int status = connection.getResponseCode();
      if (status != 200) throw new NativeHttpError(status);
      if (!String.valueOf(connection.getContentType()).startsWith("audio/mpeg")) {
        throw new IllegalStateException("Invalid voice response");
      }
      try (InputStream input = connection.getInputStream();
          ByteArrayOutputStream audio = new ByteArrayOutputStream()) {
        byte[] chunk = new byte[8_192];
        int read;
        while ((read = input.read(chunk)) != -1) {
          if (audio.size() + read > 3_000_000) {
            throw new IllegalStateException("Voice response too large");
          }
          audio.write(chunk, 0, read);
        }
        return audio.toByteArray();
      }
    } finally {
      connection.disconnect();
    }
  }

  /**
   * Opens and sends one POST to the API endpoint. The connect timeout is 8 s; the read timeout is
   * 125 s for chat, speech and expand, 35 s for voiceAudio and 8 s for the rest. Redirects are not
   * followed, so a 3xx reaches the caller as an error status.
   */
  private static HttpsURLConnection connect(JSONObject payload, String bearer)
      throws Exception {
    HttpsURLConnection connection = (HttpsURLConnection) new URL(
        "https://private-pilot.example/api/native/v1").openConnection();
    connection.setInstanceFollowRedirects(false);
    connection.setConnectTimeout(8_000);
    connection.setReadTimeout(Arrays.asList("chat", "speech", "expand")
        .contains(payload.optString("action")) ? 125_000 : 8_000);
    if ("voiceAudio".equals(payload.optString("action"))) {
      connection.setReadTimeout(35_000);
    }
    connection.setRequestProperty("Accept",
        "application/json, text/event-stream, audio/mpeg");
    if (bearer != null) connection.setRequestProperty("Authorization", "Bearer " + bearer);
    try {
      byte[] body = payload.toString().getBytes(StandardCharsets.UTF_8);
      connection.setRequestMethod("POST");
      connection.setRequestProperty("Content-Type", "application/json");
      connection.setDoOutput(true);
      // Fixed-length mode sends a Content-Length header and streams the body without buffering it
      // again.
      connection.setFixedLengthStreamingMode(body.length);
      try (OutputStream output = connection.getOutputStream()) {
        output.write(body);
      }
      return connection;
    } catch (Exception error) {
      // Disconnects before rethrowing so a failed write does not leave the connection open.
      connection.disconnect();
      throw error;
    }
  }

  /**
   * Carries the HTTP status so callers can tell 404 and 429 from other failures.
   */
  static final class NativeHttpError extends Exception {
    final int code;
    NativeHttpError(int code) { this.code = code; }
  }

  /**
   * Posts to the UI thread, so it can be called from any thread; it also re-enables the sign-in
   * button.
   */
  private void showResult(String text) {
    runOnUiThread(() -> {
      if (isDestroyed() || isFinishing()) return;
      status.setText(text);
      login.setEnabled(configured);
    });
  }

  /**
   * Each continuation is cleared before it runs, so it is used once. Only one permission is
   * requested, so results[0] is its answer, and an empty result, as on a cancelled dialog, counts
   * as declined.
   */
  @Override public void onRequestPermissionsResult(int code, String[] permissions,
      int[] results) {
    super.onRequestPermissionsResult(code, permissions, results);
    if (code == REQUEST_VOICE_CALL) {
      Runnable granted = callPermission;
      callPermission = null;
      if (granted != null && results.length > 0
          && results[0] == PackageManager.PERMISSION_GRANTED) {
        granted.run();
      } else {
        voice.end("Mic permission was declined. You can still type.");
      }
      return;
    }
    if (code == REQUEST_DICTATION) {
      Runnable granted = permissionGranted;
      permissionGranted = null;
      if (granted != null && results.length > 0
          && results[0] == PackageManager.PERMISSION_GRANTED) {
        granted.run();
      } else if (openScreen != null) {
        openScreen.notice("Mic permission was declined. You can still type.");
      }
    }
  }

  /**
   * Resumes status checks for an open chat, since scheduleStatus posts nothing while in the
   * background.
   */
  @Override protected void onStart() {
    super.onStart();
    foreground = true;
    if (openScreen != null) openScreen.checkProgress();
  }

  /**
   * Ends any call and cancels dictation when leaving the foreground. finalizingSpeech is reset so
   * Send does not stay ignoring taps after dictation is cancelled.
   */
  @Override protected void onStop() {
    foreground = false;
    if (voice.active()) voice.end("Call ended when you left dalviNia.");
    if (dictation != null) dictation.cancel();
    if (openScreen != null) openScreen.finalizingSpeech = false;
    super.onStop();
  }

  /**
   * shutdownNow interrupts a running API call, while shutdown lets a running stream finish but
   * refuses new ones; their UI callbacks then see isDestroyed and return.
   */
  @Override public void onDestroy() {
    cancellation.cancel();
    voice.destroy();
    if (dictation != null) dictation.cancel();
    main.removeCallbacksAndMessages(null);
    network.shutdownNow();
    streams.shutdown();
    super.onDestroy();
  }
}
