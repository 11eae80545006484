/*
 * Holds a message of the day, about-page text and a growing sample list; AddSample appends each
 * entry, duplicates included.
 */
package com.norbevik.android.facegoocore;

import java.util.ArrayList;

public class GooseEgg {
	public ArrayList<Sample> samples;
	public String motd;
	public String textAbout;
	public GooseEgg(String motd_, String textAbout_)
	{
		motd = motd_;
		textAbout = textAbout_;
		samples = new ArrayList<Sample>();
	}
	public void AddSample(String name, String pathImage, String pathIcon)
	{
		samples.add(new Sample(name, pathImage, pathIcon));
	}
};
