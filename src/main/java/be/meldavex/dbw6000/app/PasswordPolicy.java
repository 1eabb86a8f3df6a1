/*
 * Derives minimum password requirements from a sample format string read through G.O, checks
 * candidate passwords against them, and exposes the limits as JSON properties. The constructor
 * counts character classes in the format once, and match() counts the same classes in a candidate
 * and requires each count to reach its minimum.
 */
package be.meldavex.dbw6000.app;

import be.meldavex.dbw6000.data.G;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.sql.SQLException;

public class PasswordPolicy{
	int lengthMin;
	int digitsMin, lowerCasesMin, upperCasesMin, specCharsMin;
	public static int ABSOLUTE_MIN_LENGTH=6;
	public PasswordPolicy() throws SQLException{
		String pwdFormat=G.O.getPasswordFormat();
		for(char c : pwdFormat.toCharArray()){
			lengthMin++;
			if(Character.isDigit(c))
				digitsMin++;
			else if(Character.isLowerCase(c))
				lowerCasesMin++;
			else if(Character.isUpperCase(c))
				upperCasesMin++;
			else if(c == '?');	// wildcard: counts only for the length
			else
				specCharsMin++;
		}
		if(lengthMin < ABSOLUTE_MIN_LENGTH)
			lengthMin=ABSOLUTE_MIN_LENGTH;
		
	}
	public boolean match(String s){
		if(s.length()< lengthMin)
			return false;
		int digit=0,lower=0,upper=0,spec=0;
		for(char c : s.toCharArray()){
			// Unlike in the constructor, '?' has no special case here, so a '?' in the candidate
			// counts as a special character.
			if(Character.isDigit(c))
				digit++;
			else if(Character.isLowerCase(c))
				lower++;
			else if(Character.isUpperCase(c))
				upper++;
			else
				spec++;
		}
		return digit>=digitsMin && lower>=lowerCasesMin && upper>=upperCasesMin && spec>=specCharsMin;
	}
	@JsonProperty("digit")
	public int getDigitsMin(){
		return digitsMin;
	}
	@JsonProperty("lower")
	public int getLowerCasesMin(){
		return lowerCasesMin;
	}
	@JsonProperty("upper")
	public int getUpperCasesMin(){
		return upperCasesMin;
	}
	@JsonProperty("specs")
	public int getSpecCharsMin(){
		return specCharsMin;
	}
	@JsonProperty("min")
	public int getLengthMin(){
		return lengthMin;
	}
	@JsonProperty("max")
	public int getLengthMax(){
		return G.getDBVersion() >= 61 ? 31 : 15;
	}
}
