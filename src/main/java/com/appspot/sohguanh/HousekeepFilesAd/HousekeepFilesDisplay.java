/*
 * Lists the rows of the store's rule table, sorted by description, and lets the user add, edit,
 * run or delete a rule, delete them all, or open the export and import screens. On creation the
 * layout is set and the bottom buttons are wired. Then an AsyncTask reads every row into a private
 * list off the UI thread while a progress dialog shows, and its onPostExecute copies the rows into
 * m_list and builds a MyListAdapter over that same list. Single deletes and delete-all change
 * m_list in place and call notifyDataSetChanged, while an add or edit screen returning result 1
 * triggers a full reload. The parity of HousekeepFiles.loadAdCnt decides which of two ad libraries
 * init sets up and onDestroy shows.
 */
package com.appspot.sohguanh.HousekeepFilesAd;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.appbrain.AppBrain;
import com.smaato.soma.interstitial.Interstitial;
import com.smaato.soma.interstitial.InterstitialAdListener;

import java.util.ArrayList;
import java.util.List;

/**
 * As a ListActivity, it hands the adapter from setListAdapter to the ListView with id
 * android.R.id.list in the display layout.
 */
public class HousekeepFilesDisplay extends ListActivity
{
   private static String TAG = "HousekeepFilesDisplay";
   
   /**
    * Shared by every load: init and refreshListView each replace it just after starting the task,
    * and onPostExecute and onDestroy close whichever dialog it holds at that moment.
    */
   private ProgressDialog m_progressDialog;
   private Intent         m_thisIntent;
   private ClipboardManager m_clipBoardMgr;
	private Resources             m_resources;
	/**
	 * Opened in onCreate and closed in onDestroy. getStore reopens it on demand, but the loader
	 * and the delete handlers use this field directly.
	 */
	private HousekeepFilesStore   m_store;  
	/**
	 * Filled with the default display's metrics in onCreate.
	 */
	private DisplayMetrics        m_metrics;
	private ListView              m_listView;
	/**
	 * The bottom button bar, found by getBottomView. It is hidden whenever a load or a delete-all
	 * leaves the list empty.
	 */
	private LinearLayout          m_bottomView;
	/**
	 * Replaced by a new adapter on every load that returns rows. It wraps m_list itself, so
	 * changes made to m_list show once notifyDataSetChanged is called.
	 */
	private MyListAdapter<ListItem> m_adapter;
	
	
	//launch Add/Edit activity request id
	private static int NEW_ITEM_REQUEST = 1;
	
	//store list of item & for display in ListView
	private List<ListItem> m_list = new ArrayList<ListItem>();
	
	//=================================================================================================      
	private HousekeepFilesStore getStore()
	{                     
		//reopen the store if it has been closed
		if (m_store == null || !m_store.isOpen()) {
			// A new store is built when the field is null or the store reports it is closed, for
			// instance after onDestroy closed it. Otherwise the same instance is reused.
			m_store = new HousekeepFilesStore(this);
		}
		return m_store;
	}
	
