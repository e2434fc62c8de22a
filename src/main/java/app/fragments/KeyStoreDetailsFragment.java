/*
 * Shows the details of one stored keystore, chosen by the row id kept in the fragment's arguments.
 * onCreate points the view model's cursor at that row's content URI, and each cursor result flows
 * through handleCursor and changeCursorSafely into changeCursor. changeCursor opens the keystore
 * file, loads it with the decrypted password, reads the alias's certificate and fills the text
 * views. The text views are bound in onCreateView, and textName doubles as the marker that they
 * are bound. Taps on the two detail containers toast a decrypted password, and taps on a
 * fingerprint share its text.
 */
package app.fragments;

import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProviders;

import app.R;
import app.providers.SignedFilesProvider;
import app.utils.Ssaf;

import app.arch.AcuVm;
import d.fad7.Fad7;
import d.jrae.JrAE;
import d.res.DickToast;
import d.res.Ru;
import d.res.Views;
import d.sp.SimpleContract;

import java.io.InputStream;
import java.math.BigInteger;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Date;

public class KeyStoreDetailsFragment extends Fad7 implements BaseFragment {
  private static final String CLASSNAME = "app.fragments.KeyStoreDetailsFragment";

  /**
   * Argument key for the keystore row id, prefixed with the class name; setKeyStoreId writes it
   * and both changeCursor and onCreate read it.
   */
  public static final String
    EXTRA_KEYSTORE_ID = KeyStoreDetailsFragment.class.getName() + ".KEYSTORE_ID";

  /**
   * Declares no members of its own; its class is the key passed to ViewModelProviders in onCreate,
   * and its inherited cursor is what onCreate configures and observes.
   */
  public static final class ModelOfKeyStoreDetails extends AcuVm {
    public ModelOfKeyStoreDetails(@NonNull Application application) {
      super(application);
    }
  }

  private ModelOfKeyStoreDetails modelOfKeyStoreDetails;

  private TextView textName;
  private TextView textSha1;
  private TextView textType;
  private TextView textPassword;
  private TextView textAlias;
  private TextView textAliasPassword;
  private TextView textAliasOwner;
  private TextView textAliasIssuer;
  private TextView textAliasSerialNumber;
  private TextView textAliasCreationDate;
  private TextView textAliasExpirationDate;
  private TextView textAliasMd5Fingerprint;
  private TextView textAliasSha1Fingerprint;
  private TextView textAliasSha256Fingerprint;

  /**
   * Static entry used by the observer lambda in onCreate; it goes through changeCursorSafely so a
   * rendering failure is logged instead of reaching the LiveData dispatch.
   */
  public static void handleCursor(KeyStoreDetailsFragment instance, Cursor cursor) {
    instance.changeCursorSafely(cursor);
  }

