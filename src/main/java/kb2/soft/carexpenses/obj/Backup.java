/*
 * Export is static: it opens the database, reads each table into items through rows and appends
 * every non-empty list through section, closing the database in finally. Import works on a Backup
 * instance. First read parses every line into the per-kind lists and records each item's line in
 * lineOf. Only then does write store the rows inside one transaction, in this order: vehicles,
 * categories, patterns, parts, notes, expenses with their links, refills, notifications. The order
 * matters because each step maps the file's ids through the id maps that earlier steps filled.
 */
package kb2.soft.carexpenses.obj;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;

import kb2.soft.carexpenses.common.AddData;
import kb2.soft.carexpenses.common.DBAdapter;

/**
 * All data of all vehicles as one text: a section per kind of row (each item's getFields: a
 * "### ... info" line, a header line, a line per row), and the import back through each item's
 * parse, joined again with the ids the database gives the rows. Rows of a vehicle carry its name;
 * the import joins them to the stored vehicle of that name, or to the one it adds.
 */
public class Backup {
	/** Decimal separator of the numbers getFields writes. */
	private static final String SEP = ".";
	/**
	 * The section names read accepts; parseRow reads "calendar" rows as notifications and
	 * "records" rows as refills.
	 */
	private static final List<String> KINDS = Arrays.asList("vehicle", "category", "pattern", "part", "note",
			"expenses", "exp-part", "records", "calendar");

	/** The file is no backup (line 0) or its line cannot be read or joined; nothing was imported. */
	public static class BadFile extends Exception {
		/**
		 * The 1-based line of the offending row, or 0 when the text is not taken as a backup at
		 * all.
		 */
		public final int line;

		BadFile(int line) {
			super("line " + line);
			this.line = line;
		}
	}

	// ------------------------------------------------------------------------------------ export

	public static String export() {
		StringBuilder out = new StringBuilder();
		AddData.openDB();
		try {
			// An expense without pattern links shows the default pattern, which needs the categories.
			if (AddData.CATS_LIST.isEmpty()) AddData.loadCategories();
			DBAdapter db = AddData.db;
			ArrayList<ItemVeh> vehs = rows(db.getVehAll(), ItemVeh.class, false);
			section(out, vehs, null);
			section(out, rows(db.getCatSorted("_id"), ItemCat.class, false), null);
			// Rows of each vehicle under its name, then the rows of every vehicle (vehicle 0).
			ArrayList<ItemVeh> owners = new ArrayList<>(vehs);
			// The null owner stands for rows of every vehicle: id gives it "0" and section writes
			// it without a vehicle column.
			owners.add(null);
			for (ItemVeh v : owners)
				section(out, rows(db.getPatFilteredSorted("_id", "vehicle=?", id(v)), ItemPat.class, false), v);
			for (ItemVeh v : owners)
				section(out, rows(db.getPartItemFiltered("_id", "vehicle=?", id(v)), ItemPart.class, false), v);
			for (ItemVeh v : owners)
				section(out, rows(db.getNoteFilteredSorted("_id", "vehicle=?", id(v)), ItemNote.class, false), v);
			// Expenses and refills are written only per vehicle, never for vehicle 0.
			for (ItemVeh v : vehs) {
				// Read in full: the expense's pattern links go into its own line, its part links
				// into the exp-part section after it.
				ArrayList<ItemExp> exps = rows(db.getExpFilteredSorted("_id", "vehicle=?", id(v)), ItemExp.class, true);
				section(out, exps, v);
				ArrayList<ItemExpPart> links = new ArrayList<>();
				for (ItemExp e : exps) links.addAll(e.EXPPART_LIST);
				section(out, links, v);
			}
			for (ItemVeh v : vehs) {
				ArrayList<ItemRefill> refills = rows(db.getFuelFilteredSorted("_id", "vehicle=?", id(v)), ItemRefill.class, false);
				// Refills bypass section, so their header is written here, once, and only when the
				// vehicle has refills.
				if (!refills.isEmpty()) out.append(refills.get(0).getFields(false, v.NAME, true));
				for (ItemRefill r : refills) out.append(r.getFields(false, v.NAME, false));
			}
			for (ItemVeh v : owners) {
				ArrayList<ItemNotify> notifies = new ArrayList<>();
				Cursor c = db.getNotifyFiltered("_id", "vehicle=?", id(v));
				while (c.moveToNext()) {
					ItemNotify n = new ItemNotify();
					n.read(c);
					notifies.add(n);
				}
				c.close();
				section(out, notifies, v);
			}
		} finally {
			AddData.closeDB();
		}
		return out.toString();
	}

	private static String[] id(ItemVeh v) {
		// The single selection argument for the "vehicle=?" queries; null gives "0".
		return new String[]{String.valueOf(v == null ? 0 : v.ID)};
	}

