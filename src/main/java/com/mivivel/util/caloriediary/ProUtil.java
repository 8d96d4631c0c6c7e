/*
 * Packs the app's data files under a fixed app data directory into zip archives and unpacks such
 * archives back into that directory. It also decides from a purchase record whether a subscription
 * is still active, and gates log output on a flag. Every path is built by appending a relative
 * name to doc. zip writes boxes.zip from the paths list, and unzip reads the same archive back,
 * routing entry names into boxes/ or the directory root. zip and zipByName store their start time
 * in now, which checkZip reads. Most unzip and zip methods then report "ok" or "failed" to the Lua
 * side through sendZipCompleteToLua.
 */
package com.mivivel.util.caloriediary;

import android.os.Build;
import android.util.Log;

import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeTask;
import com.naef.jnlua.LuaState;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;

public class ProUtil {

    /**
     * Starts true and nothing shown changes it, so both log overloads return before writing
     * anything.
     */
    private static boolean isProduction = true;

    /**
     * Used both as the chunk size for each read while copying a file into an archive and as the
     * BufferedInputStream buffer size.
     */
    static final int BUFFER = 2048; //size of  buffer
    /**
     * Epoch milliseconds set when zip or zipByName starts; it stays 0 until one of them runs, so
     * checkZip's elapsed time would then be the whole epoch value.
     */
    private static long now;
    /**
     * Every relative name is appended to this with plain string concatenation, so it must keep its
     * trailing slash.
     */
    private static final String doc = "/data/user/0/com.mivivel.util.caloriediary/app_data/";
    /**
     * Names relative to doc that zip walks in order; a name may be a file or a folder, folders are
     * archived recursively and names that don't exist are skipped.
     */
    private static final String[] paths = {"boxes/activity",

            "boxes/calendarData.box",
            "boxes/community",
            "boxes/gallery.box",
            "boxes/analytics.box",
            "boxes/diary",
            "boxes/fd",
            "boxes/v3friends.box",
            "boxes/fire.box",

            "boxes/_2020.json",
            "boxes/_20.box",
            "boxes/_19.box",
            "boxes/_2019.json",
            "boxes/_2018.json",
            "myexercise.json",
            "mybarcode.json",
            "myfood.json",

            "progress.png",
            "boxes/session.box",
            "boxes/favorite.box",
            "boxes/purchase.box",
            "boxes/googleFit.box",
            "boxes/dailyStep.box",
            "boxes/v2friends.box",
            "boxes/me.box",
            "boxes/noti.box",
            "boxes/progress.box",
            "boxes/rate.box",
            "boxes/recent.box",
            "boxes/waist.box",
            "boxes/chest.box",
            "boxes/bodyfat.box",
            "boxes/arm.box",
            "boxes/friends.box",
            "boxes/myFriends.box",
            "boxes/competition.box",
            "boxes/weight.box",
            "boxes/water.box",
            "boxes/user.box",
            "boxes/challenge.box",
            "boxes/activity.box",
            "boxes/updater.box",
    };




