/*
 * Static helpers that parse numbers with a fallback, hash text to hex MD5, cut a substring between
 * two patterns, test an amount against an allowed list or range, pick the closest amount that is
 * not smaller, style the inserted part of a formatted string, and fold full-width characters to
 * half-width. The amount helpers use the int and double parsers, so an amount that cannot be
 * parsed counts as zero.
 */
package cn.m4399.recharge.utils.common;

import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.CharacterStyle;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtils {
	
	/**
	 * Returns defaultValue when s is null or is not a valid int, and a failed parse also prints
	 * its stack trace.
	 */
	public static int str2Int(String s, int defaultValue) {
		if (s != null) {
			try {
				defaultValue = Integer.parseInt(s);
			} catch (NumberFormatException ex) {
				ex.printStackTrace();
			}
		}
		return defaultValue;
	}
	
	public static long str2Long(String s, long defaultValue) {
		if (s != null) {
			try {
				defaultValue = Long.parseLong(s);
			} catch (NumberFormatException ex) {
				ex.printStackTrace();
			}
		}
		return defaultValue;
	}
	
	public static double str2Double(String s, double defaultValue) {
		if (s != null ) {
			try {
				defaultValue = Double.parseDouble(s);
			} catch (NumberFormatException ex) {
				ex.printStackTrace();
			}
		}
		return defaultValue;
	}
	
	public static String strToMd5(String source) {  
	      
	    String strMd5 = null;  
	    // Null or empty input gives null instead of a digest; any other input gives 32 lowercase
	    // hex digits of its UTF-8 bytes.
	    if ( source != null && source.length() != 0 ){  
		      try {  
		          MessageDigest md = MessageDigest.getInstance("MD5");  
		          md.update(source.getBytes("UTF-8"));  
		          byte[] bytes = md.digest();  
		          //byte[] -->hex  
		          StringBuffer stringBuffer = new StringBuffer("");  
		          for (int iIndex = 0; iIndex < bytes.length; iIndex++) {  
		              // Bytes are signed, so negatives are shifted into 0..255 and values under 16
		              // get a leading zero: -1 becomes "ff" and 5 becomes "05".
		              int iNumber = bytes[iIndex];  
		              if (iNumber < 0) {  
		                  iNumber += 256;  
		              }  
		              if (iNumber < 16) {  
		                  stringBuffer.append("0");  
		              }  
		              stringBuffer.append(Integer.toHexString(iNumber));  
		          }  
		          strMd5 = stringBuffer.toString();  
		      } catch (NoSuchAlgorithmException e) {  
		          e.printStackTrace();  
		      } catch (UnsupportedEncodingException e) {  
		          e.printStackTrace();  
		      }
	    }
	    return strMd5;
    }
	
	/*
	 * src 源字符串  first 被查找的前字符串  last 被查找的后字符串
	 */
	public static String extractSubstring( String src , String first , String last ) {
		
		String result = null;
		
		// first and last go into the regex unescaped, so their metacharacters keep their regex
		// meaning; the lazy group takes the shortest text after the first match, and null comes
		// back for an empty src or when nothing matches.
		String format = first + "(.*?)" + last;
		Pattern pattern = Pattern.compile( format );
		if ( ! StringUtils.isEmpty(src) ) {
			Matcher mc = pattern.matcher( src );
			if ( mc.find() ){
				result = mc.group(1);
			}	
		}
		
		return result;
	}
	
	public static boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}
	
	public static boolean match(String money, String allowMoney) {
		boolean match = false;
		if (allowMoney != null) {
			// A value without '-' is a comma list compared as exact strings, so "10.0" does not
			// match "10"; otherwise it is an inclusive integer range, where "10-100" accepts "100"
			// but not "101".
			if (allowMoney.indexOf("-") == -1) {
				String[] amounts = allowMoney.split(",");
				for (int i = 0; i < amounts.length; i++) {
					if (money.equals(amounts[i])) {
						return true;
					}
				}
			} else {
				String[] bounds = allowMoney.split("-");
				int lowerBound = str2Int(bounds[0], 0);
				int upperBound = str2Int(bounds[1], 0);
				int amount = str2Int(money, 0);
				if (amount >= lowerBound && amount <= upperBound) {
					return true;
				}
			}
		}
		return match;
	}

	/**
	 * Returns the index of the smallest entry at or above sum, skipping null or empty entries, and
	 * the last index when none qualifies; sum "25" in {"10","30","50"} gives 1, while "60" gives
	 * 2.
	 */
	public static int findMatchestSum(String sum, String[] sums){
		Double money = str2Double(sum, 0.0);
		int index=-1; Double reached = -1.0;
		int size = sums.length;
		for (int i = 0; i < size; i++) {
			if (sums[i]==null || sums[i].length()==0) continue;
			double left = str2Double(sums[i], 0.0);
			double distinct = left -money;
			if (distinct>=0 && ( reached>distinct || reached==-1.0)){
				reached = left - money;
				index = i;
			}
		}
		return index==-1?index=size-1:index;
	}
	
	public static boolean hasKeyword(String totalStr ,String keywordsStr){
		return	totalStr !=null && keywordsStr!=null && totalStr.indexOf(keywordsStr) != -1;
	}
	
	/**
	 * @param str 待处理的原字符串 , format 待处理的format字符串,带有%s或其他 , chars 待设置的style   
	 * @return
	 */
	public static SpannableStringBuilder sectionFormat(String str, String format, CharacterStyle ...chars){
		SpannableStringBuilder ssb ;
		
		String preFormatStr = String.format(format, str);
		
		try {
			ssb = new SpannableStringBuilder(preFormatStr);
			// Only the first occurrence of str in the formatted text is styled; if str is absent,
			// start is -1, setSpan throws and the plain text is returned. "共%s元" with "50" styles
			// positions 1 to 3.
			int start = preFormatStr.indexOf(str);
			for (CharacterStyle cs : chars) {
				ssb.setSpan(cs, start, start + str.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE) ;
			}
		} catch (Exception e) {
			ssb = new SpannableStringBuilder(preFormatStr) ;
		}

		return ssb;
	}
	/**
	 * 把全角字符转成半角
	 * @param s
	 * @return
	 */
	public static String pucToSBC(String s) {
		char c[] = s.toCharArray();
		for (int i = 0; i < c.length; i++) {
			// The ideographic space becomes an ASCII space, and code points 65281 to 65374 move
			// down by 65248 to 33..126, so 'Ａ' (65313) becomes 'A' (65).
			if (c[i] == '　')
				c[i] = ' ';
			else if (c[i] > 65280 && c[i] < 65375)
				c[i] = (char) (c[i] - 65248);
		}

		return new String(c);
	}

}
