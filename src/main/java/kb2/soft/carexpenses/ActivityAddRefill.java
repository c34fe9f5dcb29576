/*
 * Collects a new refill's date, mileage, volume, price, cost and full-tank flag into a fresh
 * ItemRefill and stores it on save. A missing price or cost is derived from the other values
 * first. After add, the refill's mark, fuel type and full-tank flag are copied into AddData's
 * LAST_ fields and the home refresh flag is raised. A broadcast then announces the refill and the
 * screen closes.
 */
package kb2.soft.carexpenses;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import kb2.soft.carexpenses.common.AddData;
import kb2.soft.carexpenses.common.AppSett;
import kb2.soft.carexpenses.dialog.DatePickerFragment;
import kb2.soft.carexpenses.obj.ItemRefill;
import kb2.soft.carexpenses.tool.UtilString;

/** Editor of a new refill (AddData.Do(1,4)). */
public class ActivityAddRefill extends AppCompatActivity {
    private ItemRefill REFILL;
    private TextView tvDate;
    private EditText etMileage, etVolume, etPrice, etCost;
    private CheckBox cbFull;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.ed_title_refill);
        setContentView(R.layout.activity_add_refill);
        REFILL = new ItemRefill();
        tvDate = findViewById(R.id.tvEdRefillDate);
        etMileage = findViewById(R.id.etEdRefillMileage);
        etVolume = findViewById(R.id.etEdRefillVolume);
        etPrice = findViewById(R.id.etEdRefillPrice);
        etCost = findViewById(R.id.etEdRefillCost);
        cbFull = findViewById(R.id.cbEdRefillFull);
        cbFull.setChecked(REFILL.FULLTANK);
        showDate();
        tvDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DatePickerFragment.newInstance(REFILL.DATE_CALENDAR, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker p, int year, int month, int day) {
                        REFILL.DATE_CALENDAR.set(year, month, day);
                        showDate();
                    }
                }).show(getSupportFragmentManager(), "datePicker");
            }
        });
        findViewById(R.id.btnEdRefillSave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
    }

    private void showDate() {
        tvDate.setText(UtilString.DateFormat(REFILL.DATE_CALENDAR, AppSett.date_format, AppSett.date_separator));
    }

    /**
     * Parses a field with UtilString.ParseFloat, which decides what an empty or invalid field
     * yields.
     */
    private float value(EditText et) {
        return UtilString.ParseFloat(et.getText().toString());
    }

    private void save() {
        // Mileage is rounded to a whole number, e.g. 1000.5 becomes 1001.
        REFILL.MILEAGE = Math.round(value(etMileage));
        REFILL.VOLUME = value(etVolume);
        REFILL.VOLUMECOST = value(etPrice);
        REFILL.COST = value(etCost);
        // One of price and cost is enough: the other follows from the volume.
        if (REFILL.COST == 0) REFILL.COST = REFILL.VOLUME * REFILL.VOLUMECOST;
        // Price is derived only when there is a volume, so nothing divides by zero; e.g. volume
        // 40, cost 60, price 0 gives price 1.5, while price and cost both 0 leave both 0.
        if (REFILL.VOLUMECOST == 0 && REFILL.VOLUME > 0) REFILL.VOLUMECOST = REFILL.COST / REFILL.VOLUME;
        REFILL.FULLTANK = cbFull.isChecked();
        // MARK 0 lets ItemRefill.checkFields derive the mark from what was entered here, instead
        // of keeping the last record's mark.
        REFILL.MARK = 0;
        REFILL.add();
        // Read after add, so the LAST_ fields hold whatever add left in the refill.
        AddData.LAST_MARK = REFILL.MARK;
        AddData.LAST_FULL_TANK = REFILL.FULLTANK;
        // the checkpoint marks, as ItemRefill.read tells them
        AddData.LAST_CHECKPOINT = REFILL.MARK == 6 || REFILL.MARK == 8 || REFILL.MARK == 12;
        AddData.LAST_ID_FUELTYPE = REFILL.ID_FUELTYPE;
        AddData.NEED_UPD_F_HOME = true;
        sendBroadcast(new Intent("kb2.soft.carexpenses.service_back_broadcast_fuel"));
        finish();
    }
}
