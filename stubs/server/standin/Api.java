/*
 * Stand-in for the app's backend (not the real server): every API endpoint the app calls, and the
 * state they compute (users, captchas, favourites, feedback, asks, orders, recharges), in memory.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.math.BigDecimal;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Routes a call (path, form params, token header) to its handler. One lock for everything: the
 * public methods are synchronized. The outcome goes to the state_code header; the body is JSON.
 */
class Api {
	static final int OK = 0;
	static final int WRONG_CAPTCHA = 1000;
	static final int NOT_REGISTERED = 1001;
	static final int REGISTERED = 1002;
	static final int WRONG_PASSWORD = 1003;
	/** No token, or a token no user holds. */
	static final int NOT_LOGGED_IN = 1004;
	static final int NO_BALANCE = 1005;
	/** Unknown id, unknown Alipay order, unknown path. */
	static final int NOT_FOUND = 1006;
	/** A param missing or malformed. */
	static final int BAD_PARAM = 1007;
	static final int BAD_PHONE_OR_CAPTCHA = 1008;
	static final int CAPTCHA_OUTSTANDING = 1009;
	static final int CAPTCHA_TOO_SOON = 1010;

	/** The versionCode the app ships with. */
	static final int APP_VERSION_CODE = 1;
	static final long CAPTCHA_VALID_MS = 10 * 60 * 1000L;
	static final long CAPTCHA_RESEND_MS = 60 * 1000L;
	static final String PARTNER = "2088000000000000";
	static final String SELLER = "pay@standin.example";

	/** What a call answers. */
	static final class Reply {
		final int code;
		final String body;
		final String mime;

		Reply(int code, String body, String mime) {
			this.code = code;
			this.body = body;
			this.mime = mime;
		}
	}

	static final class User {
		final String phone;
		String password;
		final long id;
		final String token;
		int balance;
		long vipEnd;
		final List<Favorite> favorites = new ArrayList<Favorite>();
		final List<Ask> asks = new ArrayList<Ask>();
		final List<JsonObject> feedback = new ArrayList<JsonObject>();
		final List<JsonObject> orders = new ArrayList<JsonObject>();
		final List<JsonObject> recharges = new ArrayList<JsonObject>();

		User(String phone, String password, long id, String token) {
			this.phone = phone;
			this.password = password;
			this.id = id;
			this.token = token;
		}
	}

	static final class Captcha {
		final String code;
		final long sentAt;
		boolean used;

		Captcha(String code, long sentAt) {
			this.code = code;
			this.sentAt = sentAt;
		}
	}

	static final class Favorite {
		final long id, exerciseId, time;
		final int subjectId;

		Favorite(long id, long exerciseId, int subjectId, long time) {
			this.id = id;
			this.exerciseId = exerciseId;
			this.subjectId = subjectId;
			this.time = time;
		}
	}

	/** An ask (type 1) or an answer (type 0). */
	static final class Ask {
		final long id, time;
		final String content;
		final int contentType, type;

		Ask(long id, String content, int contentType, int type, long time) {
			this.id = id;
			this.content = content;
			this.contentType = contentType;
			this.type = type;
			this.time = time;
		}
	}

	static final class Pending {
		final User user;
		final int fen;

		Pending(User user, int fen) {
			this.user = user;
			this.fen = fen;
		}
	}

	/** A list row with the key the client pages by. */
	static final class Row {
		final long key;
		final JsonObject json;

		Row(long key, JsonObject json) {
			this.key = key;
			this.json = json;
		}
	}

	private final Data data;
	private final String base;
	private Data.Version version;
	private final Map<String, User> users = new HashMap<String, User>();
	private final Map<String, User> byToken = new HashMap<String, User>();
	private final Map<String, Captcha> captchas = new HashMap<String, Captcha>();
	private final Map<String, Pending> alipayOrders = new HashMap<String, Pending>();
	private final Map<Long, byte[]> askImages = new HashMap<Long, byte[]>();
	private final Random random = new Random();
	private long nextUserId = 10001, nextAskId = 1, nextFavoriteId = 1, nextTradeNo = 1, lastAskTime;

	Api(Data data, String base) {
		this.data = data;
		this.base = base;
		this.version = data.version;
		for (Data.SeedUser s : data.users) {
			User u = newUser(s.phone, s.password);
			u.balance = s.balance;
			if (s.favorites != null) {
				for (long id : s.favorites) {
					u.favorites.add(new Favorite(nextFavoriteId++, id, data.book(data.exercise(id).book).subject, now()));
				}
			}
		}
	}

	Data data() {
		return data;
	}

	// ---------------------------------------------------------------- routing

	synchronized Reply call(String path, Map<String, String> p, String token) {
		try {
			return route(path, p, byToken.get(token == null ? "" : token));
		} catch (IllegalArgumentException e) {
			return fail(BAD_PARAM);
		} catch (ArithmeticException e) {
			return fail(BAD_PARAM);
		}
	}