    /**
     * Reads the whole file in one call, with the buffer sized by available(), and decodes it as
     * UTF-8; any IOException is printed and gives null.
     */
    public static String readJSONFromAsset(File f) {
        String json = null;
        try {
            InputStream is = new FileInputStream(f);
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            json = new String(buffer, "UTF-8");
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
        return json;
    }

    /**
     * Reads "subscribe" from boxes/purchase.box as Unix seconds and reports true only while that
     * moment is still in the future; a missing file gives false without an exception.
     */
    public static boolean checkIfPaid()
    {
        boolean stat = false;
        try
        {
           File f = new File(doc+"boxes/purchase.box");
            if(f.exists()){
           String json = readJSONFromAsset(f);
                JSONObject jsonObj = new JSONObject(json);

                // The cast throws if the value was not parsed as an int, for example a quoted
                // string, and the catch below turns that into false.
                int simpleNum = (Integer)jsonObj.get("subscribe");

                Calendar now = Calendar.getInstance();
                Calendar expire = Calendar.getInstance();
                // The long literal keeps the product in long arithmetic; with int math, any
                // seconds value above 2147483 would overflow. Example: subscribe 100 gives 100000
                // ms after the epoch, which is past, so stat stays false.
                expire.setTimeInMillis(simpleNum * 1000L);

                // Strictly after, so an expiry equal to the current instant counts as unpaid.
                if(expire.after(now))
                {
                    stat = true;
                }

            }

        }
        catch (Exception e)
        {
            ProUtil.log("error checkIfPaid "+e.toString());
            return false;
        }

        ProUtil.log("checkIfPaid() > "+stat);
        return stat;
    }

    /**
     * True when the device SDK is at least level, e.g. level 23 on an SDK 23 device gives true.
     */
    public static boolean apiLevel(int level)
    {
        if(Build.VERSION.SDK_INT >= level)
            return true;
        return false;
    }

    /**
     * Writes at error level under the "Corona" tag, but only when isProduction is false.
     */
    public static void log(String msg)
    {
        if(isProduction)
            return;
        Log.e("Corona", msg);
    }

    public static void log(String tag,String msg)
    {
        if(isProduction)
            return;
        Log.e(tag, msg);
    }

    public static long getNow()
    {
        return System.currentTimeMillis();
    }

    /**
     * Both paths are canonicalised, which resolves ".." and symlinks, before the prefix test.
     * Appending the separator rejects doc itself and siblings that share its prefix. Example: doc
     * + "boxes/../../x" resolves above app_data and returns false.
     */
    private static boolean isInsideDoc(String path) throws IOException {
        String base = new File(doc).getCanonicalPath();
        String target = new File(path).getCanonicalPath();
        return target.startsWith(base + File.separator);
    }

    /**
     * mkdirs also creates missing parents; its result is not checked, so a failure shows up only
     * when a later stream can't open the path.
     */
    private static void dirChecker(String dir) {
        File f = new File(dir);

        if (!f.isDirectory()) {
            f.mkdirs();
        }
    }

    /**
     * Walks paths and then logs the milliseconds since now was last set; any exception is logged,
     * not thrown.
     */
    public static void checkZip()
    {
        try {
            String outPath = "";
            int i;
            for (i = 0; i < paths.length; i++)
            {
                outPath = doc + paths[i];
                File file = new File(outPath);
                if(!file.exists())
                {

                }



            }
        } catch (Exception e) {
            log("checkzip failed "+e.getMessage());
        }
        long end = ProUtil.getNow();
        log("time took "+(end-now));



    }

    /**
     * Runs the dispatch on the Corona runtime thread through the task dispatcher. The status field
     * is "ok", or "failed" when the zip or unzip failed.
     */
    private static void sendZipCompleteToLua(String eventName, String status)
    {
        // With no Corona activity there is no dispatcher, so the event is dropped silently.
        if (CoronaEnvironment.getCoronaActivity() == null)
            return;
        CoronaRuntimeTask task = new CoronaRuntimeTask() {
            @Override
            public void executeUsing(CoronaRuntime runtime) {
                LuaState L = runtime.getLuaState();
                // Stack after the next two calls: Runtime, dispatchEvent, Runtime again, so the
                // call below is Runtime:dispatchEvent(event) with Runtime as self.
                L.getGlobal("Runtime");
                L.getField(-1, "dispatchEvent");
                L.pushValue(-2);
                L.newTable();
                // Absolute index of the new event table, so setField keeps targeting it while the
                // value being stored is pushed above it.
                int eventTable = L.getTop();
                L.pushString(eventName);
                L.setField(eventTable, "name");
                L.pushString(status);
                L.setField(eventTable, "status");
                // Two arguments (self and the event table) and no results kept.
                L.call(2, 0);
            }
        };
        CoronaEnvironment.getCoronaActivity().getRuntimeTaskDispatcher().send(task);
    }


    /**
     * Extracts doc + locationZip and reports "unzipCompleteSiriraj". Entry names containing "box"
     * go under boxes/, others directly under doc. Example: "me.box" goes to doc + "boxes/me.box",
     * while "myfood.json" goes to doc + "myfood.json".
     */
    public static void unzipSirirajProfile(String locationZip)
    {

        String zipFile = doc + locationZip;

        //create boxes if not exist

        dirChecker(doc);
        dirChecker(doc + "boxes");
        try
        {
            FileInputStream fis = new FileInputStream(zipFile);
            ZipInputStream zis = new ZipInputStream(fis);
            ZipEntry ze = null;

            while ((ze = zis.getNextEntry()) != null)
            {
                if(ze.isDirectory())
                {
                    dirChecker(ze.getName());
                }
                else
                {
                    String outPath = doc + ze.getName();
                    // contains matches anywhere in the name, so "inbox.txt" is routed to boxes/ as
                    // well.
                    if(ze.getName().contains("box"))
                    {
                        outPath = doc + "boxes/" + ze.getName();
                    }
                    // The check runs on the final routed path and before any folder is created or
                    // byte written, so a rejected entry leaves nothing on disk.
                    if(!isInsideDoc(outPath))
                    {
                        ProUtil.log("Zip","skipping entry "+ze.getName());
                        // Skips the rest of this entry's data so getNextEntry can move to the next
                        // one.
                        zis.closeEntry();
                        continue;
                    }
                    // Entry names may include subfolders, so the target's parent folder is created
                    // first.
                    dirChecker(new File(outPath).getParent());
                    FileOutputStream fout = new FileOutputStream(outPath);
                    // Copies one byte at a time; read returns -1 at the end of the current entry,
                    // not of the archive.
                    for (int c = zis.read(); c != -1; c = zis.read())
                    {
                        fout.write(c);
                    }

                    zis.closeEntry();
                    fout.close();
                }

            }
            zis.close();
        }
        catch(Exception e)
        {
            // One failure stops the whole extraction; files already written stay in place and Lua
            // is told "failed".
            ProUtil.log("Zip","unzip failed "+e.getMessage());
            sendZipCompleteToLua("unzipCompleteSiriraj", "failed");
            return;
        }

        sendZipCompleteToLua("unzipCompleteSiriraj", "ok");
    }

    
    public static void unzip()
    {

        // The same archive name zip writes, so this restores what zip packed.
        String zipFile = doc + "boxes.zip";

        //create boxes if not exist

        dirChecker(doc);
        dirChecker(doc + "boxes");


        try
        {
            FileInputStream fis = new FileInputStream(zipFile);
            ZipInputStream zis = new ZipInputStream(fis);
            ZipEntry ze = null;

            while ((ze = zis.getNextEntry()) != null)
            {
                if(ze.isDirectory())
                {
                dirChecker(ze.getName());
                }
                else
                {
                // Default target is the directory root, e.g. "progress.png" goes to doc +
                // "progress.png".
                String outPath = doc + ze.getName();
                // Both branches give the same path, so every name with "box" or "json", and every
                // entry zip() took from a folder under boxes/ ("/diary/..."), goes under boxes/.
                if(ze.getName().contains("box") || ze.getName().contains("json") || ze.getName().startsWith("/"))
                {
                	if(ze.getName().contains("diary") || ze.getName().contains("fd"))
                		 outPath = doc + "boxes/" + ze.getName();
                    else
                    	 outPath = doc + "boxes/" + ze.getName();
                }

                // Rejected entries are skipped without stopping the remaining extraction.
                if(!isInsideDoc(outPath))
                {
                    log("Zip","skipping entry "+ze.getName());
                    zis.closeEntry();
                    continue;
                }

                dirChecker(new File(outPath).getParent());
                FileOutputStream fout = new FileOutputStream(outPath);
                for (int c = zis.read(); c != -1; c = zis.read())
                {
                    fout.write(c);
                }

                zis.closeEntry();
                fout.close();
                }
            
            }
            zis.close();
            log("Zip","unzip complete");
        }
        catch(Exception e)
        {
            // Sends the same event name as unzipByName, so Lua cannot tell which method failed.
            log("Zip","unzip failed "+e.getMessage());
            sendZipCompleteToLua("unzipComplete", "failed");
            return;
        }

        sendZipCompleteToLua("unzipComplete", "ok");
    }

    /**
     * Extracts doc + name with every file entry placed under boxes/ by its stored name. Example:
     * an entry "a.json" goes to doc + "boxes/a.json". Completion is reported as "unzipComplete".
     */
    public static void unzipByName(String name)
    {
        String zipFile = doc + name;
        String outPath = "";
        String entryName = "";
        //create boxes if not exist

        dirChecker(doc + "boxes");


        try
        {
            FileInputStream fis = new FileInputStream(zipFile);
            ZipInputStream zis = new ZipInputStream(fis);
            ZipEntry ze = null;

            while ((ze = zis.getNextEntry()) != null)
            {
                if(ze.isDirectory())
                {
                    dirChecker(ze.getName());
                }
                else
                {
                outPath = doc + "boxes/" + ze.getName();
                entryName = ze.getName();
                // This branch sets the same path as the line above, so the "box" test changes
                // nothing.
                if(entryName.contains("box"))
                {
                    outPath = doc + "boxes/" + ze.getName();
                }

                    if(!isInsideDoc(outPath))
                    {
                        log("Zip","skipping entry "+entryName);
                        zis.closeEntry();
                        continue;
                    }
                    dirChecker(new File(outPath).getParent());
                    FileOutputStream fout = new FileOutputStream(outPath);
                    log("unzip to : "+outPath);
                for (int c = zis.read(); c != -1; c = zis.read())
                {
                    fout.write(c);
                }

                zis.closeEntry();
                fout.close();


                }
            }
            zis.close();
            log("Zip","unzip complete");
        }
        catch(Exception e)
        {
            log("Zip","unzip failed "+e.getMessage());
            sendZipCompleteToLua("unzipComplete", "failed");
            return;
        }

        sendZipCompleteToLua("unzipComplete", "ok");
    }

    /**
     * Writes doc + "diary.zip" from the map values, each a path relative to doc. Each file is
     * stored under its last segment, so folder structure is flattened. Missing files are logged
     * and skipped. No event is sent to Lua, only log lines.
     */
    public static void zipByName(Map<String,Object> listTable)
    {

        try {
            // Read later by checkZip to log elapsed time.
            now = ProUtil.getNow();

            BufferedInputStream origin = null;
            FileOutputStream dest = new FileOutputStream(doc + "diary.zip");
            ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(
                    dest));

            //add directory on the fly
            dirChecker(doc + "boxes");
            // Ensures these folders exist before the listed files are looked up.
            dirChecker(doc + "boxes/diary");
            dirChecker(doc + "boxes/fd");



            byte data[] = new byte[BUFFER];



            Set<String> keys = listTable.keySet();
            Iterator<String> itr = keys.iterator();

            String key;
            String value;


            // Zip each file listed in the map values
            while(itr.hasNext())
            {
                key = itr.next();
                // A value that is not a String throws ClassCastException, which the catch below
                // logs; the archive is then never closed.
                value = (String) listTable.get(key);
                String filePath = doc + value;
                File file = new File(filePath);
                log("trying to zip "+filePath);
                if(file.exists())
                {
                    log("Zip","Zip by name: "+filePath);
                    FileInputStream fi = new FileInputStream(filePath);
                    origin = new BufferedInputStream(fi, BUFFER);
                    // Example: "boxes/diary/a.json" is stored as "a.json". A value without "/"
                    // gives lastIndexOf -1, so the whole value is kept.
                    String storePath = value.substring(value.lastIndexOf("/")+1);
                    ZipEntry entry = new ZipEntry(storePath);
                    // Two values sharing a last segment make this throw a duplicate-entry
                    // ZipException on the second one, which ends the zip.
                    out.putNextEntry(entry);
                    int count;

                    while ((count = origin.read(data, 0, BUFFER)) != -1) {
                        out.write(data, 0, count);
                    }
                    origin.close();
                }
                else
                {
                    log("file not exist..");
                }

            }

            // Closing writes the archive's central directory; without it the archive cannot be
            // read back.
            out.close();
            log("zip complete");
        } catch (Exception e) {
            e.printStackTrace();
            log("zip failed");
        }
    }

