/*
 * Static helpers shared by the activities. They build absolute URLs from the base-url resource,
 * label the master-format menu items, size and fade in an ad banner, and fetch bitmaps over HTTP.
 * They also parse company links and launch the company, search, web view and home screens with the
 * extras those screens read. Both company launchers put "title", "cat", "coid" and "isClient"
 * extras. A list item whose link lacks a usable category or company id shows a blocking alert
 * instead of opening a screen.
 */
package com.raldefen.activity;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.actionbarsherlock.view.MenuItem;
import com.raldefen.AppPreferences;
import com.raldefen.R;
import com.raldefen.domain.Ad;
import com.raldefen.domain.RaldefenListItem;
import com.raldefen.domain.Company;
import com.raldefen.domain.ListItem;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

public final class ActivityUtil {
    
    private static final String TAG = ActivityUtil.class.getSimpleName();
    
	/**
	 * Label for the "04" format item, which getTitle shows as "14"; setFormat wraps the label of
	 * the current format in brackets.
	 */
	public static final String RECENT_MF = "MF 14";
			
	private ActivityUtil() { }
	
    private static final String BROKEN_LINK_IMG_URL = "https://nordwell.example/images/broken-link.jpg";
    
	public static String getDomainRootUrl( final Context context ) {
        return context.getResources().getString( R.string.base_url );
	}
	
	public static String ensureHttpUrl( final Context context, final String url ) {
		String goodUrl = null;
		if ( url != null ) {
			if ( url.contains( "http://" ) || url.contains( "https://" ) ) {
				goodUrl = url;
			} else {
				final String rootUrl = getDomainRootUrl( context );				
				goodUrl = rootUrl + url;
			}
		}
		
		return goodUrl;
	}
	
	/**
	 * The item for the stored format gets square brackets. With "95" stored, mfItem reads "[MF
	 * 95]" and mfAltItem "MF 14"; with anything else they read "MF 95" and "[MF 14]".
	 */
	public static void setFormat( final MenuItem mfItem, final MenuItem mfAltItem, final AppPreferences appPrefs ) {
		if ( appPrefs == null ) { throw new IllegalArgumentException( "prefs cannot be null" ); }
		if ( appPrefs.getMasterFormat().equals( AppPreferences.MASTER_FORMAT_95 ) ) {
			mfItem.setTitle( "[MF 95]" );
			mfAltItem.setTitle( RECENT_MF );			
		} else {
			mfItem.setTitle( "MF 95" );
			mfAltItem.setTitle( "[" + RECENT_MF + "]" );
		}		
	}
	
	/**
	 * A non-null bitmap is scaled to the screen width with its aspect ratio kept, pinned to the
	 * parent's bottom and faded in, and tapping it opens the ad's company. A null bitmap sets the
	 * banner to GONE.
	 */
	public static void sizeBanner( final Context context, final Bitmap bm, final ImageView banner, final Ad ad ) {
		/* Perform animation on the bannerContent */
        final AlphaAnimation animation = new AlphaAnimation(0.00f, 1.00f);
        
        animation.setDuration(750);
        animation.setRepeatCount(0);
        // Keeps alpha at 1 after the 750 ms fade ends instead of reverting to the view's starting
        // state.
        animation.setFillAfter(true);
        if ( bm != null ) {
	        final WindowManager windowMgr = ( (WindowManager)context.getSystemService( Context.WINDOW_SERVICE ) );
	        final int width = windowMgr.getDefaultDisplay().getWidth();
	        final int bWidth = bm.getWidth();
	        final int bHeight = bm.getHeight();
	        
	        // Example: a screen 1080 wide and a 540x90 bitmap give a ratio of 2.0 and a 1080x180
	        // banner. The double cast keeps the fraction that integer division would drop.
	        final double ratio = ( ( double )width/bWidth );
	        
	        final RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams( width, ( int )( bHeight * ratio ) );
	        
			layoutParams.addRule( RelativeLayout.ALIGN_PARENT_BOTTOM );		
			banner.setLayoutParams( layoutParams );
	        banner.setImageBitmap( bm );
	        banner.startAnimation( animation );
	        banner.setOnClickListener( new AdClickListener( ad ) );	        
        } else {
        	banner.setVisibility( View.GONE );
        }		
	}
	
