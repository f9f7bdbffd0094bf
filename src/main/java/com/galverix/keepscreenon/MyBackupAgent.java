/*
 * Backs up the app's keepscreenondb database with a file backup helper under the key "dbs";
 * getFilesDir is overridden to return the database's parent directory because the helper looks up
 * file names in the files directory.
 */
package com.galverix.keepscreenon;

import android.app.backup.BackupAgentHelper;
import android.app.backup.FileBackupHelper;

import java.io.File;

public class MyBackupAgent extends BackupAgentHelper {

    @Override
    public File getFilesDir() {
        File path = getDatabasePath("keepscreenondb");
        return path.getParentFile();
    }

    @Override
    public void onCreate() {
        FileBackupHelper fbh = new FileBackupHelper(this, "keepscreenondb");
        addHelper("dbs", fbh); // key for these elements = "dbs"
    }
}
