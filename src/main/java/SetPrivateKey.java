/*
 * Command-line tool that puts an RSA private key (PKCS#8 DER file) and its X.509 certificate into
 * a keystore as one key entry under a given alias. main parses the options into static fields,
 * then openKeystore loads the shared static keystore through loadKeyStore. main then adds the
 * entry and writes the keystore back through a temporary copy. Usage errors end the process from
 * usageError via System.exit, and load or write failures print the message and exit with -1.
 */
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.PKCS8EncodedKeySpec;

public class SetPrivateKey 
{
  /**
   * Printed by usage for both -help and every usage error.
   */
  private static String USAGE =
    "\nsetprivatekey arguments:\n"
          +"information for usage\n"
          +"-help\n"
          +"set private key for spezific certificate\n"
          + "-alias <key alias> -storepass <password> -keystore <keystore> -keypass <password>\n"
          + "-keyfile <*.der filename with private key>\n"
          + "-certfile <*.der filename with certificate>\n"
          +"\n";




  /**
   * Null after parsing means openKeystore uses .keystore in the user's home directory.
   */
  private static String keystorename = null;
  private static char[] storepass = null;
  private static String alias = null;
  private static char[] keypass = null;
  /**
   * Filled only by loadKeyStore, so openKeystore must succeed before main calls setKeyEntry or
   * store on it.
   */
  private static KeyStore keystore = null;
  private static String PrivKeyFile =null;
  private static String CertFileName = null;

  /**
   * Never returns, because usage exits, so callers can treat a missing value as fatal without
   * further checks.
   */
  private static void usageError(String message)
  {
    System.err.println("\n" + message);
    usage(-1);
  }

  private static void usage(int status)
  {
    System.out.println(USAGE);
    System.exit(status);
  }

  private static void help()
  {
    usage(0);
  }

  /**
   * Any failure is replaced by a plain message and the cause is dropped, so openKeystore reports
   * "Keystore could not be loaded: java.lang.Exception: loadKeyStore failed".
   */
  public static synchronized void loadKeyStore(InputStream is, char[] password)
    throws KeyStoreException, IOException, NoSuchAlgorithmException, Exception
  {
    try {
      keystore = KeyStore.getInstance(KeyStore.getDefaultType());
      keystore.load(is, password);
    }
    catch(Exception except) {
    	throw new Exception("loadKeyStore failed");
    }
  }


  private static void openKeystore() throws Exception
  {
    if (alias == null)
      usageError(" requires -alias");

    if (keystorename == null)
      keystorename = System.getProperty("user.home")
        + File.separator + ".keystore";

    FileInputStream fis = null;
    try {
      File keyStoreFile = new File(keystorename);
      // An existing zero-length file gets its own message instead of going on to the load.
      if(keyStoreFile.exists() && keyStoreFile.length() == 0)
    	throw new Exception("Keystore exists, but is empty: "
                          + keystorename);
      fis = new FileInputStream(keyStoreFile);
    }
    catch (FileNotFoundException e) {
      throw new Exception("Keystore does not exist: "
                          + keystorename);
    }

    try {
      loadKeyStore(fis, storepass);
    }
    catch (Exception except) {
      throw new Exception("Keystore could not be loaded: "+except.toString());
    }
    finally {
      // Closing in finally releases the file whether or not the load worked.
      try {
	fis.close();
      }
      catch (IOException e) {}
    }
  }

