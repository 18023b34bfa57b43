package JalbeRen;

import BelraTo.CryptoServerException;

import NordeVio.CryptoServerCXI;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.PublicKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.DSAPublicKeySpec;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.locks.ReentrantLock;

/**
 * This implementation is used to access the keystore from JCE instead of using local
 * jks files. The keystore accesses keys located on the HSM, selected by the
 * provider's key group and specifier.
 *
 */

public class CryptoServerKeyStore extends KeyStoreSpi {
    private final CryptoServerProvider provider;
    private Map<String,Item> keyCache;   // maps aliases to cached items
    private CryptoServerCXI.KeyStore extKeyStore;

    CryptoServerKeyStore(Provider provider) {
        // store the given provider
        Log.log("T: enter...");
        this.provider = (CryptoServerProvider) provider;
        // keyCache is a plain HashMap. Every read and write goes through this instance's methods.
        keyCache = new HashMap<String,Item>();

        // Only with external keys is extKeyStore opened. If opening fails, the error is only
        // logged and extKeyStore stays null.
        if (this.provider.keysExternal) {
            try {
                this.extKeyStore = new CryptoServerCXI.KeyStore(this.provider.keyStorePath, 0x10);
            } catch (Exception e) {
                // IGNORE
                Log.log("E:" + e.getMessage());
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the key associated with the given alias. The password is not used.
     *
     * @param alias the alias name
     * @param password ignored
     *
     * @return the requested key, or null if the given alias does not exist.
     *
     * @exception NoSuchAlgorithmException if the key algorithm is not supported
     * @exception UnrecoverableKeyException if the key cannot be recovered
     */
    public Key engineGetKey(String alias, char[] password)
        throws UnrecoverableKeyException, NoSuchAlgorithmException
    {
        Log.log("T: enter...");
        Item item;
        try {
            // Any lookup failure is reported as UnrecoverableKeyException with the original
            // exception as cause. A missing alias gives null, not an exception.
            if ((item = findItem(alias, true)) == null) return null;
        } catch (Exception e) {
            Log.log("E: " + e.getMessage());
            final UnrecoverableKeyException ex = new UnrecoverableKeyException(e.toString());
            ex.initCause(e);
            throw ex;
        }

        String algo;
        // The algorithm code is checked before the key type. An unknown algorithm fails with
        // NoSuchAlgorithmException even if the type is known.
        switch (item.attr.getAlgo()) {
            case 1:
                algo = "DES";
                break;
            case 2:
                algo = "AES";
                break;
            case 3:
                algo = "RSA";
                break;
            case 4:
                algo = "EC";
                break;
            case 5:
                algo = "DSA";
                break;
            default:
                throw new NoSuchAlgorithmException();
        }

        // create the key object
        switch (item.attr.getType()) {
            case 1: // public key
                return new CryptoServerPublicKey(
                    provider, algo, item.key);
            // Types 2, 3 and 7 all give a private key. Any type not listed here ends in
            // UnrecoverableKeyException.
            case 2: // private key types
            case 3:
            case 7:
                return new CryptoServerPrivateKey(
                    provider, algo, item.key);
            case 8: // secret key
                return new CryptoServerSecretKey(
                    provider, algo, item.key);

        }
        throw new UnrecoverableKeyException("unknown key type " + item.attr.getType());
    }

    /**
     * Returns the creation date of the entry identified by the given alias.
     *
     * @param alias the alias name
     *
     * @return the creation date of this entry, or null if the given alias does
     * not exist
     */
    public Date engineGetCreationDate(String alias) {
        Log.log("T: enter...");
        Item item;
        try {
            if ((item = findItem(alias, true)) == null) return null;
        } catch (Exception e) {
            Log.log("E: " + e.getMessage());
            e.printStackTrace();
            return null;
        }
        return item.attr.getGenerationDate();
    }

    /**
     * Returns the (primary) certificate associated with the given alias.
     *
     * @param alias the alias name
     *
     * @return the certificate, or null if the given alias does not exist or
     * does not contain a certificate.
     */
    public Certificate engineGetCertificate(String alias) {
        Log.log("T: enter...");
        Item item;
        try {
            if ((item = findItem(alias, true)) == null) return null;
        } catch (Exception e) {
            Log.log("E: " + e.getMessage());
            e.printStackTrace();
            return null;
        }
        String key_algo;              // Key algorithm
        // Only RSA, EC and DSA entries can have a certificate. Symmetric entries give null.
        switch (item.attr.getAlgo()) {
            case 3:
                key_algo = "RSA";
                break;
            case 4:
                key_algo = "EC";
                break;
            case 5:
                key_algo = "DSA";
                break;
            default:
                return null;
        }

        Certificate cert;               // Certificate
        // Only types 1 to 3 carry a certificate. Secret-key entries give null even if a
        // certificate attribute exists.
        switch (item.attr.getType()) {
            case 1:
            case 2:
            case 3:
                // retrieve certificate from the keystore
                byte c[] = item.attr.getCertificate();
                if (c != null) {
                    try {
                        // build a certificate instance via a CertificateFactory
                        CertificateFactory cf = CertificateFactory.getInstance("X.509");
                        ByteArrayInputStream inStream = new ByteArrayInputStream(c);
                        cert = cf.generateCertificate(inStream);
                    } catch (Exception e) {
                        Log.log("E: " + e.getMessage());
                        e.printStackTrace();
                        return null;
                    }
                } else {
                    // Use dummy certificate if certificate not stored on HSM;
                    CryptoServerPublicKey pub = new CryptoServerPublicKey(provider, key_algo, item.key);
                    cert = new DumyCertificate(pub);
                }
                return cert;
            default:
                return null;
        }
    }

    /**
     * Returns the certificate chain associated with the given alias.
     *
     * @param alias the alias name
     *
     * @return a chain holding only the entry's certificate, or null if the
     * given alias does not exist or does not contain a certificate.
     */
    public Certificate[] engineGetCertificateChain(String alias) {
        Log.log("T: enter...");
        Item item;
        try {
            if ((item = findItem(alias, true)) == null) return null;
        } catch (Exception e) {
            Log.log("E: " + e.getMessage());
            e.printStackTrace();
            return null;
        }
        String key_algo;              // Key algorithm
        switch (item.attr.getAlgo()) {
            case 3:
                key_algo = "RSA";
                break;
            case 4:
                key_algo = "EC";
                break;
            case 5:
                key_algo = "DSA";
                break;
            default:
                return null;
        }

        switch (item.attr.getType()) {
            case 1:
            case 2:
            case 3:
                // retrieve certificate from the keystore
                byte c[] = item.attr.getCertificate();
                if (c != null) {
                    try {
                        CertificateFactory cf = CertificateFactory.getInstance("X.509");
                        ByteArrayInputStream inStream = new ByteArrayInputStream(c);

                        // The chain never holds more than one certificate, because
                        // engineSetKeyEntry stores only chain[0].
                        return new X509Certificate[]{
                                (X509Certificate) cf.generateCertificate(inStream)};
                    } catch (Exception e) {
                        Log.log("E: " + e.getMessage());
                        e.printStackTrace();
                        return null;
                    }
                } else {
                    // Use dummy certificate if certificate not stored on HSM;
                    CryptoServerPublicKey pub = new CryptoServerPublicKey(provider, key_algo, item.key);
                    DumyCertificate cert = new DumyCertificate(pub);
                    return new DumyCertificate[] {cert};
                }
            default:
                return null;
        }
    }

    /**
     * Assigns the given key to the given alias. The password is not used.
     *
     * <p>Only the first certificate of the given chain is stored.
     *
     * <p>If the given alias already exists, the keystore information
     * associated with it is overridden by the given key (and possibly
     * certificate).
     *
     * @param alias the alias name
     * @param key the key to be associated with the alias
     * @param password ignored
     * @param chain the certificate chain for the corresponding public key
     *
     * @exception KeyStoreException if the key or certificate type is invalid,
     * or this operation fails for some other reason
     */
    public void engineSetKeyEntry(String alias, Key key, char[] password,
                                  Certificate[] chain)
        throws KeyStoreException
    {
        Log.log("T: enter...");
        if (!(key instanceof CryptoServerKey)) {
            Log.log("E: invalid key type: " + key.toString());
            throw new KeyStoreException(
                "invalid key type: " + key.toString());
        }

        // A key that is only a handle is first exported with backupKey, because restoreKey takes
        // the key material itself. A key that is already material is restored as is.
        try {
            CryptoServerKey k = (CryptoServerKey) key;
            CryptoServerCXI.Key backupKey;
            if (k.key.isHandle()) backupKey = k.provider.cs.backupKey(k.key);
            else backupKey = k.key;
            CryptoServerCXI.KeyAttributes a = new CryptoServerCXI.KeyAttributes();
            // With an empty key group no group attribute is set, and with a negative key
            // specifier no specifier, so the entry is stored under what findItem looks up.
            if (provider.keyGroup.length() != 0) a.setGroup(provider.keyGroup);
            if (provider.keySpecifier >= 0) a.setSpecifier(provider.keySpecifier);
            a.setName(alias);
            // Only chain[0] is stored. X.509 certificates are stored encoded. A DumyCertificate
            // chain is accepted and stores no certificate. Any other type is rejected before
            // anything is written.
            if ((chain != null) && (chain.length > 0)) {
                if ((chain instanceof X509Certificate[]) ||
                    ("X.509".equals(chain[0].getType()))) {
                    X509Certificate x509 = (X509Certificate)chain[0];
                    a.setCertificate(x509.getEncoded());
                } else if (!(chain instanceof DumyCertificate[])) {
                    throw new KeyStoreException(
                            "Invalid certificate type: " + chain.toString());
                }
            }
            restoreKey(backupKey, a);
            // The alias is evicted only after restoreKey succeeds, so the next lookup reads the
            // new entry from the HSM. If restoreKey throws, the old cached entry stays.
            keyCache.remove(alias);
        } catch (Exception e) {
            Log.log("E: " + e.getMessage());
            // KeyStoreExceptions raised above pass through unchanged. Any other exception is
            // wrapped with its cause attached.
            if (e instanceof KeyStoreException)
                throw (KeyStoreException)e;
            final KeyStoreException ex = new KeyStoreException(e.toString());
            ex.initCause(e);
            throw ex;
        }
    }

    /**
     * Assigning an already protected key is not supported; this always fails.
     *
     * @param alias the alias name
     * @param key the key (in protected format)
     * @param chain the certificate chain
     *
     * @exception KeyStoreException always.
     */
    public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain)
        throws KeyStoreException
    {
        // Not supported.
        Log.log("T: enter...");
        Log.log("E: Bad key");
        throw new KeyStoreException("Bad key");
    }

    /**
     * Assigns the given certificate to the given alias.
     *
     * <p> If the given alias already exists in this keystore, the entry
     * associated with it is overridden by the given certificate.
     *
     * @param alias the alias name
     * @param cert the certificate
     *
     * @exception KeyStoreException if the public key or certificate type is
     * invalid, or this operation fails for some other reason.
     */
    public void engineSetCertificateEntry(String alias, Certificate cert)
            throws KeyStoreException {
        Log.log("T: enter...");
        PublicKey k = cert.getPublicKey();
        if (k == null) {
            Log.log("E: Can't extract public key from certificate");
            throw new KeyStoreException(
        "Can't extract public key from certificate");
        }
        // Standard RSA, DSA and EC public keys are rebuilt through CryptoServerKeyFactory so they
        // become a CryptoServerKey. A CryptoServerPublicKey is used directly. Any other key type
        // is rejected.
        try {
            CryptoServerKey key;
            if (k instanceof RSAPublicKey) {
                RSAPublicKey rsaKey = (RSAPublicKey)k;
                RSAPublicKeySpec spec =
                        new RSAPublicKeySpec(rsaKey.getModulus(),
                                   rsaKey.getPublicExponent());
                key = (CryptoServerKey)
                        (new CryptoServerKeyFactory(provider, "RSA", CryptoServerProvider.ALGO_RSA))
                        .engineGeneratePublic(spec);
            } else if (k instanceof DSAPublicKey) {
                DSAPublicKey dsaKey = (DSAPublicKey)k;
                DSAParams params = dsaKey.getParams();
                DSAPublicKeySpec spec =
                        new DSAPublicKeySpec(dsaKey.getY(),
                                   params.getP(),
                                   params.getQ(),
                                   params.getG());
                key = (CryptoServerKey)
                        (new CryptoServerKeyFactory(provider, "DSA", CryptoServerProvider.ALGO_DSA))
                        .engineGeneratePublic(spec);
            } else if (k instanceof ECPublicKey) {
                ECPublicKey ecKey = (ECPublicKey)k;
                ECPublicKeySpec spec =
                        new ECPublicKeySpec(ecKey.getW(), ecKey.getParams());
                key = (CryptoServerKey)
                        (new CryptoServerKeyFactory(provider, "EC", CryptoServerProvider.ALGO_EC))
                        .engineGeneratePublic(spec);
            }
            else if (k instanceof CryptoServerPublicKey) {
                key = (CryptoServerKey) k;
            } else {
                throw new KeyStoreException(
                    "Invalid public key type: " + k.toString());
            }

            CryptoServerCXI.Key backupKey;
            if (key.key.isHandle()) {
                backupKey = key.provider.cs.backupKey(key.key);
            } else {
                backupKey = key.key;
            }
            CryptoServerCXI.KeyAttributes a = new CryptoServerCXI.KeyAttributes();
            if (provider.keyGroup.length() != 0) a.setGroup(provider.keyGroup);
            if (provider.keySpecifier >= 0) a.setSpecifier(provider.keySpecifier);
            a.setName(alias);
            // An X.509 certificate is stored encoded beside the key. A DumyCertificate adds no
            // certificate attribute.
            if ((cert instanceof X509Certificate) ||
                ("X.509".equals(cert.getType()))) {
                a.setCertificate(cert.getEncoded());
            } else if (!(cert instanceof DumyCertificate)) {
                    throw new KeyStoreException(
                            "Invalid certificate type: " + cert.toString());
            }
            // As in engineSetKeyEntry, the cache entry is dropped only after the write succeeds.
            restoreKey(backupKey, a);
            keyCache.remove(alias);
        } catch (Exception e) {
            Log.log("E: " + e.getMessage());
            if (e instanceof KeyStoreException)
                throw (KeyStoreException)e;
            final KeyStoreException ex = new KeyStoreException(e.toString());
            ex.initCause(e);
            throw ex;
        }
    }

    /**
     * Deletes the entry identified by the given alias from this keystore.
     *
     * @param alias the alias name
     *
     * @exception KeyStoreException if the entry cannot be removed.
     */
    public void engineDeleteEntry(String alias) throws KeyStoreException {
        Log.log("T: enter...");
        try {
            Item item;
            // Looked up without attributes, so the result is never cached. A missing alias is an
            // error here, not a silent no-op.
            if ((item = findItem(alias, false)) == null)
                throw new KeyStoreException("Item not found: " + alias);
            // The alias is evicted before the delete, so it is gone from the cache even if
            // deleteKey fails.
            keyCache.remove(alias);
            deleteKey(item.key);
        } catch (Exception e) {
            Log.log("E: " + e.getMessage());
            // Every failure, including the not-found KeyStoreException above, is rethrown as a new
            // KeyStoreException with the original as cause.
            final KeyStoreException ex = new KeyStoreException(e.toString());
            ex.initCause(e);
            throw ex;
        }
    }

    /**
     * An object being able to iterate over entry-aliases stored on the
     * HSM (uses KeyGroup, KeySpec)
     *
     */
    public static class Aliases implements Enumeration<String> {
        private CryptoServerCXI.KeyAttributes[] attr;
        int idx;

        public Aliases(CryptoServerCXI.KeyAttributes[] attr) {
            Log.log("T: enter...");
            this.attr = attr;
            this.idx = 0;
        }

        public boolean hasMoreElements() {
            Log.log("T: enter...");
            // A null attribute array is an empty enumeration. Unnamed entries are passed over, so
            // nextElement has a name to give whenever this is true.
            while ((attr != null) && (idx < attr.length) && (attr[idx].getName() == null)) idx++;
            return (attr != null) && (idx < attr.length);
        }

        /**
         * Skips entries whose name is null or whose getName throws. idx is advanced before
         * getName, so a failing entry is passed over, not retried. hasMoreElements passes over
         * unnamed entries, so it is false when only those remain.
         */
        public String nextElement() throws NoSuchElementException {
            Log.log("T: enter...");
            while (hasMoreElements()) {
                try {
                    String c = attr[idx++].getName();
                    if (c == null) continue;
                    return c;
                } catch (Exception e) {
                    // IGNORE
                }
            }
            throw new NoSuchElementException();
        }
    }

    /**
     * Lists the aliases of this keystore.
     *
     * @return enumeration of the aliases in this keystore
     */
    public Aliases engineAliases() {
        Log.log("T: enter...");
        try {
            // Any listing failure is logged and gives null instead of an empty enumeration.
            CryptoServerCXI.KeyAttributes[] attr = listKeys(provider.keyGroup, null, provider.keySpecifier);
            return new Aliases(attr);
        } catch (Exception e) {
            Log.log("E: " + e.getMessage());
            e.printStackTrace();
            return null;
        }
    }


    /**
     * Checks if the given alias exists in this keystore.
     *
     * @param alias the alias name
     *
     * @return true if the alias exists, false otherwise
     */
    public boolean engineContainsAlias(String alias) {
        Log.log("T: enter...");
        try {
            // The alias is evicted first so existence is checked against the HSM rather than a
            // stale cache entry.
            keyCache.remove(alias);
            return (findItem(alias, false) != null);
        } catch (Exception e) {
            Log.log("E: " + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Retrieves the number of aliases of this keystore.
     *
     * @return the number of the aliases in this keystore
     */
    public int engineSize() {
        Log.log("T: enter...");
        try {
            int s = 0;
            CryptoServerCXI.KeyAttributes[] attr = listKeys(provider.keyGroup, null, provider.keySpecifier);
            // Counts only named entries, matching what Aliases would yield. Any failure gives 0.
            for (int i=0; i<attr.length; i++) {
                if (attr[i].getName() != null) ++s;
            }
            return s;
        } catch (Exception e) {
            Log.log("E: " + e.getMessage());
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Returns true if the entry identified by the given alias exists and
     * is not a public key.
     *
     * @param alias the alias for the keystore entry to be checked
     *
     * @return true if the entry identified by the given alias is a
     * <i>key entry</i>, false otherwise.
     */
    public boolean engineIsKeyEntry(String alias) {
        Log.log("T: enter...");
        try {
            Item item;
            // Every type other than 1 counts as a key entry, secret keys included.
            return ((item = findItem(alias, true)) != null) &&
                   (item.attr.getType() != 1);
        } catch (Exception e) {
            Log.log("E: " + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Returns true if the entry identified by the given alias exists and
     * is a public key.
     *
     * @param alias the alias for the keystore entry to be checked
     *
     * @return true if the entry identified by the given alias is a
     * <i>trusted certificate entry</i>, false otherwise.
     */
    public boolean engineIsCertificateEntry(String alias) {
        Log.log("T: enter...");
        try {
            Item item;
            return ((item = findItem(alias, true)) != null) &&
                    (item.attr.getType() == 1);
        } catch (Exception e) {
            Log.log("E: " + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Looking up an alias by certificate is not supported.
     *
     * @param cert the certificate to match with.
     *
     * @return always null.
     */
    public String engineGetCertificateAlias(Certificate cert) {
        Log.log("T: enter...");
        // NOT SUPPORTED
        return null;
    }

    /**
     * Changes the password of the default user to the given password.
     * The stream is not used.
     *
     * @param stream ignored
     * @param password the new password
     */
    public void engineStore(OutputStream stream, char[] password) {
        Log.log("T: enter...");
        try {
            // Any failure is logged and swallowed, so a failed password change is not reported to
            // the caller.
            provider.changePassword(provider.defaultUser, new String(password));
        } catch (Exception e) {
            Log.log("E: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Loads the keystore. If a password is given, logs in as defaultUser
     * with it. The stream is not used.
     *
     *
     * @param stream ignored
     * @param password the login password of the default user, or null
     *
     * @exception IOException if the login fails.
     */
    public void engineLoad(
        InputStream stream, char[] password) throws IOException {
        Log.log("T: enter...");
        try {
            // With a null password no login happens, and the existing session is kept.
            if (password != null)
                provider.loginPassword(provider.defaultUser, new String(password));
        } catch (CryptoServerException e) {
            Log.log("E: " + e.getMessage());
            final IOException ex = new IOException(e.toString());
            ex.initCause(e);
            throw ex;
        }
        // Reached only when login succeeded or was skipped. The cache is cleared so entries read
        // under the previous session are looked up again.
        keyCache.clear();
    }

    /*
     * implementation helpers
     */


    /**
     * An Item knows the key as well as the corresponding attributes
     */
    private static class Item {
        protected CryptoServerCXI.Key key;
        protected CryptoServerCXI.KeyAttributes attr;

        Item() {
            Log.log("T: enter...");
        }
    }


    /**
     * Looks up an alias, serving it from keyCache when present and attributes are requested: a
     * cached Item holds the key's backup, not the handle a lookup without attributes gives. Items
     * are cached only when attributes were requested and keys are not external, so a cached Item
     * always has attr set.
     * An Item returned with attributes == false has attr null, so callers that read attr must pass
     * true. Returns null when no key matches the provider's group, specifier and alias.
     */
    private Item findItem(String alias, boolean attributes) throws IOException, CryptoServerException, NoSuchAlgorithmException{
        Log.log("T: enter...");
        Item i;
        // A cache hit skips the HSM entirely, so a change made outside this instance is not seen
        // until the alias is evicted or engineLoad clears the cache.
        if (attributes && (i = keyCache.get(alias)) != null) return i;

        CryptoServerCXI.KeyAttributes a = new CryptoServerCXI.KeyAttributes();
        a.setGroup(provider.keyGroup);
        a.setSpecifier(provider.keySpecifier);
        a.setName(alias);
        i = new Item();
        i.key = findKey(a, attributes);
        if (i.key == null) return null;

        if (attributes) {
            i.attr = provider.cs.getKeyAttributes(i.key, true);
            if (!provider.keysExternal) {
                keyCache.put(alias, i);
            }
        }

        return i;
    }

    /**
     * Builds the lookup index for the external key store as an MD5 digest of the name, the name
     * again and the specifier as text. Null or empty parts add nothing. restoreKey, deleteKey and
     * findKey must all derive the index this same way, or stored entries can no longer be found or
     * deleted.
     */
    private byte[] generateExtDBIndex(CryptoServerCXI.KeyAttributes attr) throws CryptoServerException, NoSuchAlgorithmException {
        Log.log("T: enter...");

        MessageDigest md = MessageDigest.getInstance("MD5");
        String s;

        s = attr.getName();
        String s2 = attr.getName();
        String s3 = String.valueOf(attr.getSpecifier());

        if (s != null && s.length() > 0) md.update(s.getBytes());
        if (s2 != null && s2.length() > 0) md.update(s2.getBytes());
        if (s3 != null && s3.length() > 0) md.update(s3.getBytes());

        return md.digest();
    }

    /**
     * Writes the key back into the HSM with the given attributes. With external keys the result is
     * also inserted into extKeyStore under the digest index built from those same attributes.
     */
    private CryptoServerCXI.Key restoreKey(CryptoServerCXI.Key key, CryptoServerCXI.KeyAttributes attributes) throws IOException, CryptoServerException, NoSuchAlgorithmException {
        Log.log("T: enter...");
        CryptoServerCXI.Key newKey;
        if(provider.keysExternal) {
            newKey = provider.cs.restoreKey(3, key, attributes);
            extKeyStore.insertKey(1, generateExtDBIndex(attributes), newKey);
        } else {
            newKey = provider.cs.restoreKey(1, key, attributes);
        }

        return newKey;
    }

    /**
     * The external entry is located by recomputing the digest index from the key's own attributes,
     * so these must still carry the name and specifier it was stored under.
     */
    private void deleteKey(CryptoServerCXI.Key key) throws IOException, CryptoServerException, NoSuchAlgorithmException {
        Log.log("T: enter...");
        if(provider.keysExternal) {
            extKeyStore.deleteKey(generateExtDBIndex(key.getAttributes()));
        } else {
            provider.cs.deleteKey(key);
        }
    }

    /**
     * Returns the attributes of every key matching group, name and specifier. A null name matches
     * any name, which is how engineAliases and engineSize list the whole group.
     */
    private CryptoServerCXI.KeyAttributes[] listKeys(String group, String name, Integer specifier) throws IOException, CryptoServerException {
        Log.log("T: enter...");
        CryptoServerCXI.KeyAttributes attr = new CryptoServerCXI.KeyAttributes();
        attr.setGroup(group);
        attr.setName(name);
        attr.setSpecifier(specifier);

        if(provider.keysExternal) {
            int i = 0;
            int mode = 1;   // find first
            byte index[] = new byte[extKeyStore.getIndexLength()];
            CryptoServerCXI.KeyAttributes a[];
            ReentrantLock lock = new ReentrantLock();

            lock.lock();
            try {
                // first pass counts the matching keys, second pass collects their attributes
                while (extKeyStore.findKey(index, mode, attr)) {
                    mode = 2;   // find next
                    i++;
                }
                a = new CryptoServerCXI.KeyAttributes[i];

                i = 0;
                mode = 1;
                // index is the walk cursor, so it is replaced with a fresh buffer before the
                // second pass restarts from the first match.
                index = new byte[extKeyStore.getIndexLength()];
                while (extKeyStore.findKey(index, mode, attr)) {
                    mode = 2;
                    a[i++] = extKeyStore.getKey(index).getAttributes();
                }
            } finally {
                lock.unlock();
            }
            return a;
        } else {
            return provider.cs.listKeys(attr);
        }
    }

    /**
     * With keys on the HSM and backup set, the found handle is turned into its backup form.
     * Entries from extKeyStore are returned as stored.
     */
    private CryptoServerCXI.Key findKey(CryptoServerCXI.KeyAttributes attr, boolean backup) throws IOException, CryptoServerException, NoSuchAlgorithmException {
        Log.log("T: enter...");
        CryptoServerCXI.Key key;
        if (provider.keysExternal) {
            key = extKeyStore.getKey(generateExtDBIndex(attr));
        } else {
            key = provider.cs.findKey(attr);
            if(key != null && backup) {
                key = provider.cs.backupKey(key);
            }
        }
        return key;
    }
}