	//=================================================================================================      
   private void populate(final Bundle savedInstanceState)
   {                          		   
   	  // The task reads rows in doInBackground and touches m_list and the adapter only in
   	  // onPostExecute, which runs on the UI thread. The caller shows the progress dialog right
   	  // after execute, and onPostExecute is posted to that same thread, so m_progressDialog is
   	  // already assigned when it is cancelled.
   	  AsyncTask<AsyncParam, Void, Void> asyncTask = new AsyncTask<AsyncParam, Void, Void>() {

   	         // The rows read in the background. m_list, which the adapter shows, takes them only in
   	         // onPostExecute.
   	         private List<ListItem> m_rows = new ArrayList<ListItem>();

		     //=================================================================================================      
		     private void formulateQuery(Bundle extras)
		     {     
		        StringBuffer selection = new StringBuffer();
		        
               // The query is fixed: row id, description, minutes and date of every rule, in
               // ascending description order. The list shows rows in this order, and the column
               // indexes below follow this select list.
               selection.append("select rowid,rule_descr,rule_mins,rule_date from rule order by rule_descr asc");
               		        
		        // Reads through m_store directly, so the store must be open when the task starts;
		        // onCreate opens it before init runs.
		        Cursor cursor = m_store.getFromStoreRawQuery(selection.toString(), null);

		        //Populate m_list structure from store
		        cursor.moveToFirst();
		        // On an empty result moveToFirst fails and isAfterLast is true, so the loop is
		        // skipped and m_rows stays empty. onPostExecute then takes its empty branch.
		        while(!cursor.isAfterLast()){
		        	 // Column 3 holds the rule date in milliseconds. The store's calendar is set
		        	 // to it so that the store's date format can render the display text for this
		        	 // row.
		        	 HousekeepFilesStore.getCalendar().setTimeInMillis(cursor.getLong(3));          
		        	 
		        	 // Arguments follow the select list: 0 row id, 1 description, 2 minutes, 3
		        	 // date in milliseconds, then the formatted date. The raw date is kept as
		        	 // well, so it can be passed on to the edit screen.
		        	 ListItem node = new ListItem(cursor.getLong(0),
		        			                        cursor.getString(1),
		        			                        cursor.getLong(2),
		        			                        cursor.getLong(3),
		        			                        HousekeepFilesStore.getDateFormat().format(HousekeepFilesStore.getCalendar().getTime()));
		        			                        
		        	 // m_rows is appended on the background thread. m_list and the adapter are only
		        	 // changed later, in onPostExecute on the UI thread.
		        	 m_rows.add(node);
		             cursor.moveToNext();
		        }	    
		        // Closed once every row has been copied, before the background step ends.
		        cursor.close();
		     }

		     //=================================================================================================      
             @Override
             protected Void doInBackground(AsyncParam... params) {
				 // The query is the whole background step. The task yields no value; the rows
				 // reach the UI thread through m_rows.
				 formulateQuery(null);    
                 return null;
             }

		     //=================================================================================================      
             @Override
             protected void onPostExecute(Void result) {
 		        // Cancels the loading dialog whether or not any rows were found.
 		        m_progressDialog.cancel();
 		        // Clearing m_list first keeps a reload from adding a second copy of every row.
 		        m_list.clear();
 		        m_list.addAll(m_rows);
                
        	 	//Now populate ListView via adapter        	 
        	 	if(!m_list.isEmpty()) {

        	 	   // A fresh adapter is set on each load that returns rows. It wraps m_list, so
        	 	   // later in-place deletes reach the view through notifyDataSetChanged.
        	 	   m_adapter = new MyListAdapter<ListItem>(HousekeepFilesDisplay.this, R.layout.list_item, m_list);
        	 	   setListAdapter(m_adapter);
        	    }
        	    else {      
            		// No adapter exists yet if every load so far was empty. Otherwise the old
            		// adapter still wraps the now-cleared m_list and redraws as empty.
            		if(m_adapter != null) {
                       m_adapter.notifyDataSetChanged();
                    }
			        // The bar is hidden when the store returned no rules.
			        m_bottomView.setVisibility(View.GONE);
        	    }
             }
   	  };
   		
   	  // The intent and the saved state travel with the task inside an AsyncParam.
   	  asyncTask.execute(new AsyncParam(m_thisIntent,savedInstanceState));
   }

   //Reload the list from the store and show the loading dialog
   protected void refreshListView()
   {
   	   // Called when an add or edit screen returns result 1. It re-reads every row rather than
   	   // patching m_list, so the new or changed rule lands in description order.
   	   populate(null);
   	   m_progressDialog = ProgressDialog.show(this, null, m_resources.getString(R.string.loading)); 
  	   m_progressDialog.setIndeterminate(true);
  	   // A cancelable dialog lets back close it early. This does not stop the task, whose
  	   // onPostExecute still fills the list.
  	   m_progressDialog.setCancelable(true);
   }
   
