/*
 * Keeps nine tables of the same seven columns, one for each news tab, behind SQLiteOpenHelper.
 * Every public add, getAll and update method only picks a table name and hands it to the private
 * add, getAll or update, so all tables behave alike. The helper opens the database on the first
 * getWritableDatabase or getReadableDatabase call. It runs onCreate then, or onUpgrade when the
 * stored version is below DATABASE_VERSION.
 */
package it.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Stores the news items of each tab in a table of its own. The getAll methods return the rows in
 * stored order, or null when the table is empty. savenews holds the article once it was fetched.
 */
public class DatabaseHandler extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "newsManager";
	/**
	 * Raising this makes onUpgrade run on the next open, which drops every table together with its
	 * rows.
	 */
	private static final int DATABASE_VERSION = 1;

	private static final String TABLE_TOP_STORIES = "top_stories";
	private static final String TABLE_PAKISTAN_NEWS = "pakistan_news";
	private static final String TABLE_WORLD = "world";
	private static final String TABLE_TECHNOLOGY = "technology";
	private static final String TABLE_BUSINESS = "business";
	private static final String TABLE_ENTERTAINMENT = "entertainment";
	private static final String TABLE_SPORTS = "sports";
	private static final String TABLE_HEALTH = "health";
	private static final String TABLE_SCIENCE = "science";
	/**
	 * onCreate and onUpgrade walk only this array, so a new tab's table must be added here as well
	 * as given its own wrappers.
	 */
	private static final String[] TABLES = { TABLE_TOP_STORIES, TABLE_PAKISTAN_NEWS, TABLE_WORLD,
			TABLE_TECHNOLOGY, TABLE_BUSINESS, TABLE_ENTERTAINMENT, TABLE_SPORTS, TABLE_HEALTH, TABLE_SCIENCE };

	/**
	 * The column order of the CREATE statement built from these keys is the index order getAll
	 * reads: id 0, title 1, image 2, date 3, description 4, link 5, savenews 6.
	 */
	private static final String KEY_ID = "id";
	private static final String KEY_TITLE = "title";
	private static final String KEY_IMAGE = "image";
	private static final String KEY_DATE = "date";
	private static final String KEY_DESCRIPTION = "description";
	private static final String KEY_LINK = "link";
	private static final String KEY_SAVENEWS = "savenews";

	public DatabaseHandler(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		for (String table : TABLES) {
			// Each table counts its own ids from 1 in insertion order, so the same id can exist in
			// several tables.
			db.execSQL("CREATE TABLE " + table + "(" + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ KEY_TITLE + " TEXT," + KEY_IMAGE + " TEXT," + KEY_DATE + " TEXT," + KEY_DESCRIPTION
					+ " TEXT," + KEY_LINK + " TEXT," + KEY_SAVENEWS + " TEXT)");
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		for (String table : TABLES) {
			// IF EXISTS keeps the upgrade from failing on a table that is not there.
			db.execSQL("DROP TABLE IF EXISTS " + table);
		}
		onCreate(db);
	}

	/**
	 * The top stories wrappers are named addContact and getAllContacts; the business ones are
	 * addBuissness, getAllBuisness and updatBuisness.
	 */
	public void addContact(Contact contact) {
		add(TABLE_TOP_STORIES, contact);
	}

	public void addPakistanNews(Contact contact) {
		add(TABLE_PAKISTAN_NEWS, contact);
	}

	public void addWorld(Contact contact) {
		add(TABLE_WORLD, contact);
	}

	public void addTechnology(Contact contact) {
		add(TABLE_TECHNOLOGY, contact);
	}

	public void addBuissness(Contact contact) {
		add(TABLE_BUSINESS, contact);
	}

	public void addEntertainment(Contact contact) {
		add(TABLE_ENTERTAINMENT, contact);
	}

	public void addSports(Contact contact) {
		add(TABLE_SPORTS, contact);
	}

	public void addHealth(Contact contact) {
		add(TABLE_HEALTH, contact);
	}

	public void addScience(Contact contact) {
		add(TABLE_SCIENCE, contact);
	}

	public List<Contact> getAllContacts() {
		return getAll(TABLE_TOP_STORIES);
	}

	public List<Contact> getAllPakistanNews() {
		return getAll(TABLE_PAKISTAN_NEWS);
	}

	public List<Contact> getAllWorld() {
		return getAll(TABLE_WORLD);
	}

	public List<Contact> getAllTechnology() {
		return getAll(TABLE_TECHNOLOGY);
	}

	public List<Contact> getAllBuisness() {
		return getAll(TABLE_BUSINESS);
	}

	public List<Contact> getAllEntertainment() {
		return getAll(TABLE_ENTERTAINMENT);
	}

	public List<Contact> getAllSports() {
		return getAll(TABLE_SPORTS);
	}

	public List<Contact> getAllHealth() {
		return getAll(TABLE_HEALTH);
	}

	public List<Contact> getAllScience() {
		return getAll(TABLE_SCIENCE);
	}

	public boolean updateTopStories(int id, String data) {
		return update(TABLE_TOP_STORIES, id, data);
	}

	public boolean updatePakistanNews(int id, String data) {
		return update(TABLE_PAKISTAN_NEWS, id, data);
	}

	public boolean updatWorld(int id, String data) {
		return update(TABLE_WORLD, id, data);
	}

	public boolean updatTechnology(int id, String data) {
		return update(TABLE_TECHNOLOGY, id, data);
	}

	public boolean updatBuisness(int id, String data) {
		return update(TABLE_BUSINESS, id, data);
	}

	public boolean updatEntertainment(int id, String data) {
		return update(TABLE_ENTERTAINMENT, id, data);
	}

	public boolean updatSports(int id, String data) {
		return update(TABLE_SPORTS, id, data);
	}

	public boolean updatHealth(int id, String data) {
		return update(TABLE_HEALTH, id, data);
	}

	public boolean updatScience(int id, String data) {
		return update(TABLE_SCIENCE, id, data);
	}

	/**
	 * Writes every field except _id, which SQLite assigns as the table's next id; a null field is
	 * stored as NULL.
	 */
	private void add(String table, Contact contact) {
		ContentValues values = new ContentValues();
		values.put(KEY_TITLE, contact._title);
		values.put(KEY_IMAGE, contact._image);
		values.put(KEY_DATE, contact._date);
		values.put(KEY_DESCRIPTION, contact._description);
		values.put(KEY_LINK, contact._link);
		values.put(KEY_SAVENEWS, contact._savenews);
		getWritableDatabase().insert(table, null, values);
	}

	private List<Contact> getAll(String table) {
		List<Contact> contacts = new ArrayList<Contact>();
		// Null columns select all of them in table order, and ordering by id returns the rows in
		// the order add stored them.
		Cursor cursor = getReadableDatabase().query(table, null, null, null, null, null, KEY_ID);
		try {
			while (cursor.moveToNext()) {
				contacts.add(new Contact(cursor.getInt(0), cursor.getString(1), cursor.getString(2),
						cursor.getString(3), cursor.getString(4), cursor.getString(5), cursor.getString(6)));
			}
		} finally {
			// Closed in finally, so a read that fails still releases the cursor.
			cursor.close();
		}
		// Callers get null rather than an empty list, so each must test for null before iterating.
		return contacts.isEmpty() ? null : contacts;
	}

	/**
	 * Changes only savenews and returns whether a row with that id exists in that table. With rows
	 * 1 and 2 in world, id 2 gives true and id 3 false. Id 2 in an empty health table also gives
	 * false.
	 */
	private boolean update(String table, int id, String data) {
		ContentValues values = new ContentValues();
		values.put(KEY_SAVENEWS, data);
		return getWritableDatabase().update(table, values, KEY_ID + " = ?",
				new String[] { String.valueOf(id) }) > 0;
	}
}
