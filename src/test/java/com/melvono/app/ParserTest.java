/*
 * Feeds hand-built HTML to the parsers and checks what each one extracts. It covers the thread
 * rows of a board in two parsers and the article rows and sport codes of a story table. It also
 * covers how a story page is trimmed and what site chrome is removed from a thread page. Each case
 * also checks how unusual input is read, such as a dash for replies, a page count taken from page
 * links, or a page lacking the markers a parser looks for.
 */
package com.melvono.app;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ParserTest {

	@Test
	public void forumRowsKeepPinPagesRepliesAndThreadLinks() {
		String html = "<ol class=\"discussionListItems\">"
				+ "<li class=\"discussionListItem sticky\"><div class=\"listBlock posterAvatar\"><span><a><img src=\"data/avatars/s/amy.png\"></a></span></div>"
				+ "<div class=\"listBlock main\"><h3 class=\"title\"><a href=\"threads/rules.12/\" class=\"PreviewTooltip\">Rules</a></h3>"
				+ "<div class=\"posterDate\"><a class=\"username\">amy</a><span class=\"itemPageNav\"><a>2</a><a>3</a><a>7</a></span></div></div>"
				+ "<div class=\"listBlock stats\"><dl class=\"major\"><dt>Replies:</dt><dd>1,204</dd></dl></div>"
				+ "<div class=\"listBlock lastPost\"><dl><dt><a>ben</a></dt><dd><a><abbr>Dec 1, 2026</abbr></a></dd></dl></div></li>"
				+ "<li class=\"discussionListItem\"><div class=\"listBlock main\"><h3 class=\"title\"><a class=\"prefixLink\">Hot</a>"
				+ "<a href=\"threads/hello.77/unread\">Hello</a></h3><div class=\"posterDate\"><a class=\"username\">cal</a></div></div>"
				+ "<div class=\"listBlock stats\"><dl class=\"major\"><dt>Replies:</dt><dd>\u2013</dd></dl></div>"
				+ "<div class=\"listBlock lastPost\"><dl><dt><a>dee</a></dt><dd><a><span>Yesterday</span></a></dd></dl></div></li></ol>";
		ParseForumData data = new ParseForumData();
		data.doParse(html);

		assertEquals(Arrays.asList("Rules", "Hello"), data.subjectData);
		// The link loses its trailing unread part, and the id is the number after the last dot of
		// the link.
		assertEquals(Arrays.asList("threads/rules.12/", "threads/hello.77/"), data.urlData);
		assertEquals(Arrays.asList("12", "77"), data.idData);
		assertEquals(Arrays.asList("1", "0"), data.pinData);
		// The first row's page links 2, 3 and 7 give 7 pages, while a row with no links counts as
		// one page.
		assertEquals(Arrays.asList(7, 1), data.pageCountData);
		// Post count is replies plus one with the thousands comma dropped, so 1,204 gives 1205; a
		// dash for replies gives a question mark.
		assertEquals(Arrays.asList("1205", "?"), data.postCountData);
		assertEquals(Arrays.asList("amy", "cal"), data.posterData);
		assertEquals(Arrays.asList("ben", "dee"), data.lastPosterData);
		assertEquals(Arrays.asList("Dec 1, 2026", "Yesterday"), data.dateData);
		// Only the first row has an avatar, and its s size path comes back as the m path.
		assertEquals(Arrays.asList("data/avatars/m/amy.png"), data.userImageArray);
	}

	@Test
	public void xpathForumParserReadsEachRowsOwnFieldsAndAnyReplyCount() {
		String row = "<li class=\"discussionListItem%s\"><div class=\"listBlock main\"><div class=\"titleText\"><h3 class=\"title\">"
				+ "<a href=\"threads/t.%s/\" class=\"PreviewTooltip\">T%s</a></h3><div class=\"secondRow\"><div class=\"posterDate muted\">"
				+ "<a class=\"username\">%s</a>%s</div></div></div></div><div class=\"listBlock stats pairsJustified\"><dl class=\"major\"><dd>%s</dd>"
				+ "</dl></div><div class=\"listBlock lastPost\"><dl><dt><a>%s</a></dt><dd><a><abbr>%s</abbr></a></dd></dl></div></li>";
		String html = "<ol class=\"discussionListItems\">"
				+ String.format(row, " sticky", "1", "1", "amy", "<span class=\"itemPageNav\"><a>2</a><a>3</a></span>", "1,204", "ben", "Dec 1")
				+ String.format(row, "", "2", "2", "cal", "", "\u2013", "dee", "Dec 2") + "</ol>";
		ParseForumData1 data = new ParseForumData1();
		data.doParse(html);

		assertEquals(Arrays.asList("T1", "T2"), data.subjectData);
		assertEquals(Arrays.asList("amy", "cal"), data.posterData);
		assertEquals(Arrays.asList(3, 1), data.pageCountData);
		assertEquals(Arrays.asList("Dec 1", "Dec 2"), data.dateData);
		assertEquals(Arrays.asList("1205", "?"), data.postCountData);
		assertEquals(Arrays.asList("1", "0"), data.pinData);
	}

	@Test
	public void storyTableReadsFourCellRowsAndSportCodes() {
		String[][] rows = { { "11", "Opener", "Football" }, { "12", "Tipoff", "Men's Basketball" }, { "13", "Diamond", "Baseball" },
				{ "14", "Pledge", "Football Recruiting" }, { "15", "Visit", "Basketball Recruiting" }, { "16", "Video", "Multimedia" } };
		String html = "<table>";
		for (String[] row : rows) {
			html += "<tr><td class=\"c1\"><a href=\"content.asp?CID=" + row[0] + "&PT=4\">" + row[1] + "</a></td><td class=\"c2\">12/" + row[0]
					+ "/2026</td><td class=\"c1\">" + row[2] + "</td><td class=\"c2\">Writer " + row[0] + "</td></tr>";
		}
		// A trailing row with only a blank cell adds a dash author but no id, title or date, so
		// authors holds seven entries.
		html += "<tr><td class=\"c1\">&nbsp;</td></tr></table>";
		StoryTableData data = new StoryTableData();

		assertEquals(Arrays.asList("11", "12", "13", "14", "15", "16"), data.returnIDs(html));
		assertEquals(Arrays.asList("Opener", "Tipoff", "Diamond", "Pledge", "Visit", "Video"), data.returnStories(html));
		assertEquals(Arrays.asList("12/11/2026", "12/12/2026", "12/13/2026", "12/14/2026", "12/15/2026", "12/16/2026"), data.returnDate(html));
		assertEquals(Arrays.asList("Writer 11", "Writer 12", "Writer 13", "Writer 14", "Writer 15", "Writer 16", "-"), data.returnAuthors(html));
		// Sport codes by category: football 1, men's basketball 2, baseball 3, football recruiting
		// 4, basketball recruiting 2 and multimedia 1.
		assertEquals(Arrays.asList("1", "2", "3", "4", "2", "1"), data.returnSport(html));
	}

	@Test
	public void storyPageIsCutToTheArticleOrMarkedAsAMessage() {
		String page = "<html><body><div id=\"nav\">Menu</div><div id=\"main\"><div id=\"article\"><div class=\"hd\"><h1>Title</h1></div>"
				+ "<div class=\"bd\">%s</div></div><div id=\"related\">More</div></div><!-- END div#main --><div id=\"footer\">Foot</div></body></html>";
		String story = new ParseStory().returnHTML(String.format(page, "<p>The whole story is here.</p>"), "1");
		// The page is cut from the article div to the end-of-main marker, keeping the related
		// block and the closing tags while dropping the navigation and footer.
		assertTrue(story.contains("<div id=\"article\"><div class=\"hd\"><h1>Title</h1></div><div class=\"bd\"><p>The whole story is here.</p></div></div>"));
		assertTrue(story.contains("More</div></body></html>"));
		assertFalse(story.contains("Menu"));
		assertFalse(story.contains("Foot"));
		assertFalse(story.contains("src=\"http:"));

		// a page without the article or its end marker is shown whole rather than dropped
		assertTrue(new ParseStory().returnHTML("<html><body><p>Moved</p></body></html>", "3").contains("<p>Moved</p>"));

		assertEquals("ISAMESSAGE", new ParseStory().returnHTML(String.format(page, " <p>Tid</p> "), "2"));
	}

	@Test
	public void storyCleanupKeepsPagesThatLackTheMarkersItLooksFor() {
		ParseStory parse = new ParseStory();
		assertTrue(parse.returnHTMLBlip("<p>st_sharethis_vcount</p><h2>Head</h2><p>Body</p>", "1").contains("<h2>Head</h2><p>Body</p>"));
		// removeRelated cuts from the related container to the end even when it is unclosed, while
		// the two other cleanups return input lacking their full markers unchanged.
		assertEquals("<p>a</p>", parse.removeRelated("<p>a</p><div id=\"relatedcontainer\"><div>x</div>"));
		assertEquals("<script>stLight.options()</script><p>x</p>", parse.removeShareThis("<script>stLight.options()</script><p>x</p>"));
		assertEquals("<div id=\"fb-root\"></div><p>x</p>", parse.removeFacebook("<div id=\"fb-root\"></div><p>x</p>"));
		assertEquals("<p>x</p><fb:comments href=\"y\"/>", parse.removeFacebook("<p>x</p><fb:comments href=\"y\"/>"));
	}

	@Test
	public void threadPageLosesTheSiteChromeAndKeepsThePosts() {
		String page = "<html class=\"Public LoggedIn\"><head><title>T</title></head><body><header>Site header</header>"
				+ "<div id=\"headerProxy\">proxy</div><div class=\"breadBoxTop\">crumbs</div><div class=\"titleBar\"><h1>Big game</h1></div>"
				+ "<div class=\"pageNavLinkGroup\">Page 1 of 3</div><form class=\"InlineModForm\"><ol><li class=\"message\">First post"
				+ "<a class=\"MultiQuoteControl\">+ Quote</a><a href=\"posts/1/like\" class=\"LikeLink item control like\">Like</a>"
				+ "<a href=\"threads/big-game.1/reply?quote=1\" class=\"ReplyQuote item control reply\">Reply</a></li></ol></form>"
				+ "<form class=\"blendedEditor\">Quick reply</form><div class=\"sharePage\">Share</div><footer>Site footer</footer></body></html>";
		String html = new ParseMessageData().newHTMLParse(page, null);

		// Each text listed sits in a piece of site chrome that must be removed, while the post
		// text itself stays.
		for (String gone : new String[] { "Site header", "proxy", "crumbs", "Big game", "Page 1 of 3", "+ Quote", "Quick reply", "Share", "Site footer" }) {
			assertFalse(gone, html.contains(gone));
		}
		assertTrue(html.contains("First post"));
		// The control and ReplyQuote classes come back with a 1 suffix, and a .control1 rule
		// appears in the page.
		assertTrue(html.contains("control1 like"));
		assertTrue(html.contains("ReplyQuote1 item control1 reply"));
		assertTrue(html.contains(".control1"));
		// A bottomscroll anchor is placed just before the closing body tag.
		assertTrue(html.contains("<a name=\"bottomscroll\"></a></body>"));
	}
}