   //=================================================================================================      
   private void init(Bundle savedInstanceState)
   {                   	        
	    //Populate it	    
        populate(savedInstanceState);
        		      
        // Shown after the task starts, which still works; see populate for why its cancel finds
        // this dialog.
        m_progressDialog = ProgressDialog.show(HousekeepFilesDisplay.this, null, m_resources.getString(R.string.loading)); 
   	    m_progressDialog.setIndeterminate(true);                  
   	    m_progressDialog.setCancelable(true);                

   	    // Even counts set up an interstitial here for onDestroy to show. Odd counts initialise
   	    // AppBrain, whose interstitial onDestroy shows only when the activity is finishing.
   	    // Example: a count of 4 takes the first branch and 5 the second.
   	    if(HousekeepFiles.loadAdCnt % 2 == 0) {
   	    	interstitial = new Interstitial(this);
   	   	    //Setting Publisher & Adspace IDs
   	   	    interstitial.getAdSettings().setPublisherId(0L);
   	   	    interstitial.getAdSettings().setAdspaceId(0L);
   	   	                  
   	   	    // None of the callbacks does anything. onDestroy shows the ad whenever the field is
   	   	    // non-null.
   	   	    interstitial.setInterstitialAdListener(new InterstitialAdListener() {
   		          public void onReadyToShow() {}
   		          public void onWillShow() {}
   		          public void onWillOpenLandingPage() {}
   		          public void onWillClose() {}
   		          public void onFailedToLoadAd() {}
  			});                  	
   	   	    // Loading starts now so the ad has time to arrive before onDestroy calls show.
   	   	    interstitial.asyncLoadNewBanner();//Load next interstitial     	     
   	    } else {
   	    	AppBrain.init(this);
   	    }
   }
      
