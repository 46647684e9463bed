/*
 * Edits or creates a monitored website and its list of accepted HTTP status codes, in normal or
 * pre-check mode. onCreate reads the site id and pre-check flag from the intent and loads the
 * stored site or builds a blank one; then findview binds the views and initializeValues fills them
 * and wires the buttons. The status codes are kept in two places that the handlers update
 * together: mStatusList backs the editable rows, and mStatusSet holds the distinct codes that
 * KeySaveFunction joins with "/" before it inserts or updates the row. The test button runs
 * HttpConnect.TestUrl on a worker thread, and mHandler shows the result on the main thread. Saving
 * or deleting sends the three widget refresh broadcasts.
 */
package com.telmelio.servermonitorplus.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.telmelio.servermonitorplus.R;
import com.telmelio.servermonitorplus.ServerMonitorPlus;
import com.telmelio.servermonitorplus.appwidgetprovider.WidgetData;
import com.telmelio.servermonitorplus.dialog.DialogAdapter;
import com.telmelio.servermonitorplus.fragment.MonitoringFragment;
import com.telmelio.servermonitorplus.provider.ContactEditAdapter;
import com.telmelio.servermonitorplus.provider.ContactInfo;
import com.telmelio.servermonitorplus.provider.SiteInfo;
import com.telmelio.servermonitorplus.util.HttpConnect;
import com.telmelio.servermonitorplus.util.IsInternet;
import com.telmelio.servermonitorplus.util.Log;
import com.rey.material.widget.Spinner;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

public class EditWebsiteActivity extends AppCompatActivity{	
	private SharedPreferences mPreferences;	
	private ImageView mIBtnAdd;
    private ImageView mIBtnContact;
    private EditText mEditAdress;
	private EditText mEditName;	
	private Button mBtnOk;
	private Button mBtnCancel;
	private Button mBtnDelete;
	private ListView mStatusListView;
	private ListView mContactListView;
	private View mContactsLine;
	private TextView mContactsTextView;
	/**
	 * Backing rows of the status list. Each map holds one code under STATUS_CODE, and the last row
	 * may be a blank entry waiting for input.
	 */
	private List<Map<String, Object>> mStatusList;
	private Button mBtnTest;
	private ProgressBar progressBar;
	/**
	 * Distinct codes in insertion order. That order becomes the order of the saved "/"-joined
	 * string.
	 */
	private LinkedHashSet<String> mStatusSet;
	/**
	 * Row id from the intent extra, cast from long. -1 means a site that is not stored yet.
	 */
	private int mSiteId;
    private SiteInfo mSiteInfo;
	/**
	 * The site as loaded in onCreate, or a blank site with id -1. Its fields fill the form, and
	 * its id decides where contacts are read from.
	 */
	private SiteInfo mOriginalSiteInfo;
	private Handler mHandler;
	private long mCurrentTime;
	private int mReTry;	
	private String statusCodesString; 
	/**
	 * Result of the last test run. The worker thread writes it before posting its message, so
	 * mHandler reads the values of that run.
	 */
	private int mStatus;
    private int mReturnTime;
    private String mWebsiteStyle;
    private Toolbar toolbar;
    private ContactEditAdapter mContactAdapter;
    private SimpleAdapter mStatusAdapter;
    private ArrayAdapter<String> adapter;
    private Spinner mSpinner;
    //precheck
    private boolean mPrecheckMark;
    private boolean mNomallyAddSite = false;
    private ServerMonitorPlus mServerMonitor;
    
    //http/https
    private String mProtocolStyle;
    /**
     * Static and sized 20 in onCreate. In contactChangedRefresh, an entry equal to 1 at index i
     * loads the contact with id i for an unsaved site.
     */
    public static int isChecked[];
    public static int[] isCheckedCategory;
    
    private static final String DELETE_MONITORING_RECEIVED = 
	"android.intent.action.DELETE_RECEIVER";
    
    /**
     * Map key for each status row.
     */
    private static final String STATUS_CODE = "status_code";

    /**
     * Binds each code into an EditText and gives every row except the first a delete icon. The
     * delete handler edits mStatusList and mStatusSet directly, then resizes the list.
     */
    private class StatusListAdapter extends SimpleAdapter {    	
		private Context context;
		private List<Map<String, Object>> lista;		
		private int layout;		
		private ImageView deleteStatus;
		

		public StatusListAdapter(Context context, List<Map<String, Object>> data,
				int resource, String[] from, int[] to) {
			super(context, data, resource, from, to);
			this.context = context;
			this.layout = resource;
			this.lista = data;
		}

