/*
 * Shows the header details of one RFX, which an RFXInfoLoader loads in the background for the RFX
 * id and user id given to newInstance. Views are bound in onCreateView, and onActivityCreated
 * shows a progress dialog and then starts the loader. onLoadFinished fills the views and dismisses
 * that dialog. The session's buyer flag decides the layout: suppliers see the organisation row, a
 * tappable buyer name that opens a contact dialog and a warning when bidding is denied, while
 * buyers lose those rows and get a blind-seal notice on the submit button.
 */
package com.lorrevik.tsource;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorrevik.tsource.loader.RFX;
import com.lorrevik.tsource.loader.RFXInfoLoader;

public class RFXOverviewFragment extends Fragment implements LoaderManager.LoaderCallbacks<RFX> {

    private TextView tvName;
    private TextView tvTemp;
    private TextView tvComp;
    private TextView tvBuyer;
    private TextView tvDesc;
    private TextView tvInitOpen;
    private TextView tvInitClose;
    private TextView tvOpen;
    private TextView tvClose;
    private TextView tvCurrency;
    private TextView tvOuName;
    private TextView tvReadMore;
    /**
     * These rows wrap the matching text views and are hidden as a whole, so a label disappears
     * together with its value.
     */
    private LinearLayout layoutinitopen;
    private LinearLayout layoutinitclose;
    private LinearLayout layoutouname;
    private LinearLayout layoutbuyer;
    /**
     * Created in onActivityCreated and replaced on each restartLoader; onLoadFinished,
     * onLoaderReset and onPause dismiss whichever instance the field holds at that moment.
     */
    private ProgressDialog mProgressDialog;
    /**
     * Assigned only in onActivityCreated, so restartLoader and the read-more click both depend on
     * that callback having run first.
     */
    private Dialog mDialog;

    private static final int OVERVIEW_LOADER_ID = 0;
    private static final String RFX_ID = "rfxid";
    private static final String UID = "uid";

    private String mRfxId;
    private String mUId;

    /**
     * The ids travel in the argument bundle, which survives fragment recreation; onCreate reads
     * them back and fails if the fragment was created without arguments.
     */
    public static final RFXOverviewFragment newInstance(String rfxId, String uid) {
        RFXOverviewFragment f = new RFXOverviewFragment();
        Bundle bundle = new Bundle(2);
        bundle.putString(RFX_ID, rfxId);
        bundle.putString(UID, uid);
        f.setArguments(bundle);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        this.mRfxId = getArguments().getString(RFX_ID);
        this.mUId = getArguments().getString(UID);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.rfx_info_overview, container, false);

