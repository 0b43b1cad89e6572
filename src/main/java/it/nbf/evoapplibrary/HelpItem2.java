/*
 * Plain holder of three strings, set once in the constructor and exposed through getters. There
 * are no setters, so an item does not change after it is built.
 */
package it.nbf.evoapplibrary;

/**
 * One row of the help list: a topic's title and description, and the row type ("S" for a topic).
 */
public class HelpItem2 {
	private String title;
	private String description;
	private String rowType;

	public HelpItem2(String title, String description, String rowType) {
		this.title = title;
		this.description = description;
		this.rowType = rowType;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public String getRowType() {
		return rowType;
	}
}
