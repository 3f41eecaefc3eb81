/*
 * Turns the parameters of an HTTP request into a map with one value per name. parseParameters
 * collects the value array for each name and merges the arrays when a name appears again.
 * getSpecialParameterMap then keeps only the first element of each array.
 */
package com.evdevik.pdr.client.util;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class ParameterUtil {

	 public static Map<String, Object> getParam(HttpServletRequest request) {
	        return getSpecialParameterMap(parseParameters(request));
	    }   
	    
	    private static Map<String, Object> getSpecialParameterMap(Map<String, Object[]> parameterMap) {
	    	 Map<String, Object> map = new HashMap<String, Object>();
	        for (Map.Entry<String, Object[]> entry : parameterMap.entrySet()) {
	        	Object[] values = entry.getValue();
	            // A name whose array is empty or starts with null is left out, while an
	            // empty-string value is kept.
	            if (values.length > 0 && values[0] != null) {
	                map.put(entry.getKey(), values[0]);
	            }
	        }
	        return map;
	    }
	    
	    private static Map<String, Object[]> parseParameters(HttpServletRequest request) {
	    	Map<String, Object[]> map = new HashMap<String, Object[]>();
	        Enumeration<String> enumeration = request.getParameterNames();
	        while (enumeration.hasMoreElements()) {
	            String key = enumeration.nextElement();
	            addParameter(key, request.getParameterValues(key), map);
	        }
	        return map;
	    }

	    private static void addParameter(String key, Object[] valueArray, Map<String, Object[]> parameterMap) {
	        if (!parameterMap.containsKey(key)) {
	            parameterMap.put(key, valueArray);
	        } else {
	            Object[] oldArray = parameterMap.get(key);
	            // The merged array keeps the old values first, so old [x] and new [y, z] give [x,
	            // y, z]. It is typed String[], so each element stored in it must be a String.
	            Object[] mergedArray = new String[oldArray.length + valueArray.length];
	            System.arraycopy(oldArray, 0, mergedArray, 0, oldArray.length);
	            System.arraycopy(valueArray, 0, mergedArray, oldArray.length, valueArray.length);
	            parameterMap.put(key, mergedArray);
	        }
	}

}