    /**
     * Packs every existing name in paths into doc + "boxes.zip" and reports "zipComplete". Plain
     * files are stored by last segment, e.g. "boxes/me.box" becomes "me.box".
     */
    public static void zip()
    {

        try {
            now = ProUtil.getNow();

            String outPath = "";

            BufferedInputStream origin = null;
            FileOutputStream dest = new FileOutputStream(doc + "boxes.zip");
            ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(
                    dest));

            int i;
            byte data[] = new byte[BUFFER];

            for (i = 0; i < paths.length; i++)
            {
                outPath = doc + paths[i];
                File file = new File(outPath);

                ProUtil.log("Zip","Adding: "+ doc  + paths[i]);

                if(file.isDirectory())
                {
                    zipSubFolder(out,file,file.getParent().length());

                }
                else
                if(file.exists())
                {
                    FileInputStream fi = new FileInputStream(doc  + paths[i]);
                    origin = new BufferedInputStream(fi, BUFFER);
                    ZipEntry entry = new ZipEntry(paths[i].substring(paths[i].lastIndexOf("/")+1));
                    out.putNextEntry(entry);
                    int count;

                    while ((count = origin.read(data, 0, BUFFER)) != -1) {
                        out.write(data, 0, count);
                    }
                    origin.close();
                }



            }

            out.close();
            log("zip complete");
        } catch (Exception e) {
            e.printStackTrace();
            log("zip failed");
            // Lua is told "failed" and the partly written archive is left as it is.
            sendZipCompleteToLua("zipComplete", "failed");
            return;
        }

