/*
 * Tests SetPrivateKey end to end by starting it as a separate JVM in a JUnit temporary folder,
 * which serves as both working directory and user.home. makeKeys builds a source keystore with
 * keytool, a target store.p12 holding an entry named other, and the exported key.der and cert.der.
 * exec stores the exit status, stdout and stderr in fields, so each assert helper must follow the
 * run it checks.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the built program in a process of its own, since main keeps its options in static
 * fields and ends in System.exit.
 */
public class SetPrivateKeyTest
{
  /**
   * JUnit 4 creates a fresh folder for each test method, so every test starts from new keys.
   */
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private File dir;
  private File store;
  private KeyStore source;

  /**
   * This is a block count for ulimit -f, and null means no limit. JUnit builds a new instance per
   * test, so the value never carries over to another test.
   */
  private String fileSizeLimit;
  /**
   * These fields hold only the most recent exec, since each call overwrites them.
   */
  private int status;
  private String out;
  private String err;

  private static final String BIN = System.getProperty("java.home") + File.separator + "bin" + File.separator;

  @Before
  public void makeKeys() throws Exception
  {
    dir = tmp.getRoot();
    store = new File(dir, "store.p12");
    exec(BIN + "keytool", "-genkeypair", "-keystore", "src.p12", "-storepass", "srcpass",
         "-alias", "src", "-keyalg", "RSA", "-dname", "CN=Source");
    exec(BIN + "keytool", "-genkeypair", "-keystore", "store.p12", "-storepass", "storepw",
         "-alias", "other", "-keyalg", "RSA", "-dname", "CN=Other");
    // This status comes from the second keytool run only; a failed first run would surface when
    // src.p12 is loaded next.
    assertEquals(0, status);
    source = KeyStore.getInstance(new File(dir, "src.p12"), "srcpass".toCharArray());
    // For an RSA key, getEncoded yields PKCS#8, and the program reads this file by its relative
    // name.
    Files.write(new File(dir, "key.der").toPath(), source.getKey("src", "srcpass".toCharArray()).getEncoded());
    Files.write(new File(dir, "cert.der").toPath(), source.getCertificate("src").getEncoded());
  }

  private void exec(String... command) throws Exception
  {
    File o = new File(dir, "out.txt");
    File e = new File(dir, "err.txt");
    // Relative names such as key.der or missing.p12 resolve inside the temporary folder, and
    // writing both streams to files leaves no pipe to drain while waitFor blocks.
    status = new ProcessBuilder(command).directory(dir)
      .redirectOutput(o).redirectError(e).start().waitFor();
    out = new String(Files.readAllBytes(o.toPath()));
    err = new String(Files.readAllBytes(e.toPath()));
  }

  /** Runs SetPrivateKey with user.home set to the temporary folder. */
  private void run(String... args) throws Exception
  {
    List<String> command = new ArrayList<>();
    if (fileSizeLimit != null)
      command.addAll(Arrays.asList("sh", "-c", "ulimit -f " + fileSizeLimit + "; exec \"$@\"", "sh"));
    command.addAll(Arrays.asList(BIN + "java",
      "-Duser.home=" + dir, "-cp", new File("target/classes").getAbsolutePath(), "SetPrivateKey"));
    command.addAll(Arrays.asList(args));
    exec(command.toArray(new String[0]));
  }

  private void assertImported(File file) throws Exception
  {
    // Passing err as the message shows the program's error output when the exit status is not 0.
    assertEquals(err, 0, status);
    KeyStore keystore = KeyStore.getInstance(file, "storepw".toCharArray());
    assertTrue(keystore.isKeyEntry("imported"));
    assertArrayEquals(source.getKey("src", "srcpass".toCharArray()).getEncoded(),
                      keystore.getKey("imported", "keypw".toCharArray()).getEncoded());
    assertEquals(source.getCertificate("src"), keystore.getCertificate("imported"));
    // The entry made by makeKeys must survive the import.
    assertTrue(keystore.isKeyEntry("other"));
  }

