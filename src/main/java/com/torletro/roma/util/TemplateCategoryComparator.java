package com.torletro.roma.util;

import com.torletro.roma.entity.Template;

import java.util.Comparator;

public class TemplateCategoryComparator implements Comparator {

	@Override
	public int compare(Object templateA, Object templateB) {
		return compareByCategory((Template)templateA, (Template)templateB);
	}
	
	
	//convert Category to integer then compare integer value to decide if it is less than current template
	//When either category is 2 or more characters long, return 0
	public int compareByCategory(Template templateA, Template templateB)
	{
		// Only categories of zero or one character are compared as numbers; any longer one ties.
		// An empty or non-numeric category throws NumberFormatException.
		if(templateA.getCategory().length()<2 && templateB.getCategory().length()<2)
		{
			return Integer.valueOf(templateA.getCategory()).compareTo(Integer.valueOf(templateB.getCategory()));
		}
		return 0;
	}

}