        sendZipCompleteToLua("zipComplete", "ok");
    }

    /**
     * Archives doc + "boxes/" + dirName into doc + dirName + ".zip". On success it hands the zip
     * name to ProFirebase.uploadZipByName and returns true. On any exception it reports "failed"
     * through ProFirebase.dispatchSuccessOrFail and returns false.
     */
    public static boolean zipByDirName(String dirName)
    {


        String sourcePath = doc + "boxes/" + dirName;
        String zipName = dirName+".zip";

        File file = new File(sourcePath);
        log(" sourcePath "+sourcePath);
        try {

            FileOutputStream dest = new FileOutputStream(doc + zipName);
            ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(
                    dest));

            // A missing source also takes this branch; its FileInputStream then throws
            // FileNotFoundException, which leads to the failure path.
            if(!file.isDirectory())
            {

                byte data[] = new byte[BUFFER];
                FileInputStream fi = new FileInputStream(sourcePath);
                BufferedInputStream origin= new BufferedInputStream(fi, BUFFER);
                ZipEntry entry = new ZipEntry(getLastPathComponent(sourcePath));
                // Keeps the file's modification time in the single entry, as zipSubFolder does for
                // folder contents.
                entry.setTime(file.lastModified());
                out.putNextEntry(entry);
                int count;
                while ((count = origin.read(data, 0, BUFFER)) != -1) {
                    out.write(data, 0, count);
                }
                origin.close();
            }else
                zipSubFolder(out,file,file.getParent().length());



            out.close();

            log(sourcePath + " zip complete");
            ProFirebase.uploadZipByName(zipName,"zipByDirName");
            return true;
        } catch (Exception e) {
            ProFirebase.dispatchSuccessOrFail("failed","zipByDirName");
            e.printStackTrace();
            return false;

        }


    }

    /**
     * Recurses through folder and stores each file under its path minus the first basePathLength
     * characters, keeping its modification time. Empty folders produce no entries. An unreadable
     * folder makes listFiles return null, and the loop's exception reaches the caller's catch.
     */
    private static void zipSubFolder(ZipOutputStream out, File folder,
                                     int basePathLength) throws IOException {

        File[] fileList = folder.listFiles();
        BufferedInputStream origin = null;
        for (File file : fileList) {
            if (file.isDirectory()) {
                zipSubFolder(out, file, basePathLength);
            } else {
                byte data[] = new byte[BUFFER];
                String unmodifiedFilePath = file.getPath();
                // Example: with base "/x/boxes", the file "/x/boxes/fd/a.json" becomes
                // "/fd/a.json".
                String relativePath = unmodifiedFilePath
                        .substring(basePathLength);
                FileInputStream fi = new FileInputStream(unmodifiedFilePath);
                origin = new BufferedInputStream(fi, BUFFER);
                ZipEntry entry = new ZipEntry(relativePath);
                entry.setTime(file.lastModified()); // to keep modification time after unzipping
                out.putNextEntry(entry);
                int count;

                while ((count = origin.read(data, 0, BUFFER)) != -1) {
                    out.write(data, 0, count);
                }
                origin.close();
            }
        }
    }

    /**
     * Returns the text after the last "/". split drops trailing empty strings, so "a/b/" gives
     * "b", and "/" gives no segments and so "".
     */
    public static String getLastPathComponent(String filePath) {
        String[] segments = filePath.split("/");
        log("zipping "+filePath);
        if (segments.length == 0)
            return "";
        return segments[segments.length - 1];
    }

    /**
     * The body is empty, so calling it leaves isProduction and logging unchanged.
     */
    public static void disableLog()
    {
    }
}
