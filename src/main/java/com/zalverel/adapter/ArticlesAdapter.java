/*
 * Binds Post objects to list rows in either a compact or an extended layout, picked from a stored
 * preference. The preference is read when the adapter is built and again on every add call.
 * getView inflates a new row whenever a recycled one was built for the other mode. Each row keeps
 * its child views in a PostView holder stored as its tag, then fills in the image, title, date,
 * comment count, custom field and excerpt according to preferences read for each row.
 */
package com.zalverel.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalverel.android.zoneski.R;
import com.zalverel.application.BaseApplication;
import com.zalverel.object.Post;
import com.zalverel.tools.CommonFunctions;
import com.zalverel.tools.MySharedPreferences;
import com.zalverel.tools.Utils;
import com.zalverel.tools.WordpressDate;
import com.mopub.nativeads.ViewBinder;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.Collection;
import java.util.List;

public class ArticlesAdapter extends ArrayAdapter<Post> {
	/**
	 * Static, so it counts getView calls across every adapter instance and is never reset; it is
	 * used only in the log line.
	 */
	private static int total = 0;
	
	ViewBinder mViewBinder = null;

    private final Activity activity;
    /**
     * Holds the mode used by getView; it changes only when the adapter is built or items are
     * added, so a new preference shows up on the next add.
     */
    private Boolean extended_view;
    private final static int EXISTING_ROW_TYPE = 0;

   public ArticlesAdapter(Activity activity, List<Post> list_post) {
        super(activity, R.layout.item_article, list_post);
        this.activity = activity;
        extended_view = new MySharedPreferences(activity).getPreferencesView();
    }


   @Override
   public void add(Post object) {
	   // Re-reading the mode before adding means the rows built next follow the current
	   // preference.
	   extended_view = new MySharedPreferences(activity).getPreferencesView();
	   super.add(object);
   }
   
   @Override
   public void addAll(Collection<? extends Post> collection) {
       extended_view = new MySharedPreferences(activity).getPreferencesView();
	   super.addAll(collection);
   }
   
   @Override
   public void addAll(Post... items) {
       extended_view = new MySharedPreferences(activity).getPreferencesView();
	   super.addAll(items);
   }
   
   @Override
   public int getCount() {
	   return super.getCount();
   }
   
   @Override
   public int getViewTypeCount() {
       // With a single view type the list can hand back a row inflated for the other mode; the tag
       // check in getView handles that.
       return 1;
   }
   
   @Override
   public Post getItem(int position) {
	   return super.getItem(position);
   }
   
