package com.ibm.wte;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Writer;
import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

/**
 * The FixHandler class does a global search and replace on one text string
 * replacing it with a different text string in certain configuration and 
 * program files.  The first text string found is returned when the variable 
 * "was_home" is searched for in the setupCmdLine.[bat or sh] file.  The
 * WTE installation path is passed to this program as the first and only input
 * parameter.  
 *
 */
public class FixHandler
{
  /* Files with these extensions are considered for text replacement */
  private static final String[] validExtensions =
        { "_undo.jar"
        , ".efixApplied", ".ptfApplied"
        , ".xml", ".bat", ".sh", ".properties", ".props"
        , ".history"
        };
        
  /** The version of this program */
  private static final String VERSION = "1.0.1";   
  
  /** Relative paths from the Websphere Transformation Extender installation to include in the search */ 
  private static final String[] relPaths = {
    "bin"
  , "config"
  , "masterConfig"
  , "properties"
  , "ProcessChoreographer"
  };
  
  /** The file extension of backup files */
  private static final String bakFileExtension = ".bak";
  
  /** The file extension for temporary files */
  private static final String tmpFileExtension = ".~tmp";

  /** Determines if backup file is created during upgrade */
  private static final boolean backup = true;
  
  /** The name of the log file */
  private static final String logFileName = "wteInstall.log";
  
  /** The current target installation location of WTE       */
  /** Calling classes must set this value with the           */
  /**   setAbsWTEPath method so that path validation can     */
  /**   be performed on the WTE installation path.           */
  private String strAbsWTEPath = null;
  public  String   getAbsWTEPath()                 { return this.strAbsWTEPath; }
  public  void     setAbsWTEPath(String strAbsWTEPath) 
  {
    // Null, relative or missing paths are ignored and the previous value is kept. Callers must
    // check getAbsWTEPath afterwards.
    if (strAbsWTEPath != null)
    {
      File fileCheck = new File(strAbsWTEPath);
      if ((fileCheck.isAbsolute()) && (fileCheck.exists()))
      {
        this.strAbsWTEPath = strAbsWTEPath;
      }
    }
  }
  
  /** The value to replace with the target installation location    */
  private String strAbsWTEPathChange = null;
  public  String getAbsWTEPathChange()             { return this.strAbsWTEPathChange; }
  public void    setAbsWTEPathChange(String strAbsWTEPathChange) 
  { this.strAbsWTEPathChange = strAbsWTEPathChange; } 
  
  /** Map hold WTE paths and update WTE paths                        */
  /** key =  WTE path that should be replaced (in lower case)        */
  /** value = WTE path to replace key (like the one being installed) */
  private Map map = new HashMap();
  
