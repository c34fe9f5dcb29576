/*
 * Holds a picture owned by another object, both as PNG bytes for the row and as a decoded bitmap
 * for display. readFields loads the ids and the blob, initFields decodes the blob, and
 * prepareFields encodes the bitmap back before addObject stores the item. getLastId then reads the
 * newest stored id into ID.
 */
package kb2.soft.carexpenses.obj;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;

import kb2.soft.carexpenses.common.AddData;

/**
 * An image of a vehicle, pattern or expense: the owner's id and OBJ_TYPE, and the picture, kept
 * as PNG bytes in the row. readSimple leaves BMP empty; readFull also decodes it.
 */
public class ItemImage extends Item {
	public int ID = 0;
	public int ID_OBJECT = 0;
	public int TYPE_OBJECT = 0;
	public byte[] DATA = null;
	/**
	 * Marked transient, so Java serialization skips it and DATA is the only form of the picture
	 * that travels that way.
	 */
	public transient Bitmap BMP = null;

	public ItemImage() {
		OBJ_TYPE = 12;
	}

	@Override
	public void readFields(Cursor c, int offset) {
		ID = c.getInt(offset++);
		ID_OBJECT = c.getInt(offset++);
		TYPE_OBJECT = c.getInt(offset++);
		DATA = c.getBlob(offset);
	}

	@Override
	public void initFields(Context context) {
		// An empty or missing blob gives a null bitmap instead of a decode attempt.
		BMP = DATA != null && DATA.length > 0 ? BitmapFactory.decodeByteArray(DATA, 0, DATA.length) : null;
	}

	@Override
	public void checkFields() {
	}

	@Override
	public void prepareFields() {
		// A picture that is set is stored as it is now; without one the bytes read stay.
		if (BMP != null) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			BMP.compress(Bitmap.CompressFormat.PNG, 100, out);
			DATA = out.toByteArray();
		}
	}

	@Override
	public void addObject() {
		AddData.db.addImage(this);
	}

	@Override
	public void addSubjects() {
	}

	@Override
	public void updateObject() {
	}

	@Override
	public void updateSubjects() {
	}

	@Override
	public void deleteObject() {
		AddData.db.delImage(ID);
	}

	@Override
	public void deleteSubjects() {
	}

	@Override
	public void getLastId() {
		Cursor c = AddData.db.getImageLastId();
		if (c != null) {
			// With an empty cursor ID keeps its previous value; the cursor is closed either way.
			if (c.moveToFirst()) ID = c.getInt(0);
			c.close();
		}
	}
}
