/*
 * Builds file-name regexes that match a name ending in a dot plus an extension, ignoring case with
 * Unicode-aware case folding. The fixed image, video, text, PNG and JPEG patterns are compiled on
 * first request and then reused from static fields. isNumeric separately tests whether a string
 * parses as an int.
 */
package jp.nortetro.assault_cording_package;

import java.util.regex.Pattern;

public class ST_Pattern {
    private static Pattern imagePattern, videoPattern, textPattern, pngPattern, jpgPattern;

	/**
	 * FORMAT is inserted as regex text, so "png" gives a pattern under which "A.PNG" matches.
	 */
	public static Pattern createFormatPattern(final String FORMAT) {
		// 大文字小文字を区別せず、Unicodeにも対応し、指定した拡張子で終わる名前に一致させる
		return Pattern.compile("(?i)(?u).*\\." + FORMAT + "$");
	}
	public static Pattern getImageType(){
        return imagePattern !=null? imagePattern : (imagePattern = Pattern.compile("(?i)(?u).*\\.(png|jpg|jpeg|webp)$"));
	}
    public static Pattern getVideoType(){
        return videoPattern !=null? videoPattern : (videoPattern =Pattern.compile("(?i)(?u).*\\.(mp4|3gp)$"));
    }
    public static Pattern getTextType(){
        return textPattern !=null? textPattern : (textPattern=Pattern.compile("(?i)(?u).*\\.txt$"));
    }
    public static Pattern getPngType(){
        return pngPattern !=null? pngPattern : (pngPattern=Pattern.compile("(?i)(?u).*\\.png$"));
    }
    public static Pattern getJpgType(){
        return jpgPattern !=null? jpgPattern : (jpgPattern=Pattern.compile("(?i)(?u).*\\.(jpg|jpeg)$"));
    }
    /**
     * Returns false for null, empty or out-of-range text; for example "2147483648" overflows int,
     * so parseInt throws and the result is false.
     */
    public static boolean isNumeric(String str){
        try {
            Integer.parseInt(str);
            return true;
        }catch (NumberFormatException e){
            return false;
        }
    }
}
