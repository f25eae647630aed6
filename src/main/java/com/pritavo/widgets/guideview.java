/*
 * Runs a five-page swipeable guide that picks Chinese or English page layouts from the locale
 * language. A row of dot indicators sits under the pager, and a back button finishes the activity.
 * onCreate inflates the pages into pageViews, builds one indicator per page, wires the pager to
 * pagerAdapter and to this activity as page listener, and nests the pager frame inside the guide
 * layout. pageViews is shared: the adapter adds and removes its views, and onPageSelected resizes
 * the indicators by the same indexes.
 */
package com.pritavo.widgets;

import android.app.Activity;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.pritavo.sosciup.R;

import java.util.ArrayList;
import java.util.Locale;

public class guideview extends Activity implements OnPageChangeListener{ 
	
	private ArrayList<View> pageViews;  
    private ImageView[] indicators;  
    
    private LinearLayout group;  
    private ViewPager guidePager;  
    private LayoutInflater inflater;
	
    private LinearLayout guideRoot;
    private LinearLayout base;
    private FrameLayout pagerFrame;
    /**
     * Static, so it refers to the back button of the most recent onCreate.
     */
    public static Button backButton;
	@Override 
	protected void onCreate(Bundle savedInstanceState) { 
        super.onCreate(savedInstanceState); 
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        inflater = LayoutInflater.from(this);  
        
		pageViews = new ArrayList<View>();  
		Locale locale = getResources().getConfiguration().locale;
		String language = locale.getLanguage();
		// getLanguage gives a code such as zh. Both branches add five pages, so the indicator row
		// below always has five dots.
		if(language.endsWith("zh")){
	        pageViews.add(inflater.inflate(R.layout.item_0, null));
	        pageViews.add(inflater.inflate(R.layout.item_1, null));
	        pageViews.add(inflater.inflate(R.layout.item_2, null));
	        pageViews.add(inflater.inflate(R.layout.item_3, null));
	        pageViews.add(inflater.inflate(R.layout.item_4, null));
		}else{
			pageViews.add(inflater.inflate(R.layout.item_0_en, null));
	        pageViews.add(inflater.inflate(R.layout.item_1_en, null));
	        pageViews.add(inflater.inflate(R.layout.item_2_en, null));
	        pageViews.add(inflater.inflate(R.layout.item_3_en, null));
	        pageViews.add(inflater.inflate(R.layout.item_4_en, null));
		}
		
        // pagerFrame holds the pager and the indicator row. It is placed in guideRoot's vpage
        // container, and guideRoot becomes the content view.
        pagerFrame = (FrameLayout)inflater.inflate(R.layout.hello2,null);
        guideRoot = (LinearLayout) inflater.inflate(R.layout.guide, null);
        base = (LinearLayout) guideRoot.findViewById(R.id.vpage);
        backButton = (Button)guideRoot.findViewById(R.id.back);
        
        group = (LinearLayout)pagerFrame.findViewById(R.id.viewGroup);  
        guidePager = (ViewPager)pagerFrame.findViewById(R.id.guidePages);
        
        
        // indicators is indexed like pageViews, and onPageSelected relies on that match.
        indicators = new ImageView[pageViews.size()];  
        for (int i = 0; i < pageViews.size(); i++) {  
            ImageView imageView = new ImageView(guideview.this);  
            // The 100 by 100 size only seeds the copy below; the width and height are replaced a
            // few lines later.
            imageView.setLayoutParams(new LayoutParams(100,100));  
            indicators[i] = imageView;
			indicators[i].setBackgroundResource(R.layout.corner_indicator);
			// LinearLayout params are needed for margins in the group row. The copy keeps only
			// width and height, and then 10 px is added on each side.
			LinearLayout.LayoutParams marginParams = new LinearLayout.LayoutParams(indicators[i].getLayoutParams());
			marginParams.setMargins(10, 0, 10, 0);
			indicators[i].setLayoutParams(marginParams);
			// The pager opens on page 0, so its dot starts large at 30 px and the rest start at 10
			// px.
			if (i==0)
			{
				LayoutParams layoutParams = indicators[i].getLayoutParams();
				layoutParams.width = 30;
				layoutParams.height = 30;
				indicators[i].setLayoutParams(layoutParams);
			}else{
				LayoutParams layoutParams = indicators[i].getLayoutParams();
				layoutParams.width = 10;
				layoutParams.height = 10;
				indicators[i].setLayoutParams(layoutParams);
			}
            group.addView(indicators[i]);
        } 
        // pagerAdapter is a field initializer, so it already exists when onCreate runs.
        guidePager.setAdapter(pagerAdapter);  
		guidePager.setOnPageChangeListener(guideview.this);
		     
        base.addView(pagerFrame);
        setContentView(guideRoot);
		backButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v) {
				guideview.this.finish();
				
			}
		});
	}
	
	@Override
	public void onPageScrollStateChanged(int state) {
		
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		
	}

	@Override
	public void onPageSelected(int position) {
		// Sets the selected dot to 30 px and every other dot to 10 px. The margin params are
		// rebuilt on each pass because copying from plain LayoutParams drops the 10 px margins.
		// For position 2 of 5, dot 2 ends 30 by 30 and dots 0, 1, 3 and 4 end 10 by 10.
		for(int i=0;i<pageViews.size();i++){
			indicators[position].setBackgroundResource(R.layout.corner_indicator);
			LayoutParams selectedParams = indicators[position].getLayoutParams();
			selectedParams.width = 30;
			selectedParams.height = 30;
			indicators[position].setLayoutParams(selectedParams);
			if(position!=i){
				indicators[i].setBackgroundResource(R.layout.corner_indicator);
				LayoutParams layoutParams = indicators[i].getLayoutParams();
				layoutParams.width = 10;
				layoutParams.height = 10;
				indicators[i].setLayoutParams(layoutParams);
			}
			LinearLayout.LayoutParams marginParams = new LinearLayout.LayoutParams(indicators[i].getLayoutParams());
			marginParams.setMargins(10, 0, 10, 0);
			indicators[i].setLayoutParams(marginParams);
		}
		
		
	}
	
	/**
	 * Serves the prebuilt views in pageViews. Each view is added to the pager when instantiated
	 * and removed when destroyed, and the view itself is returned as the page key, so
	 * isViewFromObject can compare by identity.
	 */
	private PagerAdapter pagerAdapter = new PagerAdapter() { 
        
        @Override 
        public int getCount() { 
            return pageViews.size(); 
        } 
        
        @Override 
        public boolean isViewFromObject(View view, Object object) { 
            return view == object; 
        } 
        
        @Override 
        public void destroyItem(View container, int position, Object object) { 
            ((ViewPager) container).removeView(pageViews.get(position)); 
        } 
        
        @Override 
        public Object instantiateItem(View container, int position) { 
            
            ((ViewPager) container).addView(pageViews.get(position)); 
            return pageViews.get(position); 
        } 
        
        @Override 
        public void startUpdate(View container) { 
            
        } 
        
        @Override 
        public Parcelable saveState() { 
            // No pager state is saved, and restoreState ignores what it receives.
            return null; 
        } 
        
        @Override 
        public void restoreState(Parcelable state, ClassLoader loader) { 
            
        } 
        
        @Override 
        public void finishUpdate(View container) { 
            
        } 
		
        }; 

}
