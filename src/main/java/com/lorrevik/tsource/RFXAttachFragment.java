/*
 * Lists the attachments of one RFX and, on a tap, downloads the chosen file into a folder on
 * external storage, then hands it to an app that can view its type. A loader built from the RFX
 * and OU ids fills both the adapter and attachdata, and onListItemClick reads attachdata by the
 * tapped position, so the two must keep the same order. DownloadFileFromURL does the transfer off
 * the main thread and updates the pDialog that showProgress creates and dismisses. Attachments
 * flagged as Dropbox items are not downloaded; an alert with a denial message is shown instead.
 */
package com.lorrevik.tsource;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.ListView;

import com.crashlytics.android.Crashlytics;
import com.lorrevik.tsource.adapter.AttachArrayAdapter;
import com.lorrevik.tsource.loader.AttachListLoader;
import com.lorrevik.tsource.loader.Attachment;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;

public class RFXAttachFragment extends
        ListFragment implements LoaderManager.LoaderCallbacks<List<Attachment>> {

	private static final String RFX_ID = "rfxid";
	private static final String OU_ID = "ouid";
	/**
	 * Loader id only has to be unique within this fragment's LoaderManager.
	 */
	private static final int ATTACH_LOADER_ID = 1;
	private ProgressDialog pDialog;
	private String mRfxId;
	private String mOuId;
	/**
	 * Last list delivered by the loader; a click reads the URL, name and Dropbox flag from it by
	 * position.
	 */
	private List<Attachment> attachdata;

	private AttachArrayAdapter mAdapter;
	/**
	 * Ids go into the arguments bundle, which the framework hands back when it recreates the
	 * fragment; plain fields would be lost.
	 */
	public static final RFXAttachFragment newInstance(String rfxId, String ouId) {
		RFXAttachFragment f = new RFXAttachFragment();
		Bundle bundle = new Bundle(2);
		bundle.putString(RFX_ID, rfxId);
		bundle.putString(OU_ID, ouId);
		f.setArguments(bundle);
		return f;
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Read here so the ids are set before onActivityCreated builds the loader that needs them.
		mRfxId = getArguments().getString(RFX_ID);
		mOuId = getArguments().getString(OU_ID);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		System.out.println("RFXAttachFragment.onActivityCreated");
		setEmptyText(getResources().getString(R.string.no_attachment));
	
		mAdapter = new AttachArrayAdapter(getActivity());
		setListAdapter(mAdapter);
		// The list stays hidden behind a spinner until onLoadFinished shows it.
		setListShown(false);
		// initLoader reuses an existing loader with this id, so a recreated fragment gets the
		// earlier result without a new fetch.
		getLoaderManager()
				.initLoader(ATTACH_LOADER_ID, null, this);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		if(!attachdata.get(position).getDropbox()) {
			showProgress(true);
			// showProgress must run before execute so that pDialog exists when onProgressUpdate
			// uses it; the URL is the first task argument and the file name the second.
			new DownloadFileFromURL().execute(attachdata.get(position).getUrl(), attachdata.get(position).getName());
		} else {
			new Dialog().CreateAlert(getActivity(), "", getResources().getString(R.string.dialog_attachment_denied));
		}
	}
	
	/**
	 * Returns the saved path, or null on any failure, and a null result makes onPostExecute only
	 * close the dialog.
	 */
	public class DownloadFileFromURL extends AsyncTask<String, Integer, String> {

		@Override
		protected String doInBackground(String... f_url) {
			int count;
			File outputFile = null;
			File dir = null;
			try {
				
				URL url = new URL(f_url[0]);
				URLConnection conection = url.openConnection();
				conection.connect();
				// Byte count from the Content-Length header, or -1 when the server sends none.
				int lenghtOfFile = conection.getContentLength();

				InputStream input = new BufferedInputStream(url.openStream());

				// Files are saved in a tacticsource folder at the root of external storage, which
				// is created on first use.
				dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/tacticsource");
				if(!dir.exists()) {
					if(dir.mkdirs() == false) {
						Crashlytics.log("Create image directory FAILED. path: " + dir.getPath());
						input.close();
						return null;
					}
				}

			    outputFile = new File(dir, f_url[1]);
			    // Rejects a name that resolves outside the folder; for example, "../x"
			    // canonicalises to the parent. The added separator also keeps a sibling such as
			    // tacticsource2 from passing the prefix test.
			    if (!outputFile.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator)) {
					Crashlytics.log("Attachment path outside download directory. name: " + f_url[1]);
					input.close();
					return null;
			    }
			    
			    @SuppressWarnings("resource")
				OutputStream output = new FileOutputStream(outputFile);
				// Copies in 1 KB chunks.
				byte data[] = new byte[1024];

				long total = 0;
				
				while ((count = input.read(data)) != -1) {
					total += count;
					if (lenghtOfFile > 0) // -1 when the server gives no length
						publishProgress((int) ((total * 100) / lenghtOfFile));
					output.write(data, 0, count);
				}

				// Flushed and closed before returning, so the file is complete when the viewer
				// opens it.
				output.flush();
				output.close();
				input.close();
			} catch (Exception e) {
				Log.e("Error: ", e.getMessage());
				// a download that failed part way is not opened
				return null;
			}

			// Null when the download failed or stopped before the target file was chosen.
			return outputFile == null ? null : outputFile.getPath();
		}

		/**
		 * Runs on the main thread and turns the dialog into a determinate 0 to 100 bar.
		 */
		protected void onProgressUpdate(Integer... progress) {
			super.onProgressUpdate(progress);
			pDialog.setIndeterminate(false);
			pDialog.setMax(100);
			pDialog.setProgress(progress[0]);
		}

		@Override
		protected void onPostExecute(String file_url) {
			// The dialog is dismissed on failure as well as on success.
			showProgress(false);
			// download failed before a file was created
			if (file_url == null) {
				return;
			}
			Intent myIntent = new Intent(Intent.ACTION_VIEW);
			File file = new File(file_url);
			// The type is looked up from the file extension; an unknown extension yields a null
			// mimetype, which is passed on unchanged.
			String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString());
			String mimetype = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
			myIntent.setDataAndType(Uri.fromFile(file), mimetype);
			try {
				startActivity(myIntent);
			} catch (ActivityNotFoundException e) {
				// no app here opens this type
				new Dialog().CreateAlert(getActivity(), "", getResources().getString(R.string.dialog_no_viewer));
			}
		}

	 	@Override
        protected void onCancelled() {
			// A cancelled task skips onPostExecute, so the dialog is dismissed here.
			showProgress(false);
        }
	}

	/**
	 * Each show builds a new cancelable horizontal dialog, and a hide dismisses the one built by
	 * the last show.
	 */
	private void showProgress(boolean show) {
		if (show) {
			pDialog = new ProgressDialog(getActivity());
			pDialog.setMessage(getResources().getString(R.string.progress_download_attachment));
			pDialog.setIndeterminate(false);
			pDialog.setMax(100);
			pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			pDialog.setCancelable(true);
			pDialog.show();
		}
		else {
			pDialog.dismiss();
		}
	}
	
	@Override
	public Loader<List<Attachment>> onCreateLoader(int id, Bundle args) {
		System.out.println("RFXAttachFragment.onCreateLoader");
		return new AttachListLoader(getActivity(), mRfxId, mOuId);

	}

	@Override
	public void onLoadFinished(
			Loader<List<Attachment>> loader, List<Attachment> data) {
		// The count for the tab 1 label is read from the list view after setData, so it matches
		// what the adapter now holds.
		mAdapter.setData(data);
		((ActionBarActivity)getActivity()).getSupportActionBar().getTabAt(1).setText(getResources().getString(R.string.tab_attach) + " (" + getListView().getCount() + ")");
		attachdata = data;
		System.out.println("RFXAttachFragment.onLoadFinished");
		// The list is animated in only while the fragment is resumed.
		if (isResumed()) {
			setListShown(true);
		} else {
			setListShownNoAnimation(true);
		}

	}

	@Override
	public void onLoaderReset(Loader<List<Attachment>> loader) {
		// Removes the loader's list from the adapter.
		mAdapter.setData(null);
	}

	/**
	 * Called by RFXInfoActivity.refresh to force a fresh fetch even when a result is cached.
	 */
	public void restartLoader() {
		getLoaderManager().restartLoader(ATTACH_LOADER_ID, null, this);
	}


}