  private void assertRefused(String message, String... args) throws Exception
  {
    // The store is snapshotted so a refused run must leave store.p12 byte for byte unchanged,
    // whatever -keystore names.
    byte[] before = Files.readAllBytes(store.toPath());
    run(args);
    assertEquals(255, status);
    // Every string contains "", so an empty message checks only the status and the untouched
    // store.
    assertTrue(err, err.contains(message));
    assertArrayEquals(before, Files.readAllBytes(store.toPath()));
  }

  @Test
  public void helpPrintsUsage() throws Exception
  {
    run("-help");
    assertEquals(0, status);
    assertTrue(out.contains("setprivatekey arguments:"));
  }

  @Test
  public void setsPrivateKeyWithCertificate() throws Exception
  {
    run("-keystore", store.getPath(), "-storepass", "storepw", "-keypass", "keypw",
        "-alias", "imported", "-keyfile", "key.der", "-certfile", "cert.der");
    assertImported(store);
  }

  @Test
  public void defaultKeystoreIsInUserHome() throws Exception
  {
    File keystore = new File(dir, ".keystore");
    // With -keystore omitted, the program must find .keystore in user.home.
    assertTrue(store.renameTo(keystore));
    run("-storepass", "storepw", "-keypass", "keypw",
        "-alias", "imported", "-keyfile", "key.der", "-certfile", "cert.der");
    assertImported(keystore);
  }

  @Test
  public void parameterErrorsPrintUsage() throws Exception
  {
    String path = store.getPath();
    assertRefused("Illegal parameter", "-keystore", path, "-unknown");
    // An unknown option yields exactly this line on stderr.
    assertEquals("Illegal parameter", err.trim());
    assertTrue(out.contains("setprivatekey arguments:"));
    String missing = "Illegal parameter or parameter is missing";
    assertRefused(missing, "-keystore", path, "-storepass", "storepw", "-keypass", "keypw",
                  "-alias", "imported", "-keyfile", "key.der");
    assertTrue(out.contains("setprivatekey arguments:"));
    // An empty -keypass, like an empty -storepass below, counts as missing.
    assertRefused(missing, "-keystore", path, "-storepass", "storepw", "-keypass", "",
                  "-alias", "imported", "-keyfile", "key.der", "-certfile", "cert.der");
    assertRefused(missing, "-keystore", path, "-storepass", "", "-keypass", "keypw",
                  "-alias", "imported", "-keyfile", "key.der", "-certfile", "cert.der");
  }

  @Test
  public void keystoreErrors() throws Exception
  {
    assertRefused("Keystore does not exist: missing.p12", "-keystore", "missing.p12", "-storepass", "storepw",
                  "-keypass", "keypw", "-alias", "imported", "-keyfile", "key.der", "-certfile", "cert.der");
    new File(dir, "empty.p12").createNewFile();
    assertRefused("Keystore exists, but is empty: empty.p12", "-keystore", "empty.p12", "-storepass", "storepw",
                  "-keypass", "keypw", "-alias", "imported", "-keyfile", "key.der", "-certfile", "cert.der");
    // With a wrong store password, only the message prefix is checked.
    assertRefused("Keystore could not be loaded: ", "-keystore", store.getPath(), "-storepass", "wrong",
                  "-keypass", "keypw", "-alias", "imported", "-keyfile", "key.der", "-certfile", "cert.der");
    // 8 blocks of 512 bytes hold the keystore but not the keystore with the new entry
    fileSizeLimit = "8";
    assertRefused("", "-keystore", store.getPath(), "-storepass", "storepw",
                  "-keypass", "keypw", "-alias", "imported", "-keyfile", "key.der", "-certfile", "cert.der");
    // The failed write must leave no second file whose name starts with store.p12.
    assertEquals(1, dir.listFiles((parent, name) -> name.startsWith("store.p12")).length);
  }

  @Test
  public void nonRsaKeyIsRefused() throws Exception
  {
    // An EC key paired with the RSA certificate must be refused without changing the store.
    KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
    Files.write(new File(dir, "ec.der").toPath(), generator.generateKeyPair().getPrivate().getEncoded());
    assertRefused("", "-keystore", store.getPath(), "-storepass", "storepw", "-keypass", "keypw",
                  "-alias", "imported", "-keyfile", "ec.der", "-certfile", "cert.der");
  }
}
