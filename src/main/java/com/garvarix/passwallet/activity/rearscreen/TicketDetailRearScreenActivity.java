/*
 * Shows a pass's minimal image on the rear screen and forwards the pass to the barcode and
 * information pages. onBSResume inflates the layout, hands each view a listener object built with
 * this activity, and redraws. onHandleIntent takes the pass from the "Pass" extra and redraws it,
 * and the save/restore pair keeps the pass when the activity is recreated. The pass field is the
 * shared state: refreshMainImage reads it to draw, and the main-image and information handlers
 * hand it to startDetailActivity, which launches the other page with the same "Pass" extra.
 * loadBitmap resolves the image file and decrypts the encrypted copy when the plain file is
 * absent.
 */
package com.garvarix.passwallet.activity.rearscreen;

import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.garvarix.passwallet.R;
import app.canvas.AndroidBitmap;
import app.crypto.EncryptionEngine;
import com.garvarix.passwallet.sdk.SdkPass;
import com.yotadevices.sdk.BSActivity;

import java.io.File;
import java.io.FileNotFoundException;

import logging.Logger;
import app.text.LocalFile;
import uk.co.obvetia.ravlib.platform.ui.AppContext;

public class TicketDetailRearScreenActivity extends BSActivity  {

	/**
	 * Bound again on every onBSResume, because the layout is inflated each time, and
	 * refreshMainImage draws into whichever view is current.
	 */
	private ImageView mainImage = null;

	private ImageButton switchScreenButton = null;
	private ImageButton deleteButton = null;
	private ImageButton updateButton = null;
	private ImageButton showInformationButton = null;
	
	/**
	 * Pass on display, null until an intent or restored state supplies one. While it is null
	 * nothing is drawn, and forwarded pages get no "Pass" extra.
	 */
	SdkPass pass;

	/**
	 * Only logs, and the switch-screen button is hidden and disabled once any intent is handled.
	 */
	void onClickSwitchScreen() {
		Logger.debug(getClass().getName(), "[YOTA] onClickSwitchScreen");
	}

	void onClickMainImage(View view) {
		Logger.debug(getClass().getName(), "[YOTA] onClickMainImage");
		startDetailActivity(this, pass, TicketDetailRearScreenBarcodeActivity.class);
	}

	/**
	 * Only logs, and onBSResume keeps the delete and update buttons invisible and disabled.
	 */
	void onClickDelete() {
		Logger.debug(getClass().getName(), "[YOTA] onClickDelete");
	}

	void onClickUpdate() {
		Logger.debug(getClass().getName(), "[YOTA] onClickUpdate");
	}

	void onClickShowInformation() {
		Logger.debug(getClass().getName(), "[YOTA] onClickShowInformation");
		startDetailActivity(this, pass, TicketDetailRearScreenInfoActivity.class);
	}

	@Override
	protected void onBSCreate() {
		super.onBSCreate();
		Logger.debug("TicketDetailRearScreenActivity", "[YOTA] onBSCreate");
	}

	@Override
	protected void onBSResume() {
		super.onBSResume();
		Logger.debug("TicketDetailRearScreenActivity", "[YOTA] onBSResume");
		// The layout is set on every resume, so each view reference below is refreshed here and
		// any image must be drawn again, which the final refreshMainImage call does.
		setBSContentView(R.layout.ticket_detail_rear_screen);
		mainImage = (ImageView) this.findViewById(R.id.rearscreen_main_image);
		mainImage.setOnClickListener(new MainImageClickListener(this));
		
		switchScreenButton = (ImageButton) this.findViewById(R.id.detail_switch_screen);
		switchScreenButton.setOnClickListener(new SwitchScreenClickListener(this));
		deleteButton = (ImageButton) this.findViewById(R.id.detail_delete);
		deleteButton.setVisibility(View.INVISIBLE);
		deleteButton.setEnabled(false);
		deleteButton.setOnClickListener(new DeleteClickListener(this));
		updateButton = (ImageButton) this.findViewById(R.id.detail_update);
		updateButton.setVisibility(View.INVISIBLE);
		updateButton.setEnabled(false);
		updateButton.setOnClickListener(new UpdateClickListener(this));
		showInformationButton = (ImageButton) this.findViewById(R.id.detail_show_information);
		showInformationButton.setOnClickListener(new ShowInformationClickListener(this));
		
		refreshMainImage();
	}
	
	/**
	 * Builds a bundle holding the pass (when present) and a "FromRearScreenDetail" flag, then
	 * starts the target class with context.startService.
	 */
	static void startDetailActivity(ContextWrapper context, SdkPass pass, Class<?> theClass) {
    	
    	Bundle bundle = new Bundle();
    	
    	if( pass != null ) {
    		bundle.putParcelable("Pass", pass);
    	}
    	
    	bundle.putBoolean("FromRearScreenDetail", true);
    	
    	Intent intent = new Intent(context, theClass);
    	intent.putExtras(bundle);
    	intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    	
    	// Gives the intent a data URI built from its own intent: URI form, which covers the target
    	// component, the flags and extras of simple types.
    	intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
    	
    	context.startService(intent);
    }

