/*
 * Pairs a CategoryType with a numeric weight, built directly or parsed from a comma-separated text
 * form, and turned back into text by describe.
 */
package com.renvivel.ycf.database.more.template;

import com.renvivel.ycf.database.more.types.CategoryType;

public class CategoryWeight {

    private CategoryType category;
    private double weight;

    public static CategoryWeight parse(String s) {
        final String[] parts = s.split(",");
        // The weight is read only when the input splits into exactly two parts, so "NAME,0.5"
        // gives 0.5, while "NAME" or "NAME,1,2" fall back to 1.
        final double weight = (parts.length == 2) ? Double.valueOf(parts[1]) : 1;
        // valueOf throws IllegalArgumentException for a name matching no constant, and parse lets
        // it propagate.
        final CategoryType cat = CategoryType.valueOf(parts[0]);

        return new CategoryWeight(cat, weight);
    }

    public CategoryWeight(CategoryType category, double weight) {
        this.category = category;
        this.weight = weight;
    }

    public CategoryType getCategory() {
        return category;
    }

    public double getWeight() {
        return weight;
    }

    public String describe() {
        return category.toString() + ", " + String.valueOf(weight);
    }
}
