/*
 * Shows one RFX's items as a table with one editable price field per item, and sends those prices
 * to the server as a bid. In onCreate, users who are not buyers get an ItemListTask; it fetches
 * and parses the bid list in the background, then builds the rows and links each Bid to its
 * EditText. After that, mItems is the shared state. getTotalAmount, formatPrice and SubmitBidTask
 * all read the live price text through it, in row order. The submit button is enabled only when
 * the total differs from the mTotalAmount snapshot. SubmitBidTask posts the prices through
 * ExecutePOST and shows an accepted or rejected dialog, and reload() restarts the activity to
 * fetch fresh data.
 */
package com.lorrevik.tsource;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.lorrevik.tsource.loader.Bid;
import com.lorrevik.tsource.loader.Item;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Most state sits in the m-fields below and is written only by onCreate and the two tasks'
 * onPostExecute, so the listeners built per row read whatever those fields hold when they fire.
 */
public class RFXItemSubmitBidActivity extends ActionBarActivity {
    // XML node keys
    private static final String KEY_LIST = "list"; // parent node
    /**
     * Read at two levels: from each <item> node for the Item, and from the <list> node for the
     * page currency shown in the total.
     */
    private static final String KEY_CURRENCY = "currency";
    private static final String KEY_CURRRESO = "currencyreso";
    private static final String KEY_SHOWTOTAL = "showtotalprice";
    private static final String KEY_STATUSID = "statusid";
    private static final String KEY_TOTALRANK = "totalrank";
    private static final String KEY_ALLOWBID = "allowbid";
    private static final String KEY_ITEM = "item"; // parent node
    private static final String KEY_ID = "id";
    private static final String KEY_RANK = "rank";
    private static final String KEY_NAME = "name";
    private static final String KEY_OUID = "ouid";
    private static final String KEY_QTY = "quantity";
    private static final String KEY_UNIT = "unit";
    private static final String KEY_PRICE = "price";
    private static final String KEY_IID = "id";
    private static final String KEY_SHOWRANK = "showrank";
    private static final String KEY_DESC = "description";
    private static final String KEY_MANDATORY = "mandatory";
    private static final String KEY_BIDVIS = "bidvisibility";
    private static final String KEY_PREF = "priceref";
    private static final String KEY_PMIN = "pricemin";
    private static final String KEY_PMAX = "pricemax";
    private static final String KEY_BIDTYPE = "bidtype";
    private static final String KEY_BIDDECPOL = "biddecpolicy";
    /**
     * Form-encodes the pairs, posts them to submitbid.aspx and parses the reply body into a DOM.
     * Transport and HTTP errors come out as IOException. Parser errors are only printed, and then
     * the result is null. SubmitBidTask wraps the call in a catch-all, so both outcomes end up as
     * its general failure entry.
     */
    protected static Document ExecutePOST(List<NameValuePair> nameValuePairs)
            throws IOException {
        String url = Constants.AppURL + "submitbid.aspx";
        Document doc = null;
        HttpClient httpclient = new DefaultHttpClient();
        HttpPost httppost = new HttpPost(url);
        // The entity is built outside the try, so an encoding failure here is thrown to the caller
        // as IOException instead of being swallowed.
        httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
        try {
            ResponseHandler<String> responseHandler = new BasicResponseHandler();
            // Blocks until the reply arrives. BasicResponseHandler returns the body only for a
            // status below 300; for any other status it throws HttpResponseException, an
            // IOException that leaves this method.
            String response = httpclient.execute(httppost, responseHandler);

            // Parse XML
            DocumentBuilderFactory factory = DocumentBuilderFactory
                    .newInstance();
            // keep external entities out of the parsed response
            try {
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (ParserConfigurationException ignored) {
                // feature not supported by this parser
            }
            // Each factory setting must be made before the builder is created; a builder does not
            // pick up later factory changes.
            DocumentBuilder builder = factory.newDocumentBuilder();
            // Malformed or empty XML raises SAXException here, which the catch below turns into a
            // null return.
            doc = builder.parse(new InputSource(new StringReader(response)));
            if (doc == null) {
                throw new IOException("Response is empty");
            }

        } catch (SAXException e) {
            // Printing the trace and falling through means doc stays null for the caller.
            e.printStackTrace();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (FactoryConfigurationError e) {
            e.printStackTrace();
        }

        return doc;
    }

    /**
     * One entry of a submit reply. An empty item_name marks a general error that is not tied to an
     * item, and SubmitBidTask.onPostExecute uses that to decide on a reload.
     */
    private class error_rsp {
        String item_name;
        String error_code;

        public error_rsp(String name, String code) {
            this.item_name = name;
            this.error_code = code;
        }
    }

    /**
     * Project helper whose CreateProgress supplies mProgressDialog before either task runs.
     */
    private Dialog mDialog;

    /**
     * Replaced before each task is executed and dismissed in both tasks' onPostExecute and
     * onCancelled, so it must be assigned before execute() is called.
     */
    private ProgressDialog mProgressDialog;
    private Button mSubmitBtn;
    /**
     * One flag shared by every price field: set by any field's text change and cleared when a
     * field loses focus after a total check.
     */
    private Boolean mValueChanged;
    private String mCurrency;
    private Integer mCurrencyReso;
    /**
     * Bids in XML document order, the same order as the table rows; each bid carries its row's
     * EditText after onPostExecute.
     */
    private ArrayList<Bid> mItems;
    /**
     * Decided in SubmitBidTask.onPostExecute and read only when the result dialog's OK is pressed.
     */
    private Boolean mReload;
    private SessionManager mSession;
    private String mSessionUId;
    private String mSessionOuId;
    /**
     * The intent's "id" extra. The "R-" prefix is removed before it goes to the server, so "R-123"
     * is sent as 123.
     */
    private String mRfxId;
    private Boolean mSessionIsBuyer;

    /**
     * Formatted total text as of the last load or submit; it is "" while the total is hidden.
     * Focus-loss checks compare against it.
     */
    private String mTotalAmount = ""; // track for changes
    /**
     * Set before any row or listener is created, so every price listener sees the server's value.
     */
    private Boolean mShowTotal;
    /**
     * Only status 6 or 7, together with allowbid, shows the submit button.
     */
    private int mStatusId;

    /**
     * Fetches and parses the bid list off the UI thread and builds the table on it. A null result
     * stands for any fetch failure.
     */
    public class ItemListTask extends AsyncTask<Void, Void, BidItem> {

        @Override
        protected BidItem doInBackground(Void... params) {
            BidItem biditem = new BidItem();
            // Getting Array of Bids
            ArrayList<Bid> bids = new ArrayList<Bid>();
            // XML from URL
            String url = Constants.AppURL + "bidlist.aspx?id="
                    + mRfxId.replace("R-", "") + "&uid=" + mSessionUId;

            XMLParser parser = new XMLParser(getApplicationContext());
            String xml = parser.getXmlFromUrl(url); // getting XML
            // A null XML string skips all parsing and returns null, which onPostExecute turns into
            // the error message and no rows.
            if (xml != null) {
                Document doc = parser.getDomElement(xml); // getting DOM element
                // Each <item> gives one Item and one Bid. Their order here fixes the row order,
                // the total loop and the order of the posted prices.
                NodeList nl = doc.getElementsByTagName(KEY_ITEM);
                // looping through all item nodes <item>
                for (int i = 0; i < nl.getLength(); i++) {
                    Element e = (Element) nl.item(i);
                    // creating new Item from the child nodes
                    Item item = new Item(getApplicationContext(),
                            parser.getValue(e, KEY_IID), // item id
                            parser.getValue(e, KEY_NAME),
                            parser.getValue(e, KEY_QTY),
                            parser.getValue(e, KEY_UNIT),
                            parser.getValue(e, KEY_DESC),
                            parser.getValue(e, KEY_MANDATORY),
                            parser.getValue(e, KEY_BIDVIS),
                            parser.getValue(e, KEY_CURRENCY),
                            parser.getValue(e, KEY_PMIN),
                            parser.getValue(e, KEY_PMAX),
                            parser.getValue(e, KEY_PREF),
                            parser.getValue(e, KEY_BIDTYPE),
                            parser.getValue(e, KEY_BIDDECPOL));

                    // Price and rank are read from the same <item> node as the Item; the EditText
                    // is attached later by setEditPrice.
                    Bid bid = new Bid(getApplicationContext(),
                            parser.getValue(e, KEY_PRICE),
                            parser.getValue(e, KEY_RANK), item, null);

                    bids.add(bid);
                }

                // pass bids to BidItem Object
                biditem.bids = bids;

                // Page-wide values come from the first <list> element and are parsed strictly, so
                // currencyreso, statusid and totalrank must be integers.
                NodeList node = doc.getElementsByTagName(KEY_LIST);
                Element el = (Element) node.item(0);
                // set BidItem
                biditem.currency = parser.getValue(el, KEY_CURRENCY);
                biditem.currencyreso = Integer.parseInt(parser.getValue(el,
                        KEY_CURRRESO));
                biditem.showtotal = Boolean.parseBoolean(parser.getValue(el,
                        KEY_SHOWTOTAL));
                biditem.statusid = Integer.parseInt(parser.getValue(el,
                        KEY_STATUSID));
                biditem.totalrank = Integer.parseInt(parser.getValue(el,
                        KEY_TOTALRANK));
                biditem.allowbid = Boolean.parseBoolean(parser.getValue(el,
                        KEY_ALLOWBID));

            } else {
                biditem = null;
            }

            return biditem;

        }

        @Override
        protected void onPostExecute(BidItem result) {
            // Passes true for a failed load so the helper can show its error; on success nothing
            // else in this method depends on it.
            Utils.showErrorMessage(RFXItemSubmitBidActivity.this,
                    result == null);

            if (result != null) {

                // set mShowTotal for items focusChange checking
                mShowTotal = result.showtotal;

                // change title according to rfx status
                String[] arrstatus = getResources().getStringArray(
                        R.array.status_array);
                // statusid is used directly as an index into status_array for the title suffix.
                setTitle(mRfxId + " ("
                        + arrstatus[result.statusid] + ")");

                // get parent element (tableLayout)
                TableLayout tblLayout = (TableLayout) findViewById(R.id.tableLayout);

                // table row
                TableRow row;

                // One LayoutParams instance is shared by all rows; each row then gets two columns,
                // item info and price.
                TableLayout.LayoutParams layoutParams = new TableLayout.LayoutParams(
                        TableLayout.LayoutParams.MATCH_PARENT,
                        TableLayout.LayoutParams.WRAP_CONTENT);
                for (int i = 0; i < result.bids.size(); i++) {
                    // create table row
                    row = new TableRow(RFXItemSubmitBidActivity.this);
                    row.setLayoutParams(layoutParams);
                    row.setGravity(Gravity.BOTTOM); // vertical alignment
                    // With weightSum 1 and two children of weight 0.5 and width 0, the info and
                    // price columns each take half the row.
                    row.setWeightSum(1);
                    row.setPadding(10, 0, 10, 10);

                    // initialize LinearLayout for the left part
                    LinearLayout leftLayout = new LinearLayout(
                            RFXItemSubmitBidActivity.this);
                    leftLayout.setOrientation(LinearLayout.VERTICAL);
                    leftLayout.setLayoutParams(new TableRow.LayoutParams(
                            0,
                            TableRow.LayoutParams.WRAP_CONTENT, 0.5f));

                    // item name
                    TextView tvName = new TextView(
                            RFXItemSubmitBidActivity.this);
                    tvName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
                    String ititle = result.bids.get(i).getItem().getTitle();
                    // Mandatory items get a trailing " *" on their title.
                    ititle += (result.bids.get(i).getItem().getMandBool() ? " *"
                            : "");
                    tvName.setText(ititle);
                    tvName.setTextColor(Color.parseColor("#0b84aa"));
                    // add item name to the left part
                    leftLayout.addView(tvName);

                    // initialize RelativeLayout for the left bottom part
                    RelativeLayout leftBottomLayout = new RelativeLayout(
                            RFXItemSubmitBidActivity.this);
                    leftBottomLayout.setPadding(0, 0, 0, 20);
                    // item qty
                    TextView tvQty = new TextView(
                            RFXItemSubmitBidActivity.this);
                    tvQty.setText(result.bids.get(i).getItem().getQtyUOM());
                    leftBottomLayout.addView(tvQty);

                    // item rank
                    TextView tvRank = new TextView(
                            RFXItemSubmitBidActivity.this);
                    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.WRAP_CONTENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT);
                    // Places the rank at the right edge of the same box that holds quantity and
                    // unit on the left.
                    lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    tvRank.setLayoutParams(lp);
                    tvRank.setPadding(20, 10, 20, 0);
                    tvRank.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
                    tvRank.setTextColor(Color.parseColor("#666666"));
                    tvRank.setText(result.bids.get(i).getRank());
                    leftBottomLayout.addView(tvRank);

                    // add bottom part to the left part
                    leftLayout.addView(leftBottomLayout);

                    // add left part to row as first column
                    row.addView(leftLayout);

                    // The server's price at load time. The watcher below uses it to stop an
                    // existing bid from being cleared.
                    final String price = result.bids.get(i)
                            .getPrice();
                    final EditText etPrice = new EditText(
                            RFXItemSubmitBidActivity.this);
                    etPrice.setGravity(Gravity.RIGHT);
                    // Set before the watcher is attached, so filling in the loaded price does not
                    // count as a change.
                    etPrice.setText(price);
                    etPrice.setLayoutParams(new TableRow.LayoutParams(0,
                            TableRow.LayoutParams.WRAP_CONTENT, 0.5f));
                    // Numeric decimal keyboard. Commas can still arrive and are stripped wherever
                    // the text is parsed as a number.
                    etPrice.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL
                            | InputType.TYPE_CLASS_NUMBER);
                    // Reset on every row, so after the loop the shared flag starts false.
                    mValueChanged = false;
                    etPrice.addTextChangedListener(new TextWatcher() {

                        @Override
                        public void onTextChanged(CharSequence s, int start,
                                int before, int count) {
                        }

                        @Override
                        public void beforeTextChanged(CharSequence s,
                                int start, int count, int after) {

                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                            // Any edit, including the restore below, marks a change. The button
                            // state is settled when the field loses focus.
                            mValueChanged = true;
                            // an existing price can't be cleared
                            if (!price.isEmpty() && s.toString().isEmpty()) {
                                // The restoring setText calls this method again with non-empty
                                // text, which reaches the else branch and enables the button. A
                                // field whose loaded price was empty may be cleared freely.
                                etPrice.setText(price);
                            } else {
                                // enable the button
                                setButtonEnabled(true);
                            }
                        }
                    });

                    etPrice.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                        public void onFocusChange(View v, boolean hasFocus) {
                            // The check runs only when focus leaves a field after an edit. If the
                            // formatted total matches the snapshot, for example "2.5" retyped as
                            // "2.50", the button is disabled again. With the total hidden, both
                            // strings are "", so the button always ends up disabled here.
                            if (!hasFocus) {
                                if (mValueChanged) {
                                    // get new total amount
                                    String amount = getTotalAmount(mShowTotal);

                                    if (!amount.equals(mTotalAmount)) {
                                        // enable the button
                                        setButtonEnabled(true);
                                    } else {
                                        // disable the button
                                        setButtonEnabled(false);
                                    }

                                    // reset mValueChanged to false
                                    mValueChanged = false;
                                }
                            }
                        }
                    });

                    // add editText to bids
                    result.bids.get(i).setEditPrice(etPrice);
                    // Linking the field to its bid lets getTotalAmount, formatPrice and
                    // SubmitBidTask read the live text through mItems.
                    row.addView(etPrice);

                    // add row to table layout
                    tblLayout.addView(row);

                    // A final copy of the loop index so the click listener opens the details of
                    // its own row.
                    final int cnt = i;
                    // Tapping the info half opens a dialog with the item's description, mandatory
                    // flag, bid visibility, price limits and decision policy.
                    leftLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            // Custom View
                            View v = getLayoutInflater().inflate(
                                    R.layout.rfx_info_items_list, null);
                            View ll = v.findViewById(R.id.layoutitem);
                            ll.setPadding(30, 10, 10, 10);
                            final TextView txtdesc = (TextView) v
                                    .findViewById(R.id.txtdesc);
                            final TextView txtmand = (TextView) v
                                    .findViewById(R.id.txtmand);
                            final TextView txtbidvis = (TextView) v
                                    .findViewById(R.id.txtbidvis);
                            final TextView txtminpc = (TextView) v
                                    .findViewById(R.id.txtminpc);
                            final TextView txtmaxpc = (TextView) v
                                    .findViewById(R.id.txtmaxpc);
                            txtdesc.setText(result.bids.get(cnt)
                                    .getItem().getDesc());
                            txtmand.setText(result.bids.get(cnt)
                                    .getItem().getMand());
                            txtbidvis.setText(result.bids.get(cnt)
                                    .getItem().getBidvis());
                            txtminpc.setText(result.bids.get(cnt)
                                    .getItem().getMinpc());
                            txtmaxpc.setText(result.bids.get(cnt)
                                    .getItem().getMaxpc());
                            // The decision-policy row is hidden when the item has no policy text;
                            // otherwise its label and value are both filled.
                            if (TextUtils.isEmpty(result.bids.get(cnt)
                                    .getItem().getBidDecPol())) {
                                LinearLayout llbidDec = (LinearLayout) v
                                        .findViewById(R.id.layoutbiddec);
                                llbidDec.setVisibility(View.GONE);
                            } else {
                                TextView lblbiddec = (TextView) v
                                        .findViewById(R.id.lblbiddec);
                                lblbiddec.setText(result.bids.get(cnt)
                                        .getItem()
                                        .getBidDecPolLabel());
                                TextView txtbiddec = (TextView) v
                                        .findViewById(R.id.txtbiddec);
                                txtbiddec.setText(result.bids.get(cnt)
                                        .getItem()
                                        .getBidDecPol());
                            }
                            AlertDialog.Builder builder = new AlertDialog.Builder(
                                    RFXItemSubmitBidActivity.this);
                            builder.setTitle(result.bids.get(cnt)
                                    .getItem().getTitle());
                            builder.setView(v);
                            builder.setPositiveButton(R.string.btn_ok,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(
                                                DialogInterface dialog,
                                                int id) {
                                            dialog.dismiss();
                                        }
                                    });
                            builder.show();
                        }
                    });
                }

                // These must be assigned before getTotalAmount runs, since it reads mItems,
                // mCurrency and mCurrencyReso.
                mItems = result.bids;
                mCurrency = result.currency;
                mCurrencyReso = result.currencyreso;

                // get total
                mTotalAmount = getTotalAmount(mShowTotal);

                // statusid
                mStatusId = result.statusid;

                // displayed total rank
                TextView tvTotalRank = (TextView) findViewById(R.id.total_rank);
                // A total rank of 0 or less shows no rank text.
                tvTotalRank
                        .setText(result.totalrank > 0 ? getApplicationContext()
                                .getResources().getString(R.string.rank)
                                + " "
                                + result.totalrank
                                : "");

                // Button click listener
                if (result.allowbid
                        && (mStatusId == 6 || mStatusId == 7)) {
                    findViewById(R.id.submit_button).setOnClickListener(
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // A new progress dialog is made for every submit and dismissed
                                    // in SubmitBidTask's callbacks.
                                    mProgressDialog = mDialog
                                            .CreateProgress(RFXItemSubmitBidActivity.this);
                                    new SubmitBidTask()
                                            .execute((Void) null);
                                }
                            });
                    // disable sumbit button
                    setButtonEnabled(false);
                } else {
                    // hide the button
                    findViewById(R.id.submit_button).setVisibility(View.GONE);
                }

            }

            // Runs on both success and failure, so the progress from onCreate is always closed.
            mProgressDialog.dismiss();
        }

        @Override
        protected void onCancelled() {
            mProgressDialog.dismiss();
        }
    }

    /**
     * Carries the parsed list from doInBackground to onPostExecute; the fields mirror the <list>
     * values plus the bids.
     */
    public class BidItem {
        ArrayList<Bid> bids;
        String currency;
        Integer currencyreso;
        Boolean showtotal;
        Integer statusid;
        Integer totalrank;
        Boolean allowbid;
    }

    /**
     * Posts every current price and turns the reply into error entries. An empty list means the
     * bid was accepted.
     */
    public class SubmitBidTask extends AsyncTask<Void, Void, List<error_rsp>> {

        @Override
        protected List<error_rsp> doInBackground(Void... params) {
            // Add your data
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

            // Form fields are rfxid without "R-", ouid and uid, then one "I-<item id>" per item
            // with the field text as typed. For example, item 42 showing "1,200.5" posts
            // I-42=1,200.5.
            nameValuePairs.add(new BasicNameValuePair("rfxid", mRfxId
                    .replace("R-", "")));
            nameValuePairs.add(new BasicNameValuePair("ouid", mSessionOuId));
            nameValuePairs.add(new BasicNameValuePair("uid", mSessionUId));

            for (int i = 0; i < mItems.size(); i++) {
                nameValuePairs.add(new BasicNameValuePair("I-"
                        + mItems.get(i).getItem().getId(), mItems
                                .get(i).getEditPrice().getText().toString()));
            }

            List<error_rsp> rsp = new ArrayList<error_rsp>();
            try {
                Document doc = ExecutePOST(nameValuePairs);
                // Entry i is paired by position with the i-th <itemname> and the i-th <code>
                // anywhere in the document. An itemname without text gives "", which counts as a
                // general error.
                NodeList nl = doc.getElementsByTagName("error_rsp");
                if (nl.getLength() > 0) {
                    for (int i = 0; i < nl.getLength(); i++) {
                        String name = "";
                        if (doc.getElementsByTagName("itemname").item(i)
                                .getChildNodes().item(0) != null) {
                            name = doc.getElementsByTagName("itemname").item(i)
                                    .getChildNodes().item(0).getNodeValue();
                        }
                        String code = doc.getElementsByTagName("code").item(i)
                                .getChildNodes().item(0).getNodeValue();
                        rsp.add(new error_rsp(name, code));
                    }
                }
            } catch (Exception e) {
                // a request or reply that failed is no acceptance: one general error says so
                rsp.add(new error_rsp("", getString(R.string.dialog_bid_failed)));
            }

            return rsp;

        }

        @Override
        protected void onPostExecute(List<error_rsp> result) {
            // Stays false only when every entry names an item. Acceptance or any general error
            // switches it to true.
            mReload = false;
            AlertDialog.Builder builder = new AlertDialog.Builder(
                    RFXItemSubmitBidActivity.this);
            if (result.size() > 0) {
                builder.setTitle(R.string.dialog_rejected);
                StringBuilder sb = new StringBuilder();
                // Entries that name an item are listed with their code in brackets. Unnamed
                // entries add only their text and trigger a reload.
                for (int i = 0; i < result.size(); i++) {
                    // if there are item name
                    if (!TextUtils.isEmpty(result.get(i).item_name)) {
                        sb.append(result.get(i).item_name + "\n");
                        sb.append("(" + result.get(i).error_code + ")\n\n");
                    } else {
                        mReload = true;
                        sb.append(result.get(i).error_code);
                    }
                }
                builder.setMessage(sb.toString());

            } else {
                mReload = true;
                builder.setTitle(R.string.dialog_accepted);
                builder.setMessage(R.string.dialog_bid_accepted);
            }
            builder.setCancelable(true);
            builder.setPositiveButton(R.string.btn_ok,
                    new DialogInterface.OnClickListener() {
                        // Reformats the prices and takes a new total snapshot before the optional
                        // reload, so the fields left after a rejection hold the formatted values.
                        public void onClick(DialogInterface dialog, int id) {
                            // formatting prices
                            formatPrice();

                            // reset total amount
                            mTotalAmount = getTotalAmount(mShowTotal);

                            dialog.dismiss();
                            if (mReload) {
                                reload();
                            }
                        }
                    });
            AlertDialog dialog = builder.create();
            // The result dialog is shown before the progress dialog is dismissed.
            dialog.show();
            mProgressDialog.dismiss();
        }

        @Override
        protected void onCancelled() {
            mProgressDialog.dismiss();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The content view is set first because the button and the home view are looked up below.
        setContentView(R.layout.submit_bid);

        mDialog = new Dialog();

        // Session class instance
        mSession = new SessionManager(getApplicationContext());

        mSession.checkLogin();

        // get user data from session
        HashMap<String, String> user = mSession.getUserDetails();
        // uid and ouid are sent with both the list request and the submit.
        mSessionUId = user.get("uid");
        mSessionOuId = user.get("ouid");
        // Boolean.valueOf yields true only for "true" in any letter case; a missing value counts
        // as not a buyer.
        mSessionIsBuyer = Boolean.valueOf(user.get("isbuyer"));

        mRfxId = getIntent().getStringExtra("id");

        setTitle(mRfxId + " ("
                + getResources().getString(R.string.submit_bids) + ")");

        // get button
        mSubmitBtn = (Button) findViewById(R.id.submit_button);

        // Only users who are not buyers load the list. Buyers get a denial dialog whose OK opens
        // LoginActivity, and mItems stays unset.
        if (!mSessionIsBuyer) {
            // show progress dialog
            mProgressDialog = mDialog.CreateProgress(this);

            // call AsyncTask to perform network operation on separate thread
            new ItemListTask().execute((Void) null);
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(
                    this);
            builder.setMessage(R.string.dialog_access_denied);
            builder.setCancelable(true);
            builder.setPositiveButton(R.string.btn_ok,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            Intent in = new Intent(
                                    getApplicationContext(),
                                    LoginActivity.class);
                            startActivity(in);
                        }
                    });
            AlertDialog dialog = builder.create();
            dialog.show();

        }

        // showing the back button in action bar
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The home view may be missing, so padding is only set when the lookup finds one.
        ImageView view = (ImageView) findViewById(android.R.id.home);
        // appcompat draws the action bar as a Toolbar, where no view holds android.R.id.home
        if (view != null) view.setPadding(10, 0, 0, 0);

    }

    /**
     * Greys the text as well as disabling the button, so the state is visible.
     */
    protected void setButtonEnabled(Boolean bool) {
        mSubmitBtn.setEnabled(bool);
        if (bool) {
            mSubmitBtn.setTextColor(Color.parseColor("#333333"));
        } else {
            mSubmitBtn.setTextColor(Color.parseColor("#777777"));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        // Both menus are inflated into the same menu before the session adjusts the profile
        // entries.
        getMenuInflater().inflate(R.menu.refresh_actions, menu);
        getMenuInflater().inflate(R.menu.main, menu);
        mSession.profileMenu(menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;
        // Home goes back, refresh restarts the activity, logout and profile are handled by the
        // session, and any other item goes to the superclass.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.action_refresh:
                reload();
                break;
            case R.id.action_logout:
                mSession.logoutUser(this);
                break;
            case R.id.action_profile:
                mSession.displayProfile();
                break;
            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }
        return ret;
    }

    /**
     * Returns "" and leaves the total views untouched when the total is hidden. Otherwise it sums
     * qty * price over all items with commas stripped, e.g. qty "1,000" at price "2.5" gives
     * 2500.0. It writes "<bidded> / <all>" to bidded_items and returns the displayed "<currency>
     * <formatted total>" text. A price that is not a plain number counts as none.
     */
    public String getTotalAmount(Boolean showTotal) {
        TextView tvAmount = (TextView) findViewById(R.id.total_amount);
        String strAmount = "";

        // show total amount
        if (showTotal) {

            double val = 0;
            double grandtotal = 0;
            // counting bided items
            int biddedItem = 0;
            for (int i = 0; i < mItems.size(); i++) {
                double qty = Double.valueOf(mItems.get(i).getItem().getQty()
                        .replaceAll(",", ""));

                double price = 0;
                if (mItems.get(i).getEditPrice().getText().toString() != null
                        && !TextUtils.isEmpty(mItems.get(i).getEditPrice()
                                .getText().toString())) {
                    try {
                        price = Double.valueOf(mItems.get(i).getEditPrice()
                                .getText().toString().replaceAll(",", ""));
                    } catch (NumberFormatException e) {
                        // no number yet (".", say): no price
                    }
                }

                val = qty * price;
                grandtotal += val;

                // Only a positive price counts as bid. For example, prices "5", "0" and "" over
                // three items show "1 / 3".
                if (price > 0) {
                    biddedItem++;
                }
            }
            // total Amount
            tvAmount.setText(mCurrency
                    + " "
                    + Utils.formatCurrReso(String.valueOf(grandtotal),
                            mCurrencyReso));

            // bidded items
            TextView tv = (TextView) findViewById(R.id.bidded_items);
            tv.setText(biddedItem + " / " + mItems.size());

            // Returns the text as rendered, currency included, so the focus check compares display
            // strings and not raw sums.
            strAmount = tvAmount.getText().toString();
        }
        return strAmount;
    }

    // formatting prices to decimals
    public void formatPrice() {
        for (int i = 0; i < mItems.size(); i++) {
            double price = 0;
            if (mItems.get(i).getEditPrice().getText().toString() != null
                    && !TextUtils.isEmpty(mItems.get(i).getEditPrice()
                            .getText().toString())) {
                try {
                    price = Double.valueOf(mItems.get(i).getEditPrice().getText()
                            .toString().replaceAll(",", ""));
                } catch (NumberFormatException e) {
                    // text that is no number stays as typed
                    continue;
                }
            }
            // Each setText fires that field's watcher, which sets mValueChanged and enables the
            // button until the next focus-loss check.
            mItems.get(i)
                    .getEditPrice()
                    .setText(
                            Utils.formatCurrReso(String.valueOf(price),
                                    mCurrencyReso).toString());
        }
    }

    /**
     * Restarts this activity with its own intent, so the same "id" extra reloads the same RFX. The
     * animations are suppressed on both finish and start so the refresh is seamless.
     */
    public void reload() {
        Intent intent = getIntent();
        overridePendingTransition(0, 0);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        finish();
        overridePendingTransition(0, 0);
        startActivity(intent);
    }

}