	private Reply route(String path, Map<String, String> p, User me) {
		if ("/umeng/update".equals(path)) {
			return umengUpdate(p);
		} else if ("/videoinfo".equals(path)) {
			return videoInfo(p);
		} else if (path.startsWith("/userLogin/")) {
			return account(path.substring("/userLogin/".length()), p);
		}
		if ("/checkDataUpdate/checkClientDataUpgrade".equals(path)) {
			return clientUpgrade();
		} else if ("/book/getBookFilterConditions".equals(path)) {
			return ok(obj("grade_list", data.grades, "subject_list", data.subjects, "publisher_list", data.publishers));
		} else if ("/book/getBookList".equals(path)) {
			return bookList(p);
		} else if ("/book/bookCatalogList".equals(path)) {
			return catalogs(p);
		} else if ("/book/getExercisesListByBookId".equals(path)) {
			return exercisesOfCatalog(p);
		} else if ("/book/getExercisesTitleByExercisesId".equals(path)) {
			return exerciseDetail(p, me);
		} else if ("/book/getExercisesAnswerByExercisesId".equals(path)) {
			return exerciseAnswer(p);
		} else if ("/banner/getHomePageBanners".equals(path)) {
			return ok(obj("data_list", banners(data.home_banners, -1)));
		} else if ("/banner/getBookBanners".equals(path)) {
			return ok(obj("data_list", banners(data.book_banners, num(p, "book_id", 0))));
		} else if ("/banner/getInformationBanners".equals(path)) {
			return newsBanners();
		} else if ("/topic/getHomePageTopicList".equals(path)) {
			return homeTopics();
		} else if ("/topic/getTopicList".equals(path)) {
			return topicList(p);
		} else if ("/topic/getExerciseListByTopicId".equals(path)) {
			return exercisesOfTopic(p);
		} else if ("/hotVideo/getHotVideos".equals(path)) {
			return hotVideos();
		} else if ("/search/getSearchContents".equals(path)) {
			return search(p);
		} else if ("/video/getVideoAlbumListByCategory".equals(path)) {
			return albumList(p);
		} else if ("/video/getVideoListByAlbumId".equals(path)) {
			return videosOfAlbum(p, me);
		} else if ("/video/getVideoDescriptionByAlbumId".equals(path)) {
			return albumDescription(p);
		} else if ("/video/getVideoAddressByVideoId".equals(path)) {
			return videoAddress(p);
		} else if ("/information/getInformationList".equals(path)) {
			return newsList(p);
		} else if ("/information/getInfoDetailByInformationId".equals(path)) {
			return newsDetail(p);
		} else if ("/pay/amount".equals(path)) {
			return ok(data.amounts);
		} else if ("/pay/memberMonthly".equals(path)) {
			return memberPlans();
		}
		// the rest need the user of the token
		if (!path.startsWith("/favorite/") && !path.startsWith("/userAsk/") && !path.startsWith("/userFeedback/")
				&& !path.startsWith("/pay/") && !path.startsWith("/alipayOrder/")) {
			return fail(NOT_FOUND);
		}
		if (me == null) {
			return fail(NOT_LOGGED_IN);
		}
		if ("/favorite/favoriteExercises".equals(path)) {
			return addFavorite(p, me);
		} else if ("/favorite/favoriteBatchDelete".equals(path)) {
			return deleteFavorites(p, me);
		} else if ("/favorite/favoritesList".equals(path)) {
			return favoriteList(p, me);
		} else if ("/userAsk/userAskLook".equals(path)) {
			return askLook(p, me);
		} else if ("/userAsk/userAskAppear".equals(path)) {
			return askAppear(p, me);
		} else if ("/userAsk/userAskLatest".equals(path)) {
			return askLatest(p, me);
		} else if ("/userFeedback/userFeedbackLook".equals(path)) {
			return ok(obj("data_list", toArray(me.feedback)));
		} else if ("/userFeedback/userFeedbackAppear".equals(path)) {
			return feedbackAppear(p, me);
		} else if ("/pay/userBalance".equals(path)) {
			return ok(obj("balance", String.valueOf(me.balance)));
		} else if ("/pay/order".equals(path)) {
			return order(p, me);
		} else if ("/pay/rechargeHistory".equals(path)) {
			return records(p, me.recharges);
		} else if ("/pay/consumerRecords".equals(path)) {
			return records(p, me.orders);
		} else if ("/alipayOrder/getAlipayClientReqPara".equals(path)) {
			return alipayRequest(p, me);
		} else if ("/alipayOrder/orderForAlipay".equals(path)) {
			return alipayResult(p, me);
		}
		return fail(NOT_FOUND);
	}

	// ---------------------------------------------------------------- accounts

