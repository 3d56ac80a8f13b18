/*
 * Stand-in for the sports site that the app reads, which cannot be reached here: its forums
 * (<siteName>.forums.melvono.com), its login and posting pages (wireless.melvono.com), its story
 * index (<siteName>.sportsnet.example) and its story pages (wireless.sportsnet.example). Users,
 * boards, threads, posts and stories are held in memory and every page is rendered from them,
 * in the markup that the app's parsers read; threads posted through it, over https only, show on
 * its pages.
 * It listens on 127.0.0.1, port 80 and, with the keystore named as its argument, port 443;
 * a hosts file (stubs/hosts) points the site's names there.
 */
package com.melvono.site;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class SiteServer implements HttpHandler {

	static final String FORUMS = "http://missouri.forums.melvono.com/";
	static final int PER_PAGE = 20;

	static class User {
		int id;
		String name, password;

		User(int id, String name, String password) {
			this.id = id;
			this.name = name;
			this.password = password;
		}
	}

	static class Post {
		int id;
		User author;
		String html;
		long time;
	}

	static class Topic {
		int id, board;
		String subject, slug;
		boolean sticky;
		List<Post> posts = new ArrayList<Post>();

		String url() {
			return "threads/" + slug + "." + id + "/";
		}

		long lastTime() {
			return posts.get(posts.size() - 1).time;
		}

		int pages() {
			return (posts.size() + PER_PAGE - 1) / PER_PAGE;
		}
	}

	static class Story {
		int cid, threadId, board;
		String title, section, author, body;
		boolean restricted;
	}

	final Map<String, User> users = new LinkedHashMap<String, User>();
	final Map<String, User> sessions = new HashMap<String, User>();
	final Map<Integer, String> boards = new LinkedHashMap<Integer, String>();
	final List<Topic> topics = new ArrayList<Topic>();
	final List<Story> stories = new ArrayList<Story>();
	final SecureRandom random = new SecureRandom();
	final SimpleDateFormat dateFormat = new SimpleDateFormat("MMM d, yyyy 'at' h:mm a", Locale.US);
	long clock = 1796083200000L; // Dec 1, 2026
	int nextPostId = 1;
	int nextTopicId = 1000;

	SiteServer() {
		dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		addUser("alice", "tigers");
		addUser("bob", "columns");
		addUser("carol", "stripes");
		boards.put(101, "Football Board");
		boards.put(102, "Basketball Board");
		boards.put(103, "Recruiting Board");

		User alice = users.get("alice"), bob = users.get("bob"), carol = users.get("carol");
		User[] all = { alice, bob, carol };
		Topic rules = addTopic(101, alice, "Board rules", "Be kind and stay on topic.", null, null);
		rules.sticky = true;
		for (int i = 1; i <= 23; i++) {
			Topic t = addTopic(101, all[i % 3], "Football topic " + i, "Opening post of topic " + i + ".", null, null);
			for (int j = 0; j < i % 4; j++) {
				addPost(t, all[(i + j + 1) % 3], "Reply " + (j + 1) + " to topic " + i + ".");
			}
		}
		Topic gameWeek = addTopic(101, bob, "Game week thread", "Talk about the game here.", null, null);
		for (int i = 2; i <= 45; i++) {
			addPost(gameWeek, all[i % 3], "Post number " + i + " of the game week thread.");
		}
		for (int i = 1; i <= 10; i++) {
			addTopic(102, all[i % 3], "Basketball topic " + i, "Opening post of basketball topic " + i + ".", null, null);
			addTopic(103, all[i % 3], "Recruiting topic " + i, "Opening post of recruiting topic " + i + ".", null, null);
		}
		Topic hoops = addTopic(102, carol, "Point guard rotation", "Who starts at point guard?", null, null);
		addPost(hoops, bob, "The freshman, for sure.");

		addStory("Tigers win the opener", "Football", "Dan Reed",
				"<p>The Tigers won their opener 31-10.</p><p>Talk about it on the <a href=\"forum.asp?fid=101\">board</a>,"
						+ " in the <a href=\"showmsg.asp?tid=" + gameWeek.id + "&fid=101\">game thread</a>,"
						+ " read the <a href=\"content.asp?CID=5002\">basketball preview</a>"
						+ " or see the <a href=\"http://www.example.org/boxscore\">box score</a>.</p>", false, null);
		addStory("Basketball preview", "Basketball", "Amy Cole", "<p>Practice opens next week with nine returning players.</p>", false, null);
		addStory("Lineman commits", "Football Recruiting", "Sam Ortiz", "<p>A three-star lineman gave his pledge on Sunday.</p>", false, null);
		addStory("Guard visits campus", "Basketball Recruiting", "Sam Ortiz", "<p>A top guard took an official visit.</p>", false, null);
		addStory("Baseball opens fall practice", "Baseball", "Amy Cole", "<p>Fall practice began on Monday.</p>", false, null);
		addStory("Inside the depth chart", "Football", "Dan Reed", "<p>Subscribers only: the full depth chart.</p>", true, null);
		addStory("Chat about the point guards", "Basketball", "Amy Cole", "", false, hoops);
	}

	User addUser(String name, String password) {
		User u = new User(users.size() + 1, name, password);
		users.put(name, u);
		return u;
	}

	Post addPost(Topic t, User author, String html) {
		Post p = new Post();
		p.id = nextPostId++;
		p.author = author;
		p.html = html;
		clock += 60000;
		p.time = clock;
		t.posts.add(p);
		return p;
	}

	Topic addTopic(int board, User author, String subject, String html, String linkURL, String linkName) {
		Topic t = new Topic();
		t.id = nextTopicId++;
		t.board = board;
		t.subject = subject;
		t.slug = subject.toLowerCase(Locale.US).replaceAll("[^a-z0-9]+", "-").replaceAll("^-|-$", "");
		if (linkURL != null) {
			html += "<br /><br /><a href=\"" + esc(linkURL) + "\">" + esc(linkName) + "</a>";
		}
		addPost(t, author, html);
		topics.add(t);
		return t;
	}

	void addStory(String title, String section, String author, String body, boolean restricted, Topic message) {
		Story s = new Story();
		s.cid = 5001 + stories.size();
		s.title = title;
		s.section = section;
		s.author = author;
		s.body = body;
		s.restricted = restricted;
		if (message != null) {
			s.threadId = message.id;
			s.board = message.board;
		}
		stories.add(s);
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	static Map<String, String> form(String encoded) throws IOException {
		Map<String, String> map = new HashMap<String, String>();
		if (encoded == null) {
			return map;
		}
		for (String pair : encoded.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				map.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return map;
	}

	/**
	 * The user of a request's UserID cookie, "<id>%7C<token>", or null. The cookie is set as an
	 * RFC 2109 cookie (Version=1), so that the client, which stores cookies without their
	 * attributes, still sends it to every host of the domain; it comes back quoted.
	 */
	User signedIn(HttpExchange ex) {
		List<String> headers = ex.getRequestHeaders().get("Cookie");
		if (headers != null) {
			for (String header : headers) {
				for (String cookie : header.split(";")) {
					String c = cookie.trim();
					if (c.startsWith("UserID=")) {
						String[] parts = c.substring(7).replace("\"", "").split("%7C");
						User u = parts.length == 2 ? sessions.get(parts[1]) : null;
						if (u != null && parts[0].equals("" + u.id)) {
							return u;
						}
					}
				}
			}
		}
		return null;
	}

	Topic topic(int id) {
		for (Topic t : topics) {
			if (t.id == id) {
				return t;
			}
		}
		return null;
	}

	Story story(String cid) {
		for (Story s : stories) {
			if (("" + s.cid).equals(cid)) {
				return s;
			}
		}
		return null;
	}

	String page(String bodyClass, String title, String content) {
		return "<!DOCTYPE html>\n<html id=\"XenForo\" class=\"Public " + bodyClass + "\"><head><title>" + esc(title) + "</title></head><body>\n"
				+ "<header><div id=\"header\"><a href=\"" + FORUMS + "\">Forums</a></div></header>\n"
				+ "<div id=\"headerProxy\"></div>\n<div class=\"titleBar\"><h1>" + esc(title) + "</h1></div>\n"
				+ content + "\n<footer><div class=\"footer\">Forum footer</div></footer>\n</body></html>";
	}

	String boardPage(int board, int pageNo, String loggedIn) {
		List<Topic> list = new ArrayList<Topic>();
		for (Topic t : topics) {
			if (t.board == board) {
				list.add(t);
			}
		}
		Collections.sort(list, new Comparator<Topic>() {
			public int compare(Topic a, Topic b) {
				if (a.sticky != b.sticky) {
					return a.sticky ? -1 : 1;
				}
				return Long.compare(b.lastTime(), a.lastTime());
			}
		});
		int pages = Math.max(1, (list.size() + PER_PAGE - 1) / PER_PAGE);
		pageNo = Math.min(Math.max(pageNo, 1), pages);
		StringBuilder sb = new StringBuilder("<div class=\"discussionList section sectionMain\"><ol class=\"discussionListItems\">\n");
		for (Topic t : list.subList((pageNo - 1) * PER_PAGE, Math.min(list.size(), pageNo * PER_PAGE))) {
			Post first = t.posts.get(0), last = t.posts.get(t.posts.size() - 1);
			sb.append("<li id=\"thread-").append(t.id).append("\" class=\"discussionListItem visible").append(t.sticky ? " sticky" : "").append("\">")
					.append("<div class=\"listBlock posterAvatar\"><span class=\"avatarContainer\"><a href=\"members/").append(first.author.name)
					.append(".").append(first.author.id).append("/\" class=\"avatar\"><img src=\"data/avatars/s/").append(first.author.name)
					.append(".png\" alt=\"").append(first.author.name).append("\" /></a></span></div>")
					.append("<div class=\"listBlock main\"><div class=\"titleText\"><h3 class=\"title\"><a href=\"").append(t.url())
					.append("\" class=\"PreviewTooltip\">").append(esc(t.subject)).append("</a></h3>")
					.append("<div class=\"secondRow\"><div class=\"posterDate muted\"><a href=\"members/").append(first.author.name)
					.append("/\" class=\"username\">").append(first.author.name).append("</a>");
			if (t.pages() > 1) {
				sb.append("<span class=\"itemPageNav\"><span>...</span>");
				for (int p = 2; p <= t.pages(); p++) {
					sb.append("<a href=\"").append(t.url()).append("page-").append(p).append("\">").append(p).append("</a>");
				}
				sb.append("</span>");
			}
			sb.append("</div></div></div></div>")
					.append("<div class=\"listBlock stats pairsJustified\"><dl class=\"major\"><dt>Replies:</dt> <dd>").append(t.posts.size() - 1)
					.append("</dd></dl></div>")
					.append("<div class=\"listBlock lastPost\"><dl class=\"lastPostInfo\"><dt><a href=\"members/").append(last.author.name)
					.append("/\" class=\"username\">").append(last.author.name).append("</a></dt><dd class=\"muted\"><a href=\"posts/")
					.append(last.id).append("/\" class=\"dateTime\"><abbr class=\"DateTime\">").append(dateFormat.format(new Date(last.time)))
					.append("</abbr></a></dd></dl></div></li>\n");
		}
		sb.append("</ol></div>\n<div class=\"pageNavLinkGroup\">Page ").append(pageNo).append(" of ").append(pages).append("</div>");
		return page(loggedIn, boards.get(board), sb.toString());
	}

	String threadPage(Topic t, int pageNo, String loggedIn) {
		pageNo = Math.min(Math.max(pageNo, 1), t.pages());
		StringBuilder sb = new StringBuilder("<div class=\"pageNavLinkGroup\">Page " + pageNo + " of " + t.pages() + "</div>\n"
				+ "<form action=\"inline-mod/post/switch\" method=\"post\" class=\"InlineModForm section\"><ol class=\"messageList\" id=\"messageList\">\n");
		for (Post p : t.posts.subList((pageNo - 1) * PER_PAGE, Math.min(t.posts.size(), pageNo * PER_PAGE))) {
			sb.append("<li id=\"post-").append(p.id).append("\" class=\"message\" data-author=\"").append(p.author.name).append("\">")
					.append("<div class=\"messageUserInfo\"><a href=\"members/").append(p.author.name).append("/\" class=\"username\">")
					.append(p.author.name).append("</a></div><div class=\"messageInfo\"><div class=\"messageContent\"><blockquote class=\"messageText\">")
					.append(p.html).append("</blockquote></div><div class=\"messageMeta\"><span class=\"DateTime\">")
					.append(dateFormat.format(new Date(p.time))).append("</span> <a href=\"").append(FORUMS).append("posts/").append(p.id)
					.append("/like\" class=\"LikeLink item control like\">Like</a> <a href=\"").append(FORUMS).append(t.url())
					.append("reply?quote=").append(p.id).append("\" class=\"ReplyQuote item control reply\">Reply</a></div></div></li>\n");
		}
		sb.append("</ol></form>");
		return page(loggedIn, t.subject, sb.toString());
	}

	String replyPage(Topic t, String quote, String loggedIn) {
		String text = "";
		for (Post p : t.posts) {
			if (("" + p.id).equals(quote)) {
				text = "[QUOTE=\"" + p.author.name + ", post: " + p.id + "\"]" + esc(p.html) + "[/QUOTE]\n";
			}
		}
		return page(loggedIn, "Reply to Thread: " + t.subject, "<form action=\"" + FORUMS + t.url()
				+ "add-reply\" method=\"post\" class=\"xenForm\"><textarea name=\"message\">" + text
				+ "</textarea><input type=\"submit\" value=\"Reply to Thread\" /></form>");
	}

	String storyPage(Story s) {
		if (s.restricted) {
			return "<html><body><div id=\"main\"><p>You do not have access to view this message.</p></div></body></html>";
		}
		return "<html><head><title>" + esc(s.title) + "</title></head><body><div id=\"main\"><div id=\"article\"><div class=\"hd\"><h1>"
				+ esc(s.title) + "</h1><p class=\"byline\">By " + esc(s.author) + "</p></div><div class=\"bd\">" + s.body
				+ "</div></div></div><!-- END div#main --></body></html>";
	}

	String storyIndex() {
		StringBuilder sb = new StringBuilder("<html><body><table class=\"stories\">\n");
		for (int i = stories.size() - 1; i >= 0; i--) {
			Story s = stories.get(i);
			sb.append("<tr><td class=\"c1\"><a href=\"content.asp?CID=").append(s.cid).append("&PT=4\">").append(esc(s.title))
					.append("</a></td><td class=\"c2\">12/").append(10 - i % 9).append("/2026</td><td class=\"c1\">").append(s.section)
					.append("</td><td class=\"c2\">").append(esc(s.author)).append("</td></tr>\n");
		}
		return sb.append("<tr><td class=\"c1\">&nbsp;</td></tr></table></body></html>").toString();
	}

	byte[] avatar(String name) throws IOException {
		BufferedImage img = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB);
		int rgb = Color.HSBtoRGB((name.hashCode() & 0xff) / 255f, 0.6f, 0.8f);
		for (int x = 0; x < 32; x++) {
			for (int y = 0; y < 32; y++) {
				img.setRGB(x, y, rgb);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	public void handle(HttpExchange ex) throws IOException {
		try {
			synchronized (this) {
				route(ex);
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", "error".getBytes(StandardCharsets.UTF_8));
		} finally {
			ex.close();
		}
	}

	void route(HttpExchange ex) throws IOException {
		String host = ex.getRequestHeaders().getFirst("Host").replaceAll(":\\d+$", "");
		String path = ex.getRequestURI().getRawPath();
		Map<String, String> query = form(ex.getRequestURI().getRawQuery());
		Map<String, String> posted = form(read(ex.getRequestBody()));
		User user = signedIn(ex);
		String loggedIn = user != null ? "LoggedIn" : "LoggedOut";
		Matcher m;

		if (host.endsWith(".forums.melvono.com")) {
			if ((m = Pattern.compile("/forums/(\\d+)/+(?:page-(\\d+))?").matcher(path)).matches() && boards.containsKey(Integer.valueOf(m.group(1)))) {
				html(ex, 200, boardPage(Integer.parseInt(m.group(1)), m.group(2) == null ? 1 : Integer.parseInt(m.group(2)), loggedIn));
				return;
			}
			if ((m = Pattern.compile("/(?:threads/[^/]*\\.)?(\\d+)(/+(?:page-(\\d+)|(reply))?)?").matcher(path)).matches() && topic(Integer.parseInt(m.group(1))) != null) {
				Topic t = topic(Integer.parseInt(m.group(1)));
				html(ex, 200, m.group(4) != null ? replyPage(t, query.get("quote"), loggedIn)
						: threadPage(t, m.group(3) == null ? 1 : Integer.parseInt(m.group(3)), loggedIn));
				return;
			}
			if ((m = Pattern.compile("/data/avatars/[sm]/(\\w+)\\.png").matcher(path)).matches()) {
				send(ex, 200, "image/png", avatar(m.group(1)));
				return;
			}
		} else if (host.equals("wireless.melvono.com")) {
			if (path.equals("/login.asp")) {
				User u = users.get(posted.get("username"));
				if (u != null && u.password.equals(posted.get("password"))) {
					String token = Long.toHexString(random.nextLong());
					sessions.put(token, u);
					ex.getResponseHeaders().add("Set-Cookie", "UserID=" + u.id + "%7C" + token + "; Version=1; Domain=.melvono.com; Path=/");
					html(ex, 200, "<html><body><p>Welcome back, " + u.name + ".</p></body></html>");
				} else {
					html(ex, 200, "<html><body><p>The username or password you entered is incorrect.</p></body></html>");
				}
				return;
			}
			if (path.equals("/board_compose.asp")) {
				if (!(ex instanceof HttpsExchange)) {
					html(ex, 403, "<html><body><p>Messages are posted over https only.</p></body></html>");
					return;
				}
				String fid = query.get("fid");
				if (user == null || !("" + user.id).equals(posted.get("me_us_Key")) || fid == null || !boards.containsKey(Integer.valueOf(fid))
						|| posted.get("me_Subject") == null || posted.get("me_Message") == null) {
					html(ex, 403, "<html><body><p>You must be logged in to post.</p></body></html>");
					return;
				}
				String link = posted.get("me_LinkURL");
				addTopic(Integer.parseInt(fid), user, posted.get("me_Subject"), esc(posted.get("me_Message")).replace("&lt;br&gt;", "<br>"),
						link != null && link.matches("(?i)https?://.+") ? link : null, posted.get("me_LinkName") == null ? link : posted.get("me_LinkName"));
				html(ex, 200, "<html><body><p>Your message has been posted.</p></body></html>");
				return;
			}
		} else if (host.endsWith(".sportsnet.example")) {
			if (path.equals("/storyindex.asp")) {
				html(ex, 200, storyIndex());
				return;
			}
			Story s = story(query.get("CID"));
			if (path.equals("/content.asp") && s != null) {
				if (s.threadId != 0 && !host.startsWith("wireless.")) {
					ex.getResponseHeaders().add("Location", "http://" + host + "/showmsg.asp?tid=" + s.threadId + "&fid=" + s.board);
					html(ex, 302, "");
				} else {
					html(ex, 200, storyPage(s));
				}
				return;
			}
		}
		html(ex, 404, "<html><body><p>Not found.</p></body></html>");
	}

	static String read(InputStream in) throws IOException {
		return new String(in.readAllBytes(), StandardCharsets.UTF_8);
	}

	static void html(HttpExchange ex, int status, String body) throws IOException {
		send(ex, status, "text/html; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
	}

	static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}

	public static void main(String[] args) throws Exception {
		SiteServer site = new SiteServer();
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		http.createContext("/", site);
		http.start();
		if (args.length > 0) {
			KeyStore ks = KeyStore.getInstance("JKS");
			ks.load(new FileInputStream(args[0]), "changeit".toCharArray());
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(ks, "changeit".toCharArray());
			SSLContext ssl = SSLContext.getInstance("TLS");
			ssl.init(kmf.getKeyManagers(), null, null);
			HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
			https.setHttpsConfigurator(new HttpsConfigurator(ssl));
			https.createContext("/", site);
			https.start();
		}
		System.out.println("Site stand-in listening on 127.0.0.1:80 and :443");
	}
}