	public static void startHomeActivity( final Context context ) {
		final Intent intent = new Intent( context, RaldefenHomeActivity.class );
		// With CLEAR_TOP, if a home activity is already in the task, the activities above it are
		// finished rather than a second home being stacked on top.
		intent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
		context.startActivity( intent );		
	}
	
    /**
     * Returns {cat, coid} from the query string, e.g. "page?cat=5&coid=9" gives {"5", "9"}. A key
     * that is absent or empty, or a url without a query, leaves its slot null.
     */
    private static String[] parseCompanyProfileUrl( final String url ) {
    	// A null url returns null, while every other input returns a two-slot array whose slots
    	// may stay null.
    	String[] categoryCompany = null;
    	if ( url == null ) return categoryCompany;
    	
    	categoryCompany = new String[2];
    	// Only the text between the first and second "?" is read as the query.
    	final String[] urlParts = url.split( "\\?" );
    	if ( urlParts.length < 2 ) return categoryCompany;
    	final String[] params = urlParts[1].split("&");
    	for (String param : params) {
    		// "cat=" splits to a single piece because trailing empty strings are dropped, so empty
    		// values are skipped. "cat=a=b" keeps only "a". A repeated key overwrites the earlier
    		// value.
    		final String[] paramPieces = param.split("=");
    		if ( paramPieces.length < 2 ) {
    			continue;
    		} else if ( "cat".equals( paramPieces[0] ) ) {
    			categoryCompany[0] = paramPieces[1];
    		} else if ( "coid".equals( paramPieces[0] ) ) {
    			categoryCompany[1] = paramPieces[1];
    		}
    	}
    	return categoryCompany;    	
    }
    
    public static void startCompanyActivity( final Context context, final RaldefenListItem item ) {    	
    	final String companyUrl = item.getUrl();
    	final String[] categoryCompany = ActivityUtil.parseCompanyProfileUrl( companyUrl );
    	String msg = null;
    	// Both values must be non-null and non-blank after trimming, e.g. "cat= " fails here.
    	if ( categoryCompany == null || categoryCompany[0] == null || categoryCompany[1] == null
    			|| ( categoryCompany[0].trim().length() == 0 ) || ( categoryCompany[1].trim().length() == 0 ) ) {
    		msg = "Missing company data URL.\nReport issue to Nordwell.";
    	}
    	
    	if ( msg == null ) {
		    final Intent intent = new Intent( context, RaldefenCompanyActivity.class );
		    
		    intent.putExtra("title", item.getTitle());
		    intent.putExtra("cat", categoryCompany[0]);
		    intent.putExtra("coid", categoryCompany[1]);
		    // isClient mirrors item.isBig(), and the extra is always set, true or false.
		    if ( item.isBig() == true ) {
		    	intent.putExtra("isClient", true);
		    } else {
		    	intent.putExtra("isClient", false);
		    }		    
		    context.startActivity(intent);
    	} else {
    		ActivityUtil.showAlert( context, msg );
    	}
    }
    
    /**
     * Unlike the list-item version, the category is fixed at "1000" and coid is the company id as
     * text. isClient is true only when the type is exactly "Client".
     */
    public static void startCompanyActivity( final Context context, final Company company ) {
    	final Intent intent = new Intent( context, RaldefenCompanyActivity.class );
	    intent.putExtra("title", company.getName() );
	    intent.putExtra("cat", "1000");
	    intent.putExtra("coid", String.valueOf( company.getId() ) );	    
	    if ( "Client".equals( company.getType() ) ) {
	    	intent.putExtra( "isClient", true );
	    } else {
	    	intent.putExtra( "isClient", false );
	    }
	    context.startActivity( intent );
    }
    
    public static void startSearchActivity(final Context context, final Company company) {
		// The url must contain "&qstr="; the query is the text after it, up to any later "&qstr=",
		// e.g. "list?x=1&qstr=pumps" searches for "pumps".
		final String terms = company.getUrl().split("&qstr=")[1];
		final Intent intent = new Intent(context, RaldefenSearchActivity.class);
		// ACTION_SEARCH plus the SearchManager.QUERY extra is the standard form in which a
		// searchable activity receives its query.
		intent.setAction(Intent.ACTION_SEARCH);
		intent.putExtra(SearchManager.QUERY, terms);
		context.startActivity(intent);
    }
    