	private Reply account(String what, Map<String, String> p) {
		String phone = str(p, "user_name");
		User u = users.get(phone);
		if ("login".equals(what)) {
			if (u == null) {
				return fail(NOT_REGISTERED);
			}
			if (!u.password.equals(str(p, "password"))) {
				return fail(WRONG_PASSWORD);
			}
			return ok(obj("user_id", u.id, "user_imei", "", "user_name", u.phone, "character", "",
					"is_vip", u.vipEnd > now() ? 2 : 0, "vip_endtime", day(u.vipEnd), "grade", "", "token", u.token,
					"balance", u.balance));
		}
		if (!phone.matches("1\\d{10}")) {
			return fail(BAD_PHONE_OR_CAPTCHA);
		}
		Captcha c = captchas.get(phone);
		boolean captchaOk = c != null && !c.used && now() - c.sentAt < CAPTCHA_VALID_MS
				&& c.code.equals(str(p, "captcha"));
		if ("validateUserName".equals(what)) {
			return fail(u == null ? NOT_REGISTERED : REGISTERED);
		} else if ("captcha".equals(what)) {
			if (c != null && !c.used && now() - c.sentAt < CAPTCHA_VALID_MS) {
				return fail(CAPTCHA_OUTSTANDING);
			}
			if (c != null && now() - c.sentAt < CAPTCHA_RESEND_MS) {
				return fail(CAPTCHA_TOO_SOON);
			}
			captchas.put(phone, new Captcha(String.format("%06d", random.nextInt(1000000)), now()));
			return ok(new JsonObject());
		} else if ("validateCaptcha".equals(what)) {
			return captchaOk ? ok(new JsonObject()) : fail(WRONG_CAPTCHA);
		} else if ("register".equals(what)) {
			if (u != null) {
				return fail(REGISTERED);
			}
			if (!captchaOk) {
				return fail(BAD_PHONE_OR_CAPTCHA);
			}
			if (str(p, "password").length() == 0) {
				return fail(BAD_PARAM);
			}
			newUser(phone, str(p, "password"));
			c.used = true;
			return ok(new JsonObject());
		} else if ("resetPassword".equals(what)) {
			if (u == null) {
				return fail(NOT_REGISTERED);
			}
			if (!captchaOk) {
				return fail(BAD_PHONE_OR_CAPTCHA);
			}
			if (str(p, "password").length() == 0) {
				return fail(BAD_PARAM);
			}
			u.password = str(p, "password");
			c.used = true;
			return ok(new JsonObject());
		}
		return fail(NOT_FOUND);
	}

	private User newUser(String phone, String password) {
		long id = nextUserId++;
		User u = new User(phone, password, id, "tk" + id + "-" + Long.toHexString(random.nextLong() & Long.MAX_VALUE));
		users.put(phone, u);
		byToken.put(u.token, u);
		return u;
	}

	// ---------------------------------------------------------------- update checks

	private Reply clientUpgrade() {
		Data.UpdateTimes t = data.update_times;
		return ok(obj("is_latestclientversion", version.code > APP_VERSION_CODE ? 0 : 1,
				"is_compeupgrade", version.forced ? 1 : 0, "latest_clientversionname", version.name,
				"download_url", apkUrl(), "release_note", version.note,
				"homepage_banner_updatetime", t.homepage_banner_updatetime, "topic_updatetime", t.topic_updatetime,
				"hot_video_updatetime", t.hot_video_updatetime, "amount_updatetime", t.amount_updatetime,
				"member_monthly_updatetime", t.member_monthly_updatetime));
	}

	private Reply umengUpdate(Map<String, String> p) {
		boolean newer = version.code > num(p, "version_code", 0);
		return ok(obj("update", newer ? "Yes" : "No", "version_code", version.code, "version", version.name,
				"update_log", version.note, "path", apkUrl(), "target_size", String.valueOf(StandInServer.APK_SIZE)));
	}

	private String apkUrl() {
		return base + "/files/apk/" + version.name.replaceAll("[^\\w.-]", "_") + ".apk";
	}

	// ---------------------------------------------------------------- books and exercises

	private Reply bookList(Map<String, String> p) {
		long grade = num(p, "grade_id", 0), subject = num(p, "subject_id", 0), publisher = num(p, "publisher_id", 0);
		List<Row> rows = new ArrayList<Row>();
		for (Data.Book b : data.books) {
			if ((grade == 0 || b.grade == grade) && (subject == 0 || b.subject == subject)
					&& (publisher == 0 || b.publisher == publisher)) {
				rows.add(new Row(b.id, obj("book_id", b.id, "book_name", b.name, "cover_picture", img("book", b.id))));
			}
		}
		return ok(page(rows, false, num(p, "offset", 0), num(p, "page_size", 12)));
	}

	private Reply catalogs(Map<String, String> p) {
		Data.Book b = data.book(num(p, "book_id", 0));
		if (b == null) {
			return fail(NOT_FOUND);
		}
		JsonArray list = new JsonArray();
		for (Data.Catalog c : b.catalogs) {
			JsonArray children = new JsonArray();
			if (c.children != null) {
				for (Data.Catalog child : c.children) {
					children.add(obj("catalog_id", child.id, "catalog_name", child.name));
				}
			}
			list.add(obj("catalog_id", c.id, "catalog_name", c.name, "child_list", children));
		}
		return ok(list);
	}

