/*
 * Carries a title, a name and an item count behind accessors. It also has a public sortOrder field
 * that callers read and write directly.
 */
package com.zenvilin.album.camera.folder;

public class MediaInfo
{
	private String title;
	private String name;

	private int count;

	public int sortOrder;

	public int getCount()
	{
		return count;
	}

	public String getTitle()
	{
		return title;
	}

	public String getName()
	{
		return name;
	}

	public void setCount(int count)
	{
		this.count = count;
	}

	public void setTitle(String title)
	{
		this.title = title;
	}

	public void setName(String name)
	{
		this.name = name;
	}
}
