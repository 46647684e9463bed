/*
 * Lets the user pick one category for a site and add, rename or delete categories through the
 * application's shared database adapter. onCreate records the categories the site already has in
 * the static isExist array. These come from the database when a site id arrives as
 * website_category, or from a single mCategory extra otherwise. onResume builds a
 * CategoryListAdapter over every category with that array. Row clicks leave at most one visible
 * checkbox ticked and show the edit and delete icons, which act on mCategoryId. In add mode OK
 * copies the checked slot into the static nowCategoryId before finishing.
 */
package com.telmelio.servermonitorplus.activity;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.widget.CursorAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.telmelio.servermonitorplus.R;
import com.telmelio.servermonitorplus.ServerMonitorPlus;
import com.telmelio.servermonitorplus.provider.CategoryInfo;
import com.telmelio.servermonitorplus.provider.CategoryListAdapter;

import java.lang.reflect.Field;
import java.util.List;

public class AddSiteCategory extends ListActivity {
	private CursorAdapter mCategoryAdapter;
	private Button mBtnOk;
	private Button mBtnCancel;
	private ServerMonitorPlus mServerMonitorPlus;
	/**
	 * Site id from the website_category extra. -1 means no site was passed, which this class
	 * treats as add mode in onCreate, on OK and in deleteCategory.
	 */
	private int mCategoryWebsite;
	private LinearLayout mLinearCategory;
	private ImageView mIBtnEdit;
	private ImageView mIBtnDelete;
	private ImageView mIBtnAdd;
	/**
	 * Category id the screen opened with, or -1 for none. When a site has several categories, this
	 * is the id of the last one loaded.
	 */
	private int initCategoryId;
	private Boolean mHaveCategory;
	/**
	 * Target of the edit and delete icons. It starts at initCategoryId and is replaced on each row
	 * click that ticks a box.
	 */
	int mCategoryId;
	/**
	 * Result of the screen, left in a static field for other code to read after finish. It is set
	 * to initCategoryId on create, to the checked slot on OK in add mode, and to -1 when the
	 * initial category is deleted in add mode.
	 */
	public static int nowCategoryId;

	/*	控制每个分类的状态(checkbox)
	 *0=>unchecked
	 *1=>checked
	 */
	public static int[] isChecked;
	/**
	 * Ids of the categories the site already has. They are stored from slot 1 upward and slot 0
	 * stays 0; a 0 entry is skipped in the OK loop.
	 */
	public static int[] isExist;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// isChecked and isExist are static and shared with CategoryListAdapter, so they are
		// cleared on every create here and again when the screen closes. A new screen never sees
		// selections left by an earlier one.
		setContentView(R.layout.frag_category);

		//getApplicationContext will get the state from ServerMonitorPlus
		mServerMonitorPlus = (ServerMonitorPlus) getApplicationContext();

		isChecked = new int[20];
		isExist = new int[20];
		for (int i = 0; i < 20; i++) {
			isExist[i] = 0;
			isChecked[i] = 0;
		}

		Intent intent = getIntent();
		mCategoryWebsite = intent.getIntExtra("website_category", -1);
		mHaveCategory=intent.getBooleanExtra("haveCategory", false);
		// Two modes: a site id loads that site's stored categories, and without one a single
		// preselected id may come as mCategory.
		if (mCategoryWebsite != -1) {
			List<Cursor> category = mServerMonitorPlus.mDateBaseAdapter
					.getAllCategoryCursorList(mCategoryWebsite);
			if (category.size() > 0) {
				Log.d("categorysize", category.size() + "");
				//INIT checkbox
				for (int i = 0; i < category.size(); i++) {
					// A cursor with no row adds nothing, but it is still closed below.
					if (category.get(i).moveToFirst()) {
						CategoryInfo categoryInfo = new CategoryInfo(category.get(i));
						// For example, a site with categories 3 and 7 gives isExist[1]=3,
						// isExist[2]=7 and initCategoryId=7.
						isExist[i + 1] = categoryInfo.getId();
						initCategoryId = categoryInfo.getId();
					}
					category.get(i).close();
				}
			} else
				initCategoryId = -1;
		} else {
			initCategoryId = intent.getIntExtra("mCategory", -1);
			// Add mode with a preselected category puts it in slot 1, as the site branch would for
			// a single category.
			if (initCategoryId != -1) {
				isExist[1] = initCategoryId;
			}
		}
		// Both start equal. nowCategoryId keeps this value if OK finds nothing checked or the
		// screen is left with Cancel.
		nowCategoryId = initCategoryId;
		mCategoryId = initCategoryId;

