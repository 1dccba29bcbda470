/*
 * Shows one quotation and its author, selected by id, over a randomly chosen image, and closes on
 * any tap. onCreate reads the id from the arguments. onCreateView looks up resources by built
 * names: "q_" and "a_" plus the id for the texts, and "img_" plus 1 to NUMBER_OF_IMAGES for the
 * picture. For example, id 12 uses q_12 and a_12.
 */
package com.aldetor.wakeupalarm;

import android.app.Fragment;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Random;

public class QuotationFragment extends Fragment{
	/**
	 * Drawables img_1 through img_8 must all exist, because any of them can be drawn.
	 */
	private static final int NUMBER_OF_IMAGES = 8;
	
	private int quotationId;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    
	    Bundle bundle = this.getArguments();
	    
	    this.quotationId = -1;
	    // Arguments are required, and "id" must hold numeric text.
	    this.quotationId = Integer.parseInt(bundle.get("id").toString());
	  
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_quotation,container, false);
		
		RelativeLayout relativeLayout = (RelativeLayout)rootView.findViewById(R.id.quotation);

		relativeLayout.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				// Returns to the screen that opened this one.
				getFragmentManager().popBackStack();	
			}
		});
		
		// With -1, the layout is shown without an image or text.
		if (this.quotationId != -1){

			Random random = new Random();
			int min = 0;
			int max = NUMBER_OF_IMAGES;
			// nextInt(NUMBER_OF_IMAGES) gives 0 to NUMBER_OF_IMAGES - 1.
			int imgNumber = random.nextInt(max + min) + min;
			
			// Drawable names start at img_1
			imgNumber++; 
			
			Resources res = getResources();
			// getIdentifier returns 0 when no resource has that name, so every img_N in range must
			// be present.
			int resourceId  = res.getIdentifier("img_"+String.valueOf(imgNumber), "drawable",getActivity().getPackageName());
			Drawable drawable = res.getDrawable(resourceId );
			
		    ImageView imageView = (ImageView) rootView.findViewById(R.id.picture);
		    imageView.setImageDrawable(drawable);	    
		    
			// The text and the author share the id suffix, so each q_N needs a matching a_N
			// string.
			int quotationStringId = getResources().getIdentifier("q_"+String.valueOf(this.quotationId), "string", getActivity().getPackageName());
			String quotation = getResources().getString(quotationStringId);

			TextView quotationTextView = (TextView) rootView.findViewById(R.id.quotationView);
			quotationTextView.setText(quotation);
			
			int authorStringId = getResources().getIdentifier("a_"+String.valueOf(this.quotationId), "string", getActivity().getPackageName());
			String author = getResources().getString(authorStringId);

			TextView quotationAuthorView = (TextView) rootView.findViewById(R.id.quotationViewAuthor);
			quotationAuthorView.setText(author);
		}
		
		return rootView;
	}
}