		@Override
		public View getView(final int position, View convertView, final ViewGroup parent) {		
			// Views are reused when offered, so the icon visibility and the text are set on every
			// call, not only for newly inflated rows.
			if (convertView == null){
				LayoutInflater inflater = LayoutInflater.from(context);
				convertView = inflater.inflate(layout, null);
				Log.e("convertView is null");
			}
			deleteStatus = (ImageView) convertView.findViewById(R.id.statuscodes_delete);  
			if(position == 0 ){
				// The first row keeps its space but cannot be deleted from its own icon.
				deleteStatus.setVisibility(View.INVISIBLE);
			}else{
				deleteStatus.setVisibility(View.VISIBLE);
			}
			
			final EditText statusTextView = (EditText)convertView.findViewById(R.id.statuscodes_edit);
			// Binding always resets the row text from its backing map.
			statusTextView.setText(mStatusList.get(position).get(STATUS_CODE).toString());
			
			deleteStatus.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
                    // With only one row left, the row is replaced by "200" instead of being
                    // removed. This keeps the list and the set from becoming empty by a delete.
                    if(mStatusList.size()<=1){
                        mStatusList.remove(position);
                        Map<String, Object> map = new HashMap<String, Object>();
                        map.put(STATUS_CODE, "200");
                        mStatusList.add(map);
                        mStatusSet.add("200");
                        refreshContactList(mStatusListView, mStatusAdapter);
                    }else{
                        // Before the tapped row is removed, the last on-screen row is committed.
                        // For rows "200","301","" with "404" typed in the last row, tapping delete
                        // on "301": {"404"} is not in the list, so the blank map is removed and
                        // {"404"} appended, giving "200","301","404". Then position 1 is removed,
                        // leaving "200","404", and "301" leaves the set.
                        EditText lastText = (EditText) parent.getChildAt(parent.getChildCount()-1).findViewById(R.id.statuscodes_edit);
                        if(!(lastText.getText().toString().trim()).equals("")){
                            String add = lastText.getText().toString().trim();
                            Map<String, Object> map = new HashMap<String, Object>();
                            Map<String, Object> maptem = new HashMap<String, Object>();
                            map.put(STATUS_CODE, "");
                            maptem.put(STATUS_CODE, add);
                            if (!mStatusList.contains(maptem)) {
                                mStatusList.remove(map);
                                mStatusList.add(maptem);
                            }
                            mStatusSet.add(add);
                        }else{
                            // A blank last row is dropped instead. If that leaves one row or none,
                            // the tapped row is kept and only the view is refreshed.
                            mStatusList.remove(parent.getChildCount()-1);
                            if(mStatusList.size()<=1){
                                notifyDataSetChanged();
                                return;
                            }
                        }
                        // The set loses the code shown in the tapped row. If either removal
                        // throws, the catch logs it and the list is still resized.
                        try{
                            mStatusList.remove(position);
                            mStatusSet.remove(statusTextView.getText().toString());
                        }catch (Exception e){
                            Log.e("no text int set");
                        }
                        refreshContactList(mStatusListView, mStatusAdapter);
                    }

				}
			});
		
					
			return convertView;
		
		}
    }
    
    /**
     * Ends the analytics page and session timing that onResume begins.
     */
    @Override
    protected void onPause() {
        Log.i("EditWebsiteActivity", "onPause");
        MobclickAgent.onPageEnd("EditWebsiteActivity");
        MobclickAgent.onPause(this);
        super.onPause();
    }

    @Override
    protected void onStop() {
        Log.i("EditWebsiteActivity","onStop");
        super.onStop();
    }

    @Override
    protected void onRestart() {
        Log.i("EditWebsiteActivity","onRestart");
        super.onRestart();
    }

    @Override
    protected void onStart() {
        Log.i("EditWebsiteActivity","onStart");
        super.onStart();
    }
 
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	Log.i("EditWebsiteActivity","onCreate");
    	// Window features must be requested before the content view is set, so this call comes
    	// before setContentView.
    	supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_website);
        Bundle mBundle = this.getIntent().getExtras();
        // The extra is stored as a long. -1 marks a new site; any other value is looked up with
        // getSiteById.
        mSiteId = (int)mBundle.getLong("intent_site_id");
        mPrecheckMark = mBundle.getBoolean("PrecheckMark");        
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        progressBar = (ProgressBar)findViewById(R.id.progress_spinner);
        // Pre-check mode changes the title here, and findview hides the contact and delete
        // controls.
        if(mPrecheckMark){
        	toolbar.setTitle("Pre-Check");
        }
        //initial application private sharedPreferences        
        mServerMonitor = (ServerMonitorPlus)getApplicationContext();
        mPreferences = this.getSharedPreferences("com.telmelio.servermonitorplus.xml", Context.MODE_PRIVATE);        
        // Every screen opening starts with no contacts picked. Index i stands for contact id i,
        // and index 0 is never read.
        isChecked = new int[20];
        for(int i = 0 ; i < 20 ; i++){
        	isChecked[i] = 0 ;
        }
        //get original SiteInfo
        if(mSiteId!=-1){
        	Cursor c = mServerMonitor.mDateBaseAdapter.getSiteById(mSiteId);
        	if(c.moveToFirst()){       	        		
        		mOriginalSiteInfo = new SiteInfo(c);
        	}
        	c.close();
        } else if(mPrecheckMark){
        	Cursor tempPrecheckCursor= mServerMonitor.mDateBaseAdapter.getPrecheckWebsiteByMonitoring();
    		if(tempPrecheckCursor.moveToFirst()){
    			mOriginalSiteInfo = new SiteInfo(tempPrecheckCursor);
    		} else {
    			mOriginalSiteInfo = new SiteInfo(-1, "", "",false,mProtocolStyle, 0, 0,
    					 true,"200",0,0,0,true,"", 0, 0,"0", 2, 0,"");
    		}
        } else{
        	mOriginalSiteInfo = new SiteInfo(-1, "", "",false, mProtocolStyle, 0, 0,
   					 true,"200",0,0,0,false,"", 0, 0,"0", 2, 0,"");
        }        	
		//findview
		findview();	
		//initializeValues
		initializeValues();	
	    // The adapters are created inside initializeValues, so they can only be attached after it.
	    mStatusListView.setAdapter(mStatusAdapter);
	    mContactListView.setAdapter(mContactAdapter);
	    
	    // Created on the main thread, so handleMessage runs there and may touch views. refreshSite
	    // posts what 1 when a test finishes; for a status of 200 and 350 ms, those two numbers
	    // fill the placeholders of test_website_status.
	    mHandler = new Handler(){
	    	@Override
	    	public void handleMessage(Message msg){
	    		switch(msg.what){
	    		case 1:
	    			DialogAdapter dialog = new DialogAdapter(EditWebsiteActivity.this); 
                    String m = String.format(getString(R.string.test_website_status), mStatus, mReturnTime);
                    // For a status of 0, the dialog text is column 6 of the last log row stored
                    // under site id 0. If reading it throws, as on an empty cursor, the generic
                    // test error string is shown instead.
                    Cursor c = mServerMonitor.mDateBaseAdapter.getLogBySiteId(0);
                    c.moveToLast();
                    if (mStatus == 0) {
                        try {
                            dialog.createDialog(R.drawable.ic_website,mWebsiteStyle+mEditAdress.getText().toString().trim(),c.getString(6));
                        } catch (Exception e) {
                            dialog.createDialog(R.drawable.ic_website,mWebsiteStyle+mEditAdress.getText().toString().trim(),getString(R.string.test_error_reminder));
                        }
                    } else {
                        try {
                            dialog.createDialog(R.drawable.ic_website,mWebsiteStyle+ mEditAdress.getText().toString().trim(), m);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
	    			progressBar.setVisibility(View.GONE);
                    c.close();
	    		}
	    		super.handleMessage(msg);
	    		
	    	}
	    };
        progressBar.setVisibility(View.GONE);

    } 
    
    /**
     * Sizes a list to show all its rows at once. Each row is built and measured without
     * constraints, and the row heights plus the dividers between them become the list height. For
     * example, three 50 px rows with 2 px dividers give 150 + 2 × 2 = 154 px. The full height
     * keeps every row a child view, which the add, delete and save handlers rely on when they read
     * rows with getChildAt.
     */
    private void refreshContactList(ListView list,BaseAdapter adapter) {
        int Height = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            View listItem = adapter.getView(i, null, list);
            listItem.measure(0, 0);
            Height += listItem.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = list.getLayoutParams();
        int totalHeight = Height + (list.getDividerHeight() * (adapter.getCount() - 1));  
        params.height = totalHeight;
        list.setLayoutParams(params);
        adapter.notifyDataSetChanged();
    }

    /**
     * Same sizing as refreshContactList, fixed to the status list and its adapter.
     */
    private void refreshStatusList() {
        int Height = 0;
        for (int i = 0; i < mStatusAdapter.getCount(); i++) {
            View listItem = mStatusAdapter.getView(i, null, mStatusListView);
            listItem.measure(0, 0);
            Height += listItem.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = mStatusListView.getLayoutParams();  
        int totalHeight = Height + (mStatusListView.getDividerHeight() * (mStatusAdapter.getCount() - 1));  
        params.height = totalHeight;
        mStatusListView.setLayoutParams(params);
        mStatusAdapter.notifyDataSetChanged();
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	Log.i("StatusActivity onCreateOptionsMenu");
        getMenuInflater().inflate(R.menu.precheck_edit, menu);
        return super.onCreateOptionsMenu(menu);
      }
  
    /**
     * Item 0 switches to the server editor. It shows only in pre-check mode, and there it takes
     * the server label.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu){
      super.onPrepareOptionsMenu(menu);
      if(mPrecheckMark == false){
        menu.getItem(0).setVisible(false);
      }else{
        String server = getString(R.string.server);
        MenuItem mMenuItem = menu.getItem(0);
        mMenuItem.setTitle(server);
      }
      return true;
    }
  
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {      
      switch(item.getItemId()){
      case android.R.id.home:
        finish();
        break;
      // Opens the server editor as a new pre-check entry with id -1 and closes this screen, so
      // going back does not return here.
      case R.id.switch_edit_mode:
        Intent i = new Intent(this, EditServerActivity.class);
        Bundle mBundle = new Bundle();
        mBundle.putLong("intent_site_id", -1);
        mBundle.putBoolean("PrecheckMark", true);
        i.putExtras(mBundle);
        startActivity(i);
        finish();
        break;
      }
      return super.onOptionsItemSelected(item);
    }

	/**
	 * Must run after mPrecheckMark is read, because pre-check mode hides the contact section and
	 * the delete button.
	 */
	public void findview() {		
		mEditAdress= (EditText) findViewById(R.id.edit_website);
		mEditName= (EditText) findViewById(R.id.edit_website_name);
		mStatusListView = (ListView)findViewById(R.id.status_listview);
		mContactListView = (ListView)findViewById(R.id.website_listview);
		mContactsLine = findViewById(R.id.line_view);
		mContactsTextView = (TextView)findViewById(R.id.tt);
		mIBtnContact = (ImageView) findViewById(R.id.Ibtn_website_contact);
		mSpinner = (Spinner)findViewById(R.id.spinner_editwebsite);
		mBtnCancel = (Button) findViewById(R.id.edit_cancel);
		mBtnDelete = (Button) findViewById(R.id.edit_delete);
		mBtnOk = (Button) findViewById(R.id.edit_ok);
		mIBtnAdd = (ImageView)findViewById(R.id.btn_status_add);
		mBtnTest = (Button) findViewById(R.id.btn_website_test);
		if(mPrecheckMark){
			mContactsLine.setVisibility(View.GONE);
			mContactsTextView.setVisibility(View.GONE);
			mIBtnContact.setVisibility(View.GONE);
			mBtnDelete.setVisibility(View.GONE);
			mContactListView.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Inserts a new site whose fields after is_precheck take the same defaults as a blank site.
	 * Contacts picked while it was unsaved (site id -1) move to the new row.
	 */
	private void savedata(String name ,String address,int index,boolean state,String statuscodes,long time,long createtime,
            long updatetime,boolean is_precheck){
    	mSiteInfo = new SiteInfo(0,name, address,false, mProtocolStyle,1, index, state, statuscodes,
    			time, createtime, updatetime, is_precheck, "", 0, 0,"0", 2, 0,"");
    	long newId = mServerMonitor.mDateBaseAdapter.insertSite(mSiteInfo);
    	// Contacts are moved only after insertSite has returned the new row id.
    	mServerMonitor.mDateBaseAdapter.updateContactOfNewSite(newId);
    }

	/**
	 * Needs findview to have run and mOriginalSiteInfo to be set. Besides wiring the listeners, it
	 * builds both adapters and fills the form from the stored site.
	 */
	public void initializeValues() {	
		mIBtnAdd.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// The last child, found by the adapter count, is the trailing input row, so all
				// rows must be laid out. contains and remove compare maps by content. Example:
				// rows "200","" with "301" typed in the last row. {"301"} is not in the list, so
				// the blank map is removed and {"301"} appended, and a fresh blank row then gives
				// "200","301","". A blank last row only shows a reminder.
				View view = mStatusListView.getChildAt(mStatusListView.getCount()-1);
				EditText lastStatus = (EditText) view.findViewById(R.id.statuscodes_edit);
				if(!(lastStatus.getText().toString().trim()).equals("")){
					String add = lastStatus.getText().toString().trim();
        	        Map<String, Object> map = new HashMap<String, Object>(); 
        	        Map<String, Object> maptem = new HashMap<String, Object>();
        	        map.put(STATUS_CODE, "");
        	        maptem.put(STATUS_CODE, add);
        	        if(!mStatusList.contains(maptem)){
        	        	mStatusList.remove(map);
        	        	mStatusList.add(maptem);
        	        }
        	        mStatusList.add(map);
        	        mStatusSet.add(add);
        	        refreshStatusList();
				}else{
					Toast.makeText(EditWebsiteActivity.this, getString(R.string.input_reminder), Toast.LENGTH_SHORT).show();
				}
				
			}
		});
        mIBtnContact.setOnClickListener(new ImageButtonContactListener());



        mBtnCancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mServerMonitor = (ServerMonitorPlus)getApplicationContext();
				// Contacts picked for an unsaved site are stored under site id -1. They are
				// deleted here so they do not carry over to the next new site.
				mServerMonitor.mDateBaseAdapter.deleteContactBySite(-1);
				finish();
				
			}
		});
		
		mBtnDelete.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(final View v) {				
				new AlertDialog.Builder(EditWebsiteActivity.this)
				.setIcon(android.R.drawable.ic_delete)
				.setTitle(getString(R.string.delete))
				.setMessage(getString(R.string.whether_delete))
				.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {										
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Deleting refreshes the three widget kinds, stops the monitoring
						// countdown and returns to the main screen. StatusActivity.sStatusActivity
						// is finished as well when a status screen was opened.
						mServerMonitor.mDateBaseAdapter.deleteSiteById(mSiteId);
						Intent refreshwidgetIntent = new Intent(); 
                		refreshwidgetIntent.setAction(WidgetData.REFRESH_ACTION);
                		sendBroadcast(refreshwidgetIntent);
                		Intent refreshIntent = new Intent(); 
	                	refreshIntent.setAction(WidgetData.REFRESH_ACTION_LARGE_WIDGET);
	                	sendBroadcast(refreshIntent);
	                	Intent refreshIntent2 = new Intent(); 
	                	refreshIntent2.setAction(WidgetData.REFRESH_ACTION_SITE_COUNT_WIDGET);
	                	sendBroadcast(refreshIntent2);
                		if (MonitoringFragment.countDownTimer != null) {
                			MonitoringFragment.countDownTimer.cancel();
                			MonitoringFragment.countDownTimer = null;
                		}
                		if (MonitoringFragment.countDownTask != null) {
                			MonitoringFragment.countDownTask.cancel();
                			MonitoringFragment.countDownTask = null;
                		}
                		Intent i = new Intent(EditWebsiteActivity.this,ServerMonitorPlusActivity.class);			
            			startActivity(i);
            			finish();
                        if (StatusActivity.sStatusActivity != null) StatusActivity.sStatusActivity.finish();
					}
				})
				.setNegativeButton(R.string.button_cancel, null).show(); 
			}		
		});
		
		mBtnOk.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				KeySaveFunction();				
			}
		});
		
		mBtnTest.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				IsInternet.checkNetwork(EditWebsiteActivity.this);
				// Scheme plus trimmed address is tested; an empty address only shows a warning.
				// mHandler hides the progress bar again when the result arrives.
				if(mEditAdress.getText().toString().trim()!=null&&!mEditAdress.getText().toString().trim().equals(""))
				{
					// Each tap starts its own thread, and each finished run posts one message to
					// mHandler.
					String uriString = mWebsiteStyle+mEditAdress.getText().toString().trim();
					refreshSite(uriString);
                    refreshContactList(mStatusListView, mStatusAdapter);
                    refreshContactList(mContactListView, mContactAdapter);
					progressBar.setVisibility(View.VISIBLE);
				}
				else
				{
					Toast.makeText(EditWebsiteActivity.this, R.string.edit_warn, Toast.LENGTH_SHORT).show();
				}
				
			}
		});
		
		//http+https SpinnerText
		final String[] items = { "http://", "https://" };
	    adapter = new ArrayAdapter<String>(
	        EditWebsiteActivity.this, 
	        R.layout.row_spn, 
	        items);

	    mSpinner.setAdapter(adapter);
	    mSpinner.setOnItemClickListener(new Spinner.OnItemClickListener() {
	      @Override
	      public boolean onItemClick(Spinner parent, View view, int position, long id) {
	    	mWebsiteStyle = items[position];
	        if(mWebsiteStyle.contains("s")){
	        	mProtocolStyle = "HTTPS";
	        }else{
	        	mProtocolStyle = "HTTP";
	        }
	        return true;
	      }
	    });		

      mContactAdapter = new ContactEditAdapter(this);

        // The set drops repeated codes, while getData keeps one row per stored code, so "200/200"
        // gives two rows but one set entry.
        mStatusSet = new LinkedHashSet<String>();
        String[] mSiteStatusCodes = mOriginalSiteInfo.getStatus_codes().split("/");       
        mStatusSet.addAll(Arrays.asList(mSiteStatusCodes));
        mStatusList = getData(mSiteStatusCodes);
        mStatusAdapter = new StatusListAdapter(this, mStatusList,
		  R.layout.list_website_status_item, 
		  new String[] {STATUS_CODE}, 
		  new int[] {R.id.statuscodes_edit});
                
        SpannableString sp = new SpannableString(getString(R.string.http_status_codes));
        TextView t = (TextView)findViewById(R.id.http_status_codes);        
        sp.setSpan(new URLSpan("http://www.w3.org/Protocols/HTTP/HTRESP.html"), 0 ,  
                 sp.length(),   
                 Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); 
        t.setText(sp);
        t.setMovementMethod(LinkMovementMethod.getInstance());       
        
        // This one timestamp becomes both the create time and the update time on save.
        mCurrentTime = System.currentTimeMillis();
        String mTempWebsite = mOriginalSiteInfo.getSite_address();      
        String[] httpOrHttps=mTempWebsite.split("://");
        if(httpOrHttps[0].contains("s")){
        	mSpinner.setSelection(1);
        	mWebsiteStyle = items[1];
        	mProtocolStyle = "HTTPS";
        }else{
        	mSpinner.setSelection(0);
        	mWebsiteStyle = items[0];
        	mProtocolStyle = "HTTP";
        }
        try{
		mEditAdress.setText(httpOrHttps[1]);
        }catch(Exception e){
			
		}
        // A name equal to the address is shown blank. On save, a blank name takes the address text
        // instead.
        if(mOriginalSiteInfo.getSite_name().equals(mOriginalSiteInfo.getSite_address())){
        	mEditName.setText("");
        }
        else
        {
        	mEditName.setText(mOriginalSiteInfo.getSite_name());
        }
        
        statusCodesString=mOriginalSiteInfo.getStatus_codes();
		
	}
	
	/**
	 * The network test runs off the main thread. The timeout and retry count come from
	 * preferences, as the monitor reads them, and default to 30000 ms and 0.
	 */
	private void refreshSite(final String uri)
	{
		// The retry count is read here on the main thread and the timeout inside the worker. Both
		// are passed to TestUrl together with the start time.
		mReTry=mPreferences.getInt("reconnect_tries_data", 0);
		Runnable downloadRun=new Runnable() {			
			@Override
			public void run() {
				int timeout=mPreferences.getInt("connection_timeout_data", 30000);
				long starttime=System.currentTimeMillis();
				mStatus=HttpConnect.TestUrl(uri,timeout,mReTry,mServerMonitor,starttime);
                // The elapsed time covers the whole TestUrl call.
                mReturnTime = (int)(System.currentTimeMillis() - starttime);
				Message m= new Message();
	        	m.what=1;
	        	mHandler.sendMessage(m);
			}
		};
		new Thread(downloadRun).start();
	}
	
	@Override
	protected void onResume() {
		Log.i("EditWebsiteActivity", "onResume");
		MobclickAgent.onPageStart("EditWebsiteActivity");
		MobclickAgent.onResume(this);
		//refresh contact adapter&&contact list
		contactChangedRefresh();
		refreshContactList(mStatusListView, mStatusAdapter);
		refreshContactList(mContactListView, mContactAdapter);
		super.onResume();
	}
	
	//onResume()
	private void contactChangedRefresh(){
		// An unsaved site has no stored links, so contacts come from isChecked. Ids 1 to 19 are
		// tried, and any id whose lookup throws is skipped.
		if(mOriginalSiteInfo.getId() == -1){
			mContactAdapter.clear();
			for(int i =1 ; i < 20 ; i++){
				if(isChecked[i]==1){
					try{
						Cursor cs = mServerMonitor.mDateBaseAdapter.getContactById(i);
						cs.moveToFirst();
						ContactInfo ci = new ContactInfo(cs);
						mContactAdapter.addItem(ci);
						cs.close();
					}catch(Exception e){
						
					}					
				}
				mContactAdapter.notifyDataSetChanged();
			}
		}else{
			
			try{
			// A stored site reads its linked contacts as one cursor per contact, and each cursor
			// is closed after its row is copied.
			List<Cursor> mContactsCursor = mServerMonitor.mDateBaseAdapter.getAllContactCursorList(mOriginalSiteInfo.getId());
			mContactAdapter.clear();
			for(int i=0; i<mContactsCursor.size(); i++){
				mContactsCursor.get(i).moveToFirst();
				ContactInfo mContact = new ContactInfo(mContactsCursor.get(i));
				mContactAdapter.addItem(mContact);
				mContactsCursor.get(i).close();
			}
			mContactAdapter.notifyDataSetChanged();
			}catch(Exception e){
				
			}			
			}
		
	}
		
	@Override
	public void onBackPressed() {   
        super.onBackPressed();           	 	
	}
	
	public class ImageButtonContactListener implements View.OnClickListener {
	
    	@Override
    	public void onClick(View view) {
    		
			// The picker gets the stored site's id, or -1 for an unsaved site so the choice is
			// kept under that id.
			Intent intent = new Intent();
			intent.putExtra("selectContact", true);
			if(mSiteId!=-1){
				intent.putExtra("website_contact", mOriginalSiteInfo.getId());				
			}else{
				intent.putExtra("website_contact", -1);
			}			
			intent.setClass(EditWebsiteActivity.this, AddSiteContact.class);
			startActivity(intent);				
        }
        
	}
    
    /**
     * Rebuilds the code set from the row texts, skipping blank rows and dropping repeats, then
     * joins it with "/". For example, rows "200", "", "301", "200" give "200/301". With no code
     * in any row nothing is saved and a reminder is shown. Every row must also be a laid-out
     * child view, which the full-height sizing of the list provides.
     */
    private void KeySaveFunction(){		
		mStatusSet.clear();
		for(int i = 0 ; i<mStatusListView.getCount();i++){
			View view = mStatusListView.getChildAt(i);
			EditText lastStatus = (EditText) view.findViewById(R.id.statuscodes_edit);
			if(!(lastStatus.getText().toString().trim()).equals("")){
				String add = lastStatus.getText().toString().trim();
			    mStatusSet.add(add);
		   }
		}
		if (mStatusSet.isEmpty()) {
			Toast.makeText(EditWebsiteActivity.this, getString(R.string.input_reminder), Toast.LENGTH_SHORT).show();
			return;
		}
		Iterator<String> codeIterator = mStatusSet.iterator();
		// The first code starts the string, and each further code adds "/" and itself, so
		// {"200","301","404"} gives "200/301/404".
		String statusCodes= codeIterator.next();
		while(codeIterator.hasNext()){
			statusCodes = statusCodes+"/";
			statusCodes = statusCodes+codeIterator.next();
		}
		
		// Editing keeps position, request time, last status code, priority, category and protocol
		// content from the stored row and sets the rest from the form. A blank address only shows
		// a reminder and leaves the screen open.
		if (mSiteId != -1) {
			Cursor c = mServerMonitor.mDateBaseAdapter.getSiteById(mSiteId);
			SiteInfo origin = null;
			if (c.moveToFirst()) {
				origin = new SiteInfo(c);
			}						
			if("".equals(mEditAdress.getText().toString().trim())){
				Toast.makeText(EditWebsiteActivity.this, getString(R.string.edit_remind), Toast.LENGTH_SHORT).show();
			}
			else
			{
				if("".equals(mEditName.getText().toString().trim()))
				{
					String[] status = new String[mStatusList.size()];
					String temp = "";
					for (int i = 0; i < status.length; i++) {
						temp = temp+mStatusList.get(i).get(STATUS_CODE).toString()+"/";
					}
					// The pre-check flag of the saved row follows the mode this screen was opened
					// in.
					if(mPrecheckMark){
						mSiteInfo = new SiteInfo(mSiteId, mEditAdress.getText().toString(), 
								mWebsiteStyle+mEditAdress.getText().toString(), false, mProtocolStyle, 
								1, 0, true, statusCodes, 0, mCurrentTime, 
								mCurrentTime,true, "", origin.getPosition(), 
								origin.getRequest_time(), origin.getStatus_code(),
								origin.getPriority_code(), origin.getCategory_code(), origin.getProtocol_content());
						mServerMonitor.mDateBaseAdapter.updateSite(mSiteInfo);
						finish();
					}
					else
					{
						mSiteInfo = new SiteInfo(mSiteId, mEditAdress.getText().toString(), 
								mWebsiteStyle+mEditAdress.getText().toString(), false, mProtocolStyle, 
								1, 0, true, statusCodes, 0, mCurrentTime, 
								mCurrentTime,false, "", origin.getPosition(), 
								origin.getRequest_time(), origin.getStatus_code(),
								origin.getPriority_code(), origin.getCategory_code(), origin.getProtocol_content());
						mServerMonitor.mDateBaseAdapter.updateSite(mSiteInfo);
						finish();
					}
				}
				else
				{
					String[] status = new String[mStatusList.size()];
	                String temp = "";
					for (int i = 0; i < status.length; i++) {						
						temp = temp + mStatusList.get(i).get(STATUS_CODE).toString()+(i==status.length-1?"":"/");
					}
					if(mPrecheckMark){
						mSiteInfo = new SiteInfo(mSiteId, mEditName.getText().toString(), mWebsiteStyle+mEditAdress.getText().toString(), false, mProtocolStyle, 1, 0, true, statusCodes, 0, mCurrentTime, mCurrentTime, true,"",origin.getPosition(),origin.getRequest_time(),origin.getStatus_code(),origin.getPriority_code(),origin.getCategory_code(), origin.getProtocol_content());
					}
					else
					{
						mSiteInfo = new SiteInfo(mSiteId, mEditName.getText().toString(), mWebsiteStyle+mEditAdress.getText().toString(), false, mProtocolStyle, 1, 0, true, statusCodes, 0, mCurrentTime, mCurrentTime, false,"",origin.getPosition(),origin.getRequest_time(),origin.getStatus_code(),origin.getPriority_code(),origin.getCategory_code(), origin.getProtocol_content());
					}
					// update the SiteInfo content
					mServerMonitor.mDateBaseAdapter.updateSite(mSiteInfo);	
					finish();
				}
			}
		}
		else
		{
			// A new site with a blank address is not saved: contacts picked under -1 are removed
			// and the screen closes.
			if("".equals(mEditAdress.getText().toString().trim())){
				Toast.makeText(EditWebsiteActivity.this, getString(R.string.edit_remind), Toast.LENGTH_SHORT).show();
				mServerMonitor = (ServerMonitorPlus)getApplicationContext();
				mServerMonitor.mDateBaseAdapter.deleteContactBySite(-1);
				finish();
			}
			else
			{
				if("".equals(mEditName.getText().toString().trim()))
				{
					if(mPrecheckMark){						
						// A new pre-check site is inserted, then the site in the first row of
						// getAllPrecheckSites is deleted. A local broadcast carries the new name
						// to receivers of change_precheck_type_refresh_precheck_text.
						savedata(mEditAdress.getText().toString(), mWebsiteStyle+mEditAdress.getText().toString(),0,true,statusCodes,0,mCurrentTime,mCurrentTime,true);
						Cursor c = mServerMonitor.mDateBaseAdapter.getAllPrecheckSites();
						c.moveToFirst();
						c.getInt(0);
						mServerMonitor.mDateBaseAdapter.deleteSiteById(c.getInt(0));
						c.close();
						Intent intent = new Intent();
						intent.setAction("change_precheck_type_refresh_precheck_text");
						intent.putExtra("site_name", mEditAdress.getText().toString());
				        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
						finish();
					}
					else{						
						savedata(mEditAdress.getText().toString(), mWebsiteStyle+mEditAdress.getText().toString(),0,true,statusCodes,0,mCurrentTime,mCurrentTime,false);
						// Marks a normal add, so the code after the branches restarts monitoring
						// from the main screen.
						mNomallyAddSite = true;
						finish();
					}
				}				
				else
				{
					if(mPrecheckMark){					
							savedata(mEditName.getText().toString(), mWebsiteStyle+mEditAdress.getText().toString(),0,true,statusCodes,0,mCurrentTime,mCurrentTime,true);						
							Cursor c = mServerMonitor.mDateBaseAdapter.getAllPrecheckSites();
							c.moveToFirst();
							mServerMonitor.mDateBaseAdapter.deleteSiteById(c.getInt(0));
							Intent intent = new Intent();
							intent.setAction("change_precheck_type_refresh_precheck_text");
							intent.putExtra("site_name", mEditName.getText().toString());
					        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
							finish();
							c.close();					
					}
					else{
						savedata(mEditName.getText().toString(), mWebsiteStyle+mEditAdress.getText().toString(),0,true,statusCodes,0,mCurrentTime,mCurrentTime,false);
						mNomallyAddSite = true;
						finish();
					}
				}
			}
		}
		if(mOriginalSiteInfo.getId() == -1){
			mServerMonitor = (ServerMonitorPlus)getApplicationContext();
			Cursor c = mServerMonitor.mDateBaseAdapter.getAllServersAndWebsites();
			int id = c.moveToFirst() ? c.getInt(0) : 0;
			for(int i = 0 ; i < c.getCount() ; i++){
				c.moveToNext();
				int tem = 0;
				try{
				tem = c.getInt(0);
				}catch(Exception e){

				}
				if(tem > id){
					id = tem ;
				}
				
			}
			c.close();
		}
		// Reached after every branch except the empty-set return, so the widgets refresh even when
		// a blank address stopped the save.
		Intent refreshwidgetIntent = new Intent();
    	refreshwidgetIntent.setAction(WidgetData.REFRESH_ACTION);
    	sendBroadcast(refreshwidgetIntent);
        Intent refreshIntent = new Intent();
    	refreshIntent.setAction(WidgetData.REFRESH_ACTION_LARGE_WIDGET);
    	sendBroadcast(refreshIntent);
		//Intent broadcast
		Intent mIntent = new Intent();
		mIntent.setAction(WidgetData.REFRESH_ACTION_SITE_COUNT_WIDGET);
		sendBroadcast(mIntent);
		// A normal add stops MonitoringFragment's countdown timer and task and opens the main
		// activity, as delete does.
		if(mNomallyAddSite) {
    		if (MonitoringFragment.countDownTimer != null) {
    			MonitoringFragment.countDownTimer.cancel();
    			MonitoringFragment.countDownTimer = null;
    		}
    		if (MonitoringFragment.countDownTask != null) {
    			MonitoringFragment.countDownTask.cancel();
    			MonitoringFragment.countDownTask = null;
    		}
			Intent i = new Intent(EditWebsiteActivity.this, ServerMonitorPlusActivity.class);			
			startActivity(i);
			finish();
    	}						
	}     	
    	
    /**
     * Builds one row map per array entry, in order and with repeats kept. "200/301" split on "/"
     * gives rows "200" and "301".
     */
    private List<Map<String, Object>> getData(String[] mStatussetArray) {
		List<Map<String,Object>> list = new ArrayList<Map<String,Object>>();
    	for(int i = 0 ; i < mStatussetArray.length; i++){
    		Map<String, Object> map = new HashMap<String, Object>(); 
    		map.put(STATUS_CODE, mStatussetArray[i]);
    		list.add(map);
    	}
		return list;
	}
    
    
}
