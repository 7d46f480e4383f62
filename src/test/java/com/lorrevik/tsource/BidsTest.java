/*
 * Drives the bid screens end to end against the test backend: a supplier's bid table is loaded,
 * edited and submitted, refusals and failures raise alerts, a buyer is turned away from bidding,
 * and the buyer's comparison screen ranks bids by unit and total price. Each test starts from
 * reloaded backend data, signs a role in and builds the activity from an intent with the extras
 * the app passes. Loading is asynchronous, so the tests wait on visible results before asserting.
 * Submit outcomes are read from the alert that follows, and pressing OK may finish the screen.
 */
package com.lorrevik.tsource;

import static com.lorrevik.tsource.TestSupport.awaitAlert;
import static com.lorrevik.tsource.TestSupport.backend;
import static com.lorrevik.tsource.TestSupport.message;
import static com.lorrevik.tsource.TestSupport.ok;
import static com.lorrevik.tsource.TestSupport.signInBuyer;
import static com.lorrevik.tsource.TestSupport.signInSupplier;
import static com.lorrevik.tsource.TestSupport.startNext;
import static com.lorrevik.tsource.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** A supplier submits bids, and a buyer views and compares them. */
@RunWith(RobolectricTestRunner.class)
public class BidsTest {

	private Application app;

	@Before
	public void setUp() {
		// Several tests change backend state (bids, RFX status, failing pages), so reloading here
		// keeps each test independent of the ones before it.
		backend().reload();
		app = RuntimeEnvironment.getApplication();
	}

	/** The bid screen as RFXInfoActivity's button opens it, once the bid list has loaded. */
	private RFXItemSubmitBidActivity submitScreen(String id, String statusId, boolean allowBid) {
		// The id, statusid and allowbid extras are the ones the bid screen reads; allowbid false
		// is what hides the submit button in the suspended case.
		Intent in = new Intent(app, RFXItemSubmitBidActivity.class).putExtra("id", id).putExtra("statusid", statusId)
				.putExtra("allowbid", allowBid);
		// setup only takes the activity through its lifecycle; the table fills later, so loaded
		// waits for the rows.
		return loaded(Robolectric.buildActivity(RFXItemSubmitBidActivity.class, in).setup().get());
	}

	private static RFXItemSubmitBidActivity loaded(RFXItemSubmitBidActivity screen) {
		// The table is filled asynchronously, so a row count above zero marks the end of loading.
		waitFor("the bid list", () -> ((TableLayout) screen.findViewById(R.id.tableLayout)).getChildCount() > 0);
		return screen;
	}

	private static TableRow row(RFXItemSubmitBidActivity screen, int index) {
		return (TableRow) ((TableLayout) screen.findViewById(R.id.tableLayout)).getChildAt(index);
	}

	/** The row's texts: name, quantity and rank, and its price field's text. */
	private static String[] texts(TableRow row) {
		// Relies on the row layout: the first child groups the item name with a bottom group of
		// quantity then rank, and the second child is the price field; a layout change breaks
		// these casts.
		ViewGroup left = (ViewGroup) row.getChildAt(0);
		ViewGroup bottom = (ViewGroup) left.getChildAt(1);
		return new String[] { ((TextView) left.getChildAt(0)).getText().toString(),
				((TextView) bottom.getChildAt(0)).getText().toString(), ((TextView) bottom.getChildAt(1)).getText().toString(),
				price(row).getText().toString() };
	}

