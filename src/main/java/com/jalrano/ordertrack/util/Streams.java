/*
 * Reads a whole InputStream into a String line by line using the platform default charset, then
 * closes the stream.
 */
package com.jalrano.ordertrack.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class Streams {

	
	public static String convertStreamToString(InputStream is) {
	    BufferedReader reader = new BufferedReader(new InputStreamReader(is));
	    StringBuilder sb = new StringBuilder();

	    String line = null;
	    try {
	        while ((line = reader.readLine()) != null) {
	            // Every line, including the last, gets a trailing newline, so CRLF endings become
	            // plain newlines and empty input yields an empty string.
	            sb.append(line).append("\n");
	        }
	    } catch (IOException e) {
	        // On a read error the text read so far is still returned.
	        e.printStackTrace();
	    } finally {
	        try {
	            is.close();
	        } catch (IOException e) {
	            e.printStackTrace();
	        }
	    }
	 
	    return sb.toString();
	}
}
