/*
 * Edits one part the way the note editor edits a note: a positive "id" extra loads the stored
 * part, otherwise a new ItemPart is used. On save, name, comment and the reusable box are copied
 * into the part, which is then updated or added according to its ID. Delete first asks checkDelete
 * and either removes the part or shows a toast and stays open. Both successful paths go through
 * done, which raises the parts refresh flag and finishes.
 */
package kb2.soft.carexpenses;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import kb2.soft.carexpenses.common.AddData;
import kb2.soft.carexpenses.obj.ItemPart;

/** Editor of a part: a new one (AddData.Do(39,8)) or the stored one of int extra "id" (Do(40,8)). */
public class ActivityAddPart extends AppCompatActivity {
    private ItemPart PART;
    private EditText etName, etComment;
    private CheckBox cbReusable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.ed_title_part);
        setContentView(R.layout.activity_add_part);
        PART = new ItemPart();
        int id = getIntent().getIntExtra("id", 0);
        if (id > 0) {
            AddData.openDB();
            Cursor c = AddData.db.getPart(id);
            if (c != null) {
                c.moveToFirst();
                PART.read(c, 0);
                c.close();
            }
            AddData.closeDB();
        }
        etName = findViewById(R.id.etEdPartName);
        etComment = findViewById(R.id.etEdPartComment);
        cbReusable = findViewById(R.id.cbEdPartReusable);
        etName.setText(PART.NAME);
        etComment.setText(PART.COMMENT);
        // REUSABLE is an int here: 1 checks the box and any other value leaves it clear; save
        // writes back only 1 or 0.
        cbReusable.setChecked(PART.REUSABLE == 1);
        findViewById(R.id.btnEdPartDelete).setVisibility(PART.ID > 0 ? View.VISIBLE : View.GONE);
        findViewById(R.id.btnEdPartSave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PART.NAME = etName.getText().toString().trim();
                PART.COMMENT = etComment.getText().toString().trim();
                PART.REUSABLE = cbReusable.isChecked() ? 1 : 0;
                AddData.openDB();
                if (PART.ID > 0) PART.update();
                else PART.add();
                AddData.closeDB();
                done();
            }
        });
        findViewById(R.id.btnEdPartDelete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AddData.openDB();
                // a part that expenses use stays (ItemPart.checkDelete)
                boolean used = PART.checkDelete() != 0;
                if (!used) PART.delete();
                // closeDB runs before the branch, so the database is closed whether the part was
                // removed or kept.
                AddData.closeDB();
                if (used) Toast.makeText(ActivityAddPart.this, R.string.ed_part_in_use, Toast.LENGTH_LONG).show();
                else done();
            }
        });
    }

    private void done() {
        AddData.NEED_UPD_F_PART = true;
        finish();
    }
}
