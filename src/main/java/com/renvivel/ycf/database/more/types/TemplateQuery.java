/*
 * Immutable value object combining order, category, collage type and layout for a template query.
 * equals and hashCode cover all four fields, so equal queries can serve as map or set keys. The
 * shorter constructors fill the missing fields with NONE or OrderType.New.
 */
package com.renvivel.ycf.database.more.types;

public class TemplateQuery
{
    private final OrderType orderType;
    private final CategoryType categoryType;
    private final CollageType collageType;
    private final CollageLayoutType layoutType;

    public TemplateQuery(final OrderType orderType, final CategoryType categoryType, final CollageType collageType, final CollageLayoutType layoutType)
    {
        this.orderType = orderType;
        this.categoryType = categoryType;
        this.collageType = collageType;
        this.layoutType = layoutType;
    }

    /**
     * Both collage fields become NONE, so only order and category distinguish such queries.
     */
    public TemplateQuery(final OrderType orderType, final CategoryType categoryType)
    {
        this(orderType, categoryType, CollageType.NONE, CollageLayoutType.NONE);
    }

    /**
     * Order is fixed at New and layout at NONE; e.g. (COLLAGES, CLASSIC) equals new
     * TemplateQuery(New, COLLAGES, CLASSIC, NONE).
     */
    public TemplateQuery(final CategoryType categoryType, final CollageType collageType)
    {
        this(OrderType.New, categoryType, collageType, CollageLayoutType.NONE);
    }

    public OrderType getOrderType()
    {
        return orderType;
    }

    public CategoryType getCategoryType()
    {
        return categoryType;
    }

    public CollageType getCollageType()
    {
        return collageType;
    }

    public CollageLayoutType getLayoutType()
    {
        return layoutType;
    }

    @Override
    public int hashCode()
    {
        // Standard 17/31 fold; a null field contributes 0, which is consistent with equals
        // treating two nulls as equal under ==.
        int result = 17;
        result = 31 * result + (orderType != null ? orderType.hashCode() : 0);
        result = 31 * result + (categoryType != null ? categoryType.hashCode() : 0);
        result = 31 * result + (collageType != null ? collageType.hashCode() : 0);
        result = 31 * result + (layoutType != null ? layoutType.hashCode() : 0);
        return result;
    }

    @Override
    public boolean equals(final Object o)
    {
        // instanceof is already false for null, so the null test only short-circuits; subclass
        // instances also pass.
        if (o == null || !(o instanceof TemplateQuery))
        {
            return false;
        }
        else
        {
            final TemplateQuery another = (TemplateQuery) o;
            // Identity comparison is enough because every field is an enum constant or null.
            return another.orderType == orderType &&
                    another.categoryType == categoryType &&
                    another.collageType == collageType &&
                    another.layoutType == layoutType;
        }
    }
}