		mBtnOk = (Button) findViewById(R.id.category_ok);
		mBtnOk.setOnClickListener(new BtnOkOnClickListener());

		mBtnCancel = (Button) findViewById(R.id.category_cancel);
		mBtnCancel.setOnClickListener(new BtnCancelOnClickListener());

		mLinearCategory = (LinearLayout) findViewById(R.id.category_button);

		mIBtnEdit = (ImageView) findViewById(R.id.category_context_edit);
		mIBtnDelete = (ImageView) findViewById(R.id.category_delete);
		mIBtnAdd = (ImageView) findViewById(R.id.category_add);

		mIBtnEdit.setOnClickListener(new mIBtnEditOnClickListener());
		mIBtnDelete.setOnClickListener(new mIBtnDeleteOnClickListener());
		mIBtnAdd.setOnClickListener(new mIBtnAddOnClickListener());

		//if Site had category, set edit and delete button open
		if(mHaveCategory)
		{
			mIBtnDelete.setVisibility(View.VISIBLE);
			mIBtnEdit.setVisibility(View.VISIBLE);
		}


	}

	/**
	 * isChecked is indexed by category id, not list position, so the index of a nonzero slot is
	 * itself the chosen id.
	 */
	private class BtnOkOnClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {

			/*	判斷勾選的分類
			 *如果是在新增的頁面
			 *	->選擇後記下分類id
			 */
			for(int i =0;i<20;i++){
				/*
				 * 如果勾選
				 */
				if (isChecked[i] != 0) {
					Log.d("isChecked", i + "");
					// Only in add mode does the checked slot become the result. When several slots
					// are set, the highest index wins because the loop runs upward; isChecked[5]=1
					// alone gives nowCategoryId=5.
					if (mCategoryWebsite == -1)
						nowCategoryId = i;
				}
				// Clears the check state of every category the site already had. A reopened screen
				// then starts from the stored categories only. An id of 20 or more has no slot.
				if (isExist[i] != 0 && isExist[i] < isChecked.length)
					isChecked[isExist[i]] = 0;
			}
			finish();
		}
	}

	private class BtnCancelOnClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			finish();
		}
	}

	/**
	  *除存新分類
	  */
	public void dialog() {
		// Asks for a new category name and inserts it. The whole list is then reloaded from
		// getCategoryAll.
		LayoutInflater factory = LayoutInflater.from(this);
		final View myLoginView = factory.inflate(R.layout.dialog_category, null);

		AlertDialog.Builder builder = new AlertDialog.Builder(AddSiteCategory.this);
		builder.setTitle(getString(R.string.category));
		builder.setIcon(R.drawable.ic_action_bar_edit);
		builder.setView(myLoginView);
		final EditText ename = (EditText) myLoginView
				.findViewById(R.id.dialog_name);


		// The cancel label sits on the positive button, which does nothing beyond the dialog
		// closing.
		builder.setPositiveButton(getString(R.string.button_cancel),new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}

		});

		// The OK label sits on the negative button, so the save logic lives in this handler.
		builder.setNegativeButton(getString(R.string.button_ok),new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				if (ename.getText().toString().equals("")) {
					Toast.makeText(AddSiteCategory.this,getString(R.string.input_reminder),
							Toast.LENGTH_SHORT).show();
					// An empty name shows a toast and opens a fresh dialog, since the current one
					// closes on the click.
					dialog();

				} else {
					CategoryInfo categoryInfo = new CategoryInfo();
					categoryInfo.setCategory_name(ename.getText().toString());
					mServerMonitorPlus.mDateBaseAdapter.insertCategory(categoryInfo);

					Cursor categoryCursor = mServerMonitorPlus.mDateBaseAdapter.getCategoryAll();
					// changeCursor swaps in the fresh query and closes the adapter's previous
					// cursor.
					mCategoryAdapter.changeCursor(categoryCursor);
					mCategoryAdapter.notifyDataSetChanged();
				}
			}
		});

		builder.create();
		builder.show();
	}

	/**
	 *編輯分類
	 */
	private void editeCategory(final int categoryId) {
		// Loads the category by id to prefill the name field; the id comes from mCategoryId at
		// click time.
		Cursor categoryCursor = mServerMonitorPlus.mDateBaseAdapter.getCategoryById(categoryId);
		categoryCursor.moveToFirst();
		final CategoryInfo categoryInfo = new CategoryInfo(categoryCursor);
		categoryCursor.close();

		LayoutInflater factory = LayoutInflater.from(this);
		final View myLoginView = factory.inflate(R.layout.dialog_category, null);

		final EditText ename = (EditText) myLoginView
				.findViewById(R.id.dialog_name);
		ename.setText(categoryInfo.getCategory_name());

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.category);
		builder.setIcon(R.drawable.ic_action_bar_edit);
		builder.setView(myLoginView);

		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {

			}
		});
		builder.setPositiveButton(getString(R.string.button_ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (ename.getText().toString().equals("")) {
							Toast.makeText(AddSiteCategory.this,
									getString(R.string.input_reminder), Toast.LENGTH_SHORT)
									.show();
							// Sets the superclass's private mShowing flag to false, so the dialog
							// stays open after an empty entry. Reflection failures are only
							// printed.
							try {
								Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
								field.setAccessible(true);
								field.set(dialog, false);
							} catch (Exception e){ e.printStackTrace();}
						} else {
							try {
								// Sets the flag back to true so this click closes the dialog
								// normally, even after an earlier empty entry cleared it.
								Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
								field.setAccessible(true);
								field.set(dialog, true);
							} catch (Exception e){ e.printStackTrace();}

							String[] columnName = { "CATEGORY_NAME" };
							String[] values = { ename.getText().toString() };
							// Renames by updating the CATEGORY_NAME column of the row with
							// categoryId.
							mServerMonitorPlus.mDateBaseAdapter.updateCategory(categoryId, columnName, values);
							Cursor categoryCursor = mServerMonitorPlus.mDateBaseAdapter.getCategoryAll();
							mCategoryAdapter.changeCursor(categoryCursor);
							mCategoryAdapter.notifyDataSetChanged();

						}
					}

				});
		builder.setNegativeButton(getString(R.string.button_cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Cancel also restores the flag, otherwise a dialog kept open by an empty
						// entry would not close.
						try {
							Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
							field.setAccessible(true);
							field.set(dialog, true);
						} catch (Exception e){ e.printStackTrace();}
					}
				});
		builder.create();
		builder.show();

	}

	/**
	 *刪除分類
	 */
	private void deleteCategory(final int categorytId, final int siteId) {

		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		alertDialog.setTitle(R.string.delete);
		alertDialog.setIcon(R.drawable.ic_action_bar_delete);
		alertDialog.setMessage(R.string.delete_category);
		alertDialog.setPositiveButton(R.string.button_ok,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// siteId is mCategoryWebsite, so it is -1 in add mode.
						mServerMonitorPlus.mDateBaseAdapter.deleteCategoryById(categorytId, siteId);

						/*
						 *如果是addSite，需要將全域變數 nowCategoryId 設回-1
						 */
						if (siteId == -1&&initCategoryId==categorytId) {
							nowCategoryId = -1;
						}
						Cursor categoryCursor = mServerMonitorPlus.mDateBaseAdapter.getCategoryAll();
						mCategoryAdapter.changeCursor(categoryCursor);
						mCategoryAdapter.notifyDataSetChanged();
						// After a deletion nothing is selected, so the icons for editing and
						// deleting are hidden.
						mIBtnDelete.setVisibility(View.GONE);
						mIBtnEdit.setVisibility(View.GONE);

					}
				});

		alertDialog.setNegativeButton(R.string.button_cancel, null);
		alertDialog.create();
		alertDialog.show();
	}

	@Override
	protected void onResume() {
		Log.i("AddSiteCategory", "onResume");
		super.onResume();
		// A new adapter and cursor are built on every resume. This picks up categories changed
		// while the activity was in the background. The previous adapter's cursor is closed.
		if (mCategoryAdapter != null)
			mCategoryAdapter.getCursor().close();
		Cursor categoryCursor = mServerMonitorPlus.mDateBaseAdapter.getCategoryAll();



		// selectCategory, isExist and the site id are handed to the adapter, which draws the rows
		// from them. The number 333 is passed as given.
		boolean selectcategory = this.getIntent().getBooleanExtra("selectCategory",false);

		//初始化Adapter，將游標塞入Adapter
		mCategoryAdapter = new CategoryListAdapter(this,
				R.layout.list_category_item, categoryCursor,
				new String[] { "category_name" },
				new int[] { R.id.category_name }, 333,selectcategory,isExist,mCategoryWebsite);

		Log.d("mCategoryWebsite",mCategoryWebsite+"");
		setListAdapter(mCategoryAdapter);

	}

	@Override
	protected void onPause() {
		Log.i("AddSiteCategory", "onPause");
		super.onPause();

	}

	@Override
	protected void onStop() {
		Log.i("AddSiteCategory", "onStop");
		// Cleared when the screen closes. A stop followed by a restart keeps them, since onCreate
		// does not run again and onResume rebuilds the list from them.
		if (isFinishing()) {
			for (int i = 0; i < 20; i++) {
				isExist[i] = 0;
				isChecked[i] = 0;
			}
		}
		super.onStop();

	}

	@Override
	protected void onDestroy() {
		// Closes the cursor held by the last adapter built in onResume.
		if (mCategoryAdapter != null)
			mCategoryAdapter.getCursor().close();
		super.onDestroy();
	}

	@Override
	protected void onRestart() {
		Log.i("AddSiteCategory", "onRestart");
		super.onRestart();

	}

	@Override
	protected void onStart() {
		Log.i("AddSiteCategory", "onStart");
		super.onStart();

	}
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);


		CheckBox checkBox = (CheckBox) v.findViewById(R.id.checkbox_category);
		//將其他的選項的checked狀態設為false
		for (int i = 0; i < l.getChildCount(); i++) {
			View view = l.getChildAt(i);
			if (view != v) {

				CheckBox cb =(CheckBox) view.findViewById(R.id.checkbox_category);
				cb.setChecked(false);

			}
		}
		// A second tap on a ticked row unticks it and hides the icons.
		if (checkBox.isChecked()) {
			checkBox.setChecked(false);
			mIBtnEdit.setVisibility(View.GONE);
			mIBtnDelete.setVisibility(View.GONE);
		} else {
			checkBox.setChecked(true);
			mIBtnEdit.setVisibility(View.VISIBLE);
			mIBtnDelete.setVisibility(View.VISIBLE);
			// Copies the static id held by CategoryListAdapter at the moment the row is ticked.
			mCategoryId=CategoryListAdapter.mCategoryId;
		}

	}

	private class mIBtnEditOnClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			Log.d("CategoryId",mCategoryId+"");
			editeCategory(mCategoryId);
		}

	}

	private class mIBtnDeleteOnClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Deletes with the site id, or -1 in add mode.
			deleteCategory(mCategoryId, mCategoryWebsite);
		}
	}

	private class mIBtnAddOnClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			dialog();
		}
	}


}
