/*
 * Shows one company's profile. onCreate reads the title, category, company id and client flag from
 * the launching intent, builds the request URL with the saved master format, and calls
 * loadCompany, which shows a progress dialog and asks the app's API for the company. The success
 * listener dismisses the dialog, applies the page title, starts the logo download for clients, and
 * hands the profile to setCompanyData. setCompanyData inserts contact rows into the info layout
 * and reveals the optional resource rows. The ViewHolder keeps the views and one listener per
 * section, and their URLs are set only when the response arrives.
 */
package com.raldefen.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.text.util.Linkify;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.raldefen.AppPreferences;
import com.raldefen.RaldefenApplication;
import com.raldefen.R;
import com.raldefen.api.RaldefenApi;
import com.raldefen.domain.RaldefenRequest;
import com.raldefen.domain.CompanyPage;
import com.raldefen.domain.CompanyProfile;
import com.raldefen.domain.CompanyResponse;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

/**
 * View a Company's Profile
 */ 
public class RaldefenCompanyActivity extends SherlockFragmentActivity {
	private static final String TAG = RaldefenCompanyActivity.class.getSimpleName();

	private transient ActionBar actionBar;
	private transient Context context;
	private transient ViewHolder viewHolder;
	private transient boolean isClient;
	private transient ProgressDialog dialog;
	
	/**
	 * Holds the views found once in initViews plus one listener per optional section. The
	 * listeners are attached in initViews and receive their URLs later from setCompanyData, so the
	 * same listener objects must serve both steps.
	 */
	private static class ViewHolder {
		private transient LinearLayout infoLayout;
		
		//Logo Image
		private transient ImageView companyLogo;
		private transient Bitmap bmLogo;
		
		//Optional Company data
		private transient RelativeLayout bim;
		private transient RelativeLayout videos;
		private transient RelativeLayout cad;
		private transient RelativeLayout specs;
		private transient RelativeLayout leed;
		private transient RelativeLayout catalog;
		private transient RelativeLayout products;
		
		
		//Optional Company Link listeners dynamically set on Response from Api
		private final transient DirectSearchClickListener bimListener = new DirectSearchClickListener("bim");
		private final transient DirectSearchClickListener videosListener = new DirectSearchClickListener("video");
		private final transient DirectSearchClickListener cadListener= new DirectSearchClickListener("cad");
		private final transient DirectSearchClickListener specsListener = new DirectSearchClickListener("spec");
		private final transient DirectSearchClickListener catalogListener = new DirectSearchClickListener("catalog");
		private final transient DirectSearchClickListener productsListener = new DirectSearchClickListener("product");
		/**
		 * Read when the LEED row is tapped, not when its listener is created, so the tap uses the
		 * value stored by setCompanyData; it is null until then.
		 */
		private transient String leedUrl;
		
