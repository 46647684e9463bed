/*
 * Lets the user ping a host and watch the output line by line. onCreateView inflates the address
 * field, the result text and the button. onActivityCreated then fills the field from the site row
 * whose id arrives in the "pingsiteid" intent extra, dropping any scheme before "//". Tapping the
 * button starts a PingTask, which runs the system ping command on a background thread and streams
 * each output line into the shared pingtext buffer that the UI-thread callbacks display. On
 * devices older than Honeycomb, tapping the result copies it to the clipboard.
 */
package com.telmelio.servermonitorplus.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.ClipboardManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.telmelio.servermonitorplus.R;
import com.telmelio.servermonitorplus.ServerMonitorPlus;
import com.telmelio.servermonitorplus.provider.SiteInfo;
import com.telmelio.servermonitorplus.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class PingFragment extends Fragment {

	private View mPingView;
	private Button mPingButton;
	private EditText mPingAddressEdit;
	private TextView mPingContextText;
	private ServerMonitorPlus mServerMonitor;
	/**
	 * mSiteId, mTimeOut and mTry are static, so every instance shares them; onActivityCreated
	 * rewrites all three each time it runs.
	 */
	private static int mSiteId;
	private SharedPreferences mSaveDataPref;
	private static int mTimeOut;
	private static int mTry;
	String pingtext;

	@Override
	public void onAttach(Activity activity) {
		Log.i("PingFragment onAttach");
		super.onAttach(activity);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		Log.i("PingFragment onActivityCreated");
		super.onActivityCreated(savedInstanceState);

		mServerMonitor = (ServerMonitorPlus) getActivity()
				.getApplicationContext();
		mSaveDataPref = getActivity().getSharedPreferences("com.telmelio.servermonitorplus.xml", Context.MODE_PRIVATE);
		// Milliseconds; the click handler divides by 1000, so 3000 becomes the ping argument "-W
		// 3", while mTry of 4 becomes "-c 4".
		mTimeOut = 3000;
		mTry = 4;
		// Defaults to -1 when the intent carries no "pingsiteid" extra.
		mSiteId = getActivity().getIntent().getIntExtra("pingsiteid", -1);
		Cursor mSiteCursor = null;
		// Stays empty when the site cannot be read, e.g. no "pingsiteid" extra or a deleted site.
		String[] address = {""};
		try {
			mSiteCursor = mServerMonitor.mDateBaseAdapter
					.getSiteById(mSiteId);
			mSiteCursor.moveToFirst();
			SiteInfo siteInfo = new SiteInfo(mSiteCursor);
			address = siteInfo.getSite_address().split("//");

		} catch (Exception e) {
		} finally {
			mSiteCursor.close();
		}
		
		// An address without "//" splits into one element, so address[1] throws and the catch
		// falls back to the whole string. This works only because onCreateView has already created
		// mPingAddressEdit.
		try {
			mPingAddressEdit.setText(address[1]);
		} catch (Exception e) {
			mPingAddressEdit.setText(address[0]);
		}
		

		String androidVer = Build.VERSION.SDK;
		Log.e("androidSDK>>>"+androidVer);
		// Build.VERSION.SDK is the API level as a string. Below Honeycomb the result text gets a
		// tap-to-copy handler using android.text.ClipboardManager; newer versions get no handler
		// here.
		if(Integer.parseInt(androidVer) < Build.VERSION_CODES.HONEYCOMB){
			mPingContextText.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ClipboardManager cm = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
					cm.setText(mPingContextText.getText());
					Toast.makeText(getActivity(), getString(R.string.copy_reminder), Toast.LENGTH_SHORT).show();
				}
			});
		}
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.i("PingFragment onCreateView");

		mPingView = inflater.inflate(R.layout.ping_fragment_view, null);

		mPingAddressEdit = (EditText) mPingView
				.findViewById(R.id.edit_fragment_ping_address);
		mPingButton = (Button) mPingView.findViewById(R.id.button_ping_fragment);
		mPingContextText = (TextView) mPingView
				.findViewById(R.id.text_fragment_ping_context);

		mPingButton
				.setOnClickListener(new PingButtonOnClickListener());

		return mPingView;
	}

	@Override
	public void onDestroy() {
		Log.i("PingFragment onCreateView");
		super.onDestroy();
	}

	@Override
	public void onOptionsMenuClosed(Menu menu) {
		Log.i("PingFragment onOptionsMenuClosed");
		super.onOptionsMenuClosed(menu);
	}

	@Override
	public void onPause() {
		Log.i("PingFragment onPause");
		super.onPause();
	}

	@Override
	public void onResume() {
		Log.i("PingFragment onResume");
		super.onResume();
	}

	@Override
	public void onStart() {
		Log.i("PingFragment onStart");
		super.onStart();
	}

	@Override
	public void onStop() {
		Log.i("PingFragment onStop");
		super.onStop();
	}



	/**
	 * Clears the output, resets pingtext to its header, and starts a new PingTask with the
	 * address, the count and the timeout in seconds, all passed as strings. Each tap starts its
	 * own task.
	 */
	public class PingButtonOnClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			mPingContextText.setText("");
			pingtext = "Ping result is ...";
			PingTask pingTask = new PingTask();
			String pingArgs[] = new String[] { mPingAddressEdit.getText().toString(),
					String.valueOf(mTry), String.valueOf(mTimeOut / 1000) };
			pingTask.execute(pingArgs);
		}

	}
	
	/**
	 * doInBackground runs on a worker thread and reports each line of ping output through
	 * publishProgress. onProgressUpdate and onPostExecute run on the UI thread and append to
	 * pingtext.
	 */
	class PingTask extends AsyncTask<String, String, String> {
		private Process p = null;

		@Override
		protected String doInBackground(String... params) {
			// The address must contain a dot, be longer than three characters and not start with
			// "-", so input such as "-c" is never handed to ping as an option.
			String networkAddress = params[0];// Get the network address from
												// the parameters
			String pingOutput = null;

			// Verify network address is valid
			if (networkAddress.contains(".") && networkAddress.length() > 3
					&& !networkAddress.startsWith("-")) {

				// A parseInt failure lands in the catch and becomes the returned message. A count
				// of zero or less runs nothing and returns null.
				try {

					// Define number of pings to send
					int count = Integer.parseInt(params[1]);

					// Define number of seconds to wait for response
					int timeOut = Integer.parseInt(params[2]);

					// Verify the count is greater than zero
					if (count > 0) {

						// Run the ping
						ping(new String[] { "ping", "-c", String.valueOf(count),
								"-W", String.valueOf(timeOut), networkAddress });
					}
				}

				catch (Exception ex) {
					pingOutput = "Error: " + ex.getMessage();
					Log.e("Ping", "Error: " + ex.getMessage());
				}

			} else {
				Log.e("Ping", "Error: Invalid network address");
				pingOutput = "Error: Invalid network address";
			}

			// This is null after a run that reached ping, so onPostExecute adds nothing; the
			// output has already arrived through publishProgress.
			return pingOutput;
		}

		/**
		 * Appends to pingtext rather than to the view, so the header "Ping result is ..." set in
		 * onClick stays at the top.
		 */
		@Override
		protected void onProgressUpdate(final String... progress) {

			// Append output to pingtext
			pingtext += "\n" + progress[0];

			// Update output
			mPingContextText.setText(pingtext);
		}

		@Override
		protected void onPostExecute(String result) {
			if (result != null) {
				pingtext += "\n" + result;
				mPingContextText.setText(pingtext);
			}
		}

		// Ping function
		private void ping(String[] command) {
			try {

				// Execute ping command
				p = Runtime.getRuntime().exec(command);

				BufferedReader in = new BufferedReader(
						new InputStreamReader(p.getInputStream()), 8192);
				// Reads standard output until end of stream, which comes once the ping process
				// closes its output.
				String ping = in.readLine();

				// Read output from the process
				while (ping != null) {

					// Publish each output line to the UI
					publishProgress(ping);

					ping = in.readLine();
				}

				// Close the BufferedReader
				in.close();

				// Destroy the process
				p.destroy();
			} catch (IOException e) {
				// An IOException from exec or from reading is only printed here, so it never
				// reaches the catch in doInBackground and no error line reaches the screen.
				e.printStackTrace();
			}

		}
	}

}