   @Override
   public int getItemViewType(int position) {
       return EXISTING_ROW_TYPE;
   }
   
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        
        View rowView = null;
        final PostView postView;
        // The cast assumes every recycled row came from this adapter and carries a PostView tag; a
        // row built for the other mode is discarded and inflated again.
        if (convertView == null || ((PostView) convertView.getTag()).extended != extended_view.booleanValue()) {
            LayoutInflater inflater = activity.getLayoutInflater();
            postView = new PostView();
            if (extended_view) {
            	rowView = inflater.inflate(R.layout.item_article_extended, null);
            	postView.extended = true;
            
            	// Only the extended layout has an excerpt view, so compact holders keep
            	// txt_excerpt null.
            	postView.txt_excerpt = rowView.findViewById(R.id.txt_excerpt);
            }
            else {
            	postView.extended = false;
            	rowView = inflater.inflate(R.layout.item_article, null);
            }
            
            postView.txt_title = rowView.findViewById(R.id.txt_title_art);
            final TextView titleText = postView.txt_title; 
            
            // On each layout pass, fits the title to whole lines: for a height of 100 with
            // paddings of 5 and 5 and a line height of 30, (100-5-5)/30 gives 3 lines.
            rowView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                
                @Override
                public void onLayoutChange(View v, int left, int top, int right,
                        int bottom, int oldLeft, int oldTop, int oldRight,
                        int oldBottom) {
                    int height = titleText.getHeight()
                            - titleText.getPaddingTop()
                            - titleText.getPaddingBottom();
                    int newMaxLines = height / titleText.getLineHeight();
                    // Comparing with the cached value skips setMaxLines when the line count has
                    // not changed.
                    if (postView.maxLines != newMaxLines) {
                        titleText.setMaxLines(newMaxLines);
                        postView.maxLines = newMaxLines;
                    }

                }
            });
            
            postView.txt_date = rowView.findViewById(R.id.txt_date_art);
            postView.img_article = rowView.findViewById(R.id.img_art);

            postView.txt_comments = rowView.findViewById(R.id.text_comments);
            postView.layout = rowView.findViewById(R.id.comments);
            // Starts hidden; each bind sets the real visibility from the comment count.
            postView.layout.setVisibility(View.INVISIBLE);

            postView.txt_custom1 = rowView.findViewById(R.id.txt_custom1);
            // set view holder for later use
            rowView.setTag(postView);
        }
        else {
        	postView = (PostView) convertView.getTag();
        	rowView = convertView;
        }
        
        Post post = getItem(position);
        
        total++;
        Log.i("ArticlesAdapter", "total: "+total+" article: "+post.getTitle());
        
        //Set image
             
		if (postView.img_article != null) {
			// A post without media hides the image view, so a recycled row does not show its
			// previous image.
			if (post.getMedias() == null || post.getMedias().list_images == null) {
				// A post without media hides the image view, so a recycled row does not show its
				// previous image.
				postView.img_article.setVisibility(View.GONE);
			} else {
				
				int width_view;
				if(!extended_view)
				{
					Display display = activity.getWindowManager().getDefaultDisplay(); 

					Point size = new Point();
					display.getSize(size);
					int width = size.x; 

					width_view = width - activity.getResources().getDimensionPixelSize(R.dimen.margin_list_posts)*2;
				}
				else
					width_view = postView.img_article.getWidth();
				// Clears the old bitmap so a recycled row shows nothing while the new image loads.
				postView.img_article.setImageBitmap(null);
					
				// An empty image list or a null thumbnail URL hides the image instead of loading
				// it.
				if (post.getMedias().list_images != null && post.getMedias().list_images.size() > 0 && post.getMedias().list_images.get(0).getBig_thumb_url() != null) {
					
					BitmapFactory.Options options = new BitmapFactory.Options();
				    options.outHeight = 10;
				    options.outWidth = 10;
				    DisplayImageOptions displayOptions = new DisplayImageOptions.Builder()
			         .cacheInMemory(true)			               
			               .decodingOptions(options)
			               .cacheOnDisc(true)
			               .build();
				    BaseApplication.initImageLoader(activity);
				    
				    String url = post.getMedias().list_images.get(0).getBig_thumb_url();
				    // A root-relative path gets the site root prepended, so "/img/a.jpg" becomes
				    // the root URL followed by "/img/a.jpg".
				    if(url.startsWith("/"))
				    {
				    	url = Utils.SettingsUtils.getRootUrl() + url;
				    }
				   
				    ImageLoader.getInstance().displayImage(url, postView.img_article, displayOptions);
				    postView.img_article.setVisibility(View.VISIBLE);
				} else {
					postView.img_article.setVisibility(View.GONE);
				}
				
			}
		}
		SharedPreferences settings = activity.getSharedPreferences("ZalverelPreferences", Context.MODE_PRIVATE);		
		boolean willShowDate = CommonFunctions.getBooleanPreference(settings, "enable_dates", true);
		postView.txt_title.setText(post.getTitle());
		if (willShowDate){
			// With the "datetime" type the raw date is parsed; any other type shows the
			// preformatted date string.
			if(Utils.SettingsUtils.getDateType().equals("datetime"))
				postView.txt_date.setText(WordpressDate.getInstance().parse(post.getDate()));
			else 
				postView.txt_date.setText(post.getStr_date());
		} else {
			// Overwrites any date left over from a recycled row.
			postView.txt_date.setText(" ");
		}
		
		boolean willShowComments = false;

		// The count shows only when it is positive and the preference allows it. willShowComments
		// then decides where the custom field goes.
		if (post.comments_count > 0 && MySharedPreferences.willShowCommentsCount(activity)) {
			postView.txt_comments.setText("" + post.comments_count);
			postView.layout.setVisibility(View.VISIBLE);
			willShowComments = true;
		}
		else
			postView.layout.setVisibility(View.GONE);

		String custom = post.getCustom1();		
		
		// custom must not be null, because its length is read here.
		if (MySharedPreferences.willShowCustomFields(activity) && custom.length() > 0){
			postView.txt_custom1.setVisibility(View.VISIBLE);
			postView.txt_custom1.setText(custom);
			// In extended rows the custom field sits right when a date is shown and left when it
			// is not. Its right padding is 0 next to the comment badge and 10 without it.
			if(extended_view)
			{
				if(willShowDate)
					postView.txt_custom1.setGravity(Gravity.RIGHT);
				else
					postView.txt_custom1.setGravity(Gravity.LEFT);
					
				if(willShowComments)
					postView.txt_custom1.setPadding(postView.txt_custom1.getPaddingLeft(), postView.txt_custom1.getPaddingTop(), 0, postView.txt_custom1.getPaddingBottom());
				else
					postView.txt_custom1.setPadding(postView.txt_custom1.getPaddingLeft(), postView.txt_custom1.getPaddingTop(), 10, postView.txt_custom1.getPaddingBottom());
			}
			else{			
				if(!willShowComments)
				{
					// Compact rows with no comment badge pin the field to the parent's bottom with
					// a margin of 22.
					RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) postView.txt_custom1.getLayoutParams(); 
					param.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE); 
					param.bottomMargin=22;
					postView.txt_custom1.setLayoutParams(param);
				}
				else
				{
					RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) postView.txt_custom1.getLayoutParams(); 
					// Passing 0 removes the bottom rule. Both branches reset the params because
					// they stay on recycled rows.
					param.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0); 
					param.bottomMargin=0;
					postView.txt_custom1.setLayoutParams(param);
				}
			}
		}
		else
			postView.txt_custom1.setVisibility(View.GONE);
		
		// The holder's flag matches extended_view after the check at the top. It guards the null
		// txt_excerpt of compact rows.
		if (postView.extended) {
			if (MySharedPreferences.willShowExcerpts(activity) && post.getExcerpt().length() > 0) {
				postView.txt_excerpt.setVisibility(View.VISIBLE);
				postView.txt_excerpt.setText(post.getExcerpt());
			} else{
				postView.txt_excerpt.setVisibility(View.GONE);
			}
		}
		
        return rowView;
    }

    protected static class PostView {
        protected TextView txt_title;
        protected TextView txt_date;
        protected ImageView img_article;
        
        protected boolean extended;
        protected TextView txt_excerpt;

        protected TextView txt_comments;
        protected LinearLayout layout;
        protected TextView txt_custom1;
        
        /**
         * -1 never equals a computed line count, so the first layout pass always sets maxLines.
         */
        protected int maxLines = -1;
    }
}
