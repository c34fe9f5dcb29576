/*
 * Defines the life cycle shared by stored items. add, update and delete call the subclass's
 * abstract steps in a fixed order, and every read path funnels into one read method. That method
 * fills the fields from a cursor and, on request, the derived fields. CHANGED and NEED_CALC are
 * cleared on each read and after add or update, and are set together by setChangedWithCalc.
 */
package kb2.soft.carexpenses.obj;

import android.content.Context;
import android.database.Cursor;

/**
 * Base of the stored items: reading a row, and the add, update and delete templates that run the
 * item's checks and then its own row and its linked rows. Serializable, because the two popups keep
 * their line (with its pattern or part) in their arguments, which the saved state must parcel.
 */
public abstract class Item implements java.io.Serializable {
	/** Row end of the export lines. */
	public static final String nl = "\r\n";

	/** Type tag of the item, also the type its image rows are filed under. */
	public int OBJ_TYPE = 0;
	public boolean WITH_IMAGES = false;
	public boolean NEED_RECALC_MILEAGE = false;
	public boolean CHANGED = false;
	public boolean NEED_CALC = false;

	public abstract void readFields(Cursor c, int offset);

	void readComplexFields(Context context, Cursor c, int offset) {
	}

	void initFieldFull() {
	}

	public abstract void initFields(Context context);

	public abstract void checkFields();

	public abstract void prepareFields();

	public abstract void addObject();

	public abstract void addSubjects();

	public abstract void updateObject();

	public abstract void updateSubjects();

	public abstract void deleteObject();

	public abstract void deleteSubjects();

	public abstract void getLastId();

	/** 0 when the item can be deleted, otherwise a reason code. */
	public int checkDelete() {
		return 0;
	}

	public void add() {
		// checkFields and prepareFields run before the row is written. getLastId sits between
		// addObject and addSubjects, so linked rows are written only after the item's own id is
		// fetched.
		checkFields();
		prepareFields();
		addObject();
		getLastId();
		addSubjects();
		setNotChanged();
	}

	public void update() {
		checkFields();
		prepareFields();
		updateObject();
		updateSubjects();
		setNotChanged();
	}

	public void delete() {
		// Linked rows are deleted before the item's own row.
		deleteSubjects();
		deleteObject();
	}

	public void read(Cursor c) {
		read(c, 0);
	}

	public void read(Cursor c, int offset) {
		read(null, c, false, false, false, offset);
	}

	/**
	 * Reads the row at the cursor's position from offset: the complex query's columns or the
	 * item's own, then, with init, fills the derived fields (with images when images is set).
	 */
	public void read(Context context, Cursor c, boolean init, boolean images, boolean complex, int offset) {
		setNotChanged();
		// On a null or empty cursor the item keeps its previous field values; only the change
		// flags are reset.
		if (c == null || c.getCount() == 0) return;
		if (complex) readComplexFields(context, c, offset);
		else readFields(c, offset);
		if (init) {
			WITH_IMAGES = images;
			initFields(context);
			// Runs after initFields and does nothing unless a subclass overrides it.
			initFieldFull();
		}
	}

	public void readSimple(Cursor c) {
		read(null, c, false, false, false, 0);
	}

	public void readFull(Cursor c) {
		read(null, c, true, true, false, 0);
	}

	public void readFullWithoutImages(Cursor c) {
		read(null, c, true, false, false, 0);
	}

	public void readOffseted(Cursor c, int offset, boolean images) {
		read(null, c, true, images, false, offset);
	}

	public void setNotChanged() {
		CHANGED = false;
		NEED_CALC = false;
	}

	public void setChangedWithCalc() {
		CHANGED = true;
		NEED_CALC = true;
	}
}
