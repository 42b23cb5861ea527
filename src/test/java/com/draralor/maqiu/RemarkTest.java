package com.draralor.maqiu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;

import com.draralor.maqiu.activity.AddRemarkActivity;
import com.draralor.maqiu.activity.RemarkListActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class RemarkTest extends AppTestBase {

	/** From the app's start to the remarks of a game, through its details screen. */
	private RemarkListActivity remarks(String tag) throws Exception {
		return remarks(startApp(), tag);
	}

	private RemarkListActivity remarks(com.draralor.maqiu.activity.GameListView games, String tag) throws Exception {
		Activity info = open(games, tag);
		info.findViewById(R.id.remark_list_layout).performClick();
		return (RemarkListActivity) next(info);
	}

	private static String dialogMessage() {
		return String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
	}

	@Test
	public void listShowsAPageOfRemarksAndMoreAppendsTheNext() throws Exception {
		com.draralor.maqiu.activity.GameListView games = startApp();
		for (int i = 1; i <= 12; i++) {
			postRemark("space_raid", 1 + i % 5, "remark " + i);
		}
		RemarkListActivity list = remarks(games, "space_raid");
		ListView rows = list.findViewById(R.id.remark_listview);
		until(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == 11);
		android.view.View first = rows.getAdapter().getView(0, null, rows);
		assertEquals("remark 12", text(first, R.id.remark_list_content));
		assertEquals(3f, ((RatingBar) first.findViewById(R.id.remark_list_rating)).getRating(), 0f);
		assertTrue(text(first, R.id.remark_list_date).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d"));

		rows.getAdapter().getView(10, null, rows).findViewById(R.id.more_layout).performClick();
		until(() -> rows.getAdapter().getCount() == 12);
		assertEquals("remark 1", text(rows.getAdapter().getView(11, null, rows), R.id.remark_list_content));

		list.findViewById(R.id.btn_addremark).performClick();
		Intent add = shadowOf(app).getNextStartedActivity();
		assertEquals(AddRemarkActivity.class.getName(), add.getComponent().getClassName());
		assertEquals("space_raid", add.getStringExtra("com.draralor.gameid"));

		// a next page that comes back empty leaves the rows shown and drops the more row
		RemarkListActivity again = Robolectric.buildActivity(RemarkListActivity.class, list.getIntent()).setup().get();
		ListView shownRows = again.findViewById(R.id.remark_listview);
		until(() -> shownRows.getAdapter() != null && shownRows.getAdapter().getCount() == 11);
		answerAll(200, "{\"comment_list\":[],\"page\":{\"page_index\":2,\"total_page\":1}}");
		shownRows.getAdapter().getView(10, null, shownRows).findViewById(R.id.more_layout).performClick();
		until(() -> shownRows.getAdapter().getCount() == 10);
		assertTrue(shown(again, R.id.remark_listview));
	}

	@Test
	public void aGameWithoutRemarksShowsTheNoCommentText() throws Exception {
		RemarkListActivity list = remarks("block_drop");
		until(() -> shown(list, R.id.txt_no_comment));

		// shown again by the system in a new process, before the app has posted anything
		new com.draralor.maqiu.httphelper.HttpHelper(0);
		RemarkListActivity restored = Robolectric.buildActivity(RemarkListActivity.class, list.getIntent()).setup().get();
		until(() -> shown(restored, R.id.txt_no_comment));
	}

	private AddRemarkActivity addRemark() throws Exception {
		RemarkListActivity list = remarks("street_racer");
		list.findViewById(R.id.btn_addremark).performClick();
		return (AddRemarkActivity) next(list);
	}

	@Test
	public void addRemarkRefusesBadInputThenPostsAndShowsTheList() throws Exception {
		AddRemarkActivity add = addRemark();
		add.findViewById(R.id.btn_remark_submit).performClick();
		String all = dialogMessage();
		assertTrue(all.contains(add.getString(R.string.rank_desc)));
		assertTrue(all.contains(add.getString(R.string.comment_isnull)));
		assertTrue(all.contains(add.getString(R.string.remark_length)));

		((RatingBar) add.findViewById(R.id.remark_rank)).setRating(4);
		((EditText) add.findViewById(R.id.remark_content)).setText(" a ");
		add.findViewById(R.id.btn_remark_submit).performClick();
		assertEquals("\r\n" + add.getString(R.string.remark_length), dialogMessage());

		((EditText) add.findViewById(R.id.remark_content)).setText("Great fun");
		add.findViewById(R.id.btn_remark_submit).performClick();
		Activity list = next(add);
		assertEquals(add.getString(R.string.remark_submitted), toast());
		ListView rows = list.findViewById(R.id.remark_listview);
		until(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == 1);
		assertEquals("Great fun", text(rows.getAdapter().getView(0, null, rows), R.id.remark_list_content));
	}

	@Test
	public void aReplyOtherThanOkShowsTheFailureDialog() throws Exception {
		AddRemarkActivity add = addRemark();
		((RatingBar) add.findViewById(R.id.remark_rank)).setRating(3);
		((EditText) add.findViewById(R.id.remark_content)).setText("Nice one");
		answerAll(200, "{\"result\":\"error\",\"msg\":\"busy\"}");
		add.findViewById(R.id.btn_remark_submit).performClick();
		until(() -> add.getString(R.string.remark_failure).equals(dialogMessage()));
	}

	@Test
	public void networkAndServerErrorsShowTheBaseDialogs() throws Exception {
		Intent again = remarks("space_raid").getIntent();
		cutNetwork();
		Robolectric.buildActivity(RemarkListActivity.class, again).setup();
		until(() -> app.getString(R.string.network_warning).equals(dialogMessage()));

		answerAll(503, "");
		Robolectric.buildActivity(RemarkListActivity.class, again).setup();
		until(() -> app.getString(R.string.server_error).equals(dialogMessage()));
	}
}
