/*
 * Holds parallel string lists that describe either a friends snapshot or a log of changes, as
 * filled by FriendsDatabase. Entries at the same index belong to the same person or change. The
 * setters store the caller's lists as they are, without copying.
 */
package com.norreren.whounfriendedmefree;

import java.util.ArrayList;

public class FriendsData {

	private ArrayList<String> friendIds;
	private ArrayList<String> names;
	private ArrayList<String> rowIds;
	private ArrayList<String> usernames;
	/**
	 * These three lists are filled only by loadChanges; a snapshot from replaceFriends leaves them
	 * null.
	 */
	private ArrayList<String> changeTypes;
	private ArrayList<String> startDates;
	private ArrayList<String> endDates;
	
	public ArrayList<String> getChangeTypes() {
		return changeTypes;
	}
	public void setUsernames(ArrayList<String> usernames) {
		this.usernames = usernames;
	}
	public ArrayList<String> getStartDates() {
		return startDates;
	}
	public void setNames(ArrayList<String> names) {
		this.names = names;
	}
	public ArrayList<String> getEndDates() {
		return endDates;
	}
	public void setChangeTypes(ArrayList<String> changeTypes) {
		this.changeTypes = changeTypes;
	}
	public ArrayList<String> getUsernames() {
		return usernames;
	}
	public void setStartDates(ArrayList<String> startDates) {
		this.startDates = startDates;
	}
	public ArrayList<String> getNames() {
		return names;
	}
	public void setEndDates(ArrayList<String> endDates) {
		this.endDates = endDates;
	}
	public ArrayList<String> getFriendIds() {
		return friendIds;
	}
	public void setRowIds(ArrayList<String> rowIds) {
		this.rowIds = rowIds;
	}
	public void setFriendIds(ArrayList<String> friendIds) {
		this.friendIds = friendIds;
	}
	
}
