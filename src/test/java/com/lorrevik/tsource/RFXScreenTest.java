/*
 * Checks the single-RFX screen for both roles: the overview's fields and which rows and notices
 * show, the bidders tab with per-user details and a resend link, downloading and opening
 * attachments, the items tab's expandable details, refresh after a rotation, and where the bottom
 * button leads. open builds the screen from the same four extras the lists pass and waits until
 * the RFX name is filled in. The screen and controller fields keep the current activity for the
 * other helpers. Tab titles gain counts only once each tab's data arrives, so awaitTab polls for
 * the expected title before a tab is read.
 */
package com.lorrevik.tsource;

import static com.lorrevik.tsource.TestSupport.awaitAlert;
import static com.lorrevik.tsource.TestSupport.backend;
import static com.lorrevik.tsource.TestSupport.message;
import static com.lorrevik.tsource.TestSupport.signInBuyer;
import static com.lorrevik.tsource.TestSupport.signInSupplier;
import static com.lorrevik.tsource.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorrevik.tsource.loader.Attachment;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The RFX screen's overview, bidders, attachments and items tabs, and its button. */
@RunWith(RobolectricTestRunner.class)
public class RFXScreenTest {

	private Application app;
	private RFXInfoActivity screen;
	/**
	 * Kept so a test can recreate the activity as a rotation would.
	 */
	private ActivityController<RFXInfoActivity> controller;

	@Before
	public void setUp() {
		backend().reload();
		app = RuntimeEnvironment.getApplication();
	}

	/** The RFX screen as RFXActivity.RenderInfo opens it, once the overview has loaded. */
	private void open(String id, String status, String statusId, boolean allowBid) {
		Intent in = new Intent(app, RFXInfoActivity.class).putExtra("id", id).putExtra("status", status)
				.putExtra("statusid", statusId).putExtra("allowbid", allowBid);
		screen = (controller = Robolectric.buildActivity(RFXInfoActivity.class, in).setup()).get();
		// The name field stays empty until the overview answer is applied, so a non-empty name
		// marks loading as done.
		waitFor("the overview", () -> !text(R.id.txtname).isEmpty());
	}

	private String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private int visibility(int id) {
		return screen.findViewById(id).getVisibility();
	}

	private String awaitTab(int index, String title) {
		waitFor("tab " + title, () -> screen.getSupportActionBar().getTabAt(index).getText().toString().equals(title));
		return title;
	}

	private ListFragment list(Class<? extends ListFragment> type) {
		return TestSupport.list(screen, type);
	}

	private View row(ListFragment f, int position) {
		return f.getListAdapter().getView(position, null, f.getListView());
	}

	@Test
	public void supplierOverviewShowsTheFieldsBuyerDetailsAndTheWholeDescription() {
		signInSupplier();
		open("R-1001", "Open", "6", true);
		assertEquals("Office Paper and Toner 2027", text(R.id.txtname));
		assertEquals("RFQ", text(R.id.txttemp));
		assertEquals("Northwind Buying", text(R.id.txtouname));
		assertEquals("USD", text(R.id.txtcurr));
		// The close time is shown as time of day, then a short date with a two-digit year.
		assertEquals("5:00 PM Mar 10, 27", text(R.id.txtclose));
		assertEquals(View.GONE, visibility(R.id.layoutinitopen));
		// For a supplier who may bid, the initial-open row is removed, while the not-supported
		// notice is only invisible and so keeps its layout space.
		assertEquals(View.INVISIBLE, visibility(R.id.txtnotsupported));
		assertEquals("R-1001 (Open)", screen.getTitle().toString());

		screen.findViewById(R.id.txtbuyer).performClick();
		// Tapping the buyer name raises an alert holding the buyer's name and email.
		AlertDialog buyer = awaitAlert(null);
		assertEquals("Nora Lindqvist", ((TextView) buyer.findViewById(R.id.txtname)).getText().toString());
		assertEquals("buyer@northwind.test", ((TextView) buyer.findViewById(R.id.txtemail)).getText().toString());

		screen.findViewById(R.id.txtreadmore).performClick();
		// The buyer alert is passed in so the wait skips it; the read-more alert must hold the
		// whole description, the same text as the field, down to its real end.
		String description = message(awaitAlert(buyer));
		assertEquals(text(R.id.txtdesc), description);
		assertTrue(description.endsWith("upload your signed response form."));
	}

