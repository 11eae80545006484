/*
 * Plain holder for one sample's display name, image file path and icon path.
 */
package com.norbevik.android.facegoocore;

public class Sample
{
	public String name;
	public String pathImage;
	public String pathIcon;
	
	Sample(String name_, String pathImage_, String pathIcon_)
	{
		name = name_;
		pathImage = pathImage_;
		pathIcon = pathIcon_;
	}
}