	/** A catalog's exercises, its children's included for a top entry; paged by order. */
	private Reply exercisesOfCatalog(Map<String, String> p) {
		long book = num(p, "book_id", 0), catalog = num(p, "catalog_id", 0);
		List<Row> rows = new ArrayList<Row>();
		for (Data.Exercise e : data.exercises) {
			Long parent = data.parentOf(e.catalog);
			if (e.book == book && (e.catalog == catalog || (parent != null && parent == catalog))) {
				rows.add(new Row(e.order, exerciseItem(e)));
			}
		}
		return ok(page(rows, false, num(p, "offset", 0), num(p, "page_size", 10)));
	}

	private JsonObject exerciseItem(Data.Exercise e) {
		JsonObject o = obj("exercises_id", e.id, "thumbnail", e.title_pic ? img("exercise", e.id) : "", "title",
				e.title, "title_wav", wav(e), "question_types", e.type, "order", e.order);
		if (e.video != 0) {
			o.addProperty("video_id", e.video);
		}
		return o;
	}

	private String wav(Data.Exercise e) {
		return e.wav ? base + "/files/audio/" + e.id + ".wav" : "";
	}

	private Reply exerciseDetail(Map<String, String> p, User me) {
		Data.Exercise e = data.exercise(num(p, "exercises_id", 0));
		if (e == null) {
			return fail(NOT_FOUND);
		}
		JsonArray extend = new JsonArray();
		if (e.options != null) {
			for (List<String> o : e.options) {
				extend.add(obj("exercise_extend_name", o.get(0), "exercise_extend_value", o.get(1),
						"exercise_extend_value_pic", o.size() > 2 ? img("option", e.id + "-" + o.get(0)) : ""));
			}
		}
		String answer = e.answer;
		if (e.blanks != null) {
			answer = "";
			for (int i = 0; i < e.blanks.size(); i++) {
				extend.add(obj("exercise_extend_name", String.valueOf(i + 1), "exercise_extend_value", e.blanks.get(i),
						"exercise_extend_value_pic", ""));
				answer += (i == 0 ? "" : "、") + e.blanks.get(i);
			}
		}
		Data.Video v = e.video == 0 ? null : data.video(e.video);
		return ok(obj("title", e.title, "title_pic", e.title_pic ? img("title", e.id) : "", "title_wav", wav(e),
				"video_id", e.video, "video_picture", v == null ? "" : img("video", v.id), "album_id",
				v == null ? 0 : v.album.id, "question_types", e.type, "answer", answer, "answer_pic",
				e.answer_pic ? img("answer", e.id) : "", "answer_keys", "", "answer_keys_pic", "",
				"have_keys", e.keys != null ? "1" : "0", "is_favorite", me != null && favorite(me, e.id) != null ? "1" : "0",
				"charge_flag", "1".equals(e.charge) ? "1" : "0", "order_flag", ordered(me, "1", e.id) ? "1" : "0",
				"price", e.price == null ? "0" : e.price, "subject_id", String.valueOf(data.book(e.book).subject),
				"exercise_extend", extend));
	}

	private Reply exerciseAnswer(Map<String, String> p) {
		Data.Exercise e = data.exercise(num(p, "exercises_id", 0));
		if (e == null || e.keys == null) {
			return fail(NOT_FOUND);
		}
		return ok(obj("answer_keys", base + "/files/answer/" + e.id + ".html", "answer_keys_pic",
				e.keys_pic ? img("keys", e.id) : "null"));
	}

	/** The answer page's text (between body tags), or null. */
	String answerText(long exerciseId) {
		Data.Exercise e = data.exercise(exerciseId);
		return e == null ? null : e.keys;
	}

	// ---------------------------------------------------------------- banners, topics, hot videos

	/** Banners of one book, or all of the list for bookId -1. */
	private JsonArray banners(List<Data.Banner> list, long bookId) {
		JsonArray out = new JsonArray();
		for (Data.Banner b : list) {
			if (bookId != -1 && b.book_id != bookId) {
				continue;
			}
			long album = 0;
			if ("3".equals(b.banner_type)) {
				album = data.video(b.associate_id).album.id;
			} else if ("4".equals(b.banner_type)) {
				album = b.associate_id;
			}
			out.add(obj("banner_id", b.banner_id, "banner_name", b.banner_name, "banner_picture",
					img("banner", b.banner_id), "banner_type", b.banner_type, "associate_id", b.associate_id,
					"album_id", String.valueOf(album)));
		}
		return out;
	}

	private Reply newsBanners() {
		JsonArray out = new JsonArray();
		for (Data.Banner b : data.news_banners) {
			out.add(obj("banner_id", b.banner_id, "banner_name", b.banner_name, "banner_picture",
					img("banner", b.banner_id), "associate_id", b.associate_id));
		}
		return ok(obj("data_list", out));
	}

	private JsonObject topicJson(Data.Topic t) {
		return obj("topic_id", t.id, "topic_name", t.name, "topic_description", t.description, "topic_picture",
				img("topic", t.id));
	}

