/*
 * Implements a KeyStoreSpi whose entries live in two content providers: one URI holds private keys
 * with their certificate chains, the other holds trusted certificates, and rows in both are
 * matched on an "alias" column. getKeyStore wraps this object in a PairingKeyStore and loads it
 * once, so ordinary KeyStore calls reach the engine methods, which query through the
 * ContentResolver given to setContentResolver. That resolver must be set before any lookup, insert
 * or alias check, or checkInitialized throws IllegalStateException. createDefaultCertificate
 * generates an RSA key pair and a self-signed X.509 v1 certificate and stores them under the
 * default alias when that alias is absent. getKeyManagers then exposes the stored keys to TLS
 * through a default KeyManagerFactory.
 */
package com.talralin.remote.dish;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;

import com.talralin.remote.Logger;
import com.talralin.remote.RemoteKeyManager;
import com.talralin.remote.dish.RemotePrivateKeyProviderV1.PrivateKeyColumns;
import com.talralin.remote.dish.RemoteTrustedCertificateProviderV1.TrustedCertificateColumns;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Security;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManager;
import javax.security.auth.x500.X500Principal;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.x509.X509V1CertificateGenerator;

public class RemoteKeyManagerV1 extends KeyStoreSpi implements RemoteKeyManager {

  public static final String PROVIDER_NAME = "polo";
  /**
   * Alias that createDefaultCertificate checks for and, when missing, fills with a newly generated
   * key and certificate.
   */
  public static final String DEFAULT_CERTIFICATE_NAME = "webevents-local";
  
  /**
   * Device fields are read once at class load and joined into the certificate subject by
   * buildCertificateName.
   */
  private static final String PRODUCT = Build.PRODUCT;
  private static final String DEVICE = Build.DEVICE;
  private static final String MODEL = Build.MODEL;

  private static final String LOG_TAG = "PairingKeyStoreSpi";
  private static final boolean LOCAL_LOGD = false;

  /**
   * Created lazily by getKeyStore and then reused, so every caller shares one KeyStore backed by
   * this SPI.
   */
  private KeyStore keyStore;
  private Context context;
  /**
   * Null until setContentResolver is called; lookups, inserts and alias checks reach
   * checkInitialized and fail while it stays null.
   */
  private ContentResolver mResolver = null;

  /**
   * Key rows are read by index: column 1 alias, 2 PKCS#8 key blob, 3 size-prefixed certificate
   * chain blob, 4 date in milliseconds.
   */
  private Uri privateKeyProvider;
  
  /**
   * Certificate rows are read by index: column 1 alias, 2 encoded certificate blob, 3 date in
   * milliseconds.
   */
  private Uri certificateProvider;   
  
  /**
   * Only the provider URIs are stored here; setContentResolver must still be called before the
   * store can be used.
   */
  public RemoteKeyManagerV1(Uri privateKeyProvider, Uri certificateProvider) {
      this.privateKeyProvider = privateKeyProvider;
      this.certificateProvider = certificateProvider;
  }

  /**
   * Generates an X.509 v1 certificate using Bouncy Castle and stores it in the
   * key store under the given alias.
   */
  public void loadKeyStoreWithDefaultCertificate(String signatureName) throws NoSuchAlgorithmException, 
  		InvalidKeyException, NoSuchProviderException, SecurityException, SignatureException, 
  		KeyStoreException, CertificateException, IOException, InvalidKeySpecException {		 
      	// The entry goes through KeyStore.setKeyEntry into engineSetKeyEntry, so an alias already
      	// present in either provider raises KeyStoreException.
      	generateX509V1Certificate(getKeyStore(), signatureName); 
  }  

  @Override
  public KeyStore getKeyStore() throws NoSuchAlgorithmException, CertificateException, IOException {
	  // KeyStore methods throw "not initialized" until load is called; load(null, null) reaches
	  // engineLoad, which does nothing, and only marks the store usable.
	  if(keyStore == null){
		  keyStore = getKeyStore(this);
		  keyStore.load(null, null);
	  }
	  return keyStore;
  }    