		/**
		 * Must run after setContentView, since every lookup uses the activity's current layout; an
		 * id missing from that layout would make the following setOnClickListener call throw a
		 * NullPointerException.
		 */
		private void initViews(Activity act) {	
			infoLayout = (LinearLayout) act.findViewById(R.id.contact_holder);
			companyLogo = (ImageView) act.findViewById(R.id.graphic);

			bim = (RelativeLayout) act.findViewById(R.id.bim);
			bim.setOnClickListener(bimListener);
			videos = (RelativeLayout) act.findViewById(R.id.videos);
			videos.setOnClickListener(videosListener);
			cad = (RelativeLayout) act.findViewById(R.id.cad);
			cad.setOnClickListener(cadListener);
			specs = (RelativeLayout) act.findViewById(R.id.specs);
			specs.setOnClickListener(specsListener);
			leed = (RelativeLayout) act.findViewById(R.id.leed);
			// LEED has its own listener that opens RaldefenListItemActivity with the stored URL in
			// the "direct" extra.
			leed.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// New intent for LEED URL
					Intent i = new Intent(v.getContext(),
							RaldefenListItemActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString("direct", leedUrl);
					bundle.putString("title", "RALDEFEN");
					i.putExtras(bundle);
					act.startActivity(i);
				}
			});
			catalog = (RelativeLayout) act.findViewById(R.id.catalog);
			catalog.setOnClickListener(catalogListener);
			products = (RelativeLayout) act.findViewById(R.id.products);
			products.setOnClickListener(productsListener);
		}
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);        
        setContentView(R.layout.company);        
        context = this;
        // Home-as-up makes the icon deliver android.R.id.home, which onOptionsItemSelected
        // handles.
        actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(true);  
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        
        Intent i = getIntent();
        String title = i.getStringExtra("title");
        // The intent title shows at once; a non-empty page title from the response replaces it
        // later.
        if (!TextUtils.isEmpty(title)) {
               actionBar.setTitle(title);
        }
        String catId = i.getStringExtra("cat");
		String coid = i.getStringExtra("coid");
		// A caller that omits isClient is treated as a client, which allows the logo download.
		isClient = i.getBooleanExtra("isClient", true);
		Log.i(TAG, "IS CLIENT = " + isClient);
        String rootUrl = ActivityUtil.getDomainRootUrl(context);
	    AppPreferences prefs = new AppPreferences(context);
	    String masterFormat = prefs.getMasterFormat();
	    // The master format saved by the home screen's MF buttons is passed into the request that
	    // builds the company URL.
	    RaldefenRequest raldefenRequest = new RaldefenRequest(catId, null, masterFormat, null, coid, rootUrl);
	    String companyUrl = raldefenRequest.getUrl();
		// loadCompany runs before viewHolder exists. The listeners use viewHolder, so they must
		// run after onCreate returns, as Volley delivers results later on the main thread; a
		// listener called inside getCompany itself would find viewHolder null.
		loadCompany(companyUrl);
		viewHolder = new ViewHolder();
        viewHolder.initViews(this);
    }
    
    /**
     * Wraps the value in an anchor with an empty href so Html.fromHtml renders it as link text;
     * for example 555-0100 becomes an a element with href "" around 555-0100.
     */
    private static String wrapAsHtmlLink(String val) {
		return new StringBuilder().append("<a href=\"").append("\">").append(val).append("</a>").toString();
    }
    
    /**
     * The catch covers only the synchronous steps: creating or showing the dialog and issuing the
     * request. Network failures arrive through the error listener instead. Both listeners dismiss
     * the dialog before anything else.
     */
    private void loadCompany(String companyUrl) {
    	try {
    		// Get Company Text and Images
    		dialog = new ProgressDialog(this);
            dialog.setMessage("Loading...");
    	    dialog.show();
    		RaldefenApplication app = (RaldefenApplication) getApplication();   		
    		RaldefenApi api = app.getApi();    		
            api.getCompany(companyUrl,
                              new Response.Listener<CompanyResponse>() {
                                  @Override
                                  public void onResponse(CompanyResponse response) {                                		  
                                      if (dialog.isShowing()) {
                                    	  dialog.dismiss();
                                      }
                                      // A null response is only logged; no rows are added, so the
                                      // info layout gets neither data nor the empty message.
                                      if (response == null) {
                                              Log.w(TAG, "NULL Response");
                                      } else {
                                              Log.v(TAG, response.toString());
                                              CompanyPage page = response.getPage();
                                              String pageTitle = page.getPageTitle();
                                              if (!TextUtils.isEmpty(pageTitle)) {
                                                  actionBar.setTitle(pageTitle);
                                              }
                                              // A null profile still reaches setCompanyData below,
                                              // which then shows the empty message.
                                              CompanyProfile company = page.getProfile();
                                              if (null != company) {                                                  
                                                      page.initState();
                                                      Log.d(TAG, company.toString());
                                                      String graphic = company.getGraphic();                                                                                             
                                                      // The logo is fetched only for clients with a
                                                      // graphic, and the task is given the logo view to
                                                      // fill.
                                                      if (isClient && graphic != null) {
                                                    	// initiate ImageLoadTask to download bitmap image                                                   	  
                                                    	ImageLoadTask task = new ImageLoadTask(context, viewHolder.companyLogo);
														task.execute(graphic);
                                                      }                                                 
                                              }
                                              setCompanyData(company);
                                      }
                                  }
                          			
                          }, 
                          // error listener
                          new Response.ErrorListener() {
                        	  @Override
                        	  public void onErrorResponse(VolleyError error) {
                        		 Log.e(TAG, 
                        					  error.getMessage(), error);
                        		 if(dialog.isShowing()) dialog.dismiss();  
                        	  }
                          });
    	} catch(Exception ex) {
    		Log.e(TAG, ex.getMessage(), ex);
    	}
	}

	/**
	 * Rows are inserted at increasing indexes from 0, so they sit above whatever infoLayout
	 * already holds, in this order: phones, email, website, location. For example, two phones and
	 * an email put the phones at 0 and 1, email at 2, website at 3 and location at 4. Phone and
	 * email rows appear only when present, while website and location rows are always added. Each
	 * call adds a fresh set of rows.
	 */
	private void setCompanyData(CompanyProfile company) {
		ViewHolder vh = viewHolder;
		LayoutInflater inf = LayoutInflater.from(this);	
		// One LayoutParams instance is shared by every row added here, each with a 10-pixel top
		// margin.
		LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		layoutParams.setMargins(0, 10, 0, 0);
		if (null == company) {
			// No Company Data Found
			setEmptyCompanyData(inf, layoutParams);
		} else {
		    int count = 0;
			// populate phone info row(s)
			List<String> phones = company.getPhones();
			if (null != phones) {				
				for (String phone : phones) {
					View phoneLine = inf.inflate(R.layout.company_text_line, vh.infoLayout, false);
					ImageView image = (ImageView) phoneLine.findViewById(R.id.icon);
					image.setImageResource(R.drawable.ic_phone);
					TextView phoneText = (TextView) phoneLine.findViewById(R.id.text);
					phoneText.setTextSize(20);
					phoneText.setTypeface(null, Typeface.BOLD);
					phoneText.setText(Html.fromHtml(wrapAsHtmlLink(phone)));			
					vh.infoLayout.addView(phoneLine, count, layoutParams);
					count++;
				}		
			}
			// populate email info row
			String email = company.getEmail();
			if (email != null) {
				View emailLine = inf.inflate(R.layout.company_text_line, vh.infoLayout, false);
				ImageView image = (ImageView) emailLine.findViewById(R.id.icon);
				image.setImageResource(R.drawable.ic_mail);
				TextView emailText = (TextView) emailLine.findViewById(R.id.text);
				emailText.setTextSize(20);
				emailText.setTypeface(null, Typeface.BOLD);
				emailText.setText(Html.fromHtml(wrapAsHtmlLink(email)));
				vh.infoLayout.addView(emailLine, count, layoutParams);
				count++;
			}	
			// populate website info row
			String website = company.getWebsite();			
			View siteLine = inf.inflate(R.layout.company_text_line,	vh.infoLayout,false);
			ImageView imageSite = (ImageView) siteLine.findViewById(R.id.icon);
			imageSite.setImageResource(R.drawable.ic_site);
			TextView siteText = (TextView) siteLine.findViewById(R.id.text);
			siteText.setTextSize(20);
			siteText.setTypeface(null, Typeface.BOLD);			
			// Unlike phone and email, the website string is parsed as HTML directly, without
			// wrapAsHtmlLink.
			if (website != null) {			
				siteText.setText(Html.fromHtml(website));						
			}
			vh.infoLayout.addView(siteLine, count, layoutParams);
			count++;
			// populate location info row (opens on MAP)
			View locationLine = inf.inflate(R.layout.company_text_line,
					vh.infoLayout, false);
			ImageView imageLocation = (ImageView) locationLine
					.findViewById(R.id.icon);
			imageLocation.setImageResource(R.drawable.ic_map);
			TextView locationText = (TextView) locationLine
					.findViewById(R.id.text);
			// The link colour and underline make the address look like a link, but the tap is
			// handled by the row's listener.
			locationText.setAutoLinkMask(Linkify.WEB_URLS);
			locationText.setTextColor(getResources().getColor(R.color.link));			
			locationText.setTextSize(20);
			locationText.setTypeface(null, Typeface.BOLD);			
			// A missing address leaves the row blank, as a missing website does.
			final String address = company.getAddress() == null ? "" : company.getAddress();
			// set underlined text without html link
			SpannableString spanStr = new SpannableString(
					Html.fromHtml(address));
			// The underline spans the whole rendered text; an empty address gives a zero-length
			// span.
			spanStr.setSpan(new UnderlineSpan(), 0, spanStr.length(), 0);
			locationText.setText(spanStr);
			vh.infoLayout.addView(locationLine, count, layoutParams);
			// Tapping anywhere in the row opens a map search, e.g. the address 1 Main St is sent
			// as q=1+Main+St. An empty address sends an empty query. UTF-8 is always supported, so
			// the catch only satisfies the checked exception.
			locationLine.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						// open google maps with location
						String url = "http://maps.google.com/maps?q="
								+ URLEncoder.encode(address, "utf-8");
						Intent i = new Intent(Intent.ACTION_VIEW,
								Uri.parse(url));
						startActivity(i);
					} catch (UnsupportedEncodingException e) {
						Log.e(TAG, e.getMessage(), e);
					}
				}
			});
			// set Company Logo Image
			String graphic = company.getGraphic();
			if (isClient && graphic != null) {	
				vh.companyLogo.setImageBitmap(vh.bmLogo);
			}
			// Show Mapped 'navigation' items
			Map<String, String> extraValues = company.getExtraValues();
			if (company.getHasBim()) {				
				vh.bim.setVisibility(View.VISIBLE);
				vh.bimListener.setUrl(extraValues.get("bim_url"));
			}
			
			if (company.getHasCad()) {				
				vh.cad.setVisibility(View.VISIBLE);
				vh.cadListener.setUrl(extraValues.get("cad_url"));
			}
			
		    if (company.getHasSpecs()) {
		    	vh.specs.setVisibility(View.VISIBLE);
		    	vh.specsListener.setUrl(extraValues.get("spec_url"));
		    }
		    
			if (company.getHasVideos()) {
				vh.videos.setVisibility(View.VISIBLE);
				vh.videosListener.setUrl(extraValues.get("video_url"));
			}
			
			// LEED keeps its URL in the holder rather than a listener, because its click handler
			// reads leedUrl directly.
			if (company.getHasLeed()) {
				vh.leed.setVisibility(View.VISIBLE);
				vh.leedUrl = extraValues.get("leed_url");
			}				
			
			if (company.getHasProducts()) {
				vh.products.setVisibility(View.VISIBLE);
				vh.productsListener.setUrl(extraValues.get("product_url"));
			}
			
			if (company.getHasCatalogs()) {
				vh.catalog.setVisibility(View.VISIBLE);
				vh.catalogListener.setUrl(extraValues.get("catalog_url"));
			}
			
			
		}
	}
	
	/**
	 * Inserted at index 0 so the message is the first row of the info layout.
	 */
	private void setEmptyCompanyData(LayoutInflater inf, LayoutParams layoutParams) {		
		View emptyLine = inf.inflate(R.layout.company_text_line, viewHolder.infoLayout, false);
		TextView emptyText = (TextView) emptyLine.findViewById(R.id.text);
		emptyText.setTextSize(20);
		emptyText.setTypeface(null, Typeface.BOLD);
		emptyText.setText("No company found.");
		viewHolder.infoLayout.addView(emptyLine, 0, layoutParams);
	}		

	@Override
	protected void onDestroy() {
		// A request still loading must not leave its dialog on the destroyed window.
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		super.onDestroy();
	}

	/**
	 * Returns true for every item, including unhandled ones, so each is reported as consumed.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case android.R.id.home:
			Intent intent = new Intent(getApplicationContext(), RaldefenHomeActivity.class);
			// CLEAR_TOP finishes any activities above an existing home instance in the task, so
			// navigating home does not keep this screen on the back stack.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			break;

		default:
			break;
		}
		return true;
	}
}
