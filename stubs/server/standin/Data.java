/*
 * Stand-in for the app's backend (not the real server): the fixed content it serves, read from
 * the plain file data.json next to this class.
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The content of data.json (field names = its keys) plus look-ups by id. Read-only once loaded.
 */
class Data {
	UpdateTimes update_times;
	Version version;
	JsonArray grades, subjects, publishers, amounts;
	List<Book> books;
	List<Exercise> exercises;
	List<Topic> topics;
	List<Album> albums;
	List<Long> hot_videos;
	List<Banner> home_banners, book_banners, news_banners;
	List<News> news;
	List<Plan> member_plans;
	List<SeedUser> users;

	static class UpdateTimes {
		long homepage_banner_updatetime, topic_updatetime, hot_video_updatetime, amount_updatetime,
				member_monthly_updatetime;
	}

	/** An app version: the latest one published. */
	static class Version {
		int code;
		String name, note;
		boolean forced;
	}

	static class Book {
		long id;
		String name;
		int grade, subject, publisher;
		List<Catalog> catalogs;
	}

	/** A catalog entry; only top entries have children. */
	static class Catalog {
		long id;
		String name;
		List<Catalog> children;
	}

	/**
	 * type: "1" choice (options [name, text] or [name, text, "pic"]), "2" true/false (answer "1"/"0"),
	 * "3" fill-in (title holds "##", blanks are the answers). keys = the answer page text. wav: the
	 * question is read out in an audio file.
	 */
	static class Exercise {
		long id, book, catalog, video;
		String type, title, answer, keys, charge, price;
		List<List<String>> options;
		List<String> blanks;
		boolean title_pic, answer_pic, keys_pic, wav;
		/** Position within its book, from 1, in file order. */
		transient int order;
	}

	static class Topic {
		long id;
		String name, description;
		boolean home;
		List<Long> exercises;
	}

	static class Album {
		long id;
		String name, description;
		int grade, subject;
		List<Video> videos;
	}

	/** direct: the list hands out video_url; otherwise the app goes through the video info service. */
	static class Video {
		long id;
		String name, charge, price;
		boolean direct;
		transient Album album;
	}

	static class Banner {
		long book_id, banner_id, associate_id;
		String banner_name, banner_type;
	}

	static class News {
		long id;
		String name, description, time, content;
	}

	/** A membership plan; price is in the unit the client divides by 100 to get fen. */
	static class Plan {
		long id;
		int duration;
		String preferential, price;
	}

	/** favorites: exercise ids, oldest first. */
	static class SeedUser {
		String phone, password;
		int balance;
		List<Long> favorites;
	}

	private transient Map<Long, Book> bookById;
	private transient Map<Long, Exercise> exerciseById;
	private transient Map<Long, Long> parentOfCatalog;
	private transient Map<Long, Video> videoById;

	static Data load() {
		InputStream in = Data.class.getResourceAsStream("data.json");
		if (in == null) {
			throw new IllegalStateException("standin/data.json is not on the class path");
		}
		try {
			Reader reader = new InputStreamReader(in, "UTF-8");
			Data data = new Gson().fromJson(reader, Data.class);
			reader.close();
			data.index();
			return data;
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private void index() {
		bookById = new HashMap<Long, Book>();
		parentOfCatalog = new HashMap<Long, Long>();
		for (Book b : books) {
			bookById.put(b.id, b);
			for (Catalog c : b.catalogs) {
				parentOfCatalog.put(c.id, 0L);
				if (c.children != null) {
					for (Catalog child : c.children) {
						parentOfCatalog.put(child.id, c.id);
					}
				}
			}
		}
		exerciseById = new HashMap<Long, Exercise>();
		Map<Long, Integer> countPerBook = new HashMap<Long, Integer>();
		for (Exercise e : exercises) {
			Integer n = countPerBook.get(e.book);
			e.order = n == null ? 1 : n + 1;
			countPerBook.put(e.book, e.order);
			exerciseById.put(e.id, e);
		}
		videoById = new HashMap<Long, Video>();
		for (Album a : albums) {
			for (Video v : a.videos) {
				v.album = a;
				videoById.put(v.id, v);
			}
		}
	}

	Book book(long id) {
		return bookById.get(id);
	}

	Exercise exercise(long id) {
		return exerciseById.get(id);
	}

	Video video(long id) {
		return videoById.get(id);
	}

	/** The top catalog holding this one, 0 for a top catalog, null for an unknown id. */
	Long parentOf(long catalogId) {
		return parentOfCatalog.get(catalogId);
	}

	Album album(long id) {
		for (Album a : albums) {
			if (a.id == id) {
				return a;
			}
		}
		return null;
	}

	Topic topic(long id) {
		for (Topic t : topics) {
			if (t.id == id) {
				return t;
			}
		}
		return null;
	}

	News news(long id) {
		for (News n : news) {
			if (n.id == id) {
				return n;
			}
		}
		return null;
	}

	Plan plan(long id) {
		for (Plan p : member_plans) {
			if (p.id == id) {
				return p;
			}
		}
		return null;
	}

	String publisherName(int id) {
		for (int i = 0; i < publishers.size(); i++) {
			if (publishers.get(i).getAsJsonObject().get("publisher_id").getAsInt() == id) {
				return publishers.get(i).getAsJsonObject().get("publisher").getAsString();
			}
		}
		return "";
	}
}