	private Reply homeTopics() {
		JsonArray out = new JsonArray();
		for (Data.Topic t : data.topics) {
			if (t.home) {
				out.add(topicJson(t));
			}
		}
		return ok(out);
	}

	private Reply topicList(Map<String, String> p) {
		List<Row> rows = new ArrayList<Row>();
		for (Data.Topic t : data.topics) {
			rows.add(new Row(t.id, topicJson(t)));
		}
		return ok(page(rows, false, num(p, "offset", 0), num(p, "page_size", 8)));
	}

	private Reply exercisesOfTopic(Map<String, String> p) {
		Data.Topic t = data.topic(num(p, "topic_id", 0));
		if (t == null) {
			return fail(NOT_FOUND);
		}
		List<Row> rows = new ArrayList<Row>();
		for (Data.Exercise e : data.exercises) {
			if (t.exercises.contains(e.id)) {
				rows.add(new Row(e.id, exerciseItem(e)));
			}
		}
		return ok(page(rows, false, num(p, "offset", 0), num(p, "page_size", 10)));
	}

	private Reply hotVideos() {
		JsonArray out = new JsonArray();
		for (long id : data.hot_videos) {
			Data.Video v = data.video(id);
			out.add(obj("video_picture", img("video", v.id), "name", v.name, "type", "1", "associate_id", v.id,
					"album_id", v.album.id));
		}
		return ok(obj("data_list", out));
	}

	// ---------------------------------------------------------------- search

	private Reply search(Map<String, String> p) {
		String word = str(p, "search_word").trim().toLowerCase();
		long type = num(p, "type", 2);
		List<JsonObject> hits = new ArrayList<JsonObject>();
		if (type == 1) {
			for (Data.Book b : data.books) {
				if (matches(b.name, word)) {
					hits.add(searchItem(b.id, b.name, data.publisherName(b.publisher), img("book", b.id), 0));
				}
			}
		} else if (type == 2) {
			for (Data.Exercise e : data.exercises) {
				if (matches(e.title, word)) {
					hits.add(searchItem(e.id, e.title, data.book(e.book).name,
							e.title_pic ? img("exercise", e.id) : img("book", e.book), 0));
				}
			}
		} else if (type == 3) {
			for (Data.Album a : data.albums) {
				for (Data.Video v : a.videos) {
					if (matches(v.name, word)) {
						hits.add(searchItem(v.id, v.name, a.name, img("video", v.id), a.id));
					}
				}
			}
		} else {
			return fail(BAD_PARAM);
		}
		int size = (int) Math.max(1, num(p, "page_size", 10));
		int current = (int) Math.max(1, num(p, "current_page", 1));
		JsonArray list = new JsonArray();
		for (int i = (current - 1) * size; i < hits.size() && i < current * size; i++) {
			list.add(hits.get(i));
		}
		return ok(obj("current_page", current, "total_page", Math.max(1, (hits.size() + size - 1) / size),
				"total_rows", hits.size(), "data_list", list));
	}

	private static boolean matches(String text, String word) {
		return word.length() > 0 && text.toLowerCase().contains(word);
	}

	private static JsonObject searchItem(long id, String name, String author, String image, long album) {
		return obj("content_id", id, "content_name", name, "author_name", author, "content_image", image, "album_id",
				album);
	}

	// ---------------------------------------------------------------- favourites

	private Favorite favorite(User me, long exerciseId) {
		for (Favorite f : me.favorites) {
			if (f.exerciseId == exerciseId) {
				return f;
			}
		}
		return null;
	}

	private Reply addFavorite(Map<String, String> p, User me) {
		Data.Exercise e = data.exercise(num(p, "exercise_id", 0));
		if (e == null) {
			return fail(NOT_FOUND);
		}
		if (favorite(me, e.id) == null) {
			int subject = (int) num(p, "subject_id", data.book(e.book).subject);
			me.favorites.add(new Favorite(nextFavoriteId++, e.id, subject, now()));
		}
		return ok(new JsonObject());
	}

	/** favorite_ids carries exercise ids (both callers send those). */
	private Reply deleteFavorites(Map<String, String> p, User me) {
		List<Long> ids = new ArrayList<Long>();
		for (String id : str(p, "favorite_ids").split(",")) {
			if (id.trim().length() > 0) {
				ids.add(Long.parseLong(id.trim()));
			}
		}
		for (long id : ids) {
			me.favorites.remove(favorite(me, id));
		}
		return ok(new JsonObject());
	}

	private Reply favoriteList(Map<String, String> p, User me) {
		long subject = num(p, "subject_id", 0);
		List<Row> rows = new ArrayList<Row>();
		for (int i = me.favorites.size() - 1; i >= 0; i--) {
			Favorite f = me.favorites.get(i);
			Data.Exercise e = data.exercise(f.exerciseId);
			if (subject == 0 || f.subjectId == subject) {
				rows.add(new Row(f.id, obj("favorite_id", f.id, "favorite_time", String.valueOf(f.time),
						"exercises_id", e.id, "book_id", e.book, "question_types", e.type, "title", e.title,
						"thumbnail", e.title_pic ? img("exercise", e.id) : "")));
			}
		}
		return ok(page(rows, true, num(p, "offset", 0), num(p, "page_size", 10)));
	}

