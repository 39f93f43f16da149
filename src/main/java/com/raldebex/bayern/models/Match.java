/*
 * Holds one match of the calendar with ten fields, all copied by DataProvider.addMatch into a
 * matches row. Numbers are boxed and dates may be absent, so any field except date can be null
 * without breaking the ordering, which uses date alone.
 */
package com.raldebex.bayern.models;

import java.util.Date;

public class Match implements Comparable<Match> {
	private Integer ref;
	private String journee;
	private Date date;
	private String clubDomicile;
	private String clubExterieur;
	private Integer nbButClubDomicile;
	private Integer nbButClubExterieur;
	private Date dateMatchReporte;
	private String tv;
	private String competition;

	public Match(Integer ref, String journee, Date date, String clubDomicile, String clubExterieur, Integer nbButClubDomicile, Integer nbButClubExterieur, Date dateMatchReporte, String tv, String competition) {
		this.ref = ref;
		this.journee = journee;
		this.date = date;
		this.clubDomicile = clubDomicile;
		this.clubExterieur = clubExterieur;
		this.nbButClubDomicile = nbButClubDomicile;
		this.nbButClubExterieur = nbButClubExterieur;
		this.dateMatchReporte = dateMatchReporte;
		this.tv = tv;
		this.competition = competition;
	}

	public Integer getRef() {
		return ref;
	}

	public String getJournee() {
		return journee;
	}

	public Date getDate() {
		return date;
	}

	public String getClubDomicile() {
		return clubDomicile;
	}

	public String getClubExterieur() {
		return clubExterieur;
	}

	public Integer getNbButClubDomicile() {
		return nbButClubDomicile;
	}

	public Integer getNbButClubExterieur() {
		return nbButClubExterieur;
	}

	public Date getDateMatchReporte() {
		return dateMatchReporte;
	}

	public String getTv() {
		return tv;
	}

	public String getCompetition() {
		return competition;
	}

	/* Earliest match first */
	@Override
	public int compareTo(Match other) {
		// Precondition: both matches have a non-null date, because Date.compareTo is called on
		// them directly. dateMatchReporte plays no part, so a match is placed by date even when
		// that second date is set.
		return date.compareTo(other.date);
	}
}
