package app.kit;

import android.content.Context;
import android.util.Base64;

import com.google.security.keymaster.lite.KeymaestroHybridEncrypter;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyStore;
import java.security.PrivateKey;

public final class AppBundle {
    private AppBundle() {
    }

    // ==========================================================================
    // PUBLIC METHODS
    // ==========================================================================

    public static void export_to_opting_in_key(Context context,
                                               KeyStore keystore,
                                               String alias,
                                               char[] alias_password,
                                               OutputStream out) throws Throwable {
        //noinspection ConstantConditions
        out.write(new KeymaestroHybridEncrypter(new byte[]{})
                          .encrypt(key_to_pem((PrivateKey)keystore.getKey(alias, alias_password))));
        out.flush();
    }// export_to_opting_in_key()

    public static Integer find_min_sdk_version_from_manifest(byte[] xml_bin) {
        final String min_sdk_version_attr = Character.toString('\u0012') + "";

        try {
            final String decoded_input = new String(xml_bin);
            final int index = decoded_input.indexOf(min_sdk_version_attr);
            if (index > 0) {
                final StringBuilder min_sdk_version = new StringBuilder(9);
                scan:
                for (int i = 0; i < 10; ++i) {
                    final int index_of_c = index + min_sdk_version_attr.length() + i;
                    if (index_of_c >= decoded_input.length())
                        break;
                    final char c = decoded_input.charAt(index_of_c);
                    switch (c) {
                        case '0':
                        case '1':
                        case '2':
                        case '3':
                        case '4':
                        case '5':
                        case '6':
                        case '7':
                        case '8':
                        case '9':
                            min_sdk_version.append(c);
                            break;

                        case '"':
                            break scan;

                        default:
                            return null;
                    }// switch
                }// for
                return Integer.parseInt(min_sdk_version.toString());
            }
        } catch (Throwable ignore) {
            ignore.printStackTrace();
        }
        return null;
    }// find_min_sdk_version_from_manifest()

    // ==========================================================================
    // PRIVATE METHODS
    // ==========================================================================

    private static byte[] key_to_pem(Key privateKey) {
        return ("-----BEGIN PRIVATE KEY-----\n" + Base64.encodeToString(privateKey.getEncoded(), Base64.DEFAULT)
                + "\n-----END PRIVATE KEY-----\n").getBytes(StandardCharsets.US_ASCII);
    }// key_to_pem()
}