  /**
   * Produces one CN value with the fields separated by slashes; for example PRODUCT "p", DEVICE
   * "d" and MODEL "m" give "CN=Acme/p/d/m".
   */
  private String buildCertificateName() {
	  StringBuilder builder = new StringBuilder();
	  builder.append("CN=");
	  builder.append("Acme");
	  builder.append("/");
	  builder.append(PRODUCT);
	  builder.append("/");
	  builder.append(DEVICE);
	  builder.append("/");
	  builder.append(MODEL);
	  return builder.toString();
  }   
  
  
  public void generateX509V1Certificate(KeyStore keyStore, String signatureName) 
		  throws InvalidKeyException, NoSuchProviderException, SecurityException, 
		  SignatureException, KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
      
      // The generator is never initialized, so the key size is the default of whichever RSA
      // provider is picked.
      KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance( "RSA" );
      KeyPair keyPair = keyPairGenerator.generateKeyPair();       
                                
      String distinguishedName = buildCertificateName();

      // Registers Bouncy Castle so the "BC" provider name used for signing below resolves; if it
      // is already installed, addProvider leaves the list unchanged.
      Security.addProvider(new BouncyCastleProvider());

      // Valid from 1/1/2009
      Calendar startTime = Calendar.getInstance();
      // Calendar months are zero-based, so 1 - 1 selects the first month; only year, month and day
      // are set, so the time of day stays that of the current clock.
      startTime.set(2009, 1 - 1, 1);
      Date startDate = new Date(startTime.getTimeInMillis());
      // Valid to 1/1/2029
      startTime.set(2029, 1 - 1, 1);
      Date expiryDate = new Date(startTime.getTimeInMillis());

      // The serial number is taken from the current time in milliseconds
      BigInteger serialNumber = BigInteger.valueOf(Math.abs(System.currentTimeMillis()));

      // Create a generator for V1 certificates
      X509V1CertificateGenerator certificateGenerator = new X509V1CertificateGenerator();

      // The same principal is used as issuer and subject, which makes the certificate self-signed
      // by the key it carries.
      X500Principal certificateGeneratorIssuer = new X500Principal(distinguishedName);
      certificateGenerator.setSerialNumber(serialNumber);
      certificateGenerator.setIssuerDN(certificateGeneratorIssuer);
      certificateGenerator.setNotBefore(startDate);
      certificateGenerator.setNotAfter(expiryDate);
      certificateGenerator.setSubjectDN(certificateGeneratorIssuer);
      certificateGenerator.setPublicKey(keyPair.getPublic());
      certificateGenerator.setSignatureAlgorithm("SHA256WithRSAEncryption");

