/*
 * Builds session-key decryptor factories whose ciphers come from a JCA provider. The builder holds
 * an OperatorHelper that setProvider replaces; build passes the current helper and the given
 * session key into a new inner factory, whose two createDataDecryptor methods forward all their
 * arguments to that helper. The provider must therefore be chosen before build, because a built
 * factory keeps the helper it was given.
 */
package org.bouncycastle.openpgp.operator.jcajce;

import java.security.Provider;

import org.bouncycastle.jcajce.util.DefaultJcaJceHelper;
import org.bouncycastle.jcajce.util.NamedJcaJceHelper;
import org.bouncycastle.jcajce.util.ProviderJcaJceHelper;
import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPSessionKey;
import org.bouncycastle.openpgp.operator.PGPDataDecryptor;
import org.bouncycastle.openpgp.operator.SessionKeyDataDecryptorFactory;

public class JceSessionKeyDataDecryptorFactoryBuilder
{
    /**
     * Starts on the default JCA lookup; each setProvider call swaps in a new helper, which only
     * affects factories built afterwards.
     */
    private OperatorHelper     helper           = new OperatorHelper(new DefaultJcaJceHelper());
    private JcaPGPKeyConverter keyConverter     = new JcaPGPKeyConverter();

    public JceSessionKeyDataDecryptorFactoryBuilder()
    {
    }

    public SessionKeyDataDecryptorFactory build(PGPSessionKey pgpKey)
    {
        return new JceSessionKeyDataDecryptorFactory(helper, pgpKey);
    }

    public JceSessionKeyDataDecryptorFactoryBuilder setProvider(String providerName)
    {
        this.helper = new OperatorHelper(new NamedJcaJceHelper(providerName));
        // Keeps the key converter on the same provider as the helper.
        this.keyConverter.setProvider(providerName);

        return this;
    }

    public JceSessionKeyDataDecryptorFactoryBuilder setProvider(Provider provider)
    {
        this.helper = new OperatorHelper(new ProviderJcaJceHelper(provider));
        this.keyConverter.setProvider(provider);

        return this;
    }

    /**
     * Holds the session key only to report it through getSessionKey; decryption never reads it and
     * uses just the key bytes passed to each call.
     */
    public static class JceSessionKeyDataDecryptorFactory implements SessionKeyDataDecryptorFactory
    {
        private final OperatorHelper  helper;
        private final PGPSessionKey pgpKey;

        public JceSessionKeyDataDecryptorFactory(OperatorHelper helper, PGPSessionKey pgpKey)
        {
            this.helper = helper;
            this.pgpKey = pgpKey;
        }

        @Override
        public PGPDataDecryptor createDataDecryptor(int encAlgorithm, byte[] secKeyData, int off, int len, byte[] iv)
            throws PGPException
        {
            return this.helper.createDataDecryptor(encAlgorithm, secKeyData, off, len, iv);
        }

        @Override
        public PGPSessionKey getSessionKey()
        {
            return pgpKey;
        }

        @Override
        public PGPDataDecryptor createDataDecryptor(boolean withIntegrityPacket, int encAlgorithm, byte[] key)
            throws PGPException
        {
            return this.helper.createDataDecryptor(withIntegrityPacket, encAlgorithm, key);
        }

    }
}
