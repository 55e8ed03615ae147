/*
 * Tests FixHandler, which replaces an old install path with the new install directory inside the
 * config files of an install tree. Each test builds a fresh tree under a temporary folder and runs
 * the update, either in-process through performUpdate or in a child JVM through main. It then
 * reads the files back to check the rewritten text, the backups and the log. The old path comes
 * from WAS_HOME in bin/setupCmdLine.sh unless the caller supplies it, and the tests expect exit
 * status 0 on success and 1 on failure.
 */
package com.ibm.wte;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FixHandlerTest
{
  /**
   * Path written into the fixtures; the first test also expects differently cased and
   * backslash-separated spellings of it to be matched.
   */
  private static final String OLD = "/opt/IBM/WTE/6.1";

  /**
   * Gives each test an empty folder that is deleted afterwards; its root is the install directory,
   * so every rewritten path is expected to equal root().
   */
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Creates missing parent directories so that nested config paths need no extra setup, and
   * returns the file so that tests can check its existence later.
   */
  private File write(String relPath, String content) throws IOException
  {
    File file = new File(tmp.getRoot(), relPath);
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
    return file;
  }

  private String read(String relPath) throws IOException
  {
    return new String(Files.readAllBytes(new File(tmp.getRoot(), relPath).toPath()), StandardCharsets.UTF_8);
  }

  private String root() { return tmp.getRoot().getAbsolutePath(); }

  /**
   * Sets only the install path, so the old path must be read from bin/setupCmdLine.sh in the tree.
   */
  private int update()
  {
    FixHandler fixHandler = new FixHandler();
    fixHandler.setAbsWTEPath(root());
    return fixHandler.performUpdate();
  }

  /**
   * Starts FixHandler's main in a separate JVM with the same java binary and classpath, so the
   * process exit status can be asserted; inheritIO forwards the child's output, and waitFor
   * returns its exit code.
   */
  private int runMain(String... args) throws Exception
  {
    String[] cmd = new String[4 + args.length];
    cmd[0] = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
    cmd[1] = "-cp";
    cmd[2] = System.getProperty("java.class.path");
    cmd[3] = FixHandler.class.getName();
    System.arraycopy(args, 0, cmd, 4, args.length);
    return new ProcessBuilder(cmd).inheritIO().start().waitFor();
  }

  @Test
  public void commandLineRewritesOldPathInEveryForm() throws Exception
  {
    write("bin/setupCmdLine.sh", "WAS_HOME=\"" + OLD + "\"\n");
    String vars = "<v a=\"/opt/IBM/WTE/6.1/lib\"/>\n<v b=\"\\opt\\IBM\\WTE\\6.1\\lib\"/>\n";
    write("config/cells/x/variables.xml", vars);
    String props = "c=/OPT/ibm/wte/6.1/bin\nd=\\OPT\\ibm\\WTE\\6.1\n";
    write("properties/x.properties", props);
    write("properties/x.txt", OLD + "\n");

    // The argument carries literal quote characters, and the update is still expected to succeed
    // with the unquoted root.
    assertEquals(0, runMain("\"" + root() + "\""));

    // Expected backslash form of the new root: for example, /tmp/junit1 becomes \tmp\junit1 where
    // \opt\IBM\WTE\6.1 stood.
    String back = root().replace('/', '\\');
    assertEquals("<v a=\"" + root() + "/lib\"/>\n<v b=\"" + back + "\\lib\"/>\n", read("config/cells/x/variables.xml"));
    assertEquals("c=" + root() + "/bin\nd=" + back + "\n", read("properties/x.properties"));
    assertEquals("WAS_HOME=\"" + root() + "\"\n", read("bin/setupCmdLine.sh"));
    // The .txt file keeps the old path, so only some file types are expected to be rewritten.
    assertEquals(OLD + "\n", read("properties/x.txt"));
    // Each backup takes the original name with its extension swapped for .bak and holds the text
    // from before the rewrite.
    assertEquals(vars, read("config/cells/x/variables.bak"));
    assertEquals(props, read("properties/x.bak"));
    assertTrue(read("wteInstall.log").contains("Finished updating files"));

    // Run with no arguments at all, which must end with status 1.
    assertEquals(1, runMain());

    // a log that can't be opened does not stop the update
    write("bin/setupCmdLine.sh", "WAS_HOME=" + OLD + "\n");
    File log = new File(tmp.getRoot(), "wteInstall.log");
    // Putting a directory in place of the log file means the log cannot be opened for writing; the
    // && makes sure both the delete and the mkdir succeeded.
    assertTrue(log.delete() && log.mkdir());
    assertEquals(0, runMain(root()));
    assertEquals("WAS_HOME=" + root() + "\n", read("bin/setupCmdLine.sh"));
  }

  @Test
  public void undoJarManifestIsRewritten() throws Exception
  {
    write("bin/setupCmdLine.sh", "WAS_HOME=" + OLD + "\n");
    Manifest manifest = new Manifest();
    manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
    manifest.getMainAttributes().putValue("Install-Dir", OLD + "/lib");
    manifest.getMainAttributes().putValue("Other", "kept");
    byte[] content = "entry bytes".getBytes(StandardCharsets.UTF_8);
    File jar = new File(tmp.newFolder("properties"), "fix_undo.jar");
    try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar), manifest))
    {
      // sizes in the local header, as zip tools write them, and a level the copy does not use
      Deflater deflater = new Deflater(Deflater.NO_COMPRESSION, true);
      deflater.setInput(content);
      deflater.finish();
      CRC32 crc = new CRC32();
      crc.update(content);
      JarEntry entry = new JarEntry("a/b.txt");
      entry.setSize(content.length);
      // The 64-byte buffer is larger than the stored output of the 11 content bytes, so one
      // deflate call returns the full compressed size.
      entry.setCompressedSize(deflater.deflate(new byte[64]));
      entry.setCrc(crc.getValue());
      out.setLevel(Deflater.NO_COMPRESSION);
      out.putNextEntry(entry);
      out.write(content);
    }
    // a jar cut short is left as it was, not replaced by a partial copy
    File broken = new File(tmp.getRoot(), "properties/broken_undo.jar");
    try (JarOutputStream out = new JarOutputStream(new FileOutputStream(broken), manifest))
    {
      out.putNextEntry(new JarEntry("c.bin"));
      byte[] noise = new byte[4000];
      new Random(1).nextBytes(noise);
      out.write(noise);
    }
    // Dropping the last 1000 bytes cuts off the central directory and the end of the 4000 random
    // bytes, which do not compress.
    byte[] brokenBytes = Arrays.copyOf(Files.readAllBytes(broken.toPath()), (int)broken.length() - 1000);
    Files.write(broken.toPath(), brokenBytes);

    // The truncated jar must not make the whole update fail.
    assertEquals(0, update());

    try (JarInputStream in = new JarInputStream(new FileInputStream(jar)))
    {
      Attributes attributes = in.getManifest().getMainAttributes();
      // Only the manifest attribute that held the old path changes; Other must come through as it
      // was.
      assertEquals(root() + "/lib", attributes.getValue("Install-Dir"));
      assertEquals("kept", attributes.getValue("Other"));
      // The entry must survive the rewrite with its name and exact bytes.
      JarEntry entry = in.getNextJarEntry();
      assertEquals("a/b.txt", entry.getName());
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      byte[] buf = new byte[64];
      for (int n; (n = in.read(buf)) != -1;) { bytes.write(buf, 0, n); }
      assertArrayEquals(content, bytes.toByteArray());
    }
    assertTrue(new File(tmp.getRoot(), "properties/fix_undo.bak").isFile());
    // The truncated jar stays byte-identical, and no .~tmp working copy may be left beside it.
    assertArrayEquals(brokenBytes, Files.readAllBytes(broken.toPath()));
    assertFalse(new File(tmp.getRoot(), "properties/broken_undo.jar.~tmp").exists());
  }

  @Test
  public void v501PtfBackupIsRestoredThenRewritten() throws Exception
  {
    String vars = "config/cells/localhost/nodes/localhost/variables.xml";
    // The live files hold "." while the ptf/config_bkup copies hold OLD, so success shows that the
    // backup copies were put back and then rewritten.
    write("bin/setupCmdLine.sh", "WAS_HOME=.\n");
    write(vars, "<v a=\".\"/>\n");
    write("ptf/config_bkup/bin/setupCmdLine.sh", "WAS_HOME=" + OLD + "\n");
    write("ptf/config_bkup/" + vars, "<v a=\"" + OLD + "\"/>\n");

    assertEquals(0, update());

    assertEquals("WAS_HOME=" + root() + "\n", read("bin/setupCmdLine.sh"));
    assertEquals("<v a=\"" + root() + "\"/>\n", read(vars));
    // The live contents from before the restore are kept beside each backup with a .~fix suffix.
    assertEquals("WAS_HOME=.\n", read("ptf/config_bkup/bin/setupCmdLine.sh.~fix"));
    assertEquals("<v a=\".\"/>\n", read("ptf/config_bkup/" + vars + ".~fix"));
  }

  @Test
  public void oldPathFromCallerNeedsNoSetupCmdLine() throws Exception
  {
    write("masterConfig/a.props", "p=/srv/old/x\n");
    FixHandler fixHandler = new FixHandler();
    fixHandler.setAbsWTEPath(root());
    // Supplying the old path directly means the tree needs no setupCmdLine.sh.
    fixHandler.setAbsWTEPathChange("/srv/old");

    assertEquals(0, fixHandler.performUpdate());
    assertEquals("p=" + root() + "/x\n", read("masterConfig/a.props"));
  }

  @Test
  public void removeGeneratedBackupFilesDeletesOnlyBakFiles() throws Exception
  {
    File nested = write("config/a/b/x.bak", "old");
    File top = write("bin/y.bak", "old");
    File kept = write("config/a/b/x.xml", "new");
    FixHandler fixHandler = new FixHandler();
    fixHandler.initializeWriters(root());
    // Called between initializeWriters and closeWriters; .bak files at any depth are deleted while
    // other files stay.
    fixHandler.removeGeneratedBackupFiles(root());
    fixHandler.closeWriters();

    assertFalse(nested.exists());
    assertFalse(top.exists());
    assertTrue(kept.exists());
  }

  @Test
  public void unknownOrUnchangedOldPathFails() throws Exception
  {
    // An empty tree fails, and the log names the missing setupCmdLine.
    assertEquals(1, update());
    assertTrue(read("wteInstall.log").contains("Could not find setupCmdLine"));

    // WAS_HOME already equal to the root leaves nothing to change: the update fails, and neither
    // the file nor its backup is written.
    String sameHome = "WAS_HOME=" + root() + "\n";
    write("bin/setupCmdLine.sh", sameHome);
    assertEquals(1, update());
    assertEquals(sameHome, read("bin/setupCmdLine.sh"));
    assertFalse(new File(tmp.getRoot(), "bin/setupCmdLine.bak").exists());

    // A WAS_HOME of "." also counts as an unusable old path.
    write("bin/setupCmdLine.sh", "WAS_HOME=.\n");
    assertEquals(1, update());
  }

  @Test
  public void relativeOrMissingInstallPathIsRejected()
  {
    FixHandler fixHandler = new FixHandler();
    // Both a relative path and an absolute path that does not exist leave the getter returning
    // null, after which performUpdate returns 1.
    fixHandler.setAbsWTEPath("relative/WTE");
    assertNull(fixHandler.getAbsWTEPath());
    fixHandler.setAbsWTEPath(new File(tmp.getRoot(), "missing").getAbsolutePath());
    assertNull(fixHandler.getAbsWTEPath());
    assertEquals(1, fixHandler.performUpdate());
  }
}