  private void changeCursor(Cursor cursor) {
    // -1 is the fallback when no id was set; in the empty case the id itself becomes the name,
    // e.g. 12345 shows as "#12,345" in an English locale because of the %,d grouping.
    final long keyStoreId = getArguments().getLong(EXTRA_KEYSTORE_ID, -1L);
    // No row (null cursor or empty result): only the id is shown and every other field is cleared,
    // so values from an earlier row don't remain.
    if (cursor == null || !cursor.moveToFirst()) {
      textName.setText(String.format("#%,d", keyStoreId));
      textType.setText(null);
      textPassword.setText(null);
      textAlias.setText(null);
      textAliasPassword.setText(null);
      textAliasOwner.setText(null);
      textAliasIssuer.setText(null);
      textAliasSerialNumber.setText(null);
      textAliasCreationDate.setText(null);
      textAliasExpirationDate.setText(null);
      textAliasMd5Fingerprint.setText(null);
      textAliasSha1Fingerprint.setText(null);
      textAliasSha256Fingerprint.setText(null);
      textSha1.setText(null);
      return;
    }
    // Both passwords are read still encrypted and shown that way; they are decrypted only to load
    // the keystore and when a container is tapped.
    final String sha1           = cursor.getString(cursor.getColumnIndex("sha1"));
    final String keyStoreType   = cursor.getString(cursor.getColumnIndex("type"));
    final String password       = cursor.getString(cursor.getColumnIndex("encrypted_password"));
    final Uri    uri            = Uri.parse(cursor.getString(cursor.getColumnIndex("uri")));
    final String alias          = cursor.getString(cursor.getColumnIndex("alias"));
    final String aliasPassword  = cursor.getString(cursor.getColumnIndex("encrypted_alias_password"));

    // Each certificate field starts as null, so a field not reached before a failure is shown as
    // empty text.
    String issuerOwner = null;
    String issuerIssuer = null;
    BigInteger certificateSerialNum = null;
    Date certificateCreationDate = null;
    Date certificateExpirationDate = null;
    String md5Digest = null;
    String sha1Digest = null;
    String sha256Digest = null;
    // Fields read before a failure are still shown
    try {
      // The stream is opened before the inner try, so the finally closes only a stream that was
      // opened; a failure to open goes straight to the outer catch.
      final InputStream inputStream = getContext().getContentResolver().openInputStream(uri);
      try {
        // The type string from the row selects the KeyStore implementation, and the decrypted
        // store password unlocks the file.
        final KeyStore keyStore = KeyStore.getInstance(keyStoreType);
        keyStore.load(
          inputStream,
          SignedFilesProvider.KeystoreFiles.decryptPassword(getContext(), password.toCharArray())
        );
        // The entry is cast to a private key entry; a missing alias makes getEntry return null, so
        // getCertificate throws and all certificate fields stay null.
        final KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) keyStore.getEntry(
          alias,
          new KeyStore.PasswordProtection(SignedFilesProvider.KeystoreFiles.decryptPassword(getContext(), aliasPassword.toCharArray()))
        );
        final X509Certificate certificate = (X509Certificate) privateKeyEntry.getCertificate();
        certificateCreationDate = certificate.getNotBefore();
        certificateExpirationDate = certificate.getNotAfter();
        issuerOwner = certificate.getSubjectX500Principal().getName();
        issuerIssuer = certificate.getIssuerX500Principal().getName();
        certificateSerialNum = certificate.getSerialNumber();
        // All three fingerprints are computed over the certificate's DER encoding from getEncoded,
        // not over the key alone.
        final byte[] certificateEncoded = certificate.getEncoded();
        md5Digest = JrAE.hexDigestAsFingerprint("MD5", certificateEncoded);
        sha1Digest = JrAE.hexDigestAsFingerprint("SHA-1", certificateEncoded);
        sha256Digest = JrAE.hexDigestAsFingerprint("SHA-256", certificateEncoded);
      }
      finally {
        inputStream.close();
      }
    } catch (Throwable ex) {
      // A wrong password, unknown type or other alias entry type ends here; the method then goes
      // on to fill the views with whatever was read.
      Log.e("APKS#201/7.4.4", ex.getMessage(), ex);
    }

