/*
 * A settings screen that writes the whole data set to a text file and loads the newest such file
 * back. Export turns Backup.export() into UTF-8 bytes and writes them to a name stamped with the
 * current time. Import picks the file with the greatest such name, decodes it whole, passes it to
 * Backup.importText, reloads the categories and switches the current vehicle. Every failure is
 * caught and shown in the status line rather than thrown.
 */
package kb2.soft.carexpenses.settings;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import kb2.soft.carexpenses.R;
import kb2.soft.carexpenses.common.AddData;
import kb2.soft.carexpenses.obj.Backup;
import kb2.soft.carexpenses.obj.ItemVeh;

/**
 * Exports all data into a text file in the app's storage and imports the latest such file; the
 * outcome is shown on the screen. After an import the first vehicle of the file is the current one.
 */
public class ActivityBackup extends AppCompatActivity {
    /**
     * Each file is named prefix + yyyyMMdd_HHmmss + ".txt"; latest() selects files only by this
     * prefix and suffix.
     */
    static final String FILE_PREFIX = "carexpenses_backup_";

    /**
     * The only output of both actions: each one ends by setting this text.
     */
    private TextView tvStatus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_backup);
        setTitle(R.string.backup_title);
        tvStatus = findViewById(R.id.tvBackupStatus);
        // With no vehicle stored an export would hold no data and hide the latest real backup.
        AddData.openDB();
        Cursor vehicles = AddData.db.getVehAll();
        // Visibility is decided once here, so a vehicle added while the screen is open doesn't
        // bring the button back until the activity is recreated.
        findViewById(R.id.btnBackupExport).setVisibility(vehicles.getCount() > 0 ? View.VISIBLE : View.GONE);
        vehicles.close();
        AddData.closeDB();
        findViewById(R.id.btnBackupExport).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                export();
            }
        });
        findViewById(R.id.btnBackupImport).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                importLatest();
            }
        });
    }

    /** App-specific external storage, which the user can reach, else the internal one. */
    File backupDir() {
        // getExternalFilesDir returns null when shared storage isn't available; export and import
        // both use this method, so they look in the same place while that state holds.
        File dir = getExternalFilesDir(null);
        return dir != null ? dir : getFilesDir();
    }

    private void export() {
        // Locale.US keeps ASCII digits, and the zero-padded 24-hour pattern makes string order
        // equal time order; two exports in the same second get the same name, and the later one
        // overwrites the earlier.
        String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        File file = new File(backupDir(), FILE_PREFIX + stamp + ".txt");
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                out.write(Backup.export().getBytes("UTF-8"));
            } finally {
                // The stream is closed even when the write throws; the exception then reaches the
                // catch below.
                out.close();
            }
            tvStatus.setText(getString(R.string.backup_exported, file.getPath()));
        } catch (IOException e) {
            tvStatus.setText(getString(R.string.backup_failed, e.getMessage()));
        }
    }

    /** The file names hold the export time, so the greatest name is the latest file. */
    private File latest() {
        File found = null;
        // listFiles returns null when the folder can't be read, which is treated like an empty
        // folder.
        File[] files = backupDir().listFiles();
        if (files != null) {
            for (File f : files) {
                String name = f.getName();
                // Names have a fixed width, so a plain string comparison orders them by time:
                // ..._20240102_080000.txt is greater than ..._20231231_235959.txt.
                if (name.startsWith(FILE_PREFIX) && name.endsWith(".txt")
                        && (found == null || name.compareTo(found.getName()) > 0)) found = f;
            }
        }
        return found;
    }

    private void importLatest() {
        File file = latest();
        if (file == null) {
            tvStatus.setText(getString(R.string.backup_no_file, backupDir().getPath()));
            return;
        }
        try {
            ItemVeh veh = Backup.importText(this, read(file));
            // The categories are reloaded after the import, so the cached list matches the
            // imported data before the vehicle is switched.
            AddData.loadCategories();
            AddData.setCurrentVeh(this, veh);
            tvStatus.setText(getString(R.string.backup_imported, file.getName()));
        } catch (Backup.BadFile e) {
            // line == 0 means the text isn't a backup at all; any other value is the file line
            // that failed.
            tvStatus.setText(e.line == 0 ? getString(R.string.backup_not_backup, file.getName())
                    : getString(R.string.backup_bad_line, e.line, file.getName()));
        } catch (IOException | RuntimeException e) {
            // RuntimeException is caught too, so a malformed file gives a message instead of
            // closing the app.
            tvStatus.setText(getString(R.string.backup_failed, String.valueOf(e.getMessage())));
        }
    }

    private static String read(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // The loop reads until read returns -1 at the end of the file.
            for (int n; (n = in.read(buffer)) > 0; ) bytes.write(buffer, 0, n);
            // The whole file is decoded at once, so a multi-byte character split across two
            // buffers stays intact.
            return bytes.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