	private static <T extends Item> ArrayList<T> rows(Cursor c, Class<T> kind, boolean full) {
		ArrayList<T> list = new ArrayList<>();
		try {
			while (c.moveToNext()) {
				// newInstance needs a public no-argument constructor on kind. A reflective failure
				// becomes an IllegalStateException, and the cursor is closed either way.
				T item = kind.newInstance();
				if (full) item.readFullWithoutImages(c);
				else item.readSimple(c);
				list.add(item);
			}
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		} finally {
			c.close();
		}
		return list;
	}

	/** The header of the section, then its rows; v null: rows without a vehicle column. */
	private static void section(StringBuilder out, ArrayList<? extends ItemExportInterface> rows, ItemVeh v) {
		// An empty list writes nothing, not even its header.
		if (rows.isEmpty()) return;
		String name = v == null ? "" : v.NAME;
		// The first row called with true supplies the header line; then every row, the first
		// included, adds its own line.
		out.append(rows.get(0).getFields(v == null, name, true));
		for (ItemExportInterface row : rows) out.append(row.getFields(v == null, name, false));
	}

	// ------------------------------------------------------------------------------------ import

	private final Context ctx;
	/**
	 * Keyed by identity, so two items that compare equal still keep their own line numbers for
	 * BadFile.
	 */
	private final IdentityHashMap<Object, Integer> lineOf = new IdentityHashMap<>();
	private final ArrayList<ItemVeh> vehs = new ArrayList<>();
	private final ArrayList<ItemCat> cats = new ArrayList<>();
	private final ArrayList<ItemPat> pats = new ArrayList<>();
	private final ArrayList<ItemPart> parts = new ArrayList<>();
	private final ArrayList<ItemNote> notes = new ArrayList<>();
	private final ArrayList<ItemExp> exps = new ArrayList<>();
	private final ArrayList<ItemExpPart> expParts = new ArrayList<>();
	private final ArrayList<ItemRefill> refills = new ArrayList<>();
	private final ArrayList<ItemNotify> notifies = new ArrayList<>();

	private Backup(Context ctx) {
		this.ctx = ctx;
	}

	/**
	 * Reads the whole text, then adds its rows in one transaction: all or, on a BadFile, nothing.
	 * Returns the first vehicle of the file as stored.
	 */
	public static ItemVeh importText(Context ctx, String text) throws BadFile {
		Backup backup = new Backup(ctx);
		AddData.openDB();
		SQLiteDatabase sql = AddData.db.getDatabase();
		try {
			// The whole text is parsed before the transaction starts, so a bad line throws before
			// any row is stored.
			backup.read(text);
			sql.beginTransaction();
			try {
				backup.write();
				sql.setTransactionSuccessful();
			} finally {
				// Without setTransactionSuccessful, as when write throws BadFile, endTransaction
				// rolls back every insert.
				sql.endTransaction();
			}
			ItemVeh veh = new ItemVeh();
			// read has thrown unless vehs holds at least one vehicle.
			Cursor c = AddData.db.getVeh(backup.vehs.get(0).ID);
			if (c.moveToFirst()) veh.readFull(c);
			c.close();
			return veh;
		} finally {
			AddData.closeDB();
		}
	}

	private void read(String text) throws BadFile {
		// Splits on both "\r\n" and "\n", so text with the nl row end reads back.
		String[] lines = text.split("\r?\n");
		String kind = null, headerLine = null;
		String[] header = null;
		for (int i = 0; i < lines.length; i++) {
			String line = lines[i];
			if (line.trim().length() == 0) continue;
			if (line.startsWith("### ")) {
				int end = line.indexOf(" info");
				// The kind is the text between "### " and " info": "### part info" gives "part",
				// and a line lacking " info" past position 4 gives "".
				kind = end > 4 ? line.substring(4, end) : "";
				header = null;
				if (!KINDS.contains(kind)) throw new BadFile(kind.equals("") || vehs.isEmpty() ? 0 : i + 1);
			} else if (kind == null) {
				throw new BadFile(0);
			} else if (header == null) {
				headerLine = line;
				header = line.split("\t");
			} else {
				boolean parsed;
				try {
					// n is the 1-based line number; a parse that returns false or throws names
					// that line.
					parsed = parseRow(kind, header, headerLine, line, i + 1);
				} catch (RuntimeException e) {
					parsed = false;
				}
				if (!parsed) throw new BadFile(i + 1);
			}
		}
		// A text without vehicle rows is refused whole.
		if (vehs.isEmpty()) throw new BadFile(0);
	}