  public static void main(String[] args)
  {
	boolean usageError = false;
    // Help is recognised only as the first argument; anywhere else -help falls through to "Illegal
    // parameter".
    if (args.length > 0 && (args[0].equals("-h") || args[0].equals("-help")))
      help();

    
    try {
    // Each known option reads its value with ++i, so the loop skips the value on the next pass.
    for (int i = 0; i < args.length; ++i) 
    {
      if (args[i].equals("-keystore")) 
      {
				keystorename = args[++i];
				// Each option overwrites the flag, so "-alias '' -keyfile k" sets it true and then
				// false; the full check after the loop still catches the empty alias.
				usageError = (keystorename.length() == 0);
      }
      else if (args[i].equals("-storepass")) 
      {
				storepass = args[++i].toCharArray();
				usageError = (storepass.length == 0);
      }
      else if (args[i].equals("-keypass")) 
      {
        keypass = args[++i].toCharArray();
        usageError = (keypass.length == 0);
      }
      else if (args[i].equals("-alias")) 
      {
        alias = args[++i];
        usageError = (alias.length() == 0);
      }
      else if (args[i].equals("-keyfile"))
      {
      	PrivKeyFile=args[++i];
      	usageError = (PrivKeyFile.length() == 0);
      }
      else if (args[i].equals("-certfile"))
      {
        CertFileName = args[++i];
        usageError = (CertFileName.length() == 0);
      }
      else 
      {
				usageError("Illegal parameter");
      }
    }
    }
    catch (ArrayIndexOutOfBoundsException e)
    {
      // the last option has no value after it
      usageError = true;
    }
    // Set when the last option's value is empty or when an option has no value after it.
    if (usageError) 
    {
      usageError("Illegal parameter or parameter is missing");
    }

    // a missing -keystore falls back to the default keystore in openKeystore
    if ((keystorename != null && keystorename.length() == 0) ||
        storepass == null || storepass.length == 0 ||
				keypass == null || keypass.length == 0 ||
				alias == null || alias.length() == 0||
				PrivKeyFile == null || PrivKeyFile.length() == 0 ||
				CertFileName == null || CertFileName.length() == 0)
    {
				usageError("Illegal parameter or parameter is missing");
    }

    try 
    { 
    	openKeystore();
    }
    catch (Exception e) 
    {
      System.err.println("\n" + e.getMessage() + "\n");
      System.exit(-1);
    }

    //open File with private key
    try {
    	FileInputStream PrivKeySource = new FileInputStream(PrivKeyFile);
    	// available() is used as the file size, and one read call fills the buffer.
    	byte[] PrivKeyFileContent = new byte[PrivKeySource.available()];
    	PrivKeySource.read(PrivKeyFileContent);
    	PrivKeySource.close();
   	   	//read DER-Format private key from File
    	PKCS8EncodedKeySpec encodedKeySpec = new PKCS8EncodedKeySpec(PrivKeyFileContent);
    	// Only RSA keys are accepted; any other algorithm fails in generatePrivate and exits with
    	// -1.
    	KeyFactory rsaKeyFactory = KeyFactory.getInstance("RSA");
    	PrivateKey privateKey = rsaKeyFactory.generatePrivate(encodedKeySpec);

    	//open File with certificate
    	FileInputStream CertSource = new FileInputStream(CertFileName);
    	CertificateFactory cf = CertificateFactory.getInstance("X.509");
    	Certificate cert=cf.generateCertificate(CertSource);
    	CertSource.close();
    	// The entry gets a chain of exactly one certificate.
    	Certificate CertContent[]=new Certificate[1];
    	CertContent[0]=cert;

    	//Set new Entry for Certificate with private key in keystore
    	keystore.setKeyEntry(alias, privateKey, keypass, CertContent);
    	// The whole keystore is written to a copy beside the file it was loaded from, protected with the
    	// same store password; the copy replaces the file only once it is complete.
    	Path KeystoreFile = new File(keystorename).toPath().toRealPath();
    	// The temp file is created in the real file's directory, which keeps it on the same file
    	// system for the atomic move.
    	Path KeystoreCopy = Files.createTempFile(KeystoreFile.getParent(), KeystoreFile.getFileName().toString(), null);
    	// If a later step fails, the copy is deleted when the JVM exits.
    	KeystoreCopy.toFile().deleteOnExit();
    	// Copying first carries the original file's attributes onto the copy before store
    	// overwrites its contents.
    	Files.copy(KeystoreFile, KeystoreCopy, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
    	FileOutputStream KeystoreTarget = new FileOutputStream(KeystoreCopy.toFile());
    	keystore.store(KeystoreTarget, storepass);
    	KeystoreTarget.close();
    	// ATOMIC_MOVE means readers see either the old keystore or the complete new one.
    	Files.move(KeystoreCopy, KeystoreFile, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }
    catch (Exception e) 
    {
    	// Errors while reading the key or certificate files or while writing the keystore all end
    	// here.
    	System.err.println("\n" + e.getMessage() + "\n");
    	System.exit(-1);
    }
  }
}
