/*
 * Shows a list of passes handed in through the intent, kept sorted by PassManager and drawn by
 * PassAdapter. onCreate builds the list with a header row and an empty footer, reads the passes
 * extra, sorts and shows it, then registers for pass-store events; onDestroy unregisters and
 * releases the adapter. Pass state events add or remove entries in the passes field, and
 * refreshShownPasses then re-sorts them and hands them to the adapter. Tapping a row opens
 * TicketDetailActivity with that pass, its store type, its position and the whole list.
 */
package com.garvarix.passwallet.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.garvarix.passwallet.R;
import com.garvarix.passwallet.activity.adapter.PassAdapter;
import com.garvarix.passwallet.common.PassStore;
import com.garvarix.passwallet.common.dataobjects.Pass;
import com.garvarix.passwallet.platform.RavArrayListSerializable;
import com.garvarix.passwallet.sdk.PassManager;
import com.garvarix.passwallet.sdk.SdkPass;
import com.garvarix.passwallet.sdk.datatype.PassState;
import com.garvarix.passwallet.sdk.datatype.StoreState;
import com.garvarix.passwallet.sdk.listeners.PassStoreListener;

import logging.Logger;

import java.util.ArrayList;
import java.util.Iterator;

public class PassListActivity extends PassActivityBase implements AdapterView.OnItemClickListener, PassStoreListener {
    /**
     * The list of passes being displayed.
     */
    private ArrayList<SdkPass> passes = null;

    /**
     * The adapter that provides the pass data to the ListView.
     */
    private PassAdapter passAdapter;

    private ListView ticketList;
    private View headerView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logTag = "PassListActivity";
        
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        setContentView(R.layout.activity_list);

        ticketList = (ListView)findViewById(R.id.ticket_list);
        // Inflating with no parent drops the root's layout params, so they are set explicitly
        // before the header is added.
        headerView = LayoutInflater.from(this).inflate(R.layout.layout_list_header, null);
        TextView listHeader = (TextView)headerView.findViewById(R.id.list_header);
        listHeader.setText(R.string.list_heading_passes);
        ticketList.setCacheColorHint(0);
        ticketList.setHeaderDividersEnabled(true);
        ticketList.setFooterDividersEnabled(true);
        headerView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
        ticketList.addHeaderView(headerView);        
        // An empty footer, with footer dividers enabled above, gives the last pass row a divider
        // below it.
        ticketList.addFooterView(new View(PassListActivity.this));
        
        passAdapter = new PassAdapter(this);
        passes = (ArrayList<SdkPass>) getIntent().getSerializableExtra("intent_passes");
        refreshShownPasses();
        ListView lvList = (ListView) findViewById(R.id.ticket_list);
        lvList.setAdapter(passAdapter);
        lvList.setOnItemClickListener(this);
        
        PassManager.getInstance().addListener(this);
        
        initFrame(R.id.frame);
    }

    @Override
    public void onResume() {
    	super.onResume();
    	
        // Closes the screen once events have removed every pass; a null list, from a missing
        // extra, keeps it open.
        if (passes!=null && passes.size()==0) {
            finish();
        }
        
    }
    
    @Override
    public void onDestroy() {
    	super.onDestroy();
    	
    	PassManager.getInstance().removeListener(this);

    	if (passAdapter != null) {
    		passAdapter.release();
    	}
    }

    /**
     * Called when the list item is clicked. Show the pass detail page.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long row) {
    	// The header sits at list position 0, so position 1 maps to pass index 0; a tap on the
    	// footer gives index == count and is rejected below.
    	int passPosition = position - 1; // skip the header row
        if ((passPosition < 0) || (passPosition >= this.passAdapter.getCount())) {
            return;
        }

        SdkPass sdkPass = (SdkPass) passAdapter.getItem(passPosition);

        if (sdkPass == null) {
            return;
        }
        
        Pass pass = PassManager.getInstance().getPass(sdkPass);
        PassStore passStore = PassStore.forPass(pass);
        if (pass == null || passStore == null) {
            return;
        }
                        
        Intent myIntent = new Intent(this, TicketDetailActivity.class);
        myIntent.putExtra("Pass", sdkPass);
        myIntent.putExtra("storetype", passStore.getStoreType());
        myIntent.putExtra("storeposition", passPosition);
        myIntent.putExtra("FromList", true);
        myIntent.putExtra("intent_passes", passes);
        // Widens the visible rows by two on each side, e.g. first 0 and last 5 give a range of -2
        // to 7; these positions still count the header row.
        passAdapter.setVisibleRange(ticketList.getFirstVisiblePosition() - 2, ticketList.getLastVisiblePosition() + 2);
        startActivity(myIntent);
    }

	@Override
	public final void onPassStateChanged(int passPosition, SdkPass pass, PassState passState) {

        SdkPass match = null;
        Iterator<SdkPass> iterator = passes.iterator();
        while (iterator.hasNext()) { // does the list contain the pass in question?
            SdkPass sdkPass = iterator.next();
            // Takes the first entry with the same pass hash, but only for DELETED or UPDATED
            // events, so match stays null for other states.
            if (sdkPass.getPassHash() == pass.getPassHash()) {
            	if (passState == PassState.DELETED || passState == PassState.UPDATED) {
                	match = sdkPass;
                	break;
            	}
            }
        }
		
        // An UPDATED match leaves the list as it is but still leads to the refresh below.
        if (match != null && passState == PassState.DELETED) {
            passes.remove(match);
        }


        if (match == null && passState == PassState.ADDED) {
        	// Get a reference to this pass from the PassManager.
            if (PassStore.storeTypeOf(PassManager.getInstance().getPass(pass)) == 1)
            {
                passes.add(pass);
            }
        }

        // Every event re-sorts and redraws, even when the list did not change.
        refreshShownPasses();
	}

	/**
	 * Store-level events are ignored; only pass events change this list.
	 */
	@Override
	public final void onStoreStateChanged(int storeID, StoreState storeState) {
	}
	
	/**
	 * Sorts a copy and writes the order back into passes, so the positions and list sent to the
	 * detail screen match the rows shown; with a null or empty list the adapter gets an empty
	 * list.
	 */
	private void refreshShownPasses() {
        RavArrayListSerializable getTicketsArray = new RavArrayListSerializable();
        
        if (passes != null && passes.size() > 0) {
        	getTicketsArray.addAll(passes);
            PassManager.getInstance().sortPasses(getTicketsArray);
            passes.clear();
            passes.addAll(getTicketsArray);
        }
        else {
        	Logger.log("PassListActivity", "refreshShownPasses : mPasses is null/empty");
        }

        passAdapter.setPasses(getTicketsArray, 1);
	}
}
