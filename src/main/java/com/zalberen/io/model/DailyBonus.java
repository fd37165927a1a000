/*
 * Serializable Gson model of the daily-bonus state: the current day, whether it was claimed, five
 * cycling award levels and three messages. getAwardForDay maps any day number onto one of the five
 * levels.
 */
package com.zalberen.io.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class DailyBonus implements Serializable {

	private static final long serialVersionUID = -4188511239314257836L;

	@SerializedName("Day")
	public int Day;
	
	/**
	 * The JSON key is lowercase "claimed", unlike the capitalised keys around it.
	 */
	@SerializedName("claimed")
	public boolean Claimed;
	
	@SerializedName("NextDayCoinCount")
	public int NextDayCoinCount;
	
	@SerializedName("Level1Award")
	public int Level1Award;
	
	@SerializedName("Level2Award")
	public int Level2Award;
	
	@SerializedName("Level3Award")
	public int Level3Award;
	
	@SerializedName("Level4Award")
	public int Level4Award;
	
	@SerializedName("Level5Award")
	public int Level5Award;
	
	@SerializedName("Message1")
	public String Message1;
	
	@SerializedName("Message2")
	public String Message2;
	
	@SerializedName("Message3")
	public String Message3;
	
	/**
	 * Days repeat in cycles of five: day 1 gives Level1Award, day 5 gives Level5Award (5 % 5 = 0),
	 * and day 6 gives Level1Award again. A negative day gives a negative remainder that matches no
	 * case; for example, -1 falls through to the final return of Level1Award.
	 */
	public int getAwardForDay(int day) {
		switch(day % 5) {
		case 0:
			return Level5Award;
			
		case 1:
			return Level1Award;
			
		case 2:
			return Level2Award;
			
		case 3:
			return Level3Award;
			
		case 4:
			return Level4Award;
			
		}
		
		return Level1Award;
	}
	
}