        layoutouname = (LinearLayout) rootView.findViewById(R.id.layoutouname);
        layoutbuyer = (LinearLayout) rootView.findViewById(R.id.layoutbuyer);
        layoutinitopen = (LinearLayout) rootView.findViewById(R.id.layoutinitopen);
        layoutinitclose = (LinearLayout) rootView.findViewById(R.id.layoutinitclose);
        tvName = (TextView) rootView.findViewById(R.id.txtname);
        tvTemp = (TextView) rootView.findViewById(R.id.txttemp);
        tvComp = (TextView) rootView.findViewById(R.id.txtouname);
        tvBuyer = (TextView) rootView.findViewById(R.id.txtbuyer);
        tvDesc = (TextView) rootView.findViewById(R.id.txtdesc);
        tvInitOpen = (TextView) rootView.findViewById(R.id.txtinitopen);
        tvInitClose = (TextView) rootView.findViewById(R.id.txtinitclose);
        tvOpen = (TextView) rootView.findViewById(R.id.txtopen);
        tvClose = (TextView) rootView.findViewById(R.id.txtclose);
        tvCurrency = (TextView)rootView.findViewById(R.id.txtcurr);
        tvOuName = (TextView)rootView.findViewById(R.id.txtouname);
        tvReadMore = (TextView)rootView.findViewById(R.id.txtreadmore);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);
        System.out.println("OverviewFragment.onActivityCreated");

        // Initialize members of UI...
        mDialog = new Dialog();
        // The dialog is created before the loader starts so it covers the first load;
        // onLoadFinished and onLoaderReset dismiss it without a null check and rely on this
        // assignment.
        mProgressDialog = mDialog.CreateProgress(getActivity());
        getLoaderManager().initLoader(OVERVIEW_LOADER_ID, null, this);

    }

    @Override
    public void onPause(){
        super.onPause();
        // Dismissing on pause keeps the progress dialog from staying on screen once the fragment
        // leaves the foreground.
        if(mProgressDialog != null) mProgressDialog.dismiss();
    }

    @Override
    public Loader<RFX> onCreateLoader(int id, Bundle args) {
        System.out.println("OverviewFragment.onCreateLoader");
        return new RFXInfoLoader(getActivity(), this.mRfxId, this.mUId);
    }

    @Override
    public void onLoadFinished(Loader<RFX> loader, final RFX data) {
        // This runs before the null check, so a failed load (null data) still reports its error
        // and still reaches the dismiss at the end, while the views keep their previous text.
        Utils.showErrorMessage(getActivity(), data == null);

        if(data != null){
            SessionManager session = new SessionManager(getActivity());
            // Boolean.valueOf(String) is true only for "true" in any letter case, so a missing or
            // other value sends the code down the supplier branch.
            Boolean sessionIsBuyer = Boolean.valueOf(session.getUserDetails().get("isbuyer"));
            tvName.setText(data.getName());
            tvTemp.setText(data.getTemplate());
            // If supplier access
            if(!sessionIsBuyer){
                tvComp.setText(data.getOuName());
                tvBuyer.setText(data.getBuyer());
                // The buyer name is coloured and made clickable so suppliers can open the contact
                // details popup.
                tvBuyer.setTextColor(Color.parseColor("#0b84aa"));
                tvBuyer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        LayoutInflater inflater = getActivity().getLayoutInflater();
                        // Inflated with no parent because the view becomes the content of the
                        // alert dialog built below; the fields come from the data captured at load
                        // time.
                        View viewBuyer = inflater.inflate(R.layout.buyer_info, null);

                        TextView tvName = (TextView) viewBuyer.findViewById(R.id.txtname);
                        tvName.setText(data.getBuyer());

                        TextView tvEmail = (TextView) viewBuyer.findViewById(R.id.txtemail);
                        tvEmail.setText(data.getBEmail());

                        TextView tvPhone = (TextView) viewBuyer.findViewById(R.id.txtphone);
                        tvPhone.setText(data.getBPhone());

                        TextView tvJobTitle = (TextView) viewBuyer.findViewById(R.id.txtjob);
                        tvJobTitle.setText(data.getBJobTitle());

                        // Show dialog
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        // Add the buttons and set its view
                        builder.setView(viewBuyer);
                        builder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
                        builder.show();
                    }
                });
            }
            // is buyer access
            else{
                // GONE takes the organisation and buyer rows out of the layout, so the rows below
                // close up instead of leaving gaps.
                layoutouname.setVisibility(View.GONE);
                layoutbuyer.setVisibility(View.GONE);
            }

            tvInitOpen.setText(data.getInitOpentime());
            // The initial open and close rows are hidden when their text is empty, and shown again
            // when a later load has it.
            layoutinitopen.setVisibility(TextUtils.isEmpty(data.getInitOpentime()) ? View.GONE : View.VISIBLE);
            tvInitClose.setText(data.getInitClosetime());
            layoutinitclose.setVisibility(TextUtils.isEmpty(data.getInitClosetime()) ? View.GONE : View.VISIBLE);
            tvOpen.setText(data.getOpentime());
            tvClose.setText(data.getClosetime());
            tvCurrency.setText(data.getCurrency());
            tvOuName.setText(data.getOuName());
            tvDesc.setText(data.getDesc());

            // This tests the text just set, so a null or empty description hides the link;
            // INVISIBLE keeps the link's space, so the layout does not shift between loads.
            if(!TextUtils.isEmpty(tvDesc.getText())){
                tvReadMore.setVisibility(View.VISIBLE);
                tvReadMore.setText(R.string.overview_more);
                tvReadMore.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The description is read from the view at click time, which means the
                        // alert shows the text of the latest load.
                        mDialog.CreateAlert(getActivity(), "", tvDesc.getText().toString());
                    }
                });
            }else{
                tvReadMore.setVisibility(View.INVISIBLE);
            }

            if(sessionIsBuyer){
                // Only a blind-sealed RFX gets this listener, and the button is looked up in the
                // activity's layout rather than in this fragment's view.
                if(data.getBlindSeal()){
                    Button but = (Button)  getActivity().findViewById(R.id.submit_bid_button);
                    but.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            new Dialog().CreateAlert(getActivity(), "", getResources().getString(R.string.dialog_blindseal));
                        }
                    });
                }

            }else{
                // check to see if should be able to bid
                TextView tvnotsupported = (TextView) getActivity().findViewById(R.id.txtnotsupported);
                ImageView img = (ImageView) getActivity().findViewById(R.id.warning);
                // When bidding is denied, the reason text and warning icon are shown and the
                // notice block animates in; otherwise both are set INVISIBLE, so an allowed result
                // hides a warning left by an earlier load.
                if( ! data.getAllowBid()){
                    tvnotsupported.setVisibility(View.VISIBLE);
                    img.setVisibility(View.VISIBLE);
                    tvnotsupported.setText(data.getDeniedReason());
                    img.setImageResource(R.drawable.ic_warning);
                    RelativeLayout layout = (RelativeLayout) getActivity().findViewById(R.id.notsupported);
                    layout.startAnimation(Utils.showAnimation());
                }else{
                    tvnotsupported.setVisibility(View.INVISIBLE);
                    img.setVisibility(View.INVISIBLE);
                }
            }
            // Set header "RFX-ID (STATUS)"
            getActivity().setTitle(mRfxId + " (" + data.getStatus() + ")");
        }
        // This runs for null and non-null data alike, so the spinner closes even when the load
        // fails.
        mProgressDialog.dismiss();
    }

    @Override
    public void onLoaderReset(Loader<RFX> loader) {
        // A reset can come before any result arrives, so the spinner is closed here as well.
        mProgressDialog.dismiss();
    }

    public void restartLoader() {
        // A new progress dialog replaces the stored reference before the restart, so the next
        // onLoadFinished dismisses this one; for RFX id 1234 with status Open, that load then sets
        // the title to "1234 (Open)".
        mProgressDialog = mDialog.CreateProgress(getActivity());
        getLoaderManager().restartLoader(OVERVIEW_LOADER_ID, null, this); // re-init loader
    }
}
