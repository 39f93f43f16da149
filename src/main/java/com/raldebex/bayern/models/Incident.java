/*
 * Holds one event of a match, linked to it by matchRef, with every field boxed so a missing value
 * is null. Its natural order is by minute.
 */
package com.raldebex.bayern.models;

import java.util.Comparator;

public class Incident implements Comparable<Incident> {
	private Integer matchRef;
	private String type;
	private String info;
	private String player;
	private String playerOut;
	private Integer minute;
	private Integer team;

	public Incident(Integer matchRef, String type, String info, String player, String playerOut, Integer minute, Integer team) {
		this.matchRef = matchRef;
		this.type = type;
		this.info = info;
		this.player = player;
		this.playerOut = playerOut;
		this.minute = minute;
		this.team = team;
	}

	public Integer getMatchRef() {
		return matchRef;
	}

	public String getType() {
		return type;
	}

	public String getInfo() {
		return info;
	}

	public String getPlayer() {
		return player;
	}

	public String getPlayerOut() {
		return playerOut;
	}

	public Integer getMinute() {
		return minute;
	}

	public Integer getTeam() {
		return team;
	}

	/* By minute; an incident without a minute comes first */
	@Override
	public int compareTo(Incident other) {
		// For minutes null, 61 and 9 the order is null, 9, 61; two incidents of the same minute
		// compare as 0, so their relative order is left to the sort.
		return Comparator.nullsFirst(Comparator.<Integer>naturalOrder()).compare(minute, other.minute);
	}
}
