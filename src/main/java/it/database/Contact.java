package it.database;

/**
 * One stored news item. The fields are public: the news tabs read them directly.
 */
public class Contact {

	public int _id;
	public String _title, _image, _date, _description, _link, _savenews;

	public Contact(String title, String image, String date, String description, String link, String savenews) {
		_title = title;
		_image = image;
		_date = date;
		_description = description;
		_link = link;
		_savenews = savenews;
	}

	public Contact(int id, String title, String image, String date, String description, String link,
			String savenews) {
		this(title, image, date, description, link, savenews);
		_id = id;
	}
}