    // The default keystore gets a fixed localized label; any other keystore shows the display name
    // resolved from its file URI.
    textName.setText(keyStoreId == SignedFilesProvider.KeystoreFiles.DEFAULT_ID ? getString(R.string.text__default) : Ssaf.getOpenableUriDisplayName(getContext(), uri));
    textSha1.setText(sha1);
    textType.setText(keyStoreType);
    textPassword.setText(password);
    textAlias.setText(alias);
    textAliasOwner.setText(issuerOwner);
    textAliasIssuer.setText(issuerIssuer);
    // Serial number in lowercase hex with no prefix; e.g. a serial of 255 shows as "ff".
    textAliasSerialNumber.setText(certificateSerialNum != null ? certificateSerialNum.toString(16) : null);
    // Date.toString gives a fixed format in the default time zone, not the user's locale date
    // format.
    textAliasCreationDate.setText(certificateCreationDate != null ? certificateCreationDate.toString() : null);
    textAliasExpirationDate.setText(certificateExpirationDate != null ? certificateExpirationDate.toString() : null);
    textAliasPassword.setText(aliasPassword);
    textAliasMd5Fingerprint.setText(md5Digest);
    textAliasSha1Fingerprint.setText(sha1Digest);
    textAliasSha256Fingerprint.setText(sha256Digest);
  }

  /**
   * Any exception from changeCursor is logged and dropped, so one bad row leaves the screen as it
   * was at the failure point.
   */
  private void changeCursorSafely(Cursor cursor) {
    try { changeCursor(cursor); }
    catch (Throwable ex) { Log.e("APKS#201/7.4.4", ex.getMessage(), ex); }
  }

  @Override
  public void onActivityCreated(@Nullable Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    modelOfKeyStoreDetails = ViewModelProviders.of(this).get(ModelOfKeyStoreDetails.class);
    // The observer is registered before setParams, and the item URI is built from the keystore id
    // in the arguments.
    modelOfKeyStoreDetails.cursor.observe(this, cs -> KeyStoreDetailsFragment.handleCursor(this, cs));
    modelOfKeyStoreDetails.cursor.setParams(
      SimpleContract.getContentItemUri(
        getContext(), SignedFilesProvider.class, SignedFilesProvider.KeystoreFiles.class, getArguments().getLong(EXTRA_KEYSTORE_ID, -1L)
      ),
      null,
      null,
      null,
      null
    );
  }

  @Nullable
  @Override
  public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    // Views are bound once per view lifecycle. While the fields are set, a later call returns no view.
    if (textName != null) {
      return null;
    }
    final View view = inflater.inflate(R.layout.fragment__keystore_details, container, false);
    textName = Views.findById(view, R.id.text__name);
    textSha1 = Views.findById(view, R.id.text__sha1);
    textType = Views.findById(view, R.id.text__type);
    textPassword = Views.findById(view, R.id.text__password);
    textAlias = Views.findById(view, R.id.text__alias);
    textAliasPassword = Views.findById(view, R.id.text__alias_password);
    textAliasOwner = Views.findById(view, R.id.text__alias_owner);
    textAliasIssuer = Views.findById(view, R.id.text__alias_issuer);
    textAliasSerialNumber = Views.findById(view, R.id.text__alias_serial_number);
    textAliasCreationDate = Views.findById(view, R.id.text__alias_creation_date);
    textAliasExpirationDate = Views.findById(view, R.id.text__alias_expiration_date);
    textAliasMd5Fingerprint = Views.findById(view, R.id.text__md5_fingerprint);
    textAliasSha1Fingerprint = Views.findById(view, R.id.text__sha1_fingerprint);
    textAliasSha256Fingerprint = Views.findById(view, R.id.text__sha256_fingerprint);
    return view;
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    // Only textName is cleared; because onCreateView checks textName, this lets the next
    // onCreateView inflate and rebind every view.
    textName = null;
  }

  /**
   * Shared by the two detail containers and the three fingerprint views; it chooses its action by
   * the tapped view's id.
   */
  private final View.OnClickListener commandViewsOnClickListener = view -> {
    final int id = view.getId(); {
      if (id == R.id.container__alias_details ||
          id == R.id.container__keystore_details) {
        // Shows the decrypted password of the tapped section
        final CharSequence password = view.getId() == R.id.container__alias_details
          ? textAliasPassword.getText()
          : textPassword.getText();
        // Empty text means no row or no stored password, so nothing is decrypted.
        if (!TextUtils.isEmpty(password)) {
          try {
            // The field holds the encrypted form; it is decrypted here and shown as a long toast,
            // and decryption errors are only logged.
            DickToast.toast_long(getContext(), new String(SignedFilesProvider.KeystoreFiles.decryptPassword(getContext(), password.toString().toCharArray())));
          }
          catch (Throwable ex) { Log.e("APKS#201/7.4.4", ex.getMessage(), ex); }
        }
      }
      else
      if (id == R.id.text__md5_fingerprint ||
          id == R.id.text__sha1_fingerprint ||
          id == R.id.text__sha256_fingerprint) {
        // Only the three fingerprint ids reach this branch, all TextViews, so the cast holds;
        // empty text (no certificate read) is not shared.
        final CharSequence text = ((TextView) view).getText();
        if (!TextUtils.isEmpty(text)) {
          try {
            // Shares the fingerprint as plain text; when no app can receive it, the
            // ActivityNotFoundException is logged.
            startActivity(
              new Intent(Intent.ACTION_SEND)
              .setType("text/plain")
              .putExtra(Intent.EXTRA_TEXT, text)
            );
          }
          catch (ActivityNotFoundException ex) {
            Log.e("APKS#201/7.4.4", ex.getMessage(), ex);
          }
        }
      }
    }
  };

  @Override
  public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // The check inside skips textSha1 and textAliasSerialNumber, so only the three fingerprint
    // views get the listener.
    for (TextView tv: new TextView[] {
      textAliasSerialNumber,
      textAliasMd5Fingerprint,
      textAliasSha1Fingerprint,
      textAliasSha256Fingerprint,
      textSha1,
    }) {
      if (tv != textSha1 && tv != textAliasSerialNumber) {
        tv.setOnClickListener(commandViewsOnClickListener);
      }
    }
    // Both containers share the listener; the handler tells them apart by id.
    for (int id: new int[] {
      R.id.container__alias_details,
      R.id.container__keystore_details,
    }) {
      view.findViewById(id).setOnClickListener(commandViewsOnClickListener);
    }
    final int tintColor = Ru.getAttrColor(getContext(), android.R.attr.colorControlNormal, Color.WHITE);
    for (int id: new int[] {
      R.id.text__md5_fingerprint_description,
      R.id.text__sha1_fingerprint_description,
      R.id.text__sha256_fingerprint_description,
    }) {
      // getCompoundDrawables returns four slots (left, top, right, bottom); empty slots are null
      // and skipped, and SRC_IN keeps each drawable's shape while replacing its color with
      // tintColor.
      for (Drawable drawable: ((TextView) view.findViewById(id)).getCompoundDrawables()) {
        if (drawable != null) {
          drawable.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
      }
    }
  }

  @SuppressWarnings("unchecked")
  public<T extends KeyStoreDetailsFragment> T setKeyStoreId(long keyStoreId) {
    getArguments().putLong(EXTRA_KEYSTORE_ID, keyStoreId);
    return (T) this;
  }
}