    // Falls back to the stored variant of the file (now its encrypted copy) and finally to the splash image
    public static Bitmap loadBitmap(String filename) {
        AndroidBitmap sb;
        Bitmap bm = null;
        boolean lowQuality = false;

        try {
            StringBuilder filePath = new StringBuilder(filename);

            // Checks the plain path first. When it is missing, the path plus EncryptionEngine's
            // encrypted suffix is tried, and with neither present FileNotFoundException sends
            // control to the splash fallback. For example, if "x.png" is absent but "x.png" plus
            // the suffix exists, lowQuality becomes true and that suffixed path is decoded.
            File imageFile = new File(filePath.toString());

            if(imageFile.exists()){
                lowQuality = false;
            }
            else{
                imageFile = new File(filePath + EncryptionEngine.getEncryptedSuffix());
                if(imageFile.exists()){
                    lowQuality = true;
                    filePath.append(EncryptionEngine.getEncryptedSuffix());
                }
                else
                    throw new FileNotFoundException();
            }


            // lowQuality is true only when the suffixed copy was found, so this picks the
            // decrypting decodeBitmap over a plain createFromPath on the resolved path.
            if (lowQuality) {
                sb = EncryptionEngine.getInstance().decodeBitmap(new LocalFile(filePath.toString()));
            } else {
                sb = AndroidBitmap.createFromPath(filePath.toString());
            }

            Logger.debug("TicketDetailRearScreenActivity", "[YOTA] onHandleIntent - filename="+filePath.toString());
            bm = (Bitmap) sb.getNativeBitmap();
        } catch ( FileNotFoundException e ) {
            e.printStackTrace();
            // The fallback bitmap comes from the splash_pass drawable through the application
            // context, so a missing file still gives the caller an image.
            Bitmap bitmapSplashLogo = ((BitmapDrawable) AppContext.getContext().getResources().getDrawable(R.drawable.splash_pass)).getBitmap();
            bm = bitmapSplashLogo;
        }
        return bm;
    }
	
	@Override
	protected void onHandleIntent(Intent intent) {
		super.onHandleIntent(intent);
		
		// fromDetail is only logged and selects no behaviour.
		boolean fromDetail = intent.hasExtra("FromDetail");
		boolean bContainsPass = intent.hasExtra("Pass");
		
		Logger.debug("TicketDetailRearScreenActivity", "[YOTA] onHandleIntent - fromDetail="+fromDetail);
		Logger.debug("TicketDetailRearScreenActivity", "[YOTA] onHandleIntent - bContainsPass="+bContainsPass);
		
		// switchScreenButton is assigned only in onBSResume, so this needs the views already
		// bound. The button is hidden on every intent, with or without a pass.
		switchScreenButton.setVisibility(View.INVISIBLE);
		switchScreenButton.setEnabled(false);
				
		// An intent without "Pass" leaves the previous pass and image unchanged.
		if( bContainsPass ) {
			Logger.debug("TicketDetailRearScreenActivity", "[YOTA] onHandleIntent contains pass");
			pass = (SdkPass) intent.getParcelableExtra("Pass");
			refreshMainImage();
		}
	}	
	
	@Override
	protected void onBSSaveInstanceState(Bundle outBsState) {
		Log.d("TicketDetailRearScreenActivity", "[YOTA] onBSSaveInstanceState");
		
		
		// Writes the pass under the same "Pass" key that onHandleIntent and
		// onBSRestoreInstanceState read, before the superclass saves its state.
		if( outBsState!=null ) {
			if( pass != null ) {
				outBsState.putParcelable("Pass", pass);
			}
		}
		
		super.onBSSaveInstanceState(outBsState);
	}
	
	@Override
	protected void onBSRestoreInstanceState(Bundle inBsState) {
		
		Log.i("TicketDetailRearScreenActivity", "[YOTA] onBSRestoreInstanceState");
		
		if ( inBsState!=null ) {
			
			Log.i("TicketDetailRearScreenActivity", "[YOTA] onBSRestoreInstanceState - "+inBsState.toString() );
			
			// The bundle needs this class loader to rebuild the SdkPass parcelable. Any exception
			// while reading is printed and leaves pass as it was.
			inBsState.setClassLoader(this.getClassLoader());
			
			try {
									
				if( inBsState.containsKey("Pass") ) {
					pass = inBsState.getParcelable("Pass");
				}
				
			} catch( Exception e ) {
				e.printStackTrace();
			}
		}
		
		super.onBSRestoreInstanceState(inBsState);
	}
		
	
	/**
	 * Takes the image path from pass.getPass().getGeneratedMinimalPath(). With no pass, or a null
	 * bitmap, the view keeps its current image.
	 */
	private void refreshMainImage() {
		if( this.pass != null ) {
			Bitmap bitmap = loadBitmap(pass.getPass().getGeneratedMinimalPath());
			if (bitmap != null) {
                mainImage.setImageBitmap(bitmap);
            }
		}		
	}

}