   //=================================================================================================      
   public void deleteAll()
   {
       // A positive return is taken as success. Zero or a negative value shows the failure dialog
       // instead and leaves m_list untouched.
       int retnCode =  m_store.deleteFromStore("1",null);
		  		
       if(retnCode > 0) {
          // m_adapter is non-null here: the delete-all button only offers this when m_list has
          // rows, and only a load that returned rows fills m_list, creating an adapter at the same
          // time. Clearing in place empties that adapter on notify.
          m_list.clear();
      	  m_adapter.notifyDataSetChanged();
      	  m_bottomView.setVisibility(View.GONE);
      	  
  	      AlertDialog.Builder a = new AlertDialog.Builder(this);
          a.setTitle(m_resources.getString(R.string.app_name));
          a.setMessage(m_resources.getString(R.string.delete_success));
          // Not cancelable, so only OK closes the message.
          a.setCancelable(false);
          a.setPositiveButton(m_resources.getString(R.string.ok), new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int id) {                   	          		
                  dialog.dismiss();  
              }
          });
          a.show();           	               
      } 
      else {
      	  AlertDialog.Builder a = new AlertDialog.Builder(this);
          a.setTitle(m_resources.getString(R.string.app_name));
          a.setMessage(m_resources.getString(R.string.delete_fail));
          a.setCancelable(false);
          a.setPositiveButton(m_resources.getString(R.string.ok), new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int id) {                   	          		
                  dialog.dismiss();   
              }
          });
          a.show();           	               
      }            
   }
      
   //=================================================================================================      
   private View getBottomView()
   {
	   // One LayoutParams object is shared by all three buttons: centred, wrap_content, weight 1,
	   // so they split the bar's spare width evenly.
	   LinearLayout.LayoutParams lllp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
 	   lllp.gravity = Gravity.CENTER;
 	   lllp.weight = 1;
       
 	   // The buttons live in the display layout, so this method must run after setContentView.
 	   Button newBtn = (Button) findViewById(R.id.btnNewRule);
	   newBtn.setText(m_resources.getString(R.string.new_rule));
	   newBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {  
      		   //Create a new intent for call to add/edit rule activity          
      		   Intent newItemIntent = new Intent();
      		   newItemIntent.setClass(HousekeepFilesDisplay.this, HousekeepFilesNewRule.class);
      		   // Uses NEW_ITEM_REQUEST so onActivityResult can reload the list when the new-rule
      		   // screen returns 1.
      		   startActivityForResult(newItemIntent, NEW_ITEM_REQUEST); 
      		   
            }
	   });
	   newBtn.setLayoutParams(lllp);

       Button delAllBtn = (Button) findViewById(R.id.btnDeleteAll);
       delAllBtn.setText(m_resources.getString(R.string.delete_all));
       delAllBtn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                	// With an empty list the button does nothing. This is also what guarantees
                	// deleteAll finds an adapter.
                	if(!m_list.isEmpty()) {
                       AlertDialog.Builder a = new AlertDialog.Builder(HousekeepFilesDisplay.this);
                       a.setTitle(m_resources.getString(R.string.app_name));
                       a.setMessage(m_resources.getString(R.string.delete_all_msg));
                       a.setCancelable(false);                       
                       a.setPositiveButton(m_resources.getString(R.string.ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {                                            
                                    // Runs only after the user confirms with OK; Cancel just
                                    // closes the dialog.
                                    deleteAll();
                                }
                       });
                       a.setNegativeButton(m_resources.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {                                            
                                    dialog.dismiss();                                    
                                }
                       });
                       a.show(); 
                    }  
                }
       });
       delAllBtn.setLayoutParams(lllp);

       Button moreBtn = (Button) findViewById(R.id.btnMore);
       moreBtn.setText(m_resources.getString(R.string.more));
       moreBtn.setLayoutParams(lllp);
       moreBtn.setOnClickListener(new View.OnClickListener() {
           public void onClick(View v) {
             //create the option selector dialog for the more options
             OptionChooserDialog optionChooserDialog = new OptionChooserDialog(HousekeepFilesDisplay.this);
             optionChooserDialog.setTitle(m_resources.getString(R.string.sel_option));

	         String[] options = {
	        		             m_resources.getString(R.string.export),
	        		             m_resources.getString(R.string.import2),
	                            };
	           
             //preselect the more option chosen previously
	         int pos = HousekeepFilesDisplay.this.getStore().getMoreOption();
	         optionChooserDialog.setSelectedPos(pos);
	            
	         optionChooserDialog.setData(options);
	         optionChooserDialog.setOnOptionSelectedListener(new OptionChooserDialog.OptionSelectedListener() {
                 public void optionSelected(OptionChooserDialog.OptionSelectedEvent event) {
             	   int op = event.getSelectedOptionPos();            		 
             	   // The choice is saved first, so the next opening of the dialog preselects it.
             	   // Position 0 opens export and 1 opens import; any other position only saves the
             	   // choice.
             	   HousekeepFilesDisplay.this.getStore().putMoreOption(op);             	   
             	   if(op == 0) {//export
             		   Intent intent = new Intent();
             		   intent.setClass(HousekeepFilesDisplay.this, HousekeepFilesExport.class);
             		   startActivity(intent);
             	   }
             	   else 
             	   if(op == 1) {//import
             		   Intent intent = new Intent();
             		   intent.setClass(HousekeepFilesDisplay.this, HousekeepFilesImport.class);
             		   startActivity(intent);
             	   }
                 }
             });
	         optionChooserDialog.show();
	       }
       });
       moreBtn.setLayoutParams(lllp);

       // onCreate relies on this call to set m_bottomView before the loader's onPostExecute can
       // hide it.
       m_bottomView = (LinearLayout) findViewById(R.id.llBottom);

       return m_bottomView;
   }
   
   //=================================================================================================      
   private View getListSubView ()
   {
	   //Create the actual main display view for ListView       
       View subView = getLayoutInflater().inflate(R.layout.display, null);	
	   // android.R.id.list is the id ListActivity expects for its ListView.
	   m_listView = (ListView) subView.findViewById(android.R.id.list);
	   
       //Add our animation
       AnimationSet set = new AnimationSet(true);
       // Each row fades from transparent to opaque over 300 ms while, in the same set, it slides
       // down from one of its own heights above its place over 500 ms.
       Animation anim = new AlphaAnimation(0.0f, 1.0f);
       anim.setDuration(300);
       set.addAnimation(anim);
       Animation translateAnim = new TranslateAnimation(
               Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
               Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f
       );
       translateAnim.setDuration(500);
       set.addAnimation(translateAnim);
       // A delay of 0.5 starts each row's animation half an animation duration after the previous
       // row's, so rows drop in one after another.
       LayoutAnimationController controller = new LayoutAnimationController(set, 0.5f);
      
       m_listView.setLayoutAnimation(controller);
       return subView;
   }

   //=================================================================================================      
   @Override
   public void onCreate(Bundle savedInstanceState)
   {
	   super.onCreate(savedInstanceState);
	   	  
       m_thisIntent  = getIntent();
       m_resources = this.getResources();    
	   // Opened here, before init starts the loader that reads through this field.
	   m_store = new HousekeepFilesStore(this);
       m_clipBoardMgr = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
	   
	   //determine screen size
	   m_metrics = new DisplayMetrics();
	   getWindowManager().getDefaultDisplay().getMetrics(m_metrics);
              
       // The layout must be set before getBottomView looks up its buttons and bar.
       setContentView(R.layout.display);
	   m_listView = (ListView) findViewById(android.R.id.list);
       
       // Runs before init, so m_bottomView is set by the time the load finishes and may hide it.
       getBottomView();     
       
       init(savedInstanceState);
   }
   
   //=================================================================================================      
   public void triggerNewItemIntent(ListItem item)
   {
	  //Create a new intent for call to add/edit rule activity          
      Intent editItemIntent = new Intent();
      // The edit screen gets the row id and the current values as extras. It is started for a
      // result, so returning 1 reloads the list.
      editItemIntent.setClass(HousekeepFilesDisplay.this, HousekeepFilesNewRule.class);
      editItemIntent.putExtra("itemRowId", item.m_rowID);
      editItemIntent.putExtra("ruleDescr",item.m_ruleDescr);
      editItemIntent.putExtra("ruleMins",item.m_ruleMins);
      editItemIntent.putExtra("ruleDate",item.m_ruleDate);          
      startActivityForResult(editItemIntent, NEW_ITEM_REQUEST);
   }

   //=================================================================================================      
   public void triggerExecuteItemIntent(ListItem item)
   {
		   //Create a new intent for call to rule activity to execute the rule          
	       Intent executeItemIntent = new Intent();
	       executeItemIntent.setClass(HousekeepFilesDisplay.this, HousekeepFilesNewRule.class);
	       // Same screen and extras as editing, plus executeRule carrying the row id. It is
	       // started without a result, so running a rule does not reload this list.
	       executeItemIntent.putExtra("executeRule", item.m_rowID);
	       executeItemIntent.putExtra("itemRowId", item.m_rowID);
	       executeItemIntent.putExtra("ruleDescr",item.m_ruleDescr);
	       executeItemIntent.putExtra("ruleMins",item.m_ruleMins);
	       executeItemIntent.putExtra("ruleDate",item.m_ruleDate);          
	       startActivity(executeItemIntent);
   }
   
   @Override
   protected void onSaveInstanceState(Bundle outState) {
       // Nothing of its own is saved; a recreated activity reloads every row from the store in
       // onCreate.
       super.onSaveInstanceState(outState);
   }
   
   @Override
   public void onStart()
   {
	   super.onStart();
         
   }

   @Override
   public void onStop()
   {
	   super.onStop();
   }

   /**
    * Set only on the even-count branch of init, and null otherwise.
    */
   Interstitial interstitial;
   
   @Override
   public void onDestroy()
   {
	   // Uses the same parity test as init, so an even count shows the interstitial loaded there,
	   // if one exists. On odd counts, AppBrain's interstitial is shown only when the activity is
	   // really finishing, not when it is destroyed for recreation.
	   if(HousekeepFiles.loadAdCnt % 2 == 0) {
		   if(interstitial != null)interstitial.show();
	   } 
	   else 
      if(isFinishing()){
    	 AppBrain.getAds().showInterstitial(this);    	 
      }             

	  super.onDestroy();
      // A task may still be running: its dialog goes with this screen, and its later cancel does nothing.
      m_progressDialog.dismiss();
      // After this, getStore builds a new store; the field itself still refers to the closed one.
      m_store.close();
   }

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data)
   {
      // Only the add/edit request coming back with result code 1 triggers a reload; any other
      // result keeps the current list.
      if(requestCode == NEW_ITEM_REQUEST && resultCode == 1) {
         refreshListView();
      }
   }
   
   //=================================================================================================      
   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
		boolean res = super.onCreateOptionsMenu(menu);
		// Item id 0 is About and id 1 is Exit; onOptionsItemSelected matches on these ids.
		menu.add(0, 0, 0, m_resources.getString(R.string.about));
		menu.add(0, 1, 0, m_resources.getString(R.string.exit));
		return res;
   }
	
   //=================================================================================================      
   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
		boolean res = super.onOptionsItemSelected(item);
        if(item.getItemId() == 0) {
            AlertDialog.Builder a = new AlertDialog.Builder(this);
   	        a.setTitle(m_resources.getString(R.string.app_name));
   	        a.setMessage(m_resources.getString(R.string.aboutMsg));
   	        a.setCancelable(false);
   	        a.setPositiveButton(m_resources.getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {                   	          		
                    dialog.dismiss();   
                }
   	        });
   	        a.show();                    
        }
        else if(item.getItemId() == 1) {
        	// Exit only finishes this activity; onDestroy then shows an ad and closes the store.
        	finish(); 
        }
        return res;
   }
   
   //=================================================================================================      
   // One row item in ListView which is structurally
   // represented by this class
   class ListItem
   {
   	/**
   	 * Row id from the query's rowid column, used for edits, deletes and finding the item in
   	 * m_list.
   	 */
   	public long   m_rowID;
   	public String m_ruleDescr;
   	public long   m_ruleMins;
   	/**
   	 * Date in milliseconds as stored; m_ruleDateDisplay holds the same moment already formatted
   	 * for the row.
   	 */
   	public long   m_ruleDate;
   	public String m_ruleDateDisplay;   	          	       
   	
   	public ListItem(long rowID, String ruleDescr, long ruleMins, long ruleDate, String ruleDateDisplay) {
   		m_rowID = rowID;
   		m_ruleDescr = ruleDescr;
   		m_ruleMins = ruleMins;
   		m_ruleDate = ruleDate;
   		m_ruleDateDisplay = ruleDateDisplay;
   	}
   }

   //=================================================================================================      
   class MyListAdapter<T> extends ArrayAdapter implements ListAdapter
   {        
        private Context   m_context;
        private Resources m_resources;
        /**
         * This is the activity's own m_list, passed in by onPostExecute, so removing an item here
         * also changes what the activity holds.
         */
        private List<ListItem> m_list;
        
        class ViewHolder {
        	  public TextView txtItemName;
              public TextView txtItemNameDate;                     
              public ImageView imgEdit;
              public ImageView imgDelete;
              public ImageView imgExecute;
        }

	    public MyListAdapter(Context context, int textViewResourceId, List<ListItem> objects){
	    	// ArrayAdapter keeps this same list object, so removals here and clears in the
	    	// activity both show after notifyDataSetChanged.
	    	super(context, textViewResourceId, objects);
	        m_context = context;
	        // getResources resolves to the enclosing activity, since ArrayAdapter has no such
	        // method.
	        m_resources = getResources();
	        m_list = objects;
	    }       
		
	    @Override
	    public boolean areAllItemsEnabled ()
	    {
	        // Every row and every position counts as enabled.
	        return true;
	    }
	
	    @Override
	    public boolean isEnabled (int position)
	    {
	        return true;
	    }
	    
	    public View getView(int position, View convertView, ViewGroup parent)
	    {
	        final View itemView;
	        
	        // A row view is inflated only when there is none to recycle. Its child views are
	        // stored in a ViewHolder tag, so recycled rows skip findViewById.
	        if(convertView == null) {
	        	itemView = getLayoutInflater().inflate(R.layout.list_item, null);	
	        	// Captured as final so the click listeners act on this row's rule.
	        	final ListItem item = m_list.get(position);
                     
                TextView txtItemName = (TextView) itemView.findViewById(R.id.txtItemName);
                txtItemName.setText(item.m_ruleDescr);                         
                TextView txtItemNameDate = (TextView) itemView.findViewById(R.id.txtItemNameDate);
                txtItemNameDate.setText(item.m_ruleDateDisplay);                          

                ImageView imgEdit = (ImageView) itemView.findViewById(R.id.imgEdit);
		        imgEdit.setOnClickListener(new View.OnClickListener() {
		                public void onClick(View v) {
                            triggerNewItemIntent(item);                            
		                }		                
		        });
		        
                ImageView imgDelete = (ImageView) itemView.findViewById(R.id.imgDelete);
		        imgDelete.setOnClickListener(new View.OnClickListener() {
		                  public void onClick(View v) {
		                     // Deletes the rule in the store by row id first; m_list changes only
		                     // when the store returns a positive count.
		                     int retnCode =  m_store.deleteFromStore("ROWID="+item.m_rowID,null,item.m_rowID);
		              		
		                     if(retnCode > 0) {		                    	 
		                    	if(m_list != null) {
		                    	   // The loop breaks right after remove, so the for-each iterator
		                    	   // is never advanced past a change to the list, which would
		                    	   // throw ConcurrentModificationException.
		                    	   for(ListItem found : m_list) {
    	   		                      if(found.m_rowID == item.m_rowID){
    	   		                          m_list.remove(found);
    	   		                          ((HousekeepFilesDisplay) m_context).m_adapter.notifyDataSetChanged();
    	   		                          break;
    	   		                      }
    	   	                       }
		                    	}

		                        AlertDialog.Builder a = new AlertDialog.Builder(HousekeepFilesDisplay.this);
		                        a.setTitle(m_resources.getString(R.string.app_name));
		                        a.setMessage(m_resources.getString(R.string.delete_success));
		                        a.setCancelable(false);                       
		                        a.setPositiveButton(m_resources.getString(R.string.ok), new DialogInterface.OnClickListener() {
		                          public void onClick(DialogInterface dialog, int id) {                                            
		                              dialog.dismiss();                                                  
		                          }
		                        });
		                        a.show();
		                        
		                     }
		                     else {
		                          AlertDialog.Builder a = new AlertDialog.Builder(HousekeepFilesDisplay.this);
		                          a.setTitle(m_resources.getString(R.string.app_name));
		                          a.setMessage(m_resources.getString(R.string.delete_fail));
		                          a.setCancelable(false);                       
		                          a.setPositiveButton(m_resources.getString(R.string.ok), new DialogInterface.OnClickListener() {
		                            public void onClick(DialogInterface dialog, int id) {                                            
		                                dialog.dismiss();                                                  
		                            }
		                          });
		                          a.show();		                    	                       
		                     }
		                  }		                  
		        });
		        
                ImageView imgExecute = (ImageView) itemView.findViewById(R.id.imgExecute);
                imgExecute.setOnClickListener(new View.OnClickListener() {
		                public void onClick(View v) {
                            triggerExecuteItemIntent(item);                            
		                }		                
		        });
		        
                ViewHolder viewHolder = new ViewHolder();
                viewHolder.txtItemName     = txtItemName;
                viewHolder.txtItemNameDate = txtItemNameDate;
		        viewHolder.imgEdit         = imgEdit;
		        viewHolder.imgDelete       = imgDelete;
		        viewHolder.imgExecute      = imgExecute;
		        
		        itemView.setTag(viewHolder);
	        }
	        else {
	        	// A recycled view may have shown another item, so its text and all three listeners
	        	// are rebound to the item at this position.
	        	final ListItem item = m_list.get(position);
                // The tag was set when this view was first inflated in the branch above.
                ViewHolder viewHolder = (ViewHolder) convertView.getTag();
                
                viewHolder.txtItemName.setText(item.m_ruleDescr);                         
                viewHolder.txtItemNameDate.setText(item.m_ruleDateDisplay);                          

                viewHolder.imgEdit.setOnClickListener(new View.OnClickListener() {
                	    public void onClick(View v) {
                              triggerNewItemIntent(item);                            
                        }		                
                });
		        
                viewHolder.imgDelete.setOnClickListener(new View.OnClickListener() {
                	    public void onClick(View v) {
		                     // Same delete flow as on a freshly inflated row: store first, then
		                     // m_list and the adapter, then a result dialog.
		                     int retnCode =  m_store.deleteFromStore("ROWID="+item.m_rowID,null,item.m_rowID);
		              		
		                     if(retnCode > 0) {		                    	 		                    	    
		                      	 if(m_list != null) {
		                  	         for(ListItem found : m_list) {
   	   		                            if(found.m_rowID == item.m_rowID){
   	   		                               m_list.remove(found);
   	   		                               ((HousekeepFilesDisplay) m_context).m_adapter.notifyDataSetChanged();
   	   		                               break;
   	   		                            }
   	                                 }
		                      	 }
		                      	 
		                         AlertDialog.Builder a = new AlertDialog.Builder(HousekeepFilesDisplay.this);
			                     a.setTitle(m_resources.getString(R.string.app_name));
			                     a.setMessage(m_resources.getString(R.string.delete_success));
			                     a.setCancelable(false);                       
			                     a.setPositiveButton(m_resources.getString(R.string.ok), new DialogInterface.OnClickListener() {
			                        public void onClick(DialogInterface dialog, int id) {                                            
			                            dialog.dismiss();                                                  
			                        }
			                     });
			                     a.show();
		                     } 
		                     else {
			                       AlertDialog.Builder a = new AlertDialog.Builder(HousekeepFilesDisplay.this);
			                       a.setTitle(m_resources.getString(R.string.app_name));
			                       a.setMessage(m_resources.getString(R.string.delete_fail));
			                       a.setCancelable(false);                       
			                       a.setPositiveButton(m_resources.getString(R.string.ok), new DialogInterface.OnClickListener() {
			                         public void onClick(DialogInterface dialog, int id) {                                            
			                             dialog.dismiss();                                                  
			                         }
			                       });
			                       a.show();		                    	                       
		                     }
		                  }		                  
		        });
		        
                viewHolder.imgExecute.setOnClickListener(new View.OnClickListener() {
                	public void onClick(View v) {
                        triggerExecuteItemIntent(item);                            
                    }		                
                });
                // The recycled view, now rebound, is returned as the row.
                itemView = convertView;
        }
	   
	      return itemView;
       }
   }
   
   //=================================================================================================      
   class AsyncParam
   {
   	    /**
   	     * Carries the activity's intent and saved state as the loader task's parameter.
   	     */
   	    public Intent m_intent;
        public Bundle m_bundle;

        public AsyncParam(Intent intent, Bundle bundle)
        {
   	        m_intent = intent;
   	        m_bundle = bundle;
        }
   }
}