	private boolean parseRow(String kind, String[] header, String headerLine, String line, int n) {
		ItemExportInterface item;
		switch (kind) {
			case "vehicle": item = add(vehs, new ItemVeh(), n); break;
			case "category": item = add(cats, new ItemCat(), n); break;
			case "pattern": item = add(pats, new ItemPat(), n); break;
			case "part": item = add(parts, new ItemPart(), n); break;
			case "note": item = add(notes, new ItemNote(), n); break;
			case "expenses": item = add(exps, new ItemExp(), n); break;
			case "exp-part": item = add(expParts, new ItemExpPart(), n); break;
			case "calendar": item = add(notifies, new ItemNotify(), n); break;
			// Only "records" gets here, since read lets only KINDS through; the refill parse takes
			// the raw header line, not split columns.
			default: return add(refills, new ItemRefill(), n).parse(headerLine, line, SEP);
		}
		// Each row is listed before it is parsed, but a failing parse ends the whole read with
		// BadFile.
		return item.parse(ctx, header, line.split("\t"), SEP);
	}

	private <T> T add(ArrayList<T> list, T item, int n) {
		list.add(item);
		lineOf.put(item, n);
		return item;
	}

	private void write() throws BadFile {
		HashMap<String, Integer> vehIds = new HashMap<>();
		for (ItemVeh v : vehs) {
			String name = v.NAME;
			// A vehicle is matched by name alone: the lowest stored id with that name is reused,
			// and the vehicle is added only when there is none.
			v.ID = firstId(AddData.db.getDatabase().query(DBAdapter.TABLE_VEHICLE, new String[]{"_id"}, "name=?",
					new String[]{name}, null, null, "_id"));
			if (v.ID == 0) v.add();
			// Later rows name their vehicle, so vehIds maps each file name to its stored id.
			vehIds.put(name, v.ID);
		}
		HashMap<Integer, Integer> catIds = new HashMap<>();
		for (ItemCat c : cats) {
			// catIds maps the file's category id to the stored one, which the patterns use next.
			if (c.FoundExist() == 0) c.add();
			catIds.put(c.IMPORT_ID, c.ID);
		}
		HashMap<Integer, Integer> patIds = new HashMap<>();
		for (ItemPat p : pats) {
			// ID_CATEGORY starts at 0, and IMPORT_ID_CATEGORY is swapped for the stored category
			// id (0 stays 0) before checkCat and updateCatInfo run.
			p.ID_CATEGORY = 0;
			p.IMPORT_ID_CATEGORY = newId(catIds, p.IMPORT_ID_CATEGORY, p);
			p.checkCat();
			p.updateCatInfo();
			p.ID_VEHICLE = vehicle(vehIds, p.IMPORT_VEHICLE_NAME, p);
			// A fuel pattern is neither looked up nor added; it takes the fixed id
			// AddData.ID_PATTERN_FUEL.
			if (p.FUEL_INCLUDES == 1) p.ID = AddData.ID_PATTERN_FUEL;
			// Not FoundExist: it takes the first pattern of that name and period, whatever its
			// category and vehicle.
			else {
				p.ID = firstId(AddData.db.getPatFilteredSorted("_id", "name=? AND id_category=? AND vehicle=?",
						new String[]{p.NAME, String.valueOf(p.ID_CATEGORY), String.valueOf(p.ID_VEHICLE)}));
				if (p.ID == 0) p.add();
			}
			patIds.put(p.IMPORT_ID, p.ID);
		}
		HashMap<Integer, Integer> partIds = new HashMap<>();
		for (ItemPart p : parts) {
			p.ID_VEHICLE = vehicle(vehIds, p.IMPORT_VEHICLE_NAME, p);
			// A part counts as stored when name, comment and vehicle all match; otherwise it is
			// added.
			p.ID = firstId(AddData.db.getPartItemFiltered("_id", "name=? AND comment=? AND vehicle=?",
					new String[]{p.NAME, p.COMMENT, String.valueOf(p.ID_VEHICLE)}));
			if (p.ID == 0) p.add();
			partIds.put(p.IMPORT_ID, p.ID);
		}
		HashMap<Integer, Integer> noteIds = new HashMap<>();
		for (ItemNote note : notes) {
			note.ID_VEHICLE = vehicle(vehIds, note.IMPORT_VEHICLE_NAME, note);
			// A note is matched by its text and vehicle.
			note.ID = firstId(AddData.db.getNoteFilteredSorted("_id", "note=? AND vehicle=?",
					new String[]{note.NOTE, String.valueOf(note.ID_VEHICLE)}));
			if (note.ID == 0) note.add();
			noteIds.put(note.IMPORT_ID, note.ID);
		}
		// Expenses come after patterns and parts, because their links need those id maps.
		writeExpenses(vehIds, patIds, partIds);
		for (ItemRefill r : refills) {
			r.ID_VEHICLE = vehicle(vehIds, r.IMPORT_VEHICLE_NAME, r);
			if (r.DATE > 0) r.parseDate();
			r.ID_FUELTYPE = fuelType(r.IMPORT_TYPE);
			// TYPE holds the fuel type id as text, or "" when there is no type.
			r.TYPE = r.ID_FUELTYPE > 0 ? String.valueOf(r.ID_FUELTYPE) : "";
			if (r.FoundExist() == 0) r.add();
		}
		for (ItemNotify n : notifies) {
			// EVENT_SRC picks the parent's id map: 1 means notes, 2 parts, anything else patterns.
			// A parent id missing from that map fails the import at the notification's line.
			n.ID_PARENT = newId(n.EVENT_SRC == 1 ? noteIds : n.EVENT_SRC == 2 ? partIds : patIds, n.IMPORT_ID_PARENT, n);
			n.updateParentInfo();
			n.loadFields();
			n.ID_VEHICLE = vehicle(vehIds, n.IMPORT_VEHICLE_NAME, n);
			if (n.FoundExist() == 0) AddData.db.addNotify(n);
		}
	}

