/*
 * Edits one note: a positive "id" extra loads the stored note, otherwise an empty ItemNote is
 * used. Save updates a stored note or adds a new one and delete removes it, each inside its own
 * database open and close. Both paths end in done, which raises the notes refresh flag and
 * finishes.
 */
package kb2.soft.carexpenses;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;

import kb2.soft.carexpenses.common.AddData;
import kb2.soft.carexpenses.obj.ItemNote;

/** Editor of a note: a new one (AddData.Do(42,9)) or the stored one of int extra "id" (Do(43,9)). */
public class ActivityAddNote extends AppCompatActivity {
    private ItemNote NOTE;
    private EditText etNote;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.ed_title_note);
        setContentView(R.layout.activity_add_note);
        NOTE = new ItemNote();
        int id = getIntent().getIntExtra("id", 0);
        // An id of 0 or less, including a missing extra, means a new note.
        if (id > 0) {
            AddData.openDB();
            Cursor c = AddData.db.getNote(id);
            if (c != null) {
                c.moveToFirst();
                NOTE.read(c);
                c.close();
            }
            AddData.closeDB();
        }
        etNote = findViewById(R.id.etEdNote);
        etNote.setText(NOTE.NOTE);
        // Delete shows only for a stored note, since a new one has nothing to remove.
        findViewById(R.id.btnEdNoteDelete).setVisibility(NOTE.ID > 0 ? View.VISIBLE : View.GONE);
        findViewById(R.id.btnEdNoteSave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NOTE.NOTE = etNote.getText().toString().trim();
                AddData.openDB();
                // ID chooses between update and add, so a loaded note is updated, not added again.
                if (NOTE.ID > 0) NOTE.update();
                else NOTE.add();
                AddData.closeDB();
                done();
            }
        });
        findViewById(R.id.btnEdNoteDelete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AddData.openDB();
                NOTE.delete();
                AddData.closeDB();
                done();
            }
        });
    }

    private void done() {
        AddData.NEED_UPD_F_NOTE = true;
        finish();
    }
}
