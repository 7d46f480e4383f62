/*
 * Checks the lists screen's three tabs of live, published and closed RFXs for both roles: the
 * counts in the tab titles, row order by close time, row fields and warnings, search and refresh,
 * and what tapping a row does. openLists builds the screen and waits until all three tab titles
 * carry a bracketed count, which marks the asynchronous loads as done. The other helpers read the
 * list fragments and build rows straight from their adapters.
 */
package com.lorrevik.tsource;

import static com.lorrevik.tsource.TestSupport.awaitAlert;
import static com.lorrevik.tsource.TestSupport.backend;
import static com.lorrevik.tsource.TestSupport.message;
import static com.lorrevik.tsource.TestSupport.signInBuyer;
import static com.lorrevik.tsource.TestSupport.signInSupplier;
import static com.lorrevik.tsource.TestSupport.startNext;
import static com.lorrevik.tsource.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.ListFragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.lorrevik.tsource.loader.RFX;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The three RFX lists, search and refresh, and opening an RFX from a list. */
@RunWith(RobolectricTestRunner.class)
public class RFXListsTest {

	private RFXActivity lists;

	@Before
	public void setUp() {
		backend().reload();
	}

	private void openLists() {
		lists = Robolectric.buildActivity(RFXActivity.class).setup().get();
		waitFor("three loaded tabs", () -> tab(0).contains("(") && tab(1).contains("(") && tab(2).contains("("));
	}

	private String tab(int index) {
		return lists.getSupportActionBar().getTabAt(index).getText().toString();
	}

	private ListFragment list(Class<? extends ListFragment> type) {
		return TestSupport.list(lists, type);
	}

	private List<String> ids(Class<? extends ListFragment> type) {
		// Ids are collected in adapter order, which is the order the tests compare.
		ListAdapter adapter = list(type).getListAdapter();
		List<String> ids = new ArrayList<>();
		for (int i = 0; i < adapter.getCount(); i++)
			ids.add(((RFX) adapter.getItem(i)).getRFXId());
		return ids;
	}