	// ---------------------------------------------------------------- homework asks

	private static JsonObject askJson(Ask a) {
		return obj("id", a.id, "content", a.content, "content_type", a.contentType, "create_time", a.time, "type",
				a.type);
	}

	private Ask addAsk(User u, String content, int contentType, int type) {
		lastAskTime = Math.max(now(), lastAskTime + 1);
		Ask a = new Ask(nextAskId++, content, contentType, type, lastAskTime);
		u.asks.add(a);
		return a;
	}

	private Reply askLook(Map<String, String> p, User me) {
		List<Row> rows = new ArrayList<Row>();
		for (int i = me.asks.size() - 1; i >= 0; i--) {
			rows.add(new Row(me.asks.get(i).id, askJson(me.asks.get(i))));
		}
		return ok(page(rows, true, num(p, "offset", 0), num(p, "page_size", 10)));
	}

	private Reply askAppear(Map<String, String> p, User me) {
		String content = str(p, "content");
		String type = str(p, "content_type");
		if (content.length() == 0 || !("1".equals(type) || "2".equals(type))) {
			return fail(BAD_PARAM);
		}
		Ask a;
		String url = "";
		if ("2".equals(type)) {
			byte[] jpeg = Base64.getMimeDecoder().decode(content);
			long id = nextAskId;
			url = base + "/files/ask/" + id + ".jpg";
			askImages.put(id, jpeg);
			a = addAsk(me, url, 2, 1);
		} else {
			a = addAsk(me, content, 1, 1);
		}
		return ok(obj("ask_id", a.id, "content_url", url));
	}

	private Reply askLatest(Map<String, String> p, User me) {
		long after = num(p, "ask_id", 0);
		JsonArray out = new JsonArray();
		for (Ask a : me.asks) {
			if (a.id > after) {
				out.add(askJson(a));
			}
		}
		return ok(obj("data_list", out));
	}

	synchronized byte[] askImage(long id) {
		return askImages.get(id);
	}

	// ---------------------------------------------------------------- feedback

	private Reply feedbackAppear(Map<String, String> p, User me) {
		if (str(p, "content").length() == 0) {
			return fail(BAD_PARAM);
		}
		me.feedback.add(obj("content", str(p, "content"), "type", 1, "create_time", String.valueOf(now())));
		return ok(new JsonObject());
	}

	// ---------------------------------------------------------------- videos

	private Reply albumList(Map<String, String> p) {
		long grade = num(p, "grade_id", 0), subject = num(p, "subject_id", 0);
		List<Row> rows = new ArrayList<Row>();
		for (Data.Album a : data.albums) {
			if ((grade == 0 || a.grade == grade) && (subject == 0 || a.subject == subject)) {
				rows.add(new Row(a.id, obj("album_id", a.id, "album_name", a.name, "video_picture", img("album", a.id))));
			}
		}
		return ok(page(rows, false, num(p, "offset", 0), num(p, "page_size", 8)));
	}

	private Reply videosOfAlbum(Map<String, String> p, User me) {
		Data.Album a = data.album(num(p, "album_id", 0));
		if (a == null) {
			return fail(NOT_FOUND);
		}
		JsonArray out = new JsonArray();
		for (Data.Video v : a.videos) {
			out.add(obj("video_id", v.id, "video_name", v.name, "video_picture", img("video", v.id), "video_url",
					v.direct ? base + "/files/video/" + v.id + ".mp4" : "", "charge_flag",
					"1".equals(v.charge) ? "1" : "0", "order_flag", ordered(me, "3", v.id) ? "1" : "0", "price",
					v.price == null ? "0" : v.price));
		}
		return ok(obj("last_page", 1, "data_list", out));
	}

	private Reply albumDescription(Map<String, String> p) {
		Data.Album a = data.album(num(p, "album_id", 0));
		if (a == null) {
			return fail(NOT_FOUND);
		}
		return ok(obj("album_description", a.description, "album_name", a.name, "subject_id", a.subject, "grade_id",
				a.grade));
	}

	private Reply videoAddress(Map<String, String> p) {
		Data.Video v = data.video(num(p, "video_id", 0));
		return v == null ? fail(NOT_FOUND) : ok(obj("fh_video_id", "fh-" + v.id));
	}

	/** The video info service: the relative path of the mp4 under /files/video/. */
	private Reply videoInfo(Map<String, String> p) {
		String id = str(p, "id");
		Data.Video v = null;
		if (id.matches("fh-\\d+")) {
			v = data.video(Long.parseLong(id.substring(3)));
		}
		String text = v == null ? "{\"VideoInfo\":null,\n\"message\":\"no such video\"}\n"
				: "{\"VideoInfo\":{\n\"VER_VideoID\":\"" + id + "\",\n\"VER_OutputPathName\":\"fh/" + v.id
						+ ".mp4\",\n\"VER_Duration\":\"600\"\n}}\n";
		return new Reply(v == null ? NOT_FOUND : OK, text, "text/plain; charset=utf-8");
	}