    public static void startSearchActivity( final Context context, final ListItem item ) {
		final String terms = item.getText();
		final Intent intent = new Intent( context, RaldefenSearchActivity.class );
		intent.setAction( Intent.ACTION_SEARCH );
		intent.putExtra( SearchManager.QUERY, terms );
		context.startActivity( intent );    	
    }
    
    public static void startExternalUrlActivity( final Context context, final ListItem item ) {    
		final Intent intent = new Intent( context, SpecWebViewActivity.class );
		
		intent.putExtra( "title", item.getTitle() );
		intent.putExtra( "url", item.getLink() );
		context.startActivity( intent );    	    	
    }

    public static boolean isAutoCADInstalled( final Context context ) {
        final PackageManager myPackageMgr = context.getPackageManager();
        // Returns true when the package manager finds the named package and false when it throws
        // NameNotFoundException.
        boolean isInstalled = true;
        
        try {
            myPackageMgr.getPackageInfo( "com.autodesk.autocadws", PackageManager.GET_ACTIVITIES );
        } catch( PackageManager.NameNotFoundException ex ) {
            isInstalled = false;
        }
        
        return isInstalled;
    }
    
    /*
     * Manage image memory allocations
     */
    public static Bitmap loadImage( final String imageUrl ) {
        // Blocks on network I/O, so callers run it off the main thread; AdLoadTask reaches it from
        // doInBackground.
        String url = imageUrl;        
        Bitmap bm = null;
        
        if ( !url.startsWith( "http" ) && !url.startsWith( "https" ) ) {
        	if ( url.contains( "www.nordwell.example" ) ) { url = "https://" + url; } 
        	else if ( url.contains( "nordwell.example" ) ) { url = "https://www." + url; } 
        	else { url = "https://www.nordwell.example" + url; }
        }
        
        boolean success = false;
        // A sample size of 1 decodes at full size; 2 halves both width and height, so it needs
        // about a quarter of the pixel memory.
        int inSampleSize = 1;
        
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // On OutOfMemoryError the sample size grows by one and the same URL is retried at lower
        // resolution. On I/O or URL errors the broken-link image is fetched instead, and if that
        // fails too, null is returned.
        while ( !success ) {
            opts.inSampleSize = inSampleSize;
            Log.d("NORDWELL Image Setting...", Integer.toString(inSampleSize));        
            
            // Try-with-resources closes each attempt's stream, so a retry after OutOfMemoryError
            // starts a fresh download. A null from decodeStream on undecodable data still counts
            // as success, so bm can be null.
            try ( InputStream in = ( InputStream ) new URL( url ).getContent() ) {
            	bm = BitmapFactory.decodeStream( in, null, opts );
                success = true;
            } catch ( MalformedURLException ex ) {       
            	Log.e( TAG, ex.getMessage(), ex );
            	url = BROKEN_LINK_IMG_URL;
            } catch ( IOException ex ) {
                Log.e( TAG, ex.getMessage(), ex );
                if ( BROKEN_LINK_IMG_URL.equals( url ) ) break;
                url = BROKEN_LINK_IMG_URL;
            } catch ( OutOfMemoryError err ) {
            	inSampleSize++;
            }
        }
        
        return(bm);
    }
    
    /**
     * Non-cancelable, so the back key does not dismiss it; only the Close button, which cancels
     * the dialog, does.
     */
    private static void showAlert( final Context context, final String msg ) {
    	final AlertDialog.Builder dialogBldr = new AlertDialog.Builder(context);

		dialogBldr.setTitle( "Data issue" );
		dialogBldr.setMessage( msg );
		dialogBldr.setCancelable( false );
		
		dialogBldr.setPositiveButton( "Close", new DialogInterface.OnClickListener() {
			@Override
			public void onClick( final DialogInterface dialog, final int dialogId ) {
				dialog.cancel();
			}
		});

		// create alert dialog
		final AlertDialog alertDialog = dialogBldr.create();

		// show it
		alertDialog.show();    	
    }
}