      // The certificate is signed with the private half of the new key pair, so the chain of one
      // is complete on its own.
      Certificate certificateOld = certificateGenerator.generateX509Certificate(keyPair.getPrivate(), "BC");      
      Certificate[] chain = new Certificate[1];
      chain[0] = certificateOld;
      // A null password is passed, and engineSetKeyEntry ignores it anyway; calling this twice
      // with one alias throws KeyStoreException from the duplicate check.
      keyStore.setKeyEntry(signatureName, keyPair.getPrivate(), null, chain);           
  }

  /**
   * Both providers are queried, so an alias can exist as either a key or a trusted certificate,
   * never both through these setters.
   */
  private void checkAliasDoesNotExist(String alias) throws KeyStoreException {
    if (getTrustedCertificateEntry(alias) != null) {
      throw new KeyStoreException("Trusted certificate with alias " + alias + " already exists.");
    }
    if (getPrivateKeyEntry(alias) != null) {
      throw new KeyStoreException("Private key with alias " + alias + " already exists.");
    }
  }

  private void checkInitialized() {
    if (mResolver == null) {
      throw new IllegalStateException("Need to call setContentResolver");
    }
  }

  /**
   * generateCertificate parses a single X.509 certificate from the bytes and throws
   * CertificateException if they are not one.
   */
  private Certificate decodeCertificate(byte[] encodedCert) throws CertificateException {
    ByteArrayInputStream certInputStream = new ByteArrayInputStream(encodedCert);
    CertificateFactory cf = CertificateFactory.getInstance("X.509");
    Certificate c = cf.generateCertificate(certInputStream);
    return c;
  }

  /**
   * Each certificate in the encoded chain is preceded by a 32-bit big endian
   * integer giving its size in bytes. Only the first certificate is decoded.
   */
  private Certificate[] decodeCertificateChain(byte[] encodedCerts) throws CertificateException {
    ArrayList<Certificate> certificateList = new ArrayList<Certificate>();
    ByteArrayInputStream chainStream = new ByteArrayInputStream(encodedCerts);
    while (true) {
      // At least the four-byte length prefix must remain; an empty blob is rejected here.
      if (chainStream.available() < 4) {
        throw new CertificateException("not enough data");
      }
      byte[] certSizeBytes = new byte[4];
      chainStream.read(certSizeBytes, 0, 4);

      // The prefix is read as an unsigned big-endian number; bytes 00 00 01 2C give 300, so the
      // next 300 bytes are one certificate.
      int certSizeInt = (int) intBigEndianBytesToLong(certSizeBytes);
      // Rejects a truncated blob whose stated length exceeds the bytes left.
      if (certSizeInt > chainStream.available()) {
        throw new CertificateException("size greater than available data");
      }
      byte[] certBytes = new byte[certSizeInt];
      chainStream.read(certBytes, 0, certSizeInt);
      Certificate cert = decodeCertificate(certBytes);
      certificateList.add(cert);
      break;
    }
    Certificate[] certificates = new Certificate[certificateList.size()];
    return certificateList.toArray(certificates);
  }

  /**
   * Only RSA keys in PKCS#8 form can be decoded; keys of another algorithm fail with
   * InvalidKeySpecException.
   */
  private PrivateKey decodePrivateKey(byte[] encodedKey) throws InvalidKeySpecException, NoSuchAlgorithmException {
    PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(encodedKey);
    KeyFactory factory = KeyFactory.getInstance("RSA");
    PrivateKey pk = factory.generatePrivate(keySpec);
    return pk;
  }

  private byte[] encodeCertificate(Certificate cert) throws CertificateEncodingException {
    byte[] encodedCert = cert.getEncoded();
    return encodedCert;
  }

  /**
   * Writes each certificate as a four-byte big-endian length followed by its encoded bytes;
   * certificates of 300 and 500 bytes yield 4 + 300 + 4 + 500 = 808 bytes. The 2 KB capacity is
   * only a starting size. An empty chain gives an empty array.
   */
  private byte[] encodeCertificateChain(Certificate[] encodedChain) throws CertificateException {
    ByteArrayOutputStream out = new ByteArrayOutputStream(2 * 1024);
    for (int i = 0; i < encodedChain.length; i++) {
      Certificate certificate = encodedChain[i];
      byte[] encodedCert = encodeCertificate(certificate);
      int certSize = encodedCert.length;
      try {
        out.write(intToBigEndianIntBytes(certSize));
        out.write(encodedCert);
      }
      catch (IOException e) {
        // ByteArrayOutputStream.write is declared to throw IOException, so it is wrapped to match
        // this method's signature.
        throw new CertificateException("Error encoding cert.", e);
      }
    }
    return out.toByteArray();
  }

  private byte[] encodePrivateKey(PrivateKey key) {
    byte[] encodedKey = key.getEncoded();
    return encodedKey;
  }

  /**
   * Collects aliases from both providers into a set, so an alias is counted once even if present
   * in both; every call queries the providers afresh.
   */
  private Collection<String> engineAliasesCollection() {
    checkInitialized();

    ContentResolver cr = mResolver;
    PrivateKeyColumns keyColumns = new PrivateKeyColumns();
    Cursor cursor = cr.query(privateKeyProvider, PrivateKeyColumns.PROJECTION, null, null, null);

    HashSet<String> aliases = new HashSet<String>();
    if (cursor.moveToFirst()) {
      do {
        // Column 1 of the shared projection is read as the alias.
        String alias = cursor.getString(1);
        aliases.add(alias);
      }
      while (cursor.moveToNext());
    }
    cursor.close();

    TrustedCertificateColumns certColumns = new TrustedCertificateColumns();
    cursor = cr.query(certificateProvider, TrustedCertificateColumns.PROJECTION, null, null, null);
    if (cursor.moveToFirst()) {
      do {
        String alias = cursor.getString(1);
        aliases.add(alias);
      }
      while (cursor.moveToNext());
    }
    cursor.close();
    return aliases;
  }

  /**
   * Returns null when the certificate bytes cannot be parsed, so callers treat an unreadable row
   * as absent.
   */
  private TrustedCertificateEntry getCertificateEntryForCursor(Cursor cursor) {
    String alias = cursor.getString(1);
    long dateMs = cursor.getLong(3);
    Date date = new Date(dateMs);
    try {
      byte[] encodedCert = cursor.getBlob(2);
      Certificate cert = decodeCertificate(encodedCert);
      TrustedCertificateEntry entry = new TrustedCertificateEntry(date, cert, alias);
      return entry;
    }
    catch (GeneralSecurityException e) {
      // a certificate that cannot be decoded yields no entry
    }
    return null;
  }

  private PrivateKeyEntry getPrivateKeyEntry(String alias) {
    checkInitialized();
    String[] projectionArgs = new String[1];
    projectionArgs[0] = alias;

    ContentResolver cr = mResolver;
    // The alias is bound to the placeholder, and only the first matching row is used.
    Cursor cursor = cr.query(privateKeyProvider, PrivateKeyColumns.PROJECTION,
        "alias = ?", projectionArgs, null);
    if (cursor == null) {
      throw new RuntimeException("No cursor!");
    }
    PrivateKeyEntry entry = null;
    if (cursor.moveToFirst()) {
      try {
        entry = getPrivateKeyEntryForCursor(cursor);
      }
      catch (GeneralSecurityException e) {
        // A row whose key or chain fails to decode is reported and yields null, so the alias then
        // looks like it holds no key.
        e.printStackTrace();
      }
    }
    cursor.close();
    return entry;
  }

  /**
   * Decoding errors are passed up to getPrivateKeyEntry, which turns them into a missing entry.
   */
  private PrivateKeyEntry getPrivateKeyEntryForCursor(Cursor cursor) throws GeneralSecurityException {
    String alias = cursor.getString(1);
    long dateMs = cursor.getLong(4);
    Date date = new Date(dateMs);
    try {
      byte[] encodedKey = cursor.getBlob(2);
      PrivateKey key = decodePrivateKey(encodedKey);

      byte[] encodedCertChain = cursor.getBlob(3);
      Certificate[] certChain = decodeCertificateChain(encodedCertChain);
      PrivateKeyEntry entry = new PrivateKeyEntry(date, certChain, key, alias);
      return entry;
    }
    catch (GeneralSecurityException e) {
      throw e;
    }
  }

  /**
   * A null result means no row matched or the stored certificate could not be decoded.
   */
  private TrustedCertificateEntry getTrustedCertificateEntry(String alias) {
    checkInitialized();
    String[] projectionArgs = new String[1];
    projectionArgs[0] = alias;
    ContentResolver cr = mResolver;
    Cursor cursor = cr.query(certificateProvider, TrustedCertificateColumns.PROJECTION,
          "alias = ?", projectionArgs, null);
    if (cursor == null) {
      throw new RuntimeException("No cursor!");
    }
    TrustedCertificateEntry entry = null;
    if (cursor.moveToFirst()) {
      entry = getCertificateEntryForCursor(cursor);
    }
    cursor.close();
    return entry;
  }

  /**
   * Masking each byte with 0xFF stops sign extension, so FF FF FF FF becomes 4294967295 rather
   * than -1.
   */
  private static final long intBigEndianBytesToLong(byte[] b) {
    // only implement the 4 byte case
    assert (b.length == 4);
    long result = (long) (
        ((long) (0xFF & b[0]) << 8 |
        (long) (0xFF & b[1])) << 8 |
        (long) (0xFF & b[2])) << 8 |
        (long) (0xFF & b[3]);

    return result;
  }

  /**
   * Inverse of intBigEndianBytesToLong for the length prefix: 300 becomes 00 00 01 2C.
   */
  private static final byte[] intToBigEndianIntBytes(int i) {
    // three things to note: we don't work in longs/64bits, we don't do
    // fancy manipulations (eg &= ), and the input is signed
    return new byte[] {
        (byte) (0xFF & (i >> 24)),
        (byte) (0xFF & (i >> 16)),
        (byte) (0xFF & (i >> 8)),
        (byte) (0xFF & i)};
  }

  /**
   * Only alias and certificate are written; the entry's date is not, so later reads take whatever
   * the provider stores in column 3.
   */
  private boolean setCertificateEntry(TrustedCertificateEntry entry) throws CertificateException {
    ContentValues values = new ContentValues();
    String alias = entry.getAlias();
    values.put("alias", alias);
    try {
      Certificate cert = entry.getCertificate();
      byte[] encodedCertificate = encodeCertificate(cert);
      values.put("certificate", encodedCertificate);
      
      ContentResolver cr = mResolver;
      cr.insert(certificateProvider, values);
      return true;
    } catch (CertificateException e) {
	  throw e;
    }
  }

  /**
   * The password is ignored; the key is stored in its default encoding, which decodePrivateKey
   * later reads as PKCS#8 RSA.
   */
  private boolean setKeyEntry(PrivateKeyEntry entry) throws CertificateException {
    ContentValues values = new ContentValues();
    String alias = entry.getAlias();
    values.put("alias", alias);
    PrivateKey key = entry.getKey(null);
    byte[] encodedKey = encodePrivateKey(key);
    values.put("key", encodedKey);
    try {
      Certificate[] chain = entry.getCertificateChain();
      byte[] encodedCertChain = encodeCertificateChain(chain);
      values.put("certchain", encodedCertChain);
      ContentResolver cr = mResolver;
      cr.insert(privateKeyProvider, values);
      return true;
    }
    catch (CertificateException e) {
    	throw e;
    }
  }

  /**
   * Returns an enumeration of all the aliases in this key store.
   */
  @Override
  public Enumeration<String> engineAliases() {
	  // Aliases come from both providers, in the set's iteration order rather than insertion
	  // order.
	  Collection<String> collection= engineAliasesCollection();
	  Enumeration<String> enumeration = Collections.enumeration(collection);
	  return enumeration;
  }

  /**
   * Returns true if the give alias is found in this key store, and false
   * otherwise.
   */
  @Override
  public boolean engineContainsAlias(String alias) {
    // Each check lists every alias in both providers rather than querying for this one.
    Collection<String> collection = engineAliasesCollection();
    boolean isContainsAlias = collection.contains(alias);
    return isContainsAlias;
  }

  /**
   * Deletes the keys and certificates for the given alias
   */
  @Override
  public void engineDeleteEntry(String alias) {
    String[] projectionArgs = new String[1];
    projectionArgs[0] = alias;
    ContentResolver cr = mResolver;
    // Rows are removed from both providers; an unknown alias deletes nothing and raises no error.
    cr.delete(certificateProvider, "alias = ?", projectionArgs);
    cr.delete(privateKeyProvider, "alias = ?", projectionArgs);
  }

  /**
   * Returns the certificate associated with the given alias.
   */
  @Override
  public Certificate engineGetCertificate(String alias) {
    // A trusted certificate is preferred; otherwise the first element of a key entry's chain is
    // returned, and null if neither exists.
    Certificate certificate = null;
    TrustedCertificateEntry trustedCertificateEntry = getTrustedCertificateEntry(alias);
    if (trustedCertificateEntry != null) {
      certificate = trustedCertificateEntry.getCertificate();
    }
    else {
      PrivateKeyEntry privateKeyEntry = getPrivateKeyEntry(alias);
      if (privateKeyEntry != null) {
        Certificate[] chain = privateKeyEntry.getCertificateChain();
        if (chain.length > 0) {
          certificate = chain[0];
        }
      }
    }
    return certificate;
  }

  /**
   * Looks through the aliases for a trusted certificate entry holding a
   * certificate equal to the given one, stopping at the first match.
   */
  @Override
  public String engineGetCertificateAlias(Certificate cert) {
    // Each alias triggers its own provider query, so the cost grows with the number of entries.
    Collection<String> aliases = engineAliasesCollection();
    String alias = null;
    TrustedCertificateEntry entry = null;
    for (String keyAlias : aliases) {
      entry = getTrustedCertificateEntry(keyAlias);
      if (entry != null) {
        // Certificates are matched with equals, since each lookup decodes a new certificate
        // object from the provider. With no match null is returned.
        if (entry.getCertificate().equals(cert)) {
          alias = keyAlias;
          break;
        }
      }
    }
    return alias;
  }

  /**
   * Returns the certificate chain associated with the given alias.
   */
  @Override
  public Certificate[] engineGetCertificateChain(String alias) {
    // Null when the alias has no key entry, including aliases that hold only a trusted
    // certificate.
    PrivateKeyEntry entry = getPrivateKeyEntry(alias);
    Certificate[] chain = null;
    if (entry != null) {
      chain = entry.getCertificateChain();
    }
    return chain;
  }

  /**
   * Returns the creation date of the trusted certificate entry identified by
   * the given alias.
   */
  @Override
  public Date engineGetCreationDate(String alias) {
    // Only trusted certificate entries are consulted, so key entries give null here.
    Date date = null;
    TrustedCertificateEntry entry = getTrustedCertificateEntry(alias);
    if (entry != null) {
      date = entry.getDate();
    }
    return date;
  }

  /**
   * Returns the key associated with the given alias; the password is not used.
   */
  @Override
  public Key engineGetKey(String alias, char[] password) {
    PrivateKeyEntry entry = getPrivateKeyEntry(alias);
    PrivateKey key = null;
    if (entry != null) {
      // The password is passed on but getKey ignores it.
      key = entry.getKey(password);
    }
    return key;
  }

  /**
   * Returns true if a trusted certificate is stored under the given alias.
   */
  @Override
  public boolean engineIsCertificateEntry(String alias) {
    TrustedCertificateEntry certEntry = getTrustedCertificateEntry(alias);
    return certEntry != null;
  }

  /**
   * Returns true if a private key is stored under the given alias.
   */
  @Override
  public boolean engineIsKeyEntry(String alias) {
    PrivateKeyEntry keyEntry = getPrivateKeyEntry(alias);
    return keyEntry != null;
  }

  /**
   * Does nothing.
   */
  @Override
  public void engineLoad(InputStream is, char[] passwordChars) {
  }

  /**
   * Assigns the given certificate to the given alias. Throws a
   * KeyStoreException if the alias already exists in this key store.
   */
  @Override
  public void engineSetCertificateEntry(String alias, Certificate certificate) throws KeyStoreException {
    // The null date makes the entry take the current time; an encoding failure is printed and not
    // rethrown, so the caller sees success.
    checkAliasDoesNotExist(alias);
    TrustedCertificateEntry certEntry = new TrustedCertificateEntry(null, certificate, alias);
    try {
      setCertificateEntry(certEntry);
    }
    catch (CertificateException e) {
      e.printStackTrace();
    }
  }

  /**
   * Stores the given key with the given certificate chain under the given
   * alias; the password is not used. Throws a KeyStoreException if the alias
   * already exists in this key store.
   */
  @Override
  public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws
            KeyStoreException {
    checkAliasDoesNotExist(alias);
    // The entry constructor throws IllegalArgumentException if the key is not a PrivateKey;
    // certificate encoding failures are only printed.
    PrivateKeyEntry entry = new PrivateKeyEntry(null, chain, key, alias);
    try {
      setKeyEntry(entry);
    }
    catch (CertificateException e) {
      e.printStackTrace();
    }
  }

  /**
   * Decodes the given PKCS#8 encoded key and stores it with the given
   * certificate chain under the given alias.
   */
  @Override
  public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
    try {
      // Decoding and storage errors are logged and swallowed, so the caller cannot tell whether
      // the entry was written.
      PrivateKey pk = decodePrivateKey(key);
      engineSetKeyEntry(alias, pk, null, chain);
    }
    catch (GeneralSecurityException e) {
      Logger.Log.e("what?", e.toString());
    }
  }

  /**
   * Returns the number of entries in this keystore.
   */
  @Override
  public int engineSize() {
    // Counts distinct aliases across both providers.
    Collection<String> collection = engineAliasesCollection();
    int size = collection.size();
    return size;
  }

  /**
   * Not supported.
   */
  @Override
  public void engineStore(OutputStream stream, char[] password) {
    throw new RuntimeException("Not implemented.");
  }

  /**
   * Must be called before the store is used; the resolver is used for every later query, insert
   * and delete.
   */
  public void setContentResolver(ContentResolver cr) {
    mResolver = cr;
  }

  
  /**
   * KeyStore's constructor is protected, so this subclass exists to wrap an SPI; the provider is
   * null and the type name is "PairingKeyStore".
   */
  public class PairingKeyStore extends KeyStore {
	  
	  public PairingKeyStore(KeyStoreSpi spi){
		  super(spi, null, "PairingKeyStore");
	  }
  }


  /**
   * getKeyStore passes this object, so the resulting KeyStore reads and writes through these
   * providers.
   */
  public PairingKeyStore getKeyStore(KeyStoreSpi spi) {
	  PairingKeyStore pairingKeyStore = new PairingKeyStore(spi);
	  return pairingKeyStore;
  }    
  

  /**
   * Holds one decoded trusted certificate row; a null date becomes the current time at
   * construction.
   */
  class TrustedCertificateEntry {
	  
	  private String alias;
	  private Date mDate;
	  private Certificate mCertificate;
		  
	  TrustedCertificateEntry(Date date, Certificate certificate, String alias) {
	      this.alias = alias;
	      if (date == null) {
	        long time = System.currentTimeMillis();
	        date = new Date(time);
	      }
	      mDate = date;
	      mCertificate = certificate;
	  }
	
	  public String getAlias(){
		  return alias;
	  }
	  
	  public Certificate getCertificate() {
		  return mCertificate;
	  }
	
	  public Date getDate() {
		  return mDate;
	  }
  }

	/**
	 * Holds one decoded key row; unlike TrustedCertificateEntry, a null date stays null.
	 */
	public class PrivateKeyEntry {

	  private String alias;
	  private Date mDate;
	  private Certificate[] mChain;
	  private PrivateKey mKey;
	
	  PrivateKeyEntry() {
	      mDate = new Date();
	  }
	
	  PrivateKeyEntry(Date date, Certificate[] chain, Key k, String alias) {
	      this.alias = alias;
	      mDate = date;
	      mChain = chain;
	      // A null key is accepted; any other non-private key is rejected.
	      if (k == null || k instanceof PrivateKey) {
	        mKey = (PrivateKey) k;
	      }
	      else {
	        throw new IllegalArgumentException("Key must be a PrivateKey, or null");
	      }
	  }
	
	  public String getAlias() {
	    return alias;
	  }
	
	  public Certificate[] getCertificateChain() {
	    return mChain;
	  }
	
	  public Date getDate() {
	    return mDate;
	  }
	
	  /**
	   * The password argument is not checked; the stored key is always returned.
	   */
	  public PrivateKey getKey(char[] password) {
	    return mKey;
	  }
	}

	@Override
	public void createDefaultCertificate() throws InvalidKeyException, 
		NoSuchAlgorithmException, NoSuchProviderException, SecurityException, 
		SignatureException, KeyStoreException, CertificateException, 
		InvalidKeySpecException, IOException {

		// containsAlias reaches engineContainsAlias, so the content resolver must already be set.
		if (!getKeyStore().containsAlias(DEFAULT_CERTIFICATE_NAME)) {
			loadKeyStoreWithDefaultCertificate(DEFAULT_CERTIFICATE_NAME);
		}		
	}

	/**
	 * Persisting the store is not supported; entries are written straight to the providers as they
	 * are set.
	 */
	@Override
	public void save() {
		throw new UnsupportedOperationException();		
	}

	@Override
	public void load() throws InvalidKeyException, NoSuchAlgorithmException, 
			NoSuchProviderException, SecurityException, SignatureException, 
			KeyStoreException, CertificateException, IOException {
		throw new UnsupportedOperationException();		
	}

	@Override
	public KeyManager[] getKeyManagers() throws KeyStoreException, NoSuchAlgorithmException, 
	  		UnrecoverableKeyException, CertificateException, IOException {		
	    KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory
	    		.getDefaultAlgorithm());		      
	    // An empty password is enough because engineGetKey ignores passwords.
	    char password[] = new char[0];		      
	    // The factory reads the key entries through the KeyStore, so the default certificate
	    // should exist before TLS setup.
	    keyManagerFactory.init(getKeyStore(), password);
	    KeyManager[] keyManagers = keyManagerFactory.getKeyManagers();
	    return keyManagers;		
	}

	@Override
	public TrustManager[] getTrustManagers() {
		// Trust managers are not built from this store; callers must supply their own.
		throw new UnsupportedOperationException();		
	}

	@Override
	public void addCertificate(String name, Certificate certificate) 
			throws KeyStoreException, NoSuchAlgorithmException, 
		      CertificateException, IOException {
		// Trusted certificates can only be added through the KeyStore's setCertificateEntry, not
		// through this method.
		throw new UnsupportedOperationException();		
	}

	@Override
	public void clear() throws KeyStoreException, NoSuchAlgorithmException, 
			CertificateException, IOException {
		throw new UnsupportedOperationException();
		
	}

	@Override
	public int count() {
		throw new UnsupportedOperationException();
	}

  
}