	// ---------------------------------------------------------------- news

	private Reply newsList(Map<String, String> p) {
		List<Row> rows = new ArrayList<Row>();
		for (Data.News n : data.news) {
			rows.add(new Row(n.id, obj("information_id", n.id, "information_name", n.name, "description",
					n.description)));
		}
		return ok(page(rows, true, num(p, "offset", 0), num(p, "page_size", 10)));
	}

	private Reply newsDetail(Map<String, String> p) {
		Data.News n = data.news(num(p, "information_Id", 0));
		if (n == null) {
			return fail(NOT_FOUND);
		}
		return ok(obj("information_name", n.name, "create_time", n.time, "content",
				base + "/files/news/" + n.id + ".html"));
	}

	// ---------------------------------------------------------------- money

	private Reply memberPlans() {
		JsonArray out = new JsonArray();
		for (Data.Plan m : data.member_plans) {
			out.add(obj("id", m.id, "duration", m.duration, "preferential", m.preferential, "price", m.price));
		}
		return ok(out);
	}

	private boolean ordered(User me, String type, long id) {
		if (me != null) {
			for (JsonObject o : me.orders) {
				if (type.equals(o.get("order_type").getAsString()) && o.get("associate_id").getAsLong() == id) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Pays from the balance: "1" an exercise answer, "3" a video, "5" a membership plan. The price must be
	 * the item's, in fen (a plan's price divided by 100, as MemberOpenActivity does). A plan's answer carries
	 * the user's new is_vip, vip_endtime and balance.
	 */
	private Reply order(Map<String, String> p, User me) {
		int price = (int) num(p, "price", -1);
		String type = str(p, "order_type");
		long id = num(p, "associate_id", 0);
		if (price < 0) {
			return fail(BAD_PARAM);
		}
		Data.Plan plan = null;
		String due; // the item's price in fen, as the app sends it
		if ("1".equals(type)) {
			if (data.exercise(id) == null) {
				return fail(NOT_FOUND);
			}
			due = data.exercise(id).price;
		} else if ("3".equals(type)) {
			if (data.video(id) == null) {
				return fail(NOT_FOUND);
			}
			due = data.video(id).price;
		} else if ("5".equals(type)) {
			plan = data.plan(id);
			if (plan == null) {
				return fail(NOT_FOUND);
			}
			due = String.valueOf(Integer.parseInt(plan.price) / 100);
		} else {
			return fail(BAD_PARAM);
		}
		if (!String.valueOf(price).equals(due)) {
			return fail(BAD_PARAM);
		}
		if (me.balance < price) {
			return fail(NO_BALANCE);
		}
		me.balance -= price;
		if (plan != null) {
			Calendar end = Calendar.getInstance();
			end.setTimeInMillis(Math.max(now(), me.vipEnd));
			end.add(Calendar.MONTH, plan.duration);
			me.vipEnd = end.getTimeInMillis();
		}
		me.orders.add(obj("price", price, "order_way", str(p, "order_way"), "order_type", type, "associate_id", id,
				"state", (int) num(p, "state", 1), "create_time", now()));
		return ok(plan == null ? new JsonObject() : obj("is_vip", 2, "vip_endtime", day(me.vipEnd), "balance", me.balance));
	}

	/** Recharges or orders, newest first, paged by current_page / page_size. */
	private Reply records(Map<String, String> p, List<JsonObject> all) {
		int size = (int) Math.max(1, num(p, "page_size", 20));
		int current = (int) Math.max(1, num(p, "current_page", 1));
		JsonArray list = new JsonArray();
		for (int i = (current - 1) * size; i < all.size() && i < current * size; i++) {
			list.add(all.get(all.size() - 1 - i));
		}
		return ok(obj("current_page", current, "total_page", Math.max(1, (all.size() + size - 1) / size),
				"total_rows", all.size(), "data_list", list));
	}

	/** The signed order string the secure-pay app is handed; the order waits for orderForAlipay. */
	private Reply alipayRequest(Map<String, String> p, User me) {
		String fee = str(p, "total_fee");
		int fen = new BigDecimal(fee).movePointRight(2).intValueExact();
		if (fen <= 0) {
			return fail(BAD_PARAM);
		}
		String tradeNo = String.format("%013d%04d", now(), nextTradeNo++);
		String order = "partner=\"" + PARTNER + "\"&seller=\"" + SELLER + "\"&out_trade_no=\"" + tradeNo
				+ "\"&subject=\"" + str(p, "subject") + "\"&body=\"" + str(p, "body") + "\"&total_fee=\"" + fee
				+ "\"&notify_url=\"" + base + "/alipayOrder/notify\"";
		// The sign value is a SHA-1 hex digest of the order string even though sign_type says RSA;
		// a real Alipay order carries an RSA signature there.
		order += "&sign=\"" + sha1(order) + "\"&sign_type=\"RSA\"";
		alipayOrders.put(tradeNo, new Pending(me, fen));
		return ok(obj("alipay_req_url", order));
	}

	/** alipay_content: partner="..."&...&success="true"; records the recharge of a pending order. */
	private Reply alipayResult(Map<String, String> p, User me) {
		Map<String, String> content = new HashMap<String, String>();
		for (String piece : str(p, "alipay_content").split("&")) {
			int eq = piece.indexOf('=');
			if (eq > 0) {
				content.put(piece.substring(0, eq), piece.substring(eq + 1).replace("\"", ""));
			}
		}
		String tradeNo = content.get("out_trade_no");
		Pending pending = tradeNo == null ? null : alipayOrders.get(tradeNo);
		if (pending == null || pending.user != me) {
			return fail(NOT_FOUND);
		}
		if (!"true".equals(content.get("success"))) {
			return fail(BAD_PARAM);
		}
		alipayOrders.remove(tradeNo);
		me.balance += pending.fen;
		me.recharges.add(obj("price", pending.fen, "pay_way", str(p, "pay_way"), "recharge_way",
				str(p, "recharge_way"), "state", 1, "create_time", now(), "out_trade_no", tradeNo));
		return ok(new JsonObject());
	}

	// ---------------------------------------------------------------- test hooks

	private User user(String phone) {
		User u = users.get(phone);
		if (u == null) {
			throw new IllegalArgumentException("no user " + phone);
		}
		return u;
	}

	synchronized String sentCaptcha(String phone) {
		Captcha c = captchas.get(phone);
		return c == null ? null : c.code;
	}

	synchronized void answerAsk(String phone, String content) {
		addAsk(user(phone), content, 1, 0);
	}

	synchronized void emptyCatalog(long book) {
		data.book(book).catalogs.clear();
	}

	synchronized void replyFeedback(String phone, String content) {
		user(phone).feedback.add(obj("content", content, "type", 0, "create_time", String.valueOf(now())));
	}

	synchronized void publishVersion(int code, String name, String note, boolean forced) {
		Data.Version v = new Data.Version();
		v.code = code;
		v.name = name;
		v.note = note;
		v.forced = forced;
		version = v;
	}

	synchronized int balanceOf(String phone) {
		return user(phone).balance;
	}

	// ---------------------------------------------------------------- helpers

	private String img(String kind, Object id) {
		return base + "/files/img/" + kind + "/" + id + ".png";
	}

	/**
	 * Keyset paging: the rows (already in list order) after the cursor key; 0 = from the start.
	 * last_page is 1 when nothing follows this page (so always for an empty page).
	 */
	private static JsonObject page(List<Row> rows, boolean descending, long offset, long pageSize) {
		JsonArray list = new JsonArray();
		boolean more = false;
		for (Row r : rows) {
			if (offset != 0 && (descending ? r.key >= offset : r.key <= offset)) {
				continue;
			}
			if (list.size() == Math.max(1, pageSize)) {
				more = true;
				break;
			}
			list.add(r.json);
		}
		return obj("last_page", more ? 0 : 1, "data_list", list);
	}

	private static JsonArray toArray(List<JsonObject> items) {
		JsonArray a = new JsonArray();
		for (JsonObject o : items) {
			a.add(o);
		}
		return a;
	}

	/** A JSON object from key, value pairs (values: JsonElement, Number, Boolean, String). */
	static JsonObject obj(Object... kv) {
		JsonObject o = new JsonObject();
		for (int i = 0; i < kv.length; i += 2) {
			Object v = kv[i + 1];
			JsonElement e = v == null ? JsonNull.INSTANCE : v instanceof JsonElement ? (JsonElement) v
					: v instanceof Number ? new JsonPrimitive((Number) v)
							: v instanceof Boolean ? new JsonPrimitive((Boolean) v) : new JsonPrimitive(v.toString());
			o.add((String) kv[i], e);
		}
		return o;
	}

	private static Reply ok(JsonElement body) {
		return new Reply(OK, body.toString(), "application/json; charset=utf-8");
	}

	private static Reply fail(int code) {
		return new Reply(code, "{}", "application/json; charset=utf-8");
	}

	private static String str(Map<String, String> p, String key) {
		String v = p.get(key);
		return v == null ? "" : v;
	}

	/** A numeric param; def when absent or empty; a non-number throws (answered as BAD_PARAM). */
	private static long num(Map<String, String> p, String key, long def) {
		String v = str(p, key).trim();
		return v.length() == 0 ? def : Long.parseLong(v);
	}

	private static long now() {
		return System.currentTimeMillis();
	}

	/** The end of a membership as the app shows it: yyyyMMdd as a number (20270316), 0 for none. */
	private static long day(long millis) {
		if (millis == 0) {
			return 0;
		}
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(millis);
		return c.get(Calendar.YEAR) * 10000L + (c.get(Calendar.MONTH) + 1) * 100 + c.get(Calendar.DAY_OF_MONTH);
	}

	private static String sha1(String s) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("SHA-1").digest(s.getBytes("UTF-8"))) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
