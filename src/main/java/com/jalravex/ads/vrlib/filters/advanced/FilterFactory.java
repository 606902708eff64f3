/*
 * Builds a colour filter as a PassThroughFilter that carries a FilterType's colour matrix, chosen
 * either by the enum value or by its index.
 */
package com.jalravex.ads.vrlib.filters.advanced;

import android.content.Context;

import com.jalravex.ads.vrlib.filters.base.AbsFilter;
import com.jalravex.ads.vrlib.filters.base.PassThroughFilter;

public class FilterFactory {

    public static AbsFilter createFilter(FilterType filterType, Context context) {
        return new PassThroughFilter(context, filterType.getColorMatrix());
    }

    /**
     * @param number 滤镜序号 0-7，超出范围为原图
     */
    public static AbsFilter createFilter(int number, Context context) {
        FilterType[] types = FilterType.values();
        // Any index outside 0 to values().length - 1, such as -1 or 8, falls back to NORMAL, the
        // identity matrix, so the picture is left unchanged.
        return createFilter(number >= 0 && number < types.length ? types[number] : FilterType.NORMAL, context);
    }
}