	private View row(Class<? extends ListFragment> type, int position) {
		ListFragment f = list(type);
		// A fresh row from the adapter, not one on screen, so its fields are exactly what getView
		// sets for that position.
		return f.getListAdapter().getView(position, null, f.getListView());
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private void click(Class<? extends ListFragment> type, String rfxId) {
		ListFragment f = list(type);
		// The position is looked up by id so each test can name the RFX it taps.
		int position = ids(type).indexOf(rfxId);
		// performItemClick runs the list's item listener as a tap would, with the position also
		// passed as the row id.
		f.getListView().performItemClick(row(type, position), position, position);
	}

	@Test
	public void listsFillTheThreeTabsInCloseTimeOrderWithTheirCounts() {
		signInSupplier();
		openLists();
		// A supplier sees 4 live, 2 published and 2 closed RFXs, each tab ordered by close time
		// with the earliest first.
		assertEquals("Live (4)", tab(0));
		assertEquals("Published (2)", tab(1));
		assertEquals("Closed (2)", tab(2));
		assertEquals(List.of("R-1009", "R-1002", "R-1001", "R-1003"), ids(RFXOpenFragment.class));
		assertEquals(List.of("R-1005", "R-1004"), ids(RFXPublishedFragment.class));
		assertEquals(List.of("R-1007", "R-1006"), ids(RFXClosedFragment.class));

		View open = row(RFXOpenFragment.class, 2);
		assertEquals("R-1001", text(open, R.id.rfxid));
		assertEquals("Office Paper and Toner 2027", text(open, R.id.name));
		assertEquals("RFQ", text(open, R.id.template));
		// A plain open RFX shows no status text and no warning, while the reverse auction row's
		// warning is visible and animated.
		assertEquals("", text(open, R.id.status));
		assertEquals(View.GONE, open.findViewById(R.id.warning).getVisibility());
		View auction = row(RFXOpenFragment.class, 0);
		assertEquals("Reverse auction", text(auction, R.id.template));
		assertEquals(View.VISIBLE, auction.findViewById(R.id.warning).getVisibility());
		assertNotNull(auction.findViewById(R.id.warning).getAnimation());
		assertEquals("suspended", text(row(RFXOpenFragment.class, 3), R.id.status));
		assertEquals("preview", text(row(RFXPublishedFragment.class, 0), R.id.status));
		assertEquals("published", text(row(RFXPublishedFragment.class, 1), R.id.status));
		assertEquals("awarded", text(row(RFXClosedFragment.class, 1), R.id.status));
	}

	@Test
	public void closeTimesOrderByTheTimeOfDayAndAnRfxWithoutOneGoesLast() {
		// Moving R-1009 to the morning of the day R-1001 closes checks that the time of day
		// decides the order, and an empty close time puts R-1002 after every dated RFX.
		backend().setClose(1009, "2027-03-10 09:30"); // R-1001 closes at 17:00 that day
		backend().setClose(1002, "");
		signInSupplier();
		openLists();
		assertEquals(List.of("R-1009", "R-1001", "R-1003", "R-1002"), ids(RFXOpenFragment.class));
	}

	@Test
	public void buyersSeeTheirOwnRfxsWithoutBidWarnings() {
		signInBuyer();
		openLists();
		assertEquals("Live (4)", tab(0));
		// A buyer's closed tab also holds R-1008, and no warning is shown on a buyer's live rows.
		assertEquals(List.of("R-1007", "R-1006", "R-1008"), ids(RFXClosedFragment.class));
		assertEquals(View.GONE, row(RFXOpenFragment.class, 0).findViewById(R.id.warning).getVisibility());
	}

	@Test
	public void searchTextNarrowsTheListsAndRefreshReloadsThem() {
		signInSupplier();
		openLists();
		SearchView search = (SearchView) MenuItemCompat.getActionView(shadowOf(lists).getOptionsMenu().findItem(R.id.action_search));
		// setQuery without submitting narrows all three lists; only R-1001 matches "paper", so the
		// other tabs drop to zero.
		search.setQuery("paper", false);
		waitFor("the search", () -> tab(0).equals("Live (1)") && tab(1).equals("Published (0)") && tab(2).equals("Closed (0)"));
		assertEquals(List.of("R-1001"), ids(RFXOpenFragment.class));

		// Refresh reloads from the backend and the counts return to the full totals.
		shadowOf(lists).clickMenuItem(R.id.action_refresh);
		waitFor("the refresh", () -> tab(0).equals("Live (4)") && tab(1).equals("Published (2)") && tab(2).equals("Closed (2)"));
	}

	@Test
	public void openingARowShowsTheDenialOrOpensTheRfxScreen() {
		signInSupplier();
		openLists();
		click(RFXClosedFragment.class, "R-1007");
		assertEquals(lists.getString(R.string.dialog_rfx_access_denied), message(awaitAlert(null)));
		click(RFXPublishedFragment.class, "R-1005");
		// Tapping published R-1005 is refused with entry 4 of bid_denied_array.
		assertEquals(lists.getResources().getStringArray(R.array.bid_denied_array)[4], message(awaitAlert(null)));

		// Clearing first so the peeked intent is the one the tap started.
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		click(RFXOpenFragment.class, "R-1001");
		Intent open = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
		assertEquals("R-1001", open.getStringExtra("id"));
		assertEquals("Open", open.getStringExtra("status"));
		// The status name and its id, 6 for Open, are passed on, and the RFX screen titles itself
		// as the id followed by the status in brackets.
		assertEquals("6", open.getStringExtra("statusid"));
		assertTrue(open.getBooleanExtra("allowbid", false));
		assertEquals("R-1001 (Open)", startNext(RFXInfoActivity.class).getTitle().toString());
	}
}
