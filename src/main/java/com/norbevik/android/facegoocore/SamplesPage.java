package com.norbevik.android.facegoocore;

import android.app.ListActivity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.Resources.NotFoundException;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Lists side-loaded samples first, then built-in ones, and returns the picked image's URI as the
 * activity result.
 */
public class SamplesPage extends ListActivity {

	private String[] internalSampleNames;
	private ArrayList<Sample> downloadedSamples;
	
	private static final String LABEL = "LABEL";
    private static final String ICON = "ICON";
    private static final String NAME = "NAME";

    
    
    
	@Override
    public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		// Must run before any content view is created.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		
		// PRELOAD VALUES:  List of Built in Samples. 
		internalSampleNames = getResources().getStringArray(Core.GetResID("array/samples_array"));
		
		
		// PRELOAD VALUES:  List of Side-Loaded Samples.
		downloadedSamples = Core.GetExtraSamples();
		
		
		// Get list of stuff to show in the list screen.  Each row contains an Icon + Label
		List<Map<String, Object>> samples = buildListForSimpleAdapter();
        
		
		// Custom Adapter for converting the list into a ListView
        SimpleAdapter adapter = new SimpleAdapter(this, samples,  
        		Core.GetResID("layout/item_layout"), 
        		new String[] { LABEL, ICON }, 
        		new int[] { Core.GetResID("id/text1"), Core.GetResID("id/image1") }); 
        
        
        // Add Adapter to the ListView
        setListAdapter(adapter); 
    }
	
	
	public void onListItemClick(ListView parent, View v, int position, long id) {
		
		// The clicked row's map: its label is logged below, and a built-in row holds its name.
		@SuppressWarnings("unchecked")
		Map<String, Object> selectedSample = (Map<String, Object>) getListAdapter().getItem(position);
		
		// Determine whether the clicked entry is an extra sample or a raw resource
		Uri photoUri;
		
		// Rows are ordered side-loaded first, so positions below that count index
		// downloadedSamples.
		if ( (downloadedSamples != null) && (position < downloadedSamples.size()) )
		{
			String filePath = downloadedSamples.get(position).pathImage;
			photoUri = Uri.fromFile( new File(filePath));
		}
		else
		{
			// Built-in samples are raw resources, looked up by the name kept in their row, since
			// a sample whose label is missing has no row.
			String baseImageName = (String) selectedSample.get(NAME);
			// The resource name comes from the lowercased sample name, so "Happy" gives
			// raw/image_happy.
			int image_id = Core.GetResID("raw/image_" + baseImageName.toLowerCase());
			
			// Build an android.resource URI for this image
			Resources  resources = getResources();
			photoUri = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE
					+ "://" + resources.getResourcePackageName(image_id) + '/' + resources.getResourceTypeName(image_id) + '/'
					+ resources.getResourceEntryName(image_id));
			
		}
		
		
		
	    // Log Event
		// LABEL holds the display string for both kinds of row.
		Map<String, String> logParam = new HashMap<String, String>();
		String name = (String)selectedSample.get(LABEL);
		logParam.put("Sample Used", name);
		Core.HostLogMetricsEx("Load Sample", logParam);
		
			
		
		// Return the selected image URI as the result data
		Intent returnIntent = new Intent();
		returnIntent.setData(photoUri);
		setResult(RESULT_OK, returnIntent);        

	    finish();
		
	}
	


	
	/**
	 * Generate data for SimpleAdapter for the list view
	 * @returns List
	 *            Map entries:
	 *            	 LABEL Name of the sample
	 *               ICON Icon for the sample (file path or drawable resource id)
	 */
	private List<Map<String, Object>> buildListForSimpleAdapter() 
	{
		// Capacity counts only built-ins; the list grows when side-loaded entries are added.
		List<Map<String,Object>> returnList = new ArrayList<Map<String,Object>>(internalSampleNames.length);

		
		// Side-loaded samples go first
		if (downloadedSamples != null)
		{
			for(Sample sample:  downloadedSamples)
			{
				String sampleLabel = sample.name;
				String sampleIcon = sample.pathIcon;
	
				Map<String, Object> map = new HashMap<String, Object>();
	            map.put(LABEL, sampleLabel);
	            map.put(ICON, sampleIcon);
	            
	            returnList.add(map);
	        }
		}
		
		// Build list for samples that are built directly into the app
		for (String  name: internalSampleNames) 
		{
			
			// A name whose label lookup throws NotFoundException is left out of the list.
			try
	        {
				// Sample Names
				String resourceName = "string/sample_" + name.toLowerCase();
				String sampleLabel = getResources().getString(Core.GetResID(resourceName));
	            
				// Sample Icons
				int icon_id = Core.GetResID("drawable/icon_" + name.toLowerCase());
	            
	            Map<String, Object> map = new HashMap<String, Object>();
	            map.put(LABEL, sampleLabel);
	            // Built-in icons are drawable ids and side-loaded icons are path strings.
	            // SimpleAdapter accepts either for an ImageView.
	            map.put(ICON, icon_id);
	            map.put(NAME, name);
	            
	            returnList.add(map);
	        }
	        catch (NotFoundException e)
	        {
	        	Core.HostTag("ROBIN");
	        }
	    }
		
		return returnList;
	}
	
	
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Re-registered on every resume so Core always points at the visible activity.
		Core.setCurrentActivity(this);
	}
}