	/** Expenses with their pattern links (in their line) and part links (exp-part section). */
	private void writeExpenses(HashMap<String, Integer> vehIds, HashMap<Integer, Integer> patIds,
			HashMap<Integer, Integer> partIds) throws BadFile {
		HashSet<Integer> expIds = new HashSet<>();
		// Every link is checked against the file's expense ids and has its part id mapped before
		// any expense is stored, so a stray link fails the import before the expenses are written.
		for (ItemExp e : exps) expIds.add(e.IMPORT_ID);
		for (ItemExpPart link : expParts) {
			if (!expIds.contains(link.IMPORT_ID_EXPENSE)) throw new BadFile(lineOf.get(link));
			link.ID_PART = newId(partIds, link.IMPORT_ID_PART, link);
		}
		for (ItemExp e : exps) {
			e.ID_VEHICLE = vehicle(vehIds, e.IMPORT_VEHICLE_NAME, e);
			for (ItemExpPat link : e.EXPPAT_LIST) {
				// A pattern link that cannot be mapped reports the expense's line, since the link
				// is written inside the expense's own line.
				link.ID_PATTERN = newId(patIds, link.IMPORT_ID_PATTERN, e);
				link.updatePatInfo();
			}
			ArrayList<ItemExpPart> links = new ArrayList<>();
			// Links are matched on the file's expense id, scanning all links for each expense.
			for (ItemExpPart link : expParts) if (link.IMPORT_ID_EXPENSE == e.IMPORT_ID) links.add(link);
			if (e.FoundExist() == 0) {
				// add() stores the links with the expense's new id.
				e.EXPPART_LIST = links;
				e.add();
			} else {
				for (ItemExpPart link : links) {
					link.ID_EXPENSE = e.ID;
					if (link.FoundExist() == 0) link.add();
				}
			}
		}
	}

	/** The stored id of the vehicle the file names; 0 for rows of every vehicle. */
	private int vehicle(HashMap<String, Integer> vehIds, String name, Object row) throws BadFile {
		if (vehIds.containsKey(name)) return vehIds.get(name);
		// "", "-----" and "0" stand for every vehicle; any other name missing from the file's
		// vehicles fails at the row's line.
		if (name.length() == 0 || name.equals("-----") || name.equals("0")) return 0;
		throw new BadFile(lineOf.get(row));
	}

	/** The stored id of the row the file's id names; 0 stays 0. */
	private int newId(HashMap<Integer, Integer> ids, int fileId, Object row) throws BadFile {
		// For example, fileId 7 with ids {7=42} gives 42, and fileId 9 with no entry throws.
		if (fileId == 0) return 0;
		if (!ids.containsKey(fileId)) throw new BadFile(lineOf.get(row));
		return ids.get(fileId);
	}

	private static int firstId(Cursor c) {
		// 0 when the query returns no row; the cursor is closed in both cases.
		int id = c.moveToFirst() ? c.getInt(0) : 0;
		c.close();
		return id;
	}

	/** The id of the fuel type of that name, added when missing; 0 for none. */
	private static int fuelType(String name) {
		// A null or empty name gives 0 without touching the table.
		if (name == null || name.length() == 0) return 0;
		SQLiteDatabase sql = AddData.db.getDatabase();
		int id = firstId(sql.query(DBAdapter.TABLE_FUEL_TYPE, new String[]{"_id"}, "name=?", new String[]{name},
				null, null, "_id"));
		if (id == 0) {
			ContentValues cv = new ContentValues();
			cv.put("name", name);
			id = (int) sql.insert(DBAdapter.TABLE_FUEL_TYPE, null, cv);
		}
		return id;
	}
}