  /** The writer for the log file */
  private static PrintWriter writeToLogFile = null;
  
  
  /**
   * Opens a connection to the log file.
   * @param strPath Location of the log file
   */
  public void initializeWriters(String strPath)
  {
    try
    {
      // The file is opened in append mode, so each run adds a new header block to the same log.
      writeToLogFile = new PrintWriter( 
                         new BufferedWriter( 
                           new FileWriter( strPath + File.separator + logFileName, true )));
      writeToLogFile.println("---------------------------------------------------------------");
      DateFormat fmt = DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.FULL);
                              
      writeToLogFile.println("Date:    " + fmt.format(new Date()));
      writeToLogFile.println("Version: " + VERSION);
      writeToLogFile.println("OS/Arch: " + System.getProperty("os.name") + " / " + System.getProperty("os.arch"));
      writeToLogFile.println("---------------------------------------------------------------");
    }
    catch(IOException ioe)
    {
      writeLog("initializeWriters", "ERROR: IOException occured");
    }
  } //initializeWriters()
  
  
  /**
   * Writes a message to the log file maintaining a constant field length.
   * @param methodId A field of up to 20 characters identifying the current
   *    method used as an identifier in the log
   * @param message A text string to write to the log file as the message
   */
  public void writeLog(String methodId, String message)
  {
    String methodIdPadded = "                    ";
    // Ids shorter than 20 characters are padded to 20. Longer ids are written unchanged.
    if (methodId.length() < methodIdPadded.length())
    {
      methodIdPadded = methodId + methodIdPadded.substring(methodId.length());
    }
    else
    {
      methodIdPadded = methodId;
    }
    
    // Before initializeWriters succeeds, messages are dropped. The writer is static and shared by
    // all instances.
    if (writeToLogFile != null)
    {
      writeToLogFile.println(methodIdPadded + " - " + message);
    }
  } //writeLog()
  

  /**
   * Closes the connection to the log file.
   */
  public void closeWriters()
  {
    if (writeToLogFile != null)
    {
      writeToLogFile.println();
      writeToLogFile.close();
    }
  } //closeWriters()
  

  /**
   * Updates the Websphere Transformation Extender files.
   * @return An integer 0 if execution was ok; non-zero for any error
   */
	public int performUpdate()
	{
    long startTime = System.currentTimeMillis();
    // A null or blank path fails before any log file is opened, so this failure is reported only
    // on stderr.
    if ((getAbsWTEPath() != null) && (!getAbsWTEPath().trim().equals("")))
    {
  		// The log is written into the WTE installation folder.
  		initializeWriters(getAbsWTEPath());
      File fileAbsWTEPath = new File(getAbsWTEPath());
      if (!fileAbsWTEPath.exists())
      {
        writeLog("performUpdate", "Specified WTE path does not exist: " + getAbsWTEPath());
        System.err.println("Specified WTE Path does not exist: " + getAbsWTEPath());
        closeWriters();
        return 1;
      }
          
  		// A path to replace set by the caller skips the lookup in setupCmdLine.
  		if ((getAbsWTEPathChange() == null) || (getAbsWTEPathChange().trim().equals("")))
      {
        // findWTEPathToChange closes the log itself on every failure, so the code can return here
        // directly.
        int intReturnCode = findWTEPathToChange();
        if (intReturnCode != 0) // non-zero is failure
        {
          return intReturnCode;
        }
      }

      writeLog("performUpdate", "WTE path set to: " + fileAbsWTEPath.getAbsolutePath());
      writeLog("performUpdate", "Path to replace set to: " + getAbsWTEPathChange());
        
      // Keys are stored in lower case because lines are lowercased before matching. Values keep
      // their case, so the new path is written exactly as it stands on disk. This entry covers the
      // form written with backslashes.
      map.put(getAbsWTEPathChange().replace('/','\\').toLowerCase(), fileAbsWTEPath.getAbsolutePath().replace('/','\\'));
      // Second key for the same path written with forward slashes, e.g. "C:\IBM\WAS" also gives
      // "c:/ibm/was". Both forms map to the new path in the same separator style.
      map.put(getAbsWTEPathChange().replace('\\','/').toLowerCase(), fileAbsWTEPath.getAbsolutePath().replace('\\','/'));
        
      if (System.getProperty("os.name").toLowerCase().startsWith("win"))
      {
        // On Windows this adds a third form with the colon escaped by a backslash and forward
        // slashes after it, as drive paths appear in Java properties files. For example,
        // "C:\IBM\WAS" gives the key "c\:/ibm/was".
        String key = getAbsWTEPathChange().charAt(0) + "\\:" + getAbsWTEPathChange().substring(2).replace('\\','/');
        map.put(key.toLowerCase()
          ,fileAbsWTEPath.getAbsolutePath().charAt(0) + "\\:" + fileAbsWTEPath.getAbsolutePath().substring(2).replace('\\','/'));
      }
        
      Iterator keys = map.keySet().iterator();
      while (keys.hasNext())
      {
        String key = (String)keys.next();
        String value = (String)map.get(key);
        writeLog("performUpdate", "Key: " + key + " -> " + value);
      }
        
      try
      {
        writeLog("performUpdate", "Updating files");
        // All ".~tmp" files are written before any original is replaced. An exception thrown out
        // of this pass skips the commit pass entirely.
        for (int i = 0; i < relPaths.length; i++)
        {
          createFileUpdates(fileAbsWTEPath.getAbsolutePath() + File.separator + relPaths[i]);
        }
                
        writeLog("performUpdate", "Committing updates");
        // Every ".~tmp" file found under the folders is committed, including any left there
        // earlier.
        for (int i = 0; i < relPaths.length; i++)
        {
          commitUpdates(fileAbsWTEPath.getAbsolutePath() + File.separator + relPaths[i]);
        }
        
        writeLog("performUpdate", "Finished updating files");
  		} 
      catch(Exception e) 
      {
  		  writeLog("performUpdate", "Error updating files: " + e.getMessage());
  			System.err.println("An Exception has occurred while trying to update files");
        System.err.println(e.toString());
  			e.printStackTrace();
  			return 1;
  		} 
      finally
      {
       
        // The footer is written even when the catch block returns 1.
        if (writeToLogFile != null)
        {
          writeToLogFile.println("---------------------------------------------------------------");
          writeLog("performUpdate", "Execution Time: " + (System.currentTimeMillis() - startTime) + "ms");
          writeToLogFile.println("---------------------------------------------------------------");
        }
        closeWriters();
      }
    }
    else // invalid WTE path entered to be upgraded
    {
      System.err.println("Specified WTE path is invalid: " + getAbsWTEPath());
      return 1;
    }
		return 0;
	}  //performUpdate()
  

  /** 
   * Removes the backup files created by this tool.
   * This method will loop recursively though folders and delete backup files generated
   * by this tool.
   * @param strAbsPath The target folder to recursively remove backup files from
   */ 
  public void removeGeneratedBackupFiles(String strAbsPath)
  {
    File dir = new File(strAbsPath);
    if (!dir.exists()) { return; }
    File[] fileList = dir.listFiles();
    if (fileList == null) { return; }
    
    for (int i = 0; i < fileList.length; i++) 
    {
      File currFile = fileList[i];
      
      if (currFile.isDirectory()) 
      { 
        removeGeneratedBackupFiles(currFile.getAbsolutePath());
      }
      else
      {
        // Same suffix rule as commitUpdates, here for ".bak".
        if (currFile.isFile() && currFile.canRead() &&
            (currFile.getName().length() > bakFileExtension.length()) &&
            (currFile.getName().indexOf(bakFileExtension) == (currFile.getName().length() - bakFileExtension.length())))
        {
          try
          {
            writeLog("removeGeneratedBackupFiles", "Deleting backup file: " + currFile.getAbsolutePath());
            currFile.delete();
          }
          catch(Exception e)
          {
            System.err.println("Exception occured deleting " + currFile.getAbsolutePath());
            e.printStackTrace();
            // An exception while deleting stops the scan of the current folder.
            return;
          }
        }
      }
    }
     
  } //removeGeneratedBackupFiles()
  

  /** 
   * Finds the previous WTE installation path to update.  Pulls this value from
   * the setupCmdLine.[bat|sh] file.
   */ 
	private int findWTEPathToChange()
	{		
    File fileSetupCmdLine = new File(getAbsWTEPath() + File.separator + "bin" + File.separator + "setupCmdLine.bat");
    if (!fileSetupCmdLine.exists())
    {
      fileSetupCmdLine = new File(getAbsWTEPath() + File.separator + "bin" + File.separator + "setupCmdLine.sh");
      if (!fileSetupCmdLine.exists())
      {
        writeLog("findWTEPathToChange", "Could not find setupCmdLine from given WTE location: " + getAbsWTEPath());
        writeLog("findWTEPathToChange", "Aborting update.");
        closeWriters();
        return 1;
      }
    }
    
    // need to be sure a bad value is not entered.  This could be the case in v5.0.1 PTFs
    fixup501PTF();
    
    // search for the WTE variable
    try
		{
      BufferedReader br = new BufferedReader(new FileReader(fileSetupCmdLine));
      String strToFind = "was_home";
      String inputLine = null;
      boolean found = false;
      
      // search will stop when was_home value has been found
      while (!found && (inputLine = br.readLine()) != null)
      {                       
        // don't use indexOf - its not case sensive
        // The path is the first instance of "was_home" is the only one needed
        for (int i = 0; i < (inputLine.length() - strToFind.length()); i++)
        {              
          // can't compare based on case, so convert string to lower case
          if (inputLine.toLowerCase().substring(i,i+strToFind.length()).equals(strToFind))
          {
            // With no "=" in the line, indx is -1 and the whole trimmed line is taken as the path.
            int indx = inputLine.indexOf("=");
            String path = inputLine.substring(indx+1).trim();
            // One leading and one trailing double quote are removed, if present.
            if (path.startsWith("\"")) { path = path.substring(1); }
            if (path.endsWith("\"")) { path = path.substring(0,path.length()-1); }
            // "." and ".." are relative and cannot stand as the old installation path, so the
            // update is aborted.
            if (".".equals(path) || "..".equals(path))
            {
              System.err.println("Invalid current path found: " + path);
              writeLog("findWTEPathToChange", "Invalid current path found: " + path);
              closeWriters();
              return 1;
            }
            else
            {
              setAbsWTEPathChange(path);
              found = true;
              break;
            }
          }
        }
      }
				
      br.close();
    }
    catch (FileNotFoundException fnfe)
		{
      System.err.println("Could not find the file: " + fileSetupCmdLine.getAbsolutePath());
      writeLog("findWTEPathToChange", "Could not find the file: " + fileSetupCmdLine.getAbsolutePath());
      closeWriters();
      return 1;
    }
    catch (IOException ioe)
    {
      System.err.println("An IOException occurred while working with file " + fileSetupCmdLine.getAbsolutePath());
      writeLog("findWTEPathToChange", "An IOException occurred while working with file " + fileSetupCmdLine.getAbsolutePath());
      closeWriters();
      return 1;
    }
    
    // abort if the path to change is unknown or already matches the WTE path
    if (this.getAbsWTEPathChange() == null)
    {
      writeLog("findWTEPathToChange", "Could not determine path to change. Aborting update.");
      closeWriters();
      return 1;
    }
    // Equal paths return 1, so performUpdate also reports non-zero even though nothing failed. The
    // comparison ignores case but not separator style.
    if (this.getAbsWTEPathChange().equalsIgnoreCase(this.getAbsWTEPath()))
    {
      writeLog("findWTEPathToChange", "The specified WTE Path and currently set WAS path are the same. No updates are needed");
      closeWriters();
      return 1;
    }
    else
    {
      return 0;
    }
      
  } //findWTEPathToChange()
  
  
  /**
   * Tries to fix incorrect variable values introduced with the v5.0.1 PTF
   */
	protected void fixup501PTF()
	{
    writeLog("fixup501PTF", "Looking for path after v5.0.1 wrapped PTF");
    boolean switchVarFile = false;
    String path = new StringBuffer().append(File.separator)
                                    .append("bin")
                                    .append(File.separator)
                                    .toString();
    String backup = new StringBuffer().append(getAbsWTEPath())
                                      .append(File.separator)
                                      .append("ptf")
                                      .append(File.separator)
                                      .append("config_bkup")
                                      .toString();
    File fileSetupCmdLineBk = new File(new StringBuffer().append(backup)
                                                         .append(path)
                                                         .append(  "setupCmdLine.bat")
                                                         .toString());
    if (fileSetupCmdLineBk.exists()) {
      writeLog("fixup501PTF", "Windows v5.0.1 PTF found");
      File fileSetupCmdLine = new File(new StringBuffer().append(getAbsWTEPath())
                                                         .append(path)
                                                         .append("setupCmdLine.bat")
                                                         .toString());
      File fileSetupCmdLineNewBk = new File(new StringBuffer().append(backup)
                                                              .append(path)
                                                              .append("setupCmdLine.bat.~fix")
                                                              .toString());
      // The ".~fix" file in the backup folder marks that the swap was done, so the swap happens
      // only once. The current file is kept under that name and the backed-up copy is moved into
      // its place.
      if (!fileSetupCmdLineNewBk.exists()) 
      {
        writeLog("fixup501PTF", "Windows v5.0.1 PTF switched");
        fileSetupCmdLine.renameTo(fileSetupCmdLineNewBk);
        fileSetupCmdLineBk.renameTo(fileSetupCmdLine);
        switchVarFile=true;
      }
    }
    fileSetupCmdLineBk = new File(new StringBuffer().append(backup)
                                                     .append(path)
                                                     .append("setupCmdLine.sh")
                                                     .toString());
    if (fileSetupCmdLineBk.exists()) {
      writeLog("fixup501PTF", "Linux v5.0.1 PTF found");
      File fileSetupCmdLine = new File(new StringBuffer().append(getAbsWTEPath())
                                                         .append(path)
                                                         .append(  "setupCmdLine.sh")
                                                         .toString());
      File fileSetupCmdLineNewBk = new File(new StringBuffer().append(backup)
                                                              .append(path)
                                                              .append(  "setupCmdLine.sh.~fix")
                                                              .toString());
      if (!fileSetupCmdLineNewBk.exists()) 
      {
        writeLog("fixup501PTF", "Linux v5.0.1 PTF switched");
        fileSetupCmdLine.renameTo(fileSetupCmdLineNewBk);
        fileSetupCmdLineBk.renameTo(fileSetupCmdLine);
        switchVarFile=true;
      }
    }
    // variables.xml is swapped only when a setupCmdLine file was swapped in this call. It uses the
    // same ".~fix" naming, under cells/localhost/nodes/localhost.
    if (switchVarFile) {
      path = new StringBuffer().append(File.separator)
                               .append("config")
                               .append(File.separator)
                               .append("cells")
                               .append(File.separator)
                               .append("localhost")
                               .append(File.separator)
                               .append("nodes")
                               .append(File.separator)
                               .append("localhost")
                               .append(File.separator)
                               .toString();
      File fileVars = new File(new StringBuffer().append(getAbsWTEPath())
                                                 .append(path)
                                                 .append("variables.xml")
                                                 .toString());
      File fileVarsNewBk = new File(new StringBuffer().append(backup)
                                                      .append(path)
                                                      .append("variables.xml.~fix")
                                                      .toString());
      File fileVarsBk = new File(new StringBuffer().append(backup)
                                                   .append(path)
                                                   .append("variables.xml")
                                                   .toString());
      writeLog("fixup501PTF", "Switching variables.xml");
      fileVars.renameTo(fileVarsNewBk);
      fileVarsBk.renameTo(fileVars);
    }
  }
  
  
  /** 
   * Creates file updates for the files found in the specified path.
   * This method will loop recursively through items in the folder and
   * update the necessary configuration and program files.
   * @param path The target folder to recursively update files in
   */ 
  private void createFileUpdates(String path)
   {
		File dir = new File(path);        
		if (!dir.exists())
			return;
    
		File[] fileList = dir.listFiles();
		if (fileList == null)
			return;
		for (int i = 0; i < fileList.length; i++) 
		{
      File currFile = fileList[i];
      if (currFile == null)
      {
        continue;
      }
      
      if (currFile.isDirectory()) 
      {
        createFileUpdates(currFile.getAbsolutePath());
      } 
      else if (currFile.isFile())
      {
        if (currFile.canRead())
        {
          // Unwritable files are still processed. Only a log entry records them.
          if (!currFile.canWrite())
          {
            writeLog("createFileUpdates", "Can't write: " + currFile.getAbsolutePath());
          }
          
          String name = currFile.getName();
          boolean foundFile = false;
          for (int indx = 0; indx < validExtensions.length; indx++)
          {
            // The name must end in the extension and be longer than it, so a file named just
            // ".xml" is skipped.
            if ((name != null) && (name.length() > validExtensions[indx].length()) && 
                  (name.indexOf(validExtensions[indx]) == (name.length() - validExtensions[indx].length())))
            {
              foundFile = true;
              break;
            }
          }
          
          if (!foundFile)
          {
            continue;
          }
  
          // 9 is the length of "_undo.jar". Every other accepted extension is handled as a text
          // file.
          if ((name == null) || (name.length() <= 9) || (name.indexOf("_undo.jar") != (name.length() - 9)))
          {
            BufferedReader txtFileInput = null;
            Writer txtFileOutput = null;
            String inputLine = null;
            boolean strMatch = false;
            boolean failed = false;
            try
            {
              txtFileInput = new BufferedReader(new FileReader(currFile.getAbsolutePath()));
              
              strMatch = false;
              // Quick scan that stops at the first line containing any key. Files with no match
              // get no ".~tmp" file and are left as they are.
              while (((inputLine = txtFileInput.readLine()) != null) && !strMatch)
              {                       
                // quick scan to see if any line contains a path to replace
                for (Iterator it = map.keySet().iterator(); it.hasNext();)
                {
                  String findStr = (String)it.next();
                  if (inputLine.toLowerCase().indexOf(findStr) >= 0)
                  {
                    strMatch = true;
                  }
                }
              }
              if (txtFileInput != null)
              {
                txtFileInput.close();
              }
              
              if (strMatch)
              {
                writeLog("createFileUpdates", "Updating file: " + currFile.getAbsolutePath());
  						  txtFileInput = new BufferedReader(new FileReader(currFile.getAbsolutePath()));
                txtFileOutput = new BufferedWriter(new FileWriter(currFile.getAbsolutePath() + tmpFileExtension));
  						  // The second pass rewrites every line and ends each one with the
  						  // platform line separator. The file therefore takes this system's line
  						  // endings and always ends with a separator.
  						  while ((inputLine = txtFileInput.readLine()) != null)
  						  {
                  inputLine = editLine(inputLine);
                  txtFileOutput.write(inputLine);
                  txtFileOutput.write(System.getProperty("line.separator"));
  						  }
              }
              
  					} // End try for file input & output
            catch (FileNotFoundException fnfe)
  					{
    					System.err.println("A FileNotFoundException has occured while working with file");
	  					fnfe.printStackTrace();
  					}
  					catch (IOException e)
  					{
    					System.err.println("An IOException has occured while working with file");
	  					e.printStackTrace();
              failed = true;
  					}
  				  finally
  				  {
              try
              {
                if (txtFileInput != null)
                {
                  txtFileInput.close();
                }
                if (txtFileOutput != null)
                {
                  txtFileOutput.close();
                }
              }
      				catch (IOException e)
    				  {
      					System.err.println("An IOException has occured while trying to close file input and output streams");
    			    	e.printStackTrace();
                failed = true;
              }
              // A partly written ".~tmp" file is removed after an IOException, so commitUpdates
              // will not put it in place of the original.
              if (failed)
              {
                new File(currFile.getAbsolutePath() + tmpFileExtension).delete();
              }
            } // end try-finally for text file input & output
          } // end if-then-else
          
          else if (
                ((name != null) && (name.length() > 9) && (name.indexOf("_undo.jar") == (name.length() - 9)))
              )
          {
            OutputStream fos = null;
            try
            {
              writeLog("createFileUpdates", "Updating file: " + currFile.getAbsolutePath());
              InputStream fis =  new FileInputStream(currFile.getAbsolutePath());
              // The false argument turns off signature verification, so signed jars can be read
              // and rewritten.
              JarInputStream jarInput = new JarInputStream(fis, false);
              Manifest manFile = jarInput.getManifest();
              
              // A jar without a manifest gets no ".~tmp" file and is left unchanged.
              if (manFile != null)
              {
                // Only the main manifest attribute values are edited. Entry contents are copied
                // byte for byte.
                Attributes mapEntries = manFile.getMainAttributes();                
                Set set = mapEntries.keySet();
                if ((set != null) && !set.isEmpty())
                {
                  Iterator iterator = set.iterator();
                  while (iterator.hasNext()) 
                  {
                    Attributes.Name attrName = (Attributes.Name)iterator.next();
                    String inputLine = mapEntries.getValue(attrName);
                    if (inputLine != null)
                    {
                      inputLine = editLine(inputLine);
                      mapEntries.putValue(attrName.toString(), inputLine);
                    }
                  }
                }
                
                // The rewritten jar goes beside the original under the ".~tmp" name and is only
                // installed by commitUpdates.
                fos = new FileOutputStream(currFile.getAbsolutePath() + tmpFileExtension);
                JarOutputStream jarOutput = new JarOutputStream(fos, manFile);
                JarEntry jarEntry = null;
                
                while ((jarEntry = jarInput.getNextJarEntry()) != null) 
                {
                  JarEntry jarEntryOut = new JarEntry(jarEntry);
                  jarEntryOut.setCompressedSize(-1); // recompressed, so the size read may not hold
                  jarOutput.putNextEntry(jarEntryOut);
                  byte[] buf = new byte[1024];
                  int bytesRead = 0;
                  while ((bytesRead = jarInput.read(buf)) != -1) 
                  {
                    jarOutput.write(buf, 0, bytesRead);
                  }
                }
                jarInput.close();
                jarOutput.close();
              }
            }
            catch (FileNotFoundException fnfe)
  					{
    					System.err.println("A FileNotFoundException has occured while working with .jar file");
	  					fnfe.printStackTrace();
  					}
  					catch (IOException e)
  					{
    					System.err.println("An IOException has occured while working with .jar file");
	  					e.printStackTrace();
              if (fos != null)
              {
                try { fos.close(); } catch (IOException ce) { }
                new File(currFile.getAbsolutePath() + tmpFileExtension).delete();
              }
  					}
          }
        } // end if file read is ok
        else 
        {
          writeLog("createFileUpdates", "Can't read: " + currFile.getAbsolutePath());
        }
	    } // end if file
		} // end for loop through files
	}  // end createFileUpdates()
  

  /** 
   * Uses map that was initialized to replace text strings where found. As several
   * text strings will need to get replaced, this creates a cumulative effect.
   * @param inputLine The line of text to do replacements on
   * @return The updated line of text
   */ 
  private String editLine(String inputLine)
  {
    // A null line becomes an empty string, never null.
    if (inputLine == null)
    {
      return "";
    }
    
    try
    {
      // Each key is applied in turn to the already edited line, so the effect is cumulative.
      // HashMap gives no fixed order for the keys.
      for (Iterator it = map.keySet().iterator(); it.hasNext();)
      {
        String findStr = (String)it.next();
        // Matching is done on a lowercased copy. The indexes still line up with the original, so
        // text outside the match keeps its case.
        int index = inputLine.toLowerCase().indexOf(findStr); // can't compare based on case
        while (index >= 0)
        {
          String before = "";
          if (index > 0)
          {
            before = inputLine.substring(0,index);
          }
          String after = inputLine.substring(index + findStr.length());
          String temp = inputLine;
          String replace = (String)map.get(findStr); 
          inputLine = before + replace + after;
          writeLog("editLine", "  " + temp + " -> " + inputLine);
          // The search resumes at the last character of the inserted text, not from the start of
          // the line. This keeps a replacement that itself contains the key from being matched
          // again without end. For example, a 5-character value inserted at index 3 makes the
          // search resume at index 7.
          index = inputLine.toLowerCase().indexOf(findStr, index + replace.length() - 1); // can't compare based on case
        }
      }
    }
    catch (Exception e) 
    {
      System.err.println("An Exception has occurred while trying to edit a file input line");
      e.printStackTrace();
    }
    
    return inputLine;
	} // editLine()
  

  /** 
   * Creates a "bak" commitment to the updates performed.
   * @param strAbsPath The target folder to recursively update backup files in 
   */ 
  private void commitUpdates(String strAbsPath)
  {
    File dir = new File(strAbsPath);
    if (!dir.exists()) { return; }
    File[] fileList = dir.listFiles();
    if (fileList == null) { return; }
    
    for (int i = 0; i < fileList.length; i++) 
    {
      File currFile = fileList[i];
      
      if (currFile.isDirectory()) 
      { 
        commitUpdates(currFile.getAbsolutePath());
      }
      else
      {
        // The name must end in ".~tmp" and be longer than that suffix.
        if (currFile.isFile() && currFile.canRead() &&
            (currFile.getName().length() > tmpFileExtension.length()) &&
            (currFile.getName().indexOf(tmpFileExtension) == (currFile.getName().length() - tmpFileExtension.length())))
        {          
          String filePathAndName = currFile.getAbsolutePath();
          // The original name is the ".~tmp" name with that suffix removed, e.g. "a.xml.~tmp"
          // gives "a.xml".
          File oldFile = new File(filePathAndName.substring(0, filePathAndName.length() - tmpFileExtension.length()));
          String oldFileName = oldFile.getAbsolutePath();
          if (backup)
          {
            // The backup name drops only the last extension, e.g. "setupCmdLine.bat" becomes
            // "setupCmdLine.bak". Any existing file of that name is deleted first.
            int indx = oldFileName.lastIndexOf('.');
            if (indx > 0)
            {
              String name = oldFile.getAbsolutePath().substring(0,indx);
              File bakFile = new File(name + bakFileExtension);
              
              writeLog("commitUpdates", "Creating backup file: " + bakFile.getAbsolutePath());
              if (bakFile.exists()) { bakFile.delete(); }
              oldFile.renameTo(bakFile);
            }
          }
          
          File newFile = new File(oldFileName);
          writeLog("commitUpdates", "Committing file update: " + newFile.getAbsolutePath());
          // Normally the original was already renamed to the backup. If that rename did not
          // happen, the original is deleted here so the rename of the ".~tmp" file can take its
          // name.
          if (oldFile.exists()) { oldFile.delete(); }
          currFile.renameTo(newFile);
        }
      }
    }
     
  } //commitUpdates()


  /**
   * Executes the program to update Websphere Transformation Extender. 
   * @param args Location of absolute path of Websphere Transformation Extender to update 
   * i.e. C:\Program Files\IBM\WebSphere Transformation Extender\#.#.#.#
   */
  public static void main(String[] args)
  {
		String strAbsInstallLoc = "";
		if (args.length >= 1)
		{
			strAbsInstallLoc = args[0];
      
      // in case paths are wrapped in quotes from a script
      strAbsInstallLoc = strAbsInstallLoc.trim();
      // Both separator styles are turned into this platform's separator before the path is
      // checked.
      strAbsInstallLoc = strAbsInstallLoc.replace('\\',File.separatorChar);
      strAbsInstallLoc = strAbsInstallLoc.replace('/',File.separatorChar);
      // Quotes are removed after trimming, so spaces inside the quotes remain.
      if (strAbsInstallLoc.startsWith("\"")) { strAbsInstallLoc = strAbsInstallLoc.substring(1); }
      if (strAbsInstallLoc.endsWith("\"")) { strAbsInstallLoc = strAbsInstallLoc.substring(0,strAbsInstallLoc.length()-1); }
		}
    FixHandler fixHandler = new FixHandler();
    fixHandler.setAbsWTEPath(strAbsInstallLoc);
    // A null value makes performUpdate read the old path from setupCmdLine.
    fixHandler.setAbsWTEPathChange(null);
    // setAbsWTEPath leaves null when the path was relative or not found.
    if ((fixHandler.getAbsWTEPath() == null) || (fixHandler.getAbsWTEPath().trim().equals("")))
    {
      System.err.println("Specified WTE path is invalid: " + strAbsInstallLoc);
      System.exit(1);
    }
    int retCode = fixHandler.performUpdate();
    
    System.exit(retCode);
    
	} //main
 

  
} // FixHandler
