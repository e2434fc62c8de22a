package app.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;

import app.R;

import com.google.android.material.textfield.TextInputLayout;

import d.fad7.Fad7;
import d.jrae.KeyStores;
import d.res.DickToast;
import d.res.Views;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Calendar;
import java.util.Date;

/**
 * Makes a new keystore from what the user enters: an RSA key pair with a self-signed certificate
 * under one alias. The keystore is saved with {@link KeyStoreImporterFragment#save}, as an
 * imported one is.
 */
public class KeyStoreCreatorFragment extends Fad7 implements BaseFragment
{
    private static final int MIN_PASSWORD_LENGTH = 8;
    private static final int KEY_SIZE = 2048;

    private Spinner spinnerKeystoreTypes;
    private EditText editPassword,
            editPasswordVerification,
            editAlias,
            editAliasPassword,
            editAliasPasswordVerification,
            editValidity,
            editName,
            editOrganizationalUnit,
            editOrganization,
            editCityOrLocality,
            editStateOrProvince,
            editCountryCode;
    private TextInputLayout containerPassword,
            containerPasswordVerification,
            containerAliasPassword,
            containerAliasPasswordVerification;
    private boolean creating = false;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        inflater.inflate(R.menu.fragment__keystore_creator, menu);
        menu.findItem(R.id.action__done).setEnabled(!creating);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View fragmentView = inflater.inflate(R.layout.fragment__keystore_creator, container, false);
        spinnerKeystoreTypes = Views.findById(fragmentView, R.id.spinner__keystore_types);
        containerPassword = Views.findById(fragmentView, R.id.container__password);
        editPassword = Views.findById(fragmentView, R.id.edit__password);
        containerPasswordVerification = Views.findById(fragmentView, R.id.container__password_verification);
        editPasswordVerification = Views.findById(fragmentView, R.id.edit__password_verification);
        editAlias = Views.findById(fragmentView, R.id.edit__alias);
        containerAliasPassword = Views.findById(fragmentView, R.id.container__alias_password);
        editAliasPassword = Views.findById(fragmentView, R.id.edit__alias_password);
        containerAliasPasswordVerification = Views.findById(fragmentView, R.id.container__alias_password_verification);
        editAliasPasswordVerification = Views.findById(fragmentView, R.id.edit__alias_password_verification);
        editValidity = Views.findById(fragmentView, R.id.edit__validity);
        editName = Views.findById(fragmentView, R.id.edit__name);
        editOrganizationalUnit = Views.findById(fragmentView, R.id.edit__organizational_unit);
        editOrganization = Views.findById(fragmentView, R.id.edit__organization);
        editCityOrLocality = Views.findById(fragmentView, R.id.edit__city_or_locality);
        editStateOrProvince = Views.findById(fragmentView, R.id.edit__state_or_province);
        editCountryCode = Views.findById(fragmentView, R.id.edit__country_code);
        // Only the types whose keystores can be written to a file.
        spinnerKeystoreTypes.setAdapter(Views.newSimpleSpinnerArrayAdapter(inflater.getContext(),
                new String[] { KeyStores.TYPE_PKCS12, KeyStores.TYPE_BKS }));
        return fragmentView;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == R.id.action__done) {
            create();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private static char[] chars(final EditText edit) {
        return edit.getText().toString().toCharArray();
    }

    private static String text(final EditText edit) {
        return edit.getText().toString().trim();
    }

    /**
     * Shows an error on each field that is not valid and answers whether all are.
     */
    private boolean validate() {
        boolean valid = true;
        final char[] password = chars(editPassword);
        final char[] aliasPassword = chars(editAliasPassword);
        containerPassword.setError(password.length < MIN_PASSWORD_LENGTH ? getString(R.string.text__min_8_chars) : null);
        containerPasswordVerification.setError(!TextUtils.equals(new String(password), editPasswordVerification.getText().toString()) ? getString(R.string.wrong) : null);
        containerAliasPassword.setError(aliasPassword.length < MIN_PASSWORD_LENGTH ? getString(R.string.text__min_8_chars) : null);
        containerAliasPasswordVerification.setError(!TextUtils.equals(new String(aliasPassword), editAliasPasswordVerification.getText().toString()) ? getString(R.string.wrong) : null);
        for (final TextInputLayout container: new TextInputLayout[] {
                containerPassword, containerPasswordVerification, containerAliasPassword, containerAliasPasswordVerification}) {
            valid &= container.getError() == null;
        }
        editAlias.setError(TextUtils.isEmpty(text(editAlias)) ? getString(R.string.text__invalid_input) : null);
        valid &= editAlias.getError() == null;
        int validity;
        try { validity = Integer.parseInt(text(editValidity)); }
        catch (final NumberFormatException e) { validity = 0; }
        editValidity.setError(validity <= 0 ? getString(R.string.text__invalid_input) : null);
        valid &= editValidity.getError() == null;
        final String countryCode = text(editCountryCode);
        editCountryCode.setError(!countryCode.isEmpty() && !countryCode.matches("[A-Za-z]{2}") ? getString(R.string.text__invalid_input) : null);
        valid &= editCountryCode.getError() == null;
        // A certificate needs a subject: at least the name.
        editName.setError(TextUtils.isEmpty(text(editName)) ? getString(R.string.text__invalid_input) : null);
        valid &= editName.getError() == null;
        return valid;
    }

    private X500Name subject() {
        // Encoded from the country down to the name, as keytool encodes "CN=.., OU=.., O=.., L=.., ST=.., C=..".
        final X500NameBuilder builder = new X500NameBuilder(BCStyle.INSTANCE);
        if (!text(editCountryCode).isEmpty()) builder.addRDN(BCStyle.C, text(editCountryCode).toUpperCase());
        if (!text(editStateOrProvince).isEmpty()) builder.addRDN(BCStyle.ST, text(editStateOrProvince));
        if (!text(editCityOrLocality).isEmpty()) builder.addRDN(BCStyle.L, text(editCityOrLocality));
        if (!text(editOrganization).isEmpty()) builder.addRDN(BCStyle.O, text(editOrganization));
        if (!text(editOrganizationalUnit).isEmpty()) builder.addRDN(BCStyle.OU, text(editOrganizationalUnit));
        builder.addRDN(BCStyle.CN, text(editName));
        return builder.build();
    }

    private void create() {
        if (creating || !validate()) return;
        final Context context = getContext().getApplicationContext();
        final String type = (String) spinnerKeystoreTypes.getSelectedItem();
        final char[] password = chars(editPassword);
        final String alias = text(editAlias);
        final char[] aliasPassword = chars(editAliasPassword);
        final int validity = Integer.parseInt(text(editValidity));
        final X500Name subject = subject();
        creating = true;
        getActivity().supportInvalidateOptionsMenu();
        new AsyncTask<Void, Void, Throwable>() {
            @Override
            protected Throwable doInBackground(final Void... no_arguments) {
                try {
                    final KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
                    generator.initialize(KEY_SIZE, new SecureRandom());
                    final KeyPair keyPair = generator.generateKeyPair();
                    final Calendar calendar = Calendar.getInstance();
                    final Date notBefore = calendar.getTime();
                    calendar.add(Calendar.YEAR, validity);
                    final Date notAfter = calendar.getTime();
                    final X509Certificate certificate = new JcaX509CertificateConverter().getCertificate(
                            new JcaX509v3CertificateBuilder(subject, new BigInteger(64, new SecureRandom()), notBefore, notAfter,
                                    subject, keyPair.getPublic())
                                    .build(new JcaContentSignerBuilder("SHA256withRSA").build(keyPair.getPrivate())));
                    final KeyStore keyStore = KeyStore.getInstance(type);
                    keyStore.load(null, password);
                    keyStore.setKeyEntry(alias, keyPair.getPrivate(), aliasPassword, new Certificate[] { certificate });
                    final ByteArrayOutputStream data = new ByteArrayOutputStream();
                    keyStore.store(data, password);
                    final String suffix = KeyStores.TYPE_BKS.equals(type) ? "bks" : "p12";
                    KeyStoreImporterFragment.save(context, alias + "." + suffix, suffix, data.toByteArray(), type,
                            password, alias, aliasPassword, certificate.getNotAfter().getTime());
                    return null;
                } catch (final Throwable t) {
                    Log.e("APKS#201/7.4.4", t.getMessage(), t);
                    return t;
                }
            }

            @Override
            protected void onPostExecute(final Throwable error) {
                creating = false;
                if (error == null) {
                    DickToast.toast_with(context, android.R.string.ok);
                    if (isAdded()) finishActivity(Activity.RESULT_OK);
                } else {
                    DickToast.toast_with(context, R.string.msg__unknown_error_try_again);
                    if (isAdded()) getActivity().supportInvalidateOptionsMenu();
                }
            }
        }.execute();
    }
}
