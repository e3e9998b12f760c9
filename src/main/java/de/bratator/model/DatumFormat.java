/*
 * Keeps the date patterns used for parsing and writing as static, application-wide state, chosen
 * by a language code. It also widens a two-digit trailing year to four digits.
 */
package de.bratator.model;

public class DatumFormat {
    //DateFormatter
    static private String dateFormatRead = "";
    static private String dateFormatWrite = "";

    static public String getDateFormatRead() {
        return DatumFormat.dateFormatRead;
    }

    static public String getDateFormatWrite() {
        return DatumFormat.dateFormatWrite;
    }

    static public String expandYear( String val ) {
        //try to find the point-position of the year
        int dp1 = val.lastIndexOf( '.' );
        int dp2 = val.lastIndexOf( '/' );
        // Takes whichever separator, dot or slash, occurs last as the start of the year. For
        // example, "3/4/98" gives ldp 3.
        int ldp = Math.max( dp1, dp2 );
        if ( ldp < 0 ) {
            return val;
        }

        //get the year from the datestring
        String year = val.substring( ldp + 1 );
        if ( (year.length() == 2) ) {
            try {
                int year2 = Integer.parseInt( year );
                val = val.substring( 0, ldp + 1 );
                // Years below 75 count as 2000s: "1.2.74" becomes "1.2.2074" and "1.2.75" becomes
                // "1.2.1975". Years that are not exactly two characters long are returned
                // unchanged.
                if ( year2 < 75 ) {
                    val += "20";
                } else {
                    val += "19";
                }
                return val + year;
            } catch ( NumberFormatException e ) {
                return val;
            }
        } else {
            return val;
        }
    }

    /**
     * A null val throws NullPointerException from the string switch. Any code other than "EN"
     * falls back to the German patterns.
     */
    static public void setDateFormat( String val ) {
        switch ( val ) {
            case "EN":
                //US-Format
                DatumFormat.dateFormatRead = "M/d/yyyy";
                DatumFormat.dateFormatWrite = "MM/dd/yyyy";
                break;
            case "DE":
                //DE-Format
                DatumFormat.dateFormatRead = "d.M.yyyy";
                DatumFormat.dateFormatWrite = "dd.MM.yyyy";
                break;
            default:
                DatumFormat.dateFormatRead = "d.M.yyyy";
                DatumFormat.dateFormatWrite = "dd.MM.yyyy";
                break;
        }
    }
}