	private static EditText price(TableRow row) {
		return (EditText) row.getChildAt(1);
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	private static AlertDialog submit(RFXItemSubmitBidActivity screen) {
		screen.findViewById(R.id.submit_button).performClick();
		// Null means no earlier alert has to be skipped before taking the one the submit raised.
		return awaitAlert(null);
	}

	@Test
	public void supplierSubmitsAcceptedBidsAndTheReloadedScreenShowsThem() {
		signInSupplier();
		RFXItemSubmitBidActivity screen = submitScreen("R-1001", "6", true);
		// R-1001 has three items; the first two already carry the supplier's seeded prices and
		// ranks, the third has neither.
		assertEquals(3, ((TableLayout) screen.findViewById(R.id.tableLayout)).getChildCount());
		assertEquals("[A4 Copy Paper (box of 5 reams) *, 100 box, Rank 2, 42.50]", Arrays.toString(texts(row(screen, 0))));
		assertEquals("[Black Toner Cartridge, 40 pcs, Rank 1, 75.00]", Arrays.toString(texts(row(screen, 1))));
		assertEquals("[Heavy-duty Stapler, 25 pcs, , ]", Arrays.toString(texts(row(screen, 2))));
		// The total is quantity times price over the priced items: 100 × 42.50 + 40 × 75.00 =
		// 4250.00 + 3000.00 = 7250.00, and with the third item unpriced 2 of 3 items are bid.
		assertEquals("USD 7250.00", text(screen.findViewById(android.R.id.content), R.id.total_amount));
		assertEquals("2 / 3", text(screen.findViewById(android.R.id.content), R.id.bidded_items));
		assertEquals("Rank 1", text(screen.findViewById(android.R.id.content), R.id.total_rank));
		// Submit starts disabled and becomes enabled once a price is entered.
		assertFalse(screen.findViewById(R.id.submit_button).isEnabled());

		price(row(screen, 2)).setText("15");
		assertTrue(screen.findViewById(R.id.submit_button).isEnabled());
		AlertDialog accepted = submit(screen);
		assertEquals(screen.getString(R.string.dialog_accepted), shadowOf(accepted).getTitle().toString());
		assertEquals(screen.getString(R.string.dialog_bid_accepted), message(accepted));
		ok(accepted);
		// After an accepted bid, OK finishes this screen, and a fresh copy of the bid screen is
		// started in its place.
		assertTrue(screen.isFinishing());

		// The relaunched screen reads the stored bids: adding 25 × 15.00 = 375.00 raises the total
		// to 7625.00, and all three items are now bid.
		RFXItemSubmitBidActivity reloaded = loaded(startNext(RFXItemSubmitBidActivity.class));
		assertEquals("15.00", texts(row(reloaded, 2))[3]);
		assertEquals("USD 7625.00", text(reloaded.findViewById(android.R.id.content), R.id.total_amount));
		assertEquals("3 / 3", text(reloaded.findViewById(android.R.id.content), R.id.bidded_items));
	}

	@Test
	public void rejectedBidsNameTheItemOrGiveTheWholeRefusal() {
		signInSupplier();
		RFXItemSubmitBidActivity screen = submitScreen("R-1001", "6", true);
		// 70 is above the first item's maximum of 60.00; a refused item appears as its name, the
		// reason in brackets, then a blank line.
		price(row(screen, 0)).setText("70");
		AlertDialog rejected = submit(screen);
		assertEquals(screen.getString(R.string.dialog_rejected), shadowOf(rejected).getTitle().toString());
		assertEquals("A4 Copy Paper (box of 5 reams)\n(Price is above the maximum 60.00)\n\n", message(rejected));
		ok(rejected);
		// An item refusal keeps the screen open, and the entered 70 is shown formatted to two
		// decimals.
		assertFalse(screen.isFinishing());
		assertEquals("70.00", price(row(screen, 0)).getText().toString());

		EditText paper = price(row(screen, 0));
		paper.setText(".");
		// Leaving the field is simulated by calling its focus listener; a lone "." can't be
		// formatted, so it stays as typed and is quoted in the refusal.
		paper.getOnFocusChangeListener().onFocusChange(paper, false);
		AlertDialog notANumber = submit(screen);
		assertEquals("A4 Copy Paper (box of 5 reams)\n(Price is not a number: .)\n\n", message(notANumber));
		ok(notANumber);
		assertEquals(".", paper.getText().toString());

		// With every page answering HTTP 500 the submit fails as a whole, giving the rejected
		// title with the generic failure message instead of a per-item list.
		backend().failPages(500, "Internal Server Error");
		AlertDialog failed = submit(screen);
		assertEquals(screen.getString(R.string.dialog_rejected), shadowOf(failed).getTitle().toString());
		assertEquals(screen.getString(R.string.dialog_bid_failed), message(failed));
		failed.dismiss();
		// Reloading restores working pages so the last step gets a real answer again.
		backend().reload();

		// Status 8 shows as Closed; a refusal of the whole RFX shows the backend's text as given,
		// and unlike an item refusal OK finishes the screen.
		backend().setStatus(1001, 8);
		price(row(screen, 0)).setText("41");
		AlertDialog refused = submit(screen);
		assertEquals("The RFX is not open for bidding (status Closed)", message(refused));
		ok(refused);
		assertTrue(screen.isFinishing());
	}

	@Test
	public void anRfxThatTakesNoBidsHidesSubmitAndABuyerIsDenied() {
		signInSupplier();
		// Suspended R-1003 with allowbid false still loads its table but hides submit entirely
		// rather than disabling it.
		RFXItemSubmitBidActivity suspended = submitScreen("R-1003", "14", false);
		assertEquals(View.GONE, suspended.findViewById(R.id.submit_button).getVisibility());

		signInBuyer();
		// A buyer on the supplier-only bid screen gets the access-denied alert, and OK sends them
		// to the sign-in screen.
		Robolectric.buildActivity(RFXItemSubmitBidActivity.class, new Intent().putExtra("id", "R-1001")).setup();
		AlertDialog denied = awaitAlert(null);
		assertEquals(app.getString(R.string.dialog_access_denied), message(denied));
		ok(denied);
		assertEquals(LoginActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	private static ExpandableListAdapter awaitGroups(ExpandableListView list, int groups) {
		// The adapter is read inside the condition on every poll, and again after waiting, because
		// the loaded data arrives later.
		waitFor(groups + " groups", () -> list.getExpandableListAdapter().getGroupCount() == groups);
		return list.getExpandableListAdapter();
	}

	/** A child row's bidder, price and the resource of its rank icon. */
	private static String child(ExpandableListView list, int group, int child) {
		// Building the child without a recycled view gives exactly what the adapter shows for that
		// position now.
		View v = list.getExpandableListAdapter().getChildView(group, child, false, null, list);
		// The drawable's resource id is turned into its entry name, such as rank_1, so the rank
		// icon can be compared as text.
		int icon = shadowOf(((ImageView) v.findViewById(R.id.rank)).getDrawable()).getCreatedFromResId();
		return text(v, R.id.lblbidder) + " " + text(v, R.id.lblprice) + " "
				+ RuntimeEnvironment.getApplication().getResources().getResourceEntryName(icon);
	}

	@Test
	public void buyerComparesBidsByUnitAndTotalPriceAndSeesNewBidsAfterRefresh() {
		signInBuyer();
		ActivityController<RFXViewBidActivity> controller = Robolectric.buildActivity(RFXViewBidActivity.class,
				new Intent(app, RFXViewBidActivity.class).putExtra("id", "R-1001")).setup();
		RFXViewBidActivity bids = controller.get();
		ExpandableListView unit = (ExpandableListView) bids.findViewById(R.id.lvExpUnit);
		ExpandableListView total = (ExpandableListView) bids.findViewById(R.id.lvExpTotal);
		// R-1001 gives four groups in each list: the all-items total first, then one group per
		// item.
		ExpandableListAdapter units = awaitGroups(unit, 4);
		ExpandableListAdapter totals = awaitGroups(total, 4);
		View all = units.getGroupView(0, true, null, unit);
		assertEquals(app.getString(R.string.total_all_items), text(all, R.id.lblitemheader));
		assertEquals("747.50", text(all, R.id.savings));
		// Within a group bidders are ordered by price, the cheapest ranked 1: in the all-items
		// group 7250.00 comes before 7522.50.
		assertEquals("Acme Supplies 7250.00 rank_1", child(unit, 0, 0));
		assertEquals("Globex Parts 7522.50 rank_2", child(unit, 0, 1));

		assertEquals("5.10", text(units.getGroupView(1, true, null, unit), R.id.savings));
		assertEquals("Globex Parts 39.90 rank_1", child(unit, 1, 0));
		assertEquals("Acme Supplies 42.50 rank_2", child(unit, 1, 1));
		// Total-price figures are the unit figures times the item quantity of 100: savings 5.10 ×
		// 100 = 510.00 and price 39.90 × 100 = 3990.00.
		assertEquals("510.00", text(totals.getGroupView(1, true, null, total), R.id.savings));
		assertEquals("Globex Parts 3990.00 rank_1", child(total, 1, 0));
		// Only one bidder priced the third item, so its group holds a single child.
		assertEquals(1, units.getChildrenCount(3));

		// a rotation recreates the screen around its restored pages, which refresh still reaches
		RFXViewBidActivity rotated = controller.recreate().get();
		// The list is taken from the recreated activity, since the old one's views are gone.
		ExpandableListView restored = (ExpandableListView) rotated.findViewById(R.id.lvExpUnit);
		signInSupplier();
		RFXItemSubmitBidActivity screen = submitScreen("R-1001", "6", true);
		// 38.00 undercuts the other bidder's 39.90 on the first item, so after refresh the two
		// swap ranks.
		price(row(screen, 0)).setText("38.00");
		ok(submit(screen));
		shadowOf(rotated).clickMenuItem(R.id.action_refresh);
		// Refresh reloads asynchronously, so the first child is polled until it shows the new bid.
		waitFor("the new bid", () -> child(restored, 1, 0).equals("Acme Supplies 38.00 rank_1"));
		assertEquals("Globex Parts 39.90 rank_2", child(restored, 1, 1));
	}
}