	@Test
	public void supplierWhoMayNotBidSeesTheDeniedReason() {
		signInSupplier();
		open("R-1009", "Open", "6", false);
		assertEquals(View.VISIBLE, visibility(R.id.txtnotsupported));
		assertEquals(View.VISIBLE, visibility(R.id.warning));
		// The reason is entry 1 of bid_denied_array followed by the template name in brackets.
		assertEquals(screen.getResources().getStringArray(R.array.bid_denied_array)[1] + " (Reverse auction)", text(R.id.txtnotsupported));
	}

	@Test
	public void buyerSeesNoSupplierRowsAndTheBlindSealNotice() {
		signInBuyer();
		open("R-1003", "Suspended", "14", false);
		// A buyer sees neither the organisation row nor the buyer row, and the not-supported
		// notice is removed.
		assertEquals(View.GONE, visibility(R.id.layoutouname));
		assertEquals(View.GONE, visibility(R.id.layoutbuyer));
		assertEquals(View.GONE, visibility(R.id.txtnotsupported));
		assertEquals(screen.getString(R.string.view_bids), text(R.id.submit_bid_button));
		screen.findViewById(R.id.submit_bid_button).performClick();
		// On suspended R-1003 the view-bids button raises the blind-seal notice and starts no
		// activity.
		assertEquals(screen.getString(R.string.dialog_blindseal), message(awaitAlert(null)));
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void buyersBiddersTabListsOrganisationsUsersAndResendsRegistration() {
		signInBuyer();
		open("R-1001", "Open", "6", false);
		// For a buyer tab 1 is Bidders, titled with the organisation count, while for a supplier
		// tab 1 is Attachments.
		awaitTab(1, "Bidders (2)");
		ListFragment bidders = list(RFXBidderFragment.class);
		ViewGroup acme = (ViewGroup) row(bidders, 0);
		assertEquals("Acme Supplies", ((TextView) acme.findViewById(R.id.ouname)).getText().toString());
		// In a bidder row, child 1 is the first user's line of name then a status icon, and child
		// 2 holds one view.
		ViewGroup sam = (ViewGroup) acme.getChildAt(1);
		assertEquals("Sam Carter", ((TextView) sam.getChildAt(0)).getText().toString());
		assertTrue(sam.getChildAt(1) instanceof ImageView);
		assertEquals(1, ((ViewGroup) acme.getChildAt(2)).getChildCount());

		// Tapping the organisation lists its users; only the one whose registration is pending has
		// resend link text.
		acme.performClick();
		AlertDialog details = awaitAlert(null);
		LinearLayout users = (LinearLayout) details.findViewById(R.id.bidder_details);
		View pat = users.getChildAt(1);
		assertEquals("Pat Moreno", ((TextView) pat.findViewById(R.id.username)).getText().toString());
		assertEquals("Registration pending", ((TextView) pat.findViewById(R.id.userstatus)).getText().toString());
		assertEquals("", ((TextView) users.getChildAt(0).findViewById(R.id.resendlink)).getText().toString());
		pat.findViewById(R.id.resendlink).performClick();
		waitFor("the resend", () -> "Success".equals(ShadowToast.getTextOfLatestToast()));
		// The backend must have recorded a resend request for that user.
		assertTrue(backend().resent().contains("21"));

		// With pages failing, the same link toasts Failed instead of Success.
		backend().failPages(500, "Internal Server Error");
		pat.findViewById(R.id.resendlink).performClick();
		waitFor("the failed resend", () -> "Failed".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void suppliersAttachmentDownloadsAndOpensButDropboxFilesAreRefused() throws Exception {
		signInSupplier();
		open("R-1001", "Open", "6", true);
		awaitTab(1, "Attachments (3)");
		ListFragment attachments = list(RFXAttachFragment.class);
		assertEquals("specification.txt", ((Attachment) attachments.getListAdapter().getItem(0)).getName());
		shadowOf(app).clearNextStartedActivities();
		// The file is downloaded to tacticsource under external storage, then opened with
		// ACTION_VIEW on its file URI; its bytes must equal the backend's copy.
		attachments.getListView().performItemClick(row(attachments, 0), 0, 0);
		waitFor("the viewer", () -> shadowOf(app).peekNextStartedActivity() != null);
		Intent viewer = shadowOf(app).getNextStartedActivity();
		File file = new File(Environment.getExternalStorageDirectory(), "tacticsource/specification.txt");
		assertEquals(Intent.ACTION_VIEW, viewer.getAction());
		assertEquals(Uri.fromFile(file), viewer.getData());
		assertArrayEquals(Files.readAllBytes(new File(System.getProperty("backend.dir"), "files/specification.txt").toPath()),
				Files.readAllBytes(file.toPath()));

		// The third attachment is held in Dropbox and is refused with the attachment-denied alert
		// instead of being downloaded.
		attachments.getListView().performItemClick(row(attachments, 2), 2, 2);
		AlertDialog denied = awaitAlert(null);
		assertEquals(screen.getString(R.string.dialog_attachment_denied), message(denied));

		// With checkActivities on, an intent no installed activity can handle fails to start, so
		// opening the file raises the no-viewer alert.
		shadowOf(app).checkActivities(true); // no viewer app is installed
		attachments.getListView().performItemClick(row(attachments, 0), 0, 0);
		assertEquals(screen.getString(R.string.dialog_no_viewer), message(awaitAlert(denied)));
	}

	@Test
	public void itemsTabShowsEachItemWithItsDetails() {
		signInSupplier();
		open("R-1001", "Open", "6", true);
		awaitTab(2, "Items (3)");
		ExpandableListView items = (ExpandableListView) screen.findViewById(R.id.lvExp);
		ExpandableListAdapter adapter = items.getExpandableListAdapter();
		View header = adapter.getGroupView(0, false, null, items);
		assertEquals("A4 Copy Paper (box of 5 reams)", ((TextView) header.findViewById(R.id.lblitemheader)).getText().toString());
		// A group header shows the item name and its quantity with unit.
		assertEquals("100 box", ((TextView) header.findViewById(R.id.lblitemqty)).getText().toString());

		View toner = adapter.getChildView(1, 0, true, null, items);
		assertEquals("Optional", ((TextView) toner.findViewById(R.id.txtmand)).getText().toString());
		assertEquals("All prices", ((TextView) toner.findViewById(R.id.txtbidvis)).getText().toString());
		// An item without a bid policy hides the policy row.
		assertEquals(View.GONE, toner.findViewById(R.id.layoutbiddec).getVisibility());
		// the list recycles child views: the policy row comes back for an item that has a policy
		View paper = adapter.getChildView(0, 0, true, toner, items);
		assertEquals("Mandatory", ((TextView) paper.findViewById(R.id.txtmand)).getText().toString());
		assertEquals("20.00", ((TextView) paper.findViewById(R.id.txtminpc)).getText().toString());
		// Prices are shown with two decimals; 60.00 is the maximum that BidsTest's price of 70
		// exceeds.
		assertEquals("60.00", ((TextView) paper.findViewById(R.id.txtmaxpc)).getText().toString());
		assertEquals(View.VISIBLE, paper.findViewById(R.id.layoutbiddec).getVisibility());
		assertEquals(screen.getString(R.string.item_bid_dec), ((TextView) paper.findViewById(R.id.lblbiddec)).getText().toString());
		assertTrue(((TextView) paper.findViewById(R.id.txtbiddec)).getText().toString().startsWith("Each new bid"));
	}

	@Test
	public void refreshAfterARotationReloadsTheRestoredOverview() {
		signInSupplier();
		open("R-1001", "Open", "6", true);
		// recreate destroys and rebuilds the activity as a rotation does; refresh on the new
		// instance must still reload, picking up status 8 as Closed in the title.
		screen = controller.recreate().get();
		backend().setStatus(1001, 8);
		shadowOf(screen).clickMenuItem(R.id.action_refresh);
		waitFor("the reloaded overview", () -> screen.getTitle().toString().equals("R-1001 (Closed)"));
	}

	@Test
	public void theButtonOpensViewBidsForABuyerAndSubmitBidForASupplier() {
		signInBuyer();
		open("R-1001", "Open", "6", false);
		screen.findViewById(R.id.submit_bid_button).performClick();
		Intent view = shadowOf(app).getNextStartedActivity();
		assertEquals(RFXViewBidActivity.class.getName(), view.getComponent().getClassName());
		// For a buyer the button starts the view-bids screen with the RFX id.
		assertEquals("R-1001", view.getStringExtra("id"));

		signInSupplier();
		open("R-1001", "Open", "6", true);
		screen.findViewById(R.id.submit_bid_button).performClick();
		Intent submit = shadowOf(app).getNextStartedActivity();
		assertEquals(RFXItemSubmitBidActivity.class.getName(), submit.getComponent().getClassName());
		assertEquals("6", submit.getStringExtra("statusid"));
		// For a supplier it starts the bid screen and passes on the status id and allowbid.
		assertTrue(submit.getBooleanExtra("allowbid", false));
		assertNotNull(submit.getStringExtra("id"));
	}
}
